/*
 * Draws a drawer row with a switch for showing legacy premium maps, stored in the preferences
 * singleton, but binds the title and switch only when the map tile manager reports at least one
 * tile. The constructor registers the row with the default notification center for the
 * MapTileManagerTilesChanged notification and passes the row and activity to
 * UIUtils.removeObserverOnDestroy. It shares the overlay layout with ShowForbiddenAreasRow and
 * tells its own views apart by the LegacyMapHolder tag.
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

import com.briririx.lmmap.MapTileManager;
import com.briririx.utils.UIUtils;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class ShowLMMapRow implements UIUtils.BaseDetailsRow{
    public AppCompatActivity activity;

    public ShowLMMapRow(AppCompatActivity activity){
        this.activity = activity;
        // The observer is registered under the notification name with a null object, so it matches
        // that name from any sender.
        NSNotificationCenter.defaultCenter().addObserver(this, 
        new NSSelector("mapTilesChanged", new Class[] {NSNotification.class}),
        "MapTileManagerTilesChanged", null);
        UIUtils.removeObserverOnDestroy(activity, this);
    }

    @Override
    public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.navdrawer_select_map_overlays_row, viewGroup, false);
    }

    @Override
    public int getViewType() {
        return 7;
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
        return view != null && view.getTag() instanceof LegacyMapHolder;
    }

    @Override
    public void populateDataView(View view) {
        LegacyMapHolder holder = (LegacyMapHolder)view.getTag();
        if (holder == null) {
            holder = new LegacyMapHolder();
            holder.titleText = (TextView) view.findViewById(R.id.map_overlay_title);
            holder.toggle = (Switch) view.findViewById(R.id.map_overlay_switch);
            holder.iconView = (ImageView) view.findViewById(R.id.map_overlay_icon);
            view.setTag(holder);
        }

        // With zero tiles only the top line is hidden, and the title, switch and icon are left as
        // they are; one or more tiles shows the line and binds the toggle.
        if(MapTileManager.instance().noOfMapTiles() > 0){
            // The top line is looked up on each bind rather than kept in the holder.
            View v = (View)view.findViewById(R.id.legacy_map_top_line);
            v.setVisibility(View.VISIBLE);

            holder.titleText.setText(R.string.show_legacy_premium_maps);
            // Clearing the listener first keeps setChecked from writing the stored value back
            // through the handler.
            holder.toggle.setOnCheckedChangeListener(null);
            holder.toggle.setChecked(WeHuntPreferences.instance().showLegacyPremiumMaps());
            holder.toggle.setOnCheckedChangeListener(ShowLMMapRow::onLegacyMapsChanged);
            holder.iconView.setVisibility(View.GONE);
        }else{
            View v = (View)view.findViewById(R.id.legacy_map_top_line);
            v.setVisibility(View.GONE);
        }
    }

    public static class LegacyMapHolder{
        public TextView titleText;
        public Switch toggle;
        public ImageView iconView;
    }

    public static void onLegacyMapsChanged(CompoundButton buttonView, boolean isChecked) {
        WeHuntPreferences.instance().setShowLegacyPremiumMaps(isChecked);
    }
}
