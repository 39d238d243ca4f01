/*
 * Supplies Google Maps with the info window for markers as a single inflated layout that shows
 * only the marker's title.
 */
package se.jalbemex.wehunt.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import se.jalbemex.wehunt.R;

public class NoDogAssignedInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{
	public final LayoutInflater inflater;
	/**
	 * Inflated once and reused for every marker, so each call rebinds the title before returning
	 * it.
	 */
	public final View infoView;

	public NoDogAssignedInfoWindowAdapter(final Context context)
	{
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infoView = inflater.inflate(R.layout.marker_no_dog_info_window, null);
	}

	public final void bindMarkerTitle(final Marker marker, final View view)
	{
		((TextView)view.findViewById(R.id.markerInfoTitle)).setText(marker.getTitle());
	}

	@Override
	public View getInfoContents(Marker marker)
	{
		bindMarkerTitle(marker, infoView);
		return infoView;
	}

	@Override
	public View getInfoWindow(Marker marker)
	{
		// A non-null view here becomes the whole window, so the map does not go on to ask
		// getInfoContents.
		bindMarkerTitle(marker, infoView);
		return infoView;
	}
}
