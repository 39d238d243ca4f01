/*
 * Shared base for an invite row. The constructor finds the day-of-week, day-of-month, month, title
 * and time views and wires three click areas to abstract onShowInvite, onAccept and onDecline.
 * Subclasses implement those handlers for hunts or events and fill the row from their bind by
 * calling setTitle and setDates.
 */
package se.jalbemex.wehunt.calendar.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Date;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.utils.DateUtils;

public abstract class CalendarInviteViewHolder extends RecyclerView.ViewHolder
{
    protected final TextView mDateTextView;
    protected final TextView mMonthTextView;
    protected final TextView mDayTextView;
    protected final TextView mTimeTextView;
    protected final TextView mTitleTextView;
    public final AbstractWeHuntActivity activity;

    public CalendarInviteViewHolder(@NonNull View itemView, AbstractWeHuntActivity activity)
    {
        super(itemView);

        this.activity = activity;

        mDayTextView = itemView.findViewById(R.id.calendar_invite_day_of_week);
        mDateTextView = itemView.findViewById(R.id.calendar_invite_day_of_month);
        mMonthTextView = itemView.findViewById(R.id.calendar_invite_month);
        mTitleTextView = itemView.findViewById(R.id.calendar_invite_title_value);
        mTimeTextView = itemView.findViewById(R.id.calendar_invite_time_value);

        // Wired once here; the subclass handlers read the fields set by their latest bind.
        itemView.findViewById(R.id.calendar_invite_onclick_area).setOnClickListener(this::onShowInvite);
        itemView.findViewById(R.id.calendar_invite_accept_area).setOnClickListener(this::onAccept);
        itemView.findViewById(R.id.calendar_invite_decline_area).setOnClickListener(this::onDecline);

    }

    public AbstractWeHuntActivity getActivity()
    {
        return this.activity;
    }

    public void setDates(Date startDate, Date endDate)
    {
        // If either date is null no view is touched, so a recycled row keeps the date text of
        // whatever it showed before.
        if(startDate == null || endDate == null){
            return;
        }

        DateFormat timeFormatter = DateUtils.getOnlyTimeDateFormat();

        // Weekday, day and month all come from the start date; the end date is used only in the
        // time range, shown as start time, " - ", then end time.
        mDayTextView.setText(DateUtils.getWeekDayDateFormat().format(startDate));
        mDateTextView.setText(DateUtils.getDayInMonthFormat().format(startDate));
        mMonthTextView.setText(DateUtils.getMonthFormat().format(startDate));
        mTimeTextView.setText(timeFormatter.format(startDate) + " - " + timeFormatter.format(endDate));
    }

    public void setTitle(String title)
    {
        mTitleTextView.setText(title);
    }

    public abstract void onAccept(View v);
    public abstract void onDecline(View v);
    public abstract void onShowInvite(View v);
}
