/*
 * Draws a drawer row with one switch that turns the display of forbidden areas on or off, stored
 * in the preferences singleton. It inflates the same overlay layout as ShowLMMapRow but tags views
 * with its own holder and reports its own view type, so isCorrectViewType rejects a view tagged by
 * the other row.
 */
package se.jalbemex.wehunt.navdrawer;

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

public class ShowForbiddenAreasRow implements UIUtils.BaseDetailsRow{
    public AppCompatActivity activity;

    public ShowForbiddenAreasRow(AppCompatActivity activity){
        this.activity = activity;
    }

    @Override
    public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.navdrawer_select_map_overlays_row, viewGroup, false);
    }

    @Override
    public int getViewType() {
        return 31;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void handleSelection() {

    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof ForbiddenAreasHolder;
    }

    @Override
    public void populateDataView(View view) {
        ForbiddenAreasHolder holder = (ForbiddenAreasHolder)view.getTag();
        if (holder == null) {
            holder = new ForbiddenAreasHolder();
            holder.titleText = (TextView) view.findViewById(R.id.map_overlay_title);
            holder.toggle = (Switch) view.findViewById(R.id.map_overlay_switch);
            holder.iconView = (ImageView) view.findViewById(R.id.map_overlay_icon);
            view.setTag(holder);
        }

        // The overlay layout is shared with ShowLMMapRow, so the title is set here on every bind.
        holder.titleText.setText(R.string.showForbiddenAreas);
        // The listener is cleared before setChecked so syncing the switch to the stored value does
        // not write that value back through the handler.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(WeHuntPreferences.instance().showForbiddenAreas());
        holder.toggle.setOnCheckedChangeListener(ShowForbiddenAreasRow::onForbiddenAreasChanged);
        // This row uses no overlay icon, so the icon view is removed from the layout.
        holder.iconView.setVisibility(View.GONE);
    }

    public static class ForbiddenAreasHolder{
        public TextView titleText;
        public Switch toggle;
        public ImageView iconView;
    }

    public static void onForbiddenAreasChanged(CompoundButton buttonView, boolean isChecked) {
        WeHuntPreferences.instance().setShowForbiddenAreas(isChecked);
    }
}
