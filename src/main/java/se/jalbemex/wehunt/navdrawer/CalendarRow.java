/*
 * Drawer row that opens the calendar screen and shows a badge with the number of pending
 * hunt-group invites. The holder stored as the view tag caches the title, icon and badge views,
 * and each bind refreshes the badge from HuntDataManager.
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
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.huntdiary.CalendarActivity;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;

public class CalendarRow implements UIUtils.BaseDetailsRow {

    public AppCompatActivity activity;

    public CalendarRow(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getViewType() {
        // Returns 40, which differs from the other drawer rows shown here (1, 15 and 27).
        return 40;
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) {
        // Uses the shared default drawer layout, which supplies name, icon and badge views.
        return inflater.inflate(R.layout.navdrawer_row_default, parent, false);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof CalendarRowHolder;
    }

    @Override
    public void populateDataView(View itemView) {
        CalendarRowHolder itemHolder = (CalendarRowHolder) itemView.getTag();

        // Child views are looked up only on the first bind of an inflated view.
        if (itemHolder == null) {
            itemHolder = new CalendarRowHolder();
            itemHolder.title = itemView.findViewById(R.id.name);
            itemHolder.icon = itemView.findViewById(R.id.iconView);
            itemHolder.badge = itemView.findViewById(R.id.badge);
            itemView.setTag(itemHolder);
        }
        itemHolder.title.setText(R.string.TITLE_CALENDAR);
        itemHolder.icon.setImageResource(R.drawable.new_calendar);

        // The badge updates only when the row is bound, not when invites change.
        updateBadge(itemHolder);
    }

    public final void updateBadge(CalendarRowHolder itemHolder){
        // Set huntgroup invites badge
        final long hgInvitesBadgeCount = HuntDataManager.sharedInstance().getHuntGroupInvites().size();
        if(hgInvitesBadgeCount > 0){
            itemHolder.badge.setText(String.valueOf(hgInvitesBadgeCount));
            itemHolder.badge.setVisibility(View.VISIBLE);
        }else{
            itemHolder.badge.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleSelection() {
        // The screen event is logged before the calendar activity starts.
        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.Hunts);
        final Intent calendarActivity = new Intent(activity, CalendarActivity.class);
        activity.startActivity(calendarActivity);
    }

    public static class CalendarRowHolder {
        public TextView title;
        public ImageView icon;
        public TextView badge;
    }

}
