/*
 * Function mapping a DogProfile to its entity id; a null profile throws NullPointerException, and
 * the int argument is ignored.
 */
package app.ui;

import java.util.function.Function;

import se.jalbemex.wehunt.datahandling.DogProfile;

public final class DogEntityIdMapper implements Function<DogProfile, Object> {
	public DogEntityIdMapper() {}

	public final Object apply(DogProfile value) {
		return value.getEntityId();
	}

	public DogEntityIdMapper(int i) {}
}
