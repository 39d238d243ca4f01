/*
 * Shows the hunt calendar screen: onCreate inflates the calendar view into calendarLayout, wires
 * the new-hunt button and hands the scroll view to a HuntCalendarHelper that builds the calendar
 * contents. The calendar is rebuilt 250 ms after creation and again whenever the notification
 * center posts a hunt-group-invites or hunt-groups change. Observers are registered in onCreate
 * and removed in onDestroy.
 */
package se.jalbemex.wehunt.huntdiary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;

public class CalendarActivity extends AbstractWeHuntActivity
{
    /**
     * Created at the end of onCreate. rebuildCalendarLayout uses it without a null check, so a
     * rebuild must not run before onCreate has set it.
     */
    public HuntCalendarHelper huntCalendarHelper;
    public RelativeLayout calendarLayout;

    private void hideKeyboard(View view) {
        ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Invoked by the notification center through the NSSelector built in onCreate, which names
     * this method as a string. Renaming it or changing its parameter type stops it from being
     * called.
     */
    public void handleHuntGroupInvitesChangedNotification(NSNotification notification) { this.rebuildCalendarLayout(); }

    public void handleHuntsChangedNotification(NSNotification notification) { this.rebuildCalendarLayout(); }

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final CalendarActivity activity = this;
        setContentView(R.layout.activity_calendar);

        // Setup the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.calendar);

        // A null object argument means posts with this name match from any sender. The second
        // registration routes "HuntDataManagerHuntGroupsChanged" to
        // handleHuntsChangedNotification.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntGroupInvitesChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerHuntGroupInvitesChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntsChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerHuntGroupsChanged", null);

        calendarLayout = findViewById(R.id.calendarLayout);

        LayoutInflater inflater = this.getLayoutInflater();
        // attachToRoot is true, so the calendar_view children become part of calendarLayout and
        // the findViewById calls below can reach them.
        inflater.inflate(R.layout.calendar_view, calendarLayout, true);

        // Extract data member variables
        ScrollView calendarScrollView = (ScrollView) calendarLayout.findViewById(R.id.calendarScrollView);
        calendarScrollView.setVisibility(View.VISIBLE);
        Button newHuntButton = (Button) calendarLayout.findViewById(R.id.newHuntButton);
        newHuntButton.setText(R.string.newHunt);
        newHuntButton.setOnClickListener(view -> onNewHuntClicked(activity, view));
        huntCalendarHelper = new HuntCalendarHelper(null, activity, this, calendarScrollView);

        // The first build is deferred by 250 ms. A Handler created here in onCreate posts to the
        // main thread's looper.
        new Handler().postDelayed(() -> rebuildCalendarLayout(), 250);
    }

    @Override
    protected void onDestroy()
    {
        // The observer is removed before super.onDestroy, so later posts no longer reach a
        // destroyed activity.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                setResult(RESULT_OK);
                finish();
                break;
            }
            default:
                break;
        }

        // Returns true for every item, so items other than home also count as handled.
        return true;
    }

    public final void onNewHuntClicked(Activity activity, View view) {
        // Without a helper the tap does nothing.
        if (huntCalendarHelper != null ) {  huntCalendarHelper.createNewHunt(null, activity); }
    }

    public final void refreshCalendar() {
        rebuildCalendarLayout();
    }

    public final void rebuildCalendarLayout() {
        huntCalendarHelper.createCalendarLayout(null);
    }
}
