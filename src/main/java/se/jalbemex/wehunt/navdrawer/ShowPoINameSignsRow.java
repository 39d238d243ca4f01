/*
 * Drawer row with one switch that controls whether PoI name signs are shown, backed by
 * WeHuntPreferences. It reuses the border filter row layout: populateDataView sets the title,
 * syncs the switch and hides the icon, and onPoINamesToggled saves each change.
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

public class ShowPoINameSignsRow implements UIUtils.BaseDetailsRow
{
   public static class PoINameSignsRowHolder
   {
      public TextView titleView;
      public ImageView iconView;
      public Switch toggle;
   }

   public AppCompatActivity activity;

   public ShowPoINameSignsRow(AppCompatActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public int getViewType()
   {
      return 21;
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
   public View createDataView(LayoutInflater inflater, ViewGroup container)
   {
      // Shares its layout with ShowNordicPropertyBordersMapRow; only the holder type in the tag
      // tells the two apart.
      return inflater.inflate(R.layout.weh_border_filter_row, container, false);
   }

   @Override
   public boolean isCorrectViewType(View view)
   {
      return (view != null) && view.getTag() instanceof PoINameSignsRowHolder;
   }

   @Override
   public void populateDataView(View view)
   {
      PoINameSignsRowHolder holder = (PoINameSignsRowHolder) view.getTag();
      if (holder == null)
      {
         holder = new PoINameSignsRowHolder();
         holder.titleView = view.findViewById(R.id.border_filter_title);
         holder.toggle = view.findViewById(R.id.toggleView);
         holder.iconView = view.findViewById(R.id.iconView);

         // Store holder in tag of view for faster access.
         view.setTag(holder);
      }

      holder.titleView.setText(R.string.show_poi_name_signs);
      // Removing the listener first keeps setChecked on a reused view from writing back or firing
      // an earlier listener.
      holder.toggle.setOnCheckedChangeListener(null);
      holder.toggle.setChecked(WeHuntPreferences.instance().showPoINames());
      holder.toggle.setOnCheckedChangeListener(ShowPoINameSignsRow::onPoINamesToggled);
      // The layout's icon is not used by this row and is always hidden.
      holder.iconView.setVisibility(View.GONE);
   }

   /**
    * Static because it only writes the shared preference.
    */
   public static void onPoINamesToggled(CompoundButton v, boolean show)
   {
      WeHuntPreferences.instance().setShowPoINames(show);
   }
}
