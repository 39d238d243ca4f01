/*
 * Drawer row with three buttons for standard, satellite and hybrid maps, where the button for the
 * stored map type is highlighted. populateDataView attaches the click listeners once per view and
 * repaints the highlight from preferences on each pass. It also logs a switch event when the
 * stored type differs from the one shown last. The static set…MapType methods write the chosen
 * type to preferences.
 */
package se.jalbemex.wehunt.navdrawer;

import listeners.SetHybridMapClickListener;
import listeners.SetSatelliteMapClickListener;
import listeners.SetStandardMapClickListener;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.logging.BaseMap;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class SelectMapModeRow implements UIUtils.BaseDetailsRow
{
	public AppCompatActivity activity;

	/**
	 * Static, so it is shared by every instance. It is null until the first populate, so that
	 * first pass never logs.
	 */
	private static WeHuntPreferences.MapType lastShownMapType;

	public SelectMapModeRow(AppCompatActivity activity)
	{
		this.activity = activity;
	}


	public static class SelectMapModeViewHolder
	{
		public TextView standardView;
		public TextView satelliteView;
		public TextView hybridView;
	}


	@Override
	public int getViewType()
	{
		return 6;
	}


	@Override
	public boolean isSelectable()
	{
		return true;
	}


	@Override
	public void handleSelection()
	{

	}


	@Override
	public View createDataView(LayoutInflater inflater, ViewGroup parent)
	{
		return inflater.inflate(R.layout.drawer_select_map_type, parent, false);
	}


	@Override
	public boolean isCorrectViewType(View view)
	{
		return view != null && (view.getTag() instanceof SelectMapModeViewHolder);
	}


	@Override
	public void populateDataView(View convertView)
	{
		SelectMapModeViewHolder holder = (SelectMapModeViewHolder) convertView.getTag();

		if (holder == null) {
			holder = new SelectMapModeViewHolder();

			holder.standardView = convertView.findViewById(R.id.standardMapType);
			holder.satelliteView = convertView.findViewById(R.id.satelliteMapType);
			holder.hybridView = convertView.findViewById(R.id.hybridMapType);

			// Listeners are attached only when the holder is created; a view that already has a
			// holder keeps the ones it has.
			holder.standardView.setOnClickListener(new SetStandardMapClickListener(0));
			holder.satelliteView.setOnClickListener(new SetSatelliteMapClickListener(0));
			holder.hybridView.setOnClickListener(new SetHybridMapClickListener(0));

			convertView.setTag(holder);
		}

		// All three buttons are reset to the plain background first; otherwise a button
		// highlighted earlier would stay highlighted next to the new one.
		holder.hybridView.setBackgroundResource(R.drawable.map_mode_button_background);
		holder.satelliteView.setBackgroundResource(R.drawable.map_mode_button_background);
		holder.standardView.setBackgroundResource(R.drawable.map_mode_button_background);

		WeHuntPreferences.MapType mapType = WeHuntPreferences.instance().getMapType();
		// Example: if SATELLITE was shown last and HYBRID is stored now, switched is true and
		// "Hybrid" is logged. Populating again with HYBRID logs nothing.
		boolean switched = lastShownMapType != null && lastShownMapType != mapType;
		lastShownMapType = mapType;

		switch(mapType) {
			case HYBRID:
				holder.hybridView.setBackgroundResource(R.drawable.maptype_background);
				if (switched) EventLoggerManager.getInstance().logSwitchEvent(new BaseMap("Hybrid"));
				break;

			case SATELLITE:
				holder.satelliteView.setBackgroundResource(R.drawable.maptype_background);
				if (switched) EventLoggerManager.getInstance().logSwitchEvent(new BaseMap("Satellite"));
				break;

			// Any value other than HYBRID or SATELLITE falls through to the standard highlight.
			case STANDARD:
			default:
				holder.standardView.setBackgroundResource(R.drawable.maptype_background);
				if (switched) EventLoggerManager.getInstance().logSwitchEvent(new BaseMap("Standard"));
				break;
		}
	}

	/**
	 * Each setter only stores the map type; the highlight changes the next time populateDataView
	 * runs.
	 */
	public static void setSatelliteMapType(View b) {
		WeHuntPreferences.instance().setMapType(WeHuntPreferences.MapType.SATELLITE);
	}

	public static void setHybridMapType(View b) {
		WeHuntPreferences.instance().setMapType(WeHuntPreferences.MapType.HYBRID);
	}

	public static void setStandardMapType(View b) {
		WeHuntPreferences.instance().setMapType(WeHuntPreferences.MapType.STANDARD);
	}
}
