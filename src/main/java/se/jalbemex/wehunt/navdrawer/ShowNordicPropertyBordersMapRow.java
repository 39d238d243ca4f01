/*
 * Drawer row with a switch for showing Nordic property borders on the map. populateDataView binds
 * the title and then checks the premium-maps feature through an asynchronous subscription lookup.
 * With the feature, the switch is shown, synced from WeHuntPreferences and wired to
 * onNordicBordersToggled, which saves the choice and logs a switch event. Without it, the icon is
 * shown instead of the switch.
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
import se.jalbemex.wehunt.logging.ShowPropertyBorders;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class ShowNordicPropertyBordersMapRow implements UIUtils.BaseDetailsRow
{
   public static class NordicBordersRowHolder
   {
      public TextView titleView;
      public ImageView iconView;
      public Switch toggle;
   }

   public AppCompatActivity activity;

   public ShowNordicPropertyBordersMapRow(AppCompatActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public int getViewType()
   {
      return 0;
   }

   @Override
   public boolean isSelectable()
   {
      // Not selectable; the only interaction is the switch.
      return false;
   }

   @Override
   public void handleSelection()
   {
   }

   @Override
   public View createDataView(LayoutInflater inflater, ViewGroup container)
   {
      // Same layout as ShowPoINameSignsRow; the different holder classes make isCorrectViewType
      // keep their views apart.
      return inflater.inflate(R.layout.weh_border_filter_row, container, false);
   }

   @Override
   public boolean isCorrectViewType(View view)
   {
      return (view != null) && view.getTag() instanceof NordicBordersRowHolder;
   }

   @Override
   public void populateDataView(View view)
   {
      NordicBordersRowHolder holder = (NordicBordersRowHolder) view.getTag();
      if (holder == null)
      {
         holder = new NordicBordersRowHolder();
         holder.titleView = view.findViewById(R.id.border_filter_title);
         holder.toggle = view.findViewById(R.id.toggleView);
         holder.iconView = view.findViewById(R.id.iconView);

         // Store holder in tag of view for faster access.
         view.setTag(holder);
      }

      holder.titleView.setText(R.string.showNordicPropertyBorders);

      final NordicBordersRowHolder fHolder = holder;
      // Detached before the asynchronous lookup, so a reused view's old listener cannot fire
      // during setChecked, and users without the feature get no listener.
      holder.toggle.setOnCheckedChangeListener(null);
      SubscriptionManager.instance().getCurrentSubscription((subscription) -> {
         // The callback ignores its subscription argument and asks SubscriptionManager for the
         // feature directly.
         if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.tangerPremiumMaps))
         {
            fHolder.toggle.setVisibility(View.VISIBLE);
            fHolder.toggle.setChecked(WeHuntPreferences.instance().showNordicPropertyBorders());
            // Attached after setChecked, so syncing from preferences neither saves nor logs.
            fHolder.toggle.setOnCheckedChangeListener(ShowNordicPropertyBordersMapRow::onNordicBordersToggled);
            fHolder.iconView.setVisibility(View.GONE);
         }
         else
         {
            fHolder.iconView.setVisibility(View.VISIBLE);
            fHolder.toggle.setVisibility(View.GONE);
         }
      });
   }

   /**
    * Static because it only touches shared singletons; each toggle both saves the preference and
    * logs a ShowPropertyBorders event.
    */
   public static void onNordicBordersToggled(CompoundButton v, boolean show)
   {
      WeHuntPreferences.instance().setShowNordicPropertyBorders(show);
      EventLoggerManager.getInstance().logSwitchEvent(new ShowPropertyBorders(show));
   }
}
