/*
 * Builds a drawer row for free terrain maps, with three states chosen in SubscriptionManager's
 * callback. With premium maps, only the row's divider is hidden. With free maps, the switch is
 * shown and synced with showTerrainMaps, which the premium row's switch also writes. With neither,
 * the icon is shown and the switch hidden. Switch changes are stored in WeHuntPreferences and
 * logged as ShowTerrainMaps events.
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
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ShowTerrainMaps;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class ShowTerrainMapRow implements UIUtils.BaseDetailsRow {
    public AppCompatActivity activity;

    public ShowTerrainMapRow(AppCompatActivity activity) {
        this.activity = activity;
    }

    public static void onTerrainMapSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        WeHuntPreferences.instance().setShowTerrainMaps(isChecked);
        EventLoggerManager.getInstance().logSwitchEvent(new ShowTerrainMaps(isChecked));
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.list_row_show_terrain_map, parent, false);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void handleSelection() {
        return;
    }

    @Override
    public int getViewType() {
        return 24;
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof TerrainMapRowHolder;
    }

    @Override
    public void populateDataView(View view) {
        TerrainMapRowHolder holder = (TerrainMapRowHolder)view.getTag();
        if (holder == null) {
            holder = new TerrainMapRowHolder();
            holder.label = (TextView)view.findViewById(R.id.label);
            holder.toggle = (Switch)view.findViewById(R.id.toggle);
            holder.icon = (ImageView)view.findViewById(R.id.icon);
            view.setTag(holder);
        }

        holder.label.setText(R.string.drawer_item_terrain_maps);
        // Cleared so the callback's setChecked cannot trigger the handler. In the premium and
        // no-feature branches the listener stays cleared.
        holder.toggle.setOnCheckedChangeListener(null);

        TerrainMapRowHolder finalHolder = holder;
        // The divider is looked up through the captured view on each callback because the holder
        // does not cache it.
        SubscriptionManager.instance().getCurrentSubscription(currentSubscription -> {

                // Check to see what subscription this user has
                if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.tangerPremiumMaps)) {
                    // Premium maps available: hide the divider of this row
                    view.findViewById(R.id.divider).setVisibility(View.GONE);
                } else if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.tangerFreeMaps)) {
                    // Premium is checked first, so a subscription with both features takes the
                    // premium branch and never reaches this one.
                    view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    // Enable free maps toggle
                    finalHolder.toggle.setVisibility(View.VISIBLE);
                    finalHolder.toggle.setChecked(WeHuntPreferences.instance().showTerrainMaps());
                    finalHolder.toggle.setOnCheckedChangeListener(ShowTerrainMapRow::onTerrainMapSwitchChanged);
                    finalHolder.icon.setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    finalHolder.icon.setVisibility(View.VISIBLE);
                    finalHolder.toggle.setVisibility(View.GONE);
                }
            });
    }

    /**
     * Its type marks views built for this row, letting isCorrectViewType reject ShowSubAreasRow
     * views that use the same layout.
     */
    public static class TerrainMapRowHolder {
        public TextView label;
        public Switch toggle;
        public ImageView icon;
    }
}
