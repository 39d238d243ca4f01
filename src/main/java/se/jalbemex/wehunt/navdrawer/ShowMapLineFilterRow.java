/*
 * Builds a drawer row that lists map lines, each with a colour swatch, a name and a switch that
 * stores in WeHuntPreferences whether that line is shown. The constructor subscribes to three
 * notifications, and each one goes to handleMapLinesChanged. That method rebuilds the rows inside
 * the view kept by createDataView, or stops observing once the activity is gone. rebuildLineRows
 * fills the lines list and the switch map, and populateDataView reads both to resync the switches.
 * populateDataView also chooses the filter or minus icon from the visibility of the line
 * container.
 */
package se.jalbemex.wehunt.navdrawer;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Line;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class ShowMapLineFilterRow implements UIUtils.BaseDetailsRow
{
   /**
    * Caches views looked up under the row's root view and is stored in the view's tag, so
    * isCorrectViewType can recognise views this row has bound.
    */
   public static class MapLineFilterRowHolder
   {
      public TextView titleView;
      public ImageView iconView;
      public View container;
   }

   /**
    * Held weakly so this row does not keep the activity reachable; a cleared reference or a
    * destroyed activity ends the row's observing in handleMapLinesChanged.
    */
   public final WeakReference<AbstractWeHuntActivity> activityRef;
   /**
    * Null until createDataView runs, and reset to null when the activity is found destroyed, after
    * which notifications rebuild nothing.
    */
   public View dataView;
   /**
    * Switches of the rows built last, keyed by line entity id; if two lines share an id, the later
    * switch replaces the earlier one.
    */
   public final HashMap<String, Switch> switchesByLineId;
   /**
    * Display order is the user's own lines first, then the active group's lines.
    */
   public final ArrayList<Line> lines;

   public ShowMapLineFilterRow(AbstractWeHuntActivity abstractWeHuntActivity)
   {
      this.activityRef = new WeakReference<>(abstractWeHuntActivity);
      this.switchesByLineId = new HashMap<>();
      this.lines = new ArrayList<>();

      // Observe events that should trigger an update of the map lines list.
      NSNotificationCenter.defaultCenter().addObserver(this,
            new NSSelector("handleMapLinesChanged", new Class[] { NSNotification.class }),
            "PolyManagerLinesChanged", null);

      NSNotificationCenter.defaultCenter().addObserver(this,
            new NSSelector("handleMapLinesChanged", new Class[] { NSNotification.class }),
            "HuntDataManagerActiveGroupChanged", null);

      NSNotificationCenter.defaultCenter().addObserver(this,
            new NSSelector("handleMapLinesChanged", new Class[] { NSNotification.class }),
            "PolyManagerLoadFinished", null);
   }

   /**
    * The view must contain the title and the linearLayout container. Clearing the container, lines
    * and switch map first keeps repeated notifications from stacking duplicate rows.
    */
   public final void rebuildLineRows(View view)
   {
      TextView titleView = view.findViewById(R.id.title);
      ViewGroup linesContainer = (ViewGroup) view.findViewById(R.id.linearLayout);

      titleView.setText(R.string.lines);
      linesContainer.removeAllViews();
      lines.clear();
      switchesByLineId.clear();

      // Collect all the lines we are interested in.

      // The user's own lines.
      Entity user = SecurityManager.defaultSecurityManager().getUser();
      // With no user entity, personal lines are skipped and only group lines can appear.
      if (user != null)
      {
         for (Line line : HuntDataManager.sharedInstance().getPolyManagerForGroupId(user.getEntityId()).getMapLines())
         {
            lines.add(line);
         }
      }

      // Add lines that are local to the active hunt group.
      HCEntity hcEntity = HuntDataManager.sharedInstance().getActiveGroup();
      if (hcEntity != null)
      {
         // A HuntGroup takes its lines from the poly manager of its hunt area group id; any other
         // active entity uses its own entity id.
         if (hcEntity instanceof HuntGroup)
         {
            HuntGroup huntGroup = (HuntGroup) hcEntity;

            for (Line line : HuntDataManager.sharedInstance().getPolyManagerForGroupId(huntGroup.getHuntAreaGroupId()).getMapLines())
            {
               lines.add(line);
            }
         }
         else
         {
            for (Line line : HuntDataManager.sharedInstance().getPolyManagerForGroupId(hcEntity.getEntityId()).getMapLines())
            {
               lines.add(line);
            }
         }
      }

      // We now have a list of lines of interest. Add a container row for each line.
      if (lines != null && lines.size() > 0)
      {
         LayoutInflater inflater = LayoutInflater.from(view.getContext());
         for (Line line : lines)
         {
            // Inflated with attachToRoot false so it gets the container's layout params but is
            // attached only by addView below.
            RelativeLayout filterRow = (RelativeLayout) inflater.inflate(R.layout.map_line_name_row, linesContainer, false);

            // Color
            ImageView iconView = filterRow.findViewById(R.id.map_line_color_icon);
            iconView.setImageBitmap(null);
            // A colour string that Color.parseColor rejects is caught and only logged, so the row
            // is still added without that background colour.
            try
            {
               iconView.setBackgroundColor(Color.parseColor(line.getColor()));
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }

            // Title
            TextView textView = filterRow.findViewById(R.id.pointLabel);
            textView.setText(line.getName());

            // Select switch for this line
            Switch lineSwitch = filterRow.findViewById(R.id.pointSwitch);
            // The default false means a line with no stored preference starts with its switch off.
            lineSwitch.setChecked(WeHuntPreferences.instance().showObjectWithId(line.getEntityId(), false));
            // The listener is set after setChecked, so the initial sync does not write back. Each
            // lambda captures its own line and therefore writes that line's id.
            lineSwitch.setOnCheckedChangeListener((compoundButton, showLine) -> WeHuntPreferences.instance().setShowObjectWithId(line.getEntityId(), showLine));
            switchesByLineId.put(line.getEntityId(), lineSwitch);

            linesContainer.addView(filterRow);
         }
      }
   }

   @Override
   public View createDataView(LayoutInflater inflater, ViewGroup container)
   {
      // Kept in dataView so later notifications can rebuild the line rows in place.
      dataView = inflater.inflate(R.layout.weh_map_line_filter_row, container, false);
      rebuildLineRows(dataView);
      return dataView;
   }

   @SuppressWarnings("unused")
   public void handleMapLinesChanged(NSNotification notification)
   {
      // Once the owning activity is gone this row stops observing and drops its view.
      AbstractWeHuntActivity activity = activityRef.get();
      // isDestroyed also catches an activity that is still referenced but already destroyed; after
      // unregistering, further notifications no longer reach this row.
      if (activity == null || activity.isDestroyed())
      {
         NSNotificationCenter.defaultCenter().removeObserver(this);
         dataView = null;
         return;
      }

      if (dataView != null)
      {
         rebuildLineRows(dataView);
      }
   }

   @Override
   public int getViewType()
   {
      return 33;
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
      return (view != null) && view.getTag() instanceof MapLineFilterRowHolder;
   }

   @Override
   public void populateDataView(View view)
   {
      MapLineFilterRowHolder holder = (MapLineFilterRowHolder) view.getTag();

      if (holder == null)
      {
         holder = new MapLineFilterRowHolder();
         holder.titleView = view.findViewById(R.id.map_line_filter_title);
         holder.iconView = view.findViewById(R.id.map_line_filter_icon);
         holder.container = view.findViewById(R.id.linearLayout);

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

      // Synch switches with preferences
      for (Line line : lines)
      {
         // The switch map only has entries from the last rebuild, so the null check skips lines
         // without a built switch.
         Switch lineSwitch = switchesByLineId.get(line.getEntityId());
         if (lineSwitch != null)
         {
            lineSwitch.setChecked(WeHuntPreferences.instance().showObjectWithId(line.getEntityId(), false));
         }
      }
   }
}
