/*
 * Drawer row for the GPS tracker feature that reflects whether the subscription includes GPS use.
 * Binding shows a check mark when the feature is present and a lock when it is not. Tapping opens
 * the GPS screen or the subscription purchase flow, based on the same feature check made again at
 * that moment.
 */
package se.jalbemex.wehunt.navdrawer;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.devices.ui.GPSActivity;

public class CreateGPSDeviceRow implements UIUtils.BaseDetailsRow {

    public AppCompatActivity activity;
    
    public CreateGPSDeviceRow(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getViewType() {
        // Returns 15, which differs from the other drawer rows shown here (1, 27 and 40).
        return 15;
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) {
        // Reuses the hunt-area row layout; its checkmark and crown image views serve as this row's
        // check and lock icons.
        return inflater.inflate(R.layout.navdrawer_row_hunt_area, parent, false);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof GPSDeviceRowHolder;
    }

    @Override
    public void populateDataView(View itemView) {
        // The holder on the tag lets a recycled view skip the findViewById lookups.
        GPSDeviceRowHolder itemHolder = (GPSDeviceRowHolder) itemView.getTag();
    
        if (itemHolder == null) {
            itemHolder = new GPSDeviceRowHolder();
            itemHolder.title = itemView.findViewById(R.id.name);
        itemHolder.checkIcon = itemView.findViewById(R.id.huntareaCheckmarkImageView);
        itemHolder.lockIcon = itemView.findViewById(R.id.huntareaCrownImageView);
    
            itemView.setTag(itemHolder);
        }
        itemHolder.title.setText(R.string.TITLE_GPS_TRACKER);
    
            SubscriptionManager.instance().getSubscriptionState();
            
            // Exactly one icon is visible: check when the feature is present, lock when it is not.
            if(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.useWeHuntGPS))
            {
            
            itemHolder.lockIcon.setVisibility(View.GONE);
            itemHolder.checkIcon.setVisibility(View.VISIBLE);
        
            }
            else
            {
            
            itemHolder.lockIcon.setVisibility(View.VISIBLE);
            itemHolder.checkIcon.setVisibility(View.GONE);
            
            }
    }

    @Override
    public void handleSelection() {

        // The feature is checked again at tap time, so the action follows the current subscription
        // even if the icons were bound earlier.
        if(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.useWeHuntGPS))
        {
            final Intent huntGroupsActivity = new Intent(activity, GPSActivity.class);
            activity.startActivity(huntGroupsActivity);
        }
        else
        {
            // Without the feature, the tap opens the purchase screen instead of the GPS screen.
            SubscriptionManager.instance().launchPurchaseSubscriptionActivity(activity);
        }
    
    }

    public static class GPSDeviceRowHolder {
        public TextView title;
        public ImageView lockIcon;
        public ImageView checkIcon;
    }
    
}
