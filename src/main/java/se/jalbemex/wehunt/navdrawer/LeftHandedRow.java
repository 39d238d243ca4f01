/*
 * Drawer row with a switch bound to the left-handed preference. createDataView inflates the toggle
 * layout and populateDataView fills it. populateDataView stores a holder in the view's tag so
 * later passes skip the view lookups, and it reloads the switch from preferences on every pass.
 */
package se.jalbemex.wehunt.navdrawer;

import listeners.LeftHandedCheckChangeListener;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class LeftHandedRow implements UIUtils.BaseDetailsRow
{
	public AppCompatActivity activity;

	public LeftHandedRow(AppCompatActivity activity)
	{
		this.activity = activity;
	}


	public static class LeftHandedViewHolder
	{
		public TextView label;
		public Switch toggle;
	}


	/**
	 * Writes the new checked state straight into the shared preferences singleton.
	 */
	public static void onLeftHandedChanged(CompoundButton buttonView, boolean isChecked) {
		WeHuntPreferences.instance().setLeftHanded(isChecked);
	}


	@Override
	public int getViewType()
	{
		return 25;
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
		return inflater.inflate(R.layout.drawer_item_with_toggle, parent, false);
	}


	@Override
	public boolean isCorrectViewType(View view)
	{
		// Accepts only views whose tag is this row's holder, which matches the cast at the start
		// of populateDataView.
		return view != null && (view.getTag() instanceof LeftHandedViewHolder);
	}


	@Override
	public void populateDataView(View convertView)
	{
		LeftHandedViewHolder holder = (LeftHandedViewHolder) convertView.getTag();

		if (holder == null) {
			holder = new LeftHandedViewHolder();

			holder.label = convertView.findViewById(R.id.drawerItemTitle);
			holder.toggle = convertView.findViewById(R.id.drawerItemToggle);

			convertView.setTag(holder);
		}

		holder.label.setText(R.string.left_handed);

		// The listener is cleared before setChecked so that restoring the stored value does not
		// fire the previous listener and write the value back. A fresh listener is attached
		// afterwards.
		holder.toggle.setOnCheckedChangeListener(null);
		holder.toggle.setChecked(WeHuntPreferences.instance().isLeftHanded());
		holder.toggle.setOnCheckedChangeListener(new LeftHandedCheckChangeListener(0));
	}
}
