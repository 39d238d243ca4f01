/*
 * List adapter for search: searchList holds every candidate element, items holds the filtered
 * subset the list shows, and filter rebuilds items from searchList. A tapped row looks up its
 * element by the position stored in its ViewHolder. It then posts "mapSetCenterNotification" with
 * a location or bounds taken from the element's target, and for trails, lines and areas it also
 * turns on display in WeHuntPreferences. setSearchList swaps the candidates without refiltering.
 */
package se.jalbemex.wehunt.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.Area;
import se.jalbemex.wehunt.datahandling.Line;
import se.jalbemex.wehunt.datahandling.Trail;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class SearchListViewAdapter extends BaseAdapter
{
	public Context context;
	public List<SearchListElement> items = null;
	public ArrayList<SearchListElement> searchList;

	public LayoutInflater inflater;

	public SearchListViewAdapter(Context context, List<SearchListElement> items)
	{
		this.context = context;

		// The shown list starts empty even though candidates are passed in, so nothing appears
		// until filter runs with non-empty text.
		this.items = new ArrayList<>();

		this.inflater = LayoutInflater.from(this.context);

		this.searchList = new ArrayList<>();
		// Copied, so later changes to the caller's list do not change the search candidates.
		this.searchList.addAll(items);
	}

	public class ViewHolder
	{
		public TextView labelView;
		public TextView nameView;
		/**
		 * Kept up to date in getView, because a recycled row is rebound to other positions.
		 */
		public int position;
	}

	public final void onElementClicked(ViewHolder holder, View view)
	{
		try
		{
			SearchListElement item =  this.items.get(holder.position);

			if(item != null)
			{
				Object target = item.getElementTarget();

				if(target != null)
				{
					if(target instanceof PoI)
					{
						PoI poi = (PoI)target;
						NSNotificationCenter.defaultCenter().postNotification("mapSetCenterNotification", poi.getLocation());
					}
					else if(target instanceof HuntGPSDevice)
					{
						HuntGPSDevice gpsDevice = (HuntGPSDevice)target;
						// Centers on the first stored location, and posts nothing when the device
						// has no locations.
						if (gpsDevice.getLocations().size() > 0) {
							NSNotificationCenter.defaultCenter().postNotification("mapSetCenterNotification", gpsDevice.getLocations().get(0));
						}
					}
					else if(target instanceof GPSDevice)
					{
						GPSDevice gpsDevice = (GPSDevice)target;
						NSNotificationCenter.defaultCenter().postNotification("mapSetCenterNotification", gpsDevice.getLocation());
					}
					else if(target instanceof Trail)
					{
						Trail trail = (Trail)target;
						WeHuntPreferences.instance().setShowObjectWithId(trail.getEntityId(), true);
						NSNotificationCenter.defaultCenter().postNotification("mapSetCenterNotification", trail.getStartPoint());
					}
					else if(target instanceof Area)
					{
						// This sets a global preference for sub-area display, not a per-area one.
						WeHuntPreferences.instance().setShowSubAreas(true);
						Area area = (Area)target;
						NSNotificationCenter.defaultCenter().postNotification("mapSetCenterNotification", area.getBounds());
					}
					else if(target instanceof Line)
					{
						Line line = (Line)target;
						WeHuntPreferences.instance().setShowObjectWithId(line.getEntityId(), true);
						NSNotificationCenter.defaultCenter().postNotification("mapSetCenterNotification", line.getBounds());
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception thrown while handling the tap is printed, and the tap then has no
			// effect.
			e.printStackTrace();
		}
	}

	// Filters the items by name
	public void filter(String charText)
	{
		// Both sides are lower-cased in the default locale, so matching ignores case; "Elk"
		// matches "big elk pass".
		charText = charText.toLowerCase(Locale.getDefault());
		items.clear();
		// Empty text leaves items empty, so clearing the search clears the list rather than
		// showing every candidate.
		if (charText.length() > 0)
		{
			for(SearchListElement item: searchList)
			{
				if (item.getElementName().toLowerCase(Locale.getDefault()).contains(charText))
				{
					items.add(item);
				}
			}
		}
		// Without this call the list view keeps drawing the old rows.
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public SearchListElement getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v;
		ViewHolder holder;

		// A new row gets its ViewHolder and click listener once. A reused row keeps both, and only
		// holder.position is changed below, so the listener reads whatever position is current
		// when it is clicked.
		if(convertView == null)
		{
			holder = new ViewHolder();
			v = this.inflater.inflate(R.layout.search_list_view_cell, null);
			holder.labelView = v.findViewById(R.id.search_list_view_cell_label_view);
			holder.nameView = v.findViewById(R.id.search_list_view_cell_name_view);
			holder.position = position;
			v.setTag(holder);
			final ViewHolder clickedHolder = holder;
			v.setOnClickListener((View sender) -> onElementClicked(clickedHolder, sender));
		}
		else
		{
			v = convertView;
			holder = (ViewHolder)v.getTag();
		}

		if(this.items.get(position).getElementLabel() != null)
		{
			holder.labelView.setText(this.items.get(position).getElementLabel());
			holder.labelView.setVisibility(View.VISIBLE);
			holder.position = position;
		}
		else
		{
			holder.labelView.setVisibility(View.GONE);
			// Rows without a label store -1 instead of their position.
			holder.position = -1;
		}
		holder.nameView.setText(this.items.get(position).getElementName());

		return v;
	}

	public void setSearchList(List<SearchListElement> list)
	{
		// This replaces only the candidates; items keeps the previous filtered result until filter
		// is called again.
		this.searchList = new ArrayList<>();
		this.searchList.addAll(list);
	}


}
