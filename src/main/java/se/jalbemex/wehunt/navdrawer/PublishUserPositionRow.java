/*
 * Drawer row with a switch for the preference that controls whether the user's position is
 * published. createDataView inflates the icon-and-switch layout. populateDataView caches the view
 * lookups in a holder stored in the view's tag and reloads the switch from preferences each time.
 */
package se.jalbemex.wehunt.navdrawer;

import listeners.PublishUserPositionCheckChangeListener;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class PublishUserPositionRow implements UIUtils.BaseDetailsRow
{
	public AppCompatActivity activity;

	public PublishUserPositionRow(AppCompatActivity activity)
	{
		this.activity = activity;
	}


	public static class PublishUserPositionViewHolder
	{
		public TextView label;
		public ImageView icon;
		public Switch toggle;
	}


	/**
	 * Writes the switch state to the publish-position preference.
	 */
	public static void onPublishPositionChanged(CompoundButton buttonView, boolean isChecked) {
		WeHuntPreferences.instance().setPublishUserPosition(isChecked);
	}


	@Override
	public int getViewType()
	{
		return 26;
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
		return inflater.inflate(R.layout.drawer_item_with_icon_toggle, parent, false);
	}


	@Override
	public boolean isCorrectViewType(View view)
	{
		// Accepts only views tagged with this row's holder, matching the cast in populateDataView.
		return view != null && (view.getTag() instanceof PublishUserPositionViewHolder);
	}


	@Override
	public void populateDataView(View convertView)
	{
		PublishUserPositionViewHolder holder = (PublishUserPositionViewHolder) convertView.getTag();

		if (holder == null) {
			holder = new PublishUserPositionViewHolder();

			holder.label = convertView.findViewById(R.id.drawerItemTitle);
			holder.toggle = convertView.findViewById(R.id.drawerItemToggle);
			holder.icon = convertView.findViewById(R.id.drawerItemIcon);

			convertView.setTag(holder);
		}

		holder.label.setText(R.string.publish_user_position);

		// Clearing the listener first stops setChecked from firing the previous listener and
		// writing the value it just read back to preferences; a new listener is attached
		// afterwards.
		holder.toggle.setOnCheckedChangeListener(null);
		holder.toggle.setChecked(WeHuntPreferences.instance().isPublishUserPosition());
		holder.toggle.setOnCheckedChangeListener(new PublishUserPositionCheckChangeListener(0));

		// The layout has an icon slot, which this row hides on every pass.
		holder.icon.setVisibility(View.GONE);
	}
}
