/*
 * Stateless completion callback for HCEntity requests that hands the entity and its error flag to
 * the static WehuntMapFragment.logDeviceUpdated.
 */
package app.ui;

import com.briririx.connect.v2.HCEntity;

import se.jalbemex.wehunt.map.WehuntMapFragment;

public final class RequestCompletedHandler implements HCEntity.HCEntityRequestCompletedDelegate {
	public RequestCompletedHandler() {}

	@Override
	public final void requestCompleted(HCEntity object, boolean error) { WehuntMapFragment.logDeviceUpdated(object, error); }

	public RequestCompletedHandler(int i) {}
}
