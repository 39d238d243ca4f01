/*
 * Builds a drawer row whose switch mirrors and updates the showSubAreas preference, with no
 * subscription check. populateDataView caches child views in a holder on the view's tag, sets the
 * label and syncs the switch. The static handler writes changes back to WeHuntPreferences.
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

public class ShowSubAreasRow implements UIUtils.BaseDetailsRow {

    public AppCompatActivity activity;

    public ShowSubAreasRow(AppCompatActivity act) {
        this.activity = act;
    }

    public static void onSubAreasSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        WeHuntPreferences.instance().setShowSubAreas(isChecked);
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) {
        // Shares its layout with ShowTerrainMapRow, so the holder class in the tag, not the
        // layout, tells the two rows apart.
        return inflater.inflate(R.layout.list_row_show_terrain_map, parent, false);
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof ShowSubAreasRow.SubAreasRowHolder;
    }

    @Override
    public void populateDataView(View view) {
        ShowSubAreasRow.SubAreasRowHolder holder = (ShowSubAreasRow.SubAreasRowHolder) view.getTag();
        if (holder == null) {
            holder = new ShowSubAreasRow.SubAreasRowHolder();
            holder.label = (TextView)view.findViewById(R.id.label);
            holder.toggle = (Switch)view.findViewById(R.id.toggle);
            holder.icon = (ImageView)view.findViewById(R.id.icon);
            view.setTag(holder);
        }
        holder.label.setText(R.string.drawer_item_sub_areas);
        // The listener is cleared first so setChecked with the stored value does not call the
        // handler and write the same value back.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(WeHuntPreferences.instance().showSubAreas());
        holder.toggle.setOnCheckedChangeListener(ShowSubAreasRow::onSubAreasSwitchChanged);
        holder.icon.setVisibility(View.GONE);
    }

    @Override
    public boolean isSelectable() {
        // Reports the row as selectable, but handleSelection does nothing, so changes come only
        // through the switch.
        return true;
    }

    @Override
    public void handleSelection() {
        return;
    }

    @Override
    public int getViewType() {
        return 32;
    }

    public static class SubAreasRowHolder {
        public TextView label;
        public Switch toggle;
        public ImageView icon;

    }
}
