/*
 * Builds a navigation-drawer row with a switch that turns terrain maps on or off, plus a nested
 * pair of buttons choosing the terrain or hybrid map type. The switch and buttons appear only when
 * the subscription has the premium maps feature. createDataView inflates the row and attaches the
 * button layout to its container. populateDataView caches child views in a holder stored as the
 * view's tag, then decides visibility inside SubscriptionManager's callback. The static handlers
 * write the user's choices to WeHuntPreferences, which both this row and ShowTerrainMapRow read
 * for showTerrainMaps.
 */
package se.jalbemex.wehunt.navdrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.PremiumMap;
import se.jalbemex.wehunt.logging.ShowPremiumMaps;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class ShowPremiumTerrainMapRow implements UIUtils.BaseDetailsRow
{
	public AppCompatActivity activity;
	public ShowPremiumTerrainMapRow(AppCompatActivity activity)
	{
		this.activity = activity;
	}

    /**
     * Static so it can be passed as a method reference to setOnCheckedChangeListener; it stores
     * the new state and logs a ShowPremiumMaps event carrying it.
     */
    public static void onTerrainMapSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        WeHuntPreferences.instance().setShowTerrainMaps(isChecked);
        EventLoggerManager.getInstance().logSwitchEvent(new ShowPremiumMaps(isChecked));
    }

    /**
     * Only stores the map type; the button backgrounds are set from this preference in
     * populateDataView.
     */
    public static void onTerrainTypeClicked(View view) {
        WeHuntPreferences.instance().setPremiumMapType(WeHuntPreferences.PremiumMapType.TERRAIN);
    }

    public static void onHybridTypeClicked(View view) {
        WeHuntPreferences.instance().setPremiumMapType(WeHuntPreferences.PremiumMapType.HYBRID);
    }

	@Override
	public View createDataView(LayoutInflater inflater, ViewGroup parent)
	{
		// Inflate the row
		View row = inflater.inflate(R.layout.list_row_show_premium_terrain_map, parent, false);
        
        LinearLayout container = row.findViewById(R.id.show_premium_terrain_map_row_fly_button_container);
        // Inflated with attachToRoot false and then added explicitly, so the returned view is the
        // buttons layout itself and the container gains it as a child.
        View buttons = inflater.inflate(R.layout.list_row_show_premium_maps_buttons, container, false);
        container.addView(buttons);
		
		return row;
	}
	
	@Override
	public void handleSelection() 
	{
        return;
	}

	@Override
	public boolean isSelectable()
	{
		return false;
	}

	@Override
	public int getViewType()
	{
		// A constant distinct from the 32 and 24 returned by the sibling rows here, so each row
		// kind gets its own view type.
		return 34;
	}
	
	@Override
	public boolean isCorrectViewType(View view)
	{
		return view != null && view.getTag() instanceof ShowPremiumTerrainMapRow.PremiumTerrainRowHolder;
	}
	
	@Override
	public void populateDataView(View view)
	{
		ShowPremiumTerrainMapRow.PremiumTerrainRowHolder holder = (ShowPremiumTerrainMapRow.PremiumTerrainRowHolder) view.getTag();
		// The tag is null only on the first bind of a freshly inflated view; recycled views reuse
		// the cached lookups.
		if (holder == null)
		{
			holder = new ShowPremiumTerrainMapRow.PremiumTerrainRowHolder();
			holder.label = (TextView)view.findViewById(R.id.label);
			holder.toggle = (Switch)view.findViewById(R.id.toggle);
			holder.icon = (ImageView)view.findViewById(R.id.icon);
			holder.container = view.findViewById(R.id.show_premium_terrain_map_row_fly_button_container);
			view.setTag(holder);
		}

		holder.label.setText(R.string.drawer_item_premium_terrain_maps);
		// Detached before the callback calls setChecked, so restoring the stored value does not
		// fire the handler, rewrite the preference or log a switch event. Without premium the
		// listener stays detached.
		holder.toggle.setOnCheckedChangeListener(null);

        ShowPremiumTerrainMapRow.PremiumTerrainRowHolder finalHolder = holder;
        // The callback's argument is not used; the branch depends on hasFeature. finalHolder
        // exists because the lambda needs an effectively final reference.
        SubscriptionManager.instance().getCurrentSubscription(currentSubscription -> {

				// Check to see what subscription this user has
                if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.tangerPremiumMaps)) {
					// Show the map type buttons only when terrain maps are turned on
                    finalHolder.container.setVisibility(WeHuntPreferences.instance().showTerrainMaps() ? View.VISIBLE : View.GONE);
                    finalHolder.toggle.setVisibility(View.VISIBLE);

					// Set map type button handlers
                    finalHolder.container.findViewById(R.id.button_terrain).setOnClickListener(ShowPremiumTerrainMapRow::onTerrainTypeClicked);
                    finalHolder.container.findViewById(R.id.button_hybrid).setOnClickListener(ShowPremiumTerrainMapRow::onHybridTypeClicked);

					// Configure toggle with stored value
                    finalHolder.toggle.setChecked(WeHuntPreferences.instance().showTerrainMaps());
                    finalHolder.toggle.setOnCheckedChangeListener(ShowPremiumTerrainMapRow::onTerrainMapSwitchChanged);
                    finalHolder.icon.setVisibility(View.GONE);

                    // Highlights the stored type's button. A PremiumMap event is logged only while
                    // the container is visible, and that happens on every populate. For example,
                    // with terrain maps on and type HYBRID, the hybrid button gets selected_button
                    // and "Hybrid" is logged.
                    switch (WeHuntPreferences.instance().getPremiumMapType()) {
                        case HYBRID:
                            finalHolder.container.findViewById(R.id.button_terrain).setBackgroundResource(R.drawable.unselected_button);
                            finalHolder.container.findViewById(R.id.button_hybrid).setBackgroundResource(R.drawable.selected_button);
                            if (finalHolder.container.getVisibility() == View.VISIBLE) {
                                EventLoggerManager.getInstance().logSwitchEvent(new PremiumMap("Hybrid"));
                            }
                            break;
                        case TERRAIN:
                            finalHolder.container.findViewById(R.id.button_terrain).setBackgroundResource(R.drawable.selected_button);
                            finalHolder.container.findViewById(R.id.button_hybrid).setBackgroundResource(R.drawable.unselected_button);
                            if (finalHolder.container.getVisibility() == View.VISIBLE) {
                                EventLoggerManager.getInstance().logSwitchEvent(new PremiumMap("Terrain"));
                            }
                            break;
                    }

                } else{
					// Premium maps are not included in the subscription
					finalHolder.icon.setVisibility(View.VISIBLE);
					finalHolder.toggle.setVisibility(View.GONE);
                    finalHolder.container.setVisibility(View.GONE);
                }
            });
	}
	
	/**
	 * Cached child views stored as the row view's tag. isCorrectViewType uses its type to
	 * recognise views this row can populate.
	 */
	public static class PremiumTerrainRowHolder
	{
		public TextView label;
		public Switch toggle;
		public ImageView icon;
		public View container;
	}
}
