/*
 * Drawer row listing every PoI type with an icon, a name and a switch, plus a count of shown types
 * out of the total. createDataView builds one switch row per type from PoIType.allPoITypes and
 * records each switch in switchesByType. populateDataView reads that map to sync each switch from
 * WeHuntPreferences and reattach its listener, so it must run after createDataView. A switch
 * change writes to preferences, but the count label changes only on the next populateDataView.
 */
package se.jalbemex.wehunt.navdrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.pois.PoIType;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class ShowPoIFilterRow implements UIUtils.BaseDetailsRow
{
   public static class PoIFilterRowHolder
   {
      public TextView countView;
      public ImageView iconView;
      public View container;
   }

   /**
    * Used only to supply a context for PoI type names.
    */
   public final WeakReference<AbstractWeHuntActivity> activityRef;
   /**
    * Filled in createDataView; a later createDataView replaces each type's entry with the new
    * view's switch.
    */
   public final HashMap<PoIType, Switch> switchesByType;

   public ShowPoIFilterRow(AbstractWeHuntActivity activity)
   {
      this.activityRef = new WeakReference<>(activity);
      this.switchesByType = new HashMap<>();
   }

   @Override
   public View createDataView(LayoutInflater inflater, ViewGroup container)
   {
      View dataView = inflater.inflate(R.layout.weh_poi_filter_row, container, false);

      LinearLayout linearLayout = dataView.findViewById(R.id.poi_filter_container);

      // One row is built per type in allPoITypes order; populateDataView expects the same set of
      // types.
      for (PoIType poIType : PoIType.allPoITypes())
      {
         RelativeLayout poiTypeRow = (RelativeLayout) inflater.inflate(R.layout.weh_poi_type_switch_row, linearLayout, false);

         // Icon
         ImageView iconView = poiTypeRow.findViewById(R.id.poiTypeIconView);
         iconView.setBackgroundResource(poIType.getIconResourceId(true));

         // Title
         TextView poiTypeLabel = poiTypeRow.findViewById(R.id.poiTypeLabel);
         poiTypeLabel.setText(poIType.getName(this.activityRef.get()));

         // Select switch for this PoI type
         Switch aSwitch = poiTypeRow.findViewById(R.id.poiTypeSwitch);
         // No listener is attached here; populateDataView adds one after syncing the checked
         // state.
         switchesByType.put(poIType, aSwitch);

         linearLayout.addView(poiTypeRow);
      }

      return dataView;
   }

   @Override
   public int getViewType()
   {
      return 12;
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
   public boolean isCorrectViewType(View view)
   {
      return (view != null) && view.getTag() instanceof PoIFilterRowHolder;
   }

   @Override
   public void populateDataView(View view)
   {
      PoIFilterRowHolder holder = (PoIFilterRowHolder) view.getTag();

      if (holder == null)
      {
         holder = new PoIFilterRowHolder();
         holder.countView = view.findViewById(R.id.poi_filter_count);
         holder.iconView = view.findViewById(R.id.poi_filter_icon);
         holder.container = view.findViewById(R.id.poi_filter_container);

         // Store holders in tag of view for faster access.
         view.setTag(holder);
      }

      // A GONE container shows the filter icon and any other visibility shows the minus icon.
      if (holder.container.getVisibility() == View.GONE)
      {
         holder.iconView.setImageResource(R.drawable.weh_filter_icon);
      }
      else
      {
         holder.iconView.setImageResource(R.drawable.weh_minus);
      }

      int numPoITypesShown = 0;

      // Synch switches with preferences
      for (PoIType type : PoIType.allPoITypes())
      {
         // There is no null check, so every type in allPoITypes must already have a switch from
         // createDataView.
         Switch aSwitch = switchesByType.get(type);

         // Temporarily un-register listener when syncing values from model.
         aSwitch.setOnCheckedChangeListener(null);
         // Counts types enabled in preferences for the label below.
         if (WeHuntPreferences.instance().showPoIsOfType(type))
         {
            numPoITypesShown++;
            aSwitch.setChecked(true);
         }
         else
         {
            aSwitch.setChecked(false);
         }

         // Hook up listener now that model values are in sync
         aSwitch.setOnCheckedChangeListener((compoundButton, showMarkers) -> WeHuntPreferences.instance().setShowPoIsOfType(type, showMarkers));
      }

      // For example, 3 enabled types out of 5 gives the label "3/5".
      holder.countView.setText(numPoITypesShown + "/" + PoIType.allPoITypes().size());
   }
}
