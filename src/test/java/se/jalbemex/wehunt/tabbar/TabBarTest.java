package se.jalbemex.wehunt.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.handlehuntarea.EditHuntAreaActivityTest;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;
import se.jalbemex.wehunt.tabbar.calendar.TabBarCalendarFragment;

/**
 * The bottom tab bar of the main screen for the active hunt area, reached as a first-time user
 * (guest, no subscription) from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {
    WeHuntActivity main;
    TabBar tabBar;

    @Before
    public void startAsGuest() {
        main = AppTestSupport.startMainScreen().get();
        tabBar = main.tabBar;
    }

    /**
     * J19, J22: the members tab of the active area adds the user found by the name as a member; the calendar tab
     * offers an unpaid member the subscription instead of new hunts and events.
     */
    @Test
    public void theTabBarFollowsTheActiveAreaAndItsMembersTabAddsAFoundUser() {
        AppTestSupport.register("Ingvar", "Fjällman");
        String area = AppTestSupport.createActiveHuntArea("Ridge").getEntityId();
        waitUntil(() -> tabBar.currentGroup != null && area.equals(tabBar.currentGroup.getEntityId()));
        assertEquals(View.VISIBLE, tabBar.mSlidingPanel.getVisibility());

        waitUntil(() -> tabBar.calendarTab != null);
        tabBar.calendarItemButton.performClick();
        assertEquals(View.VISIBLE, tabBar.calendarTab.rootView.getVisibility());
        TabBarCalendarFragment calendar = tabBar.calendarTab.calendarFragment;
        waitUntil(() -> calendar.subscribeButton.getVisibility() == View.VISIBLE);
        assertFalse(calendar.newHuntButton.isEnabled());
        assertFalse(calendar.newEventButton.isEnabled());
        calendar.subscribeButton.performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tabBar.membersTabButton.performClick();
        assertTrue(tabBar.isTabContainerOpen());
        assertEquals(View.VISIBLE, tabBar.membersPanel.getVisibility());
        // the tab's icon, now set above its label, leaves room for the label
        waitUntil(() -> !tabBar.membersTabButton.isLayoutRequested());
        Button tab = tabBar.membersTabButton;
        assertTrue(tab.getHeight() - tab.getCompoundPaddingTop() - tab.getCompoundPaddingBottom() >= tab.getTextSize());
        // and a tab's unread badge sits under its own button
        assertEquals(tabBar.huntTabButton.getLeft(), ((View) main.findViewById(R.id.tab_bar_hunt_report_unread_badge).getParent()).getLeft());
        assertEquals(View.VISIBLE, tabBar.addUserButton.getVisibility());
        tabBar.addUserButton.performClick();
        EditHuntAreaActivityTest.chooseUser(shadowOf(main).peekNextStartedActivityForResult().intent, "Ingvar Fjällman");
        AppTestSupport.answer(main, Activity.RESULT_OK, null);
        waitUntil("found user listed as a member", () -> tabBar.memberUsers.stream().anyMatch(user -> "Ingvar".equals(user.getFirstName(null))));
        assertTrue(EditHuntAreaActivityTest.memberNames(tabBar.currentGroup).contains("Ingvar"));
        // the area's channel event of the change (polled each second) keeps both rows listed
        waitUntil(null, 2500, () -> false);
        assertEquals(2, tabBar.membersLayout.getChildCount());

        // in a hunt of the area the found user is invited, and listed under the invited heading
        HuntGroup hunt = AppTestSupport.createHunt((HuntAreaGroup) tabBar.currentGroup, "Dawn drive", AppTestSupport.daysFromNow(1));
        HuntDataManager.sharedInstance().setActiveGroup(hunt);
        waitUntil(() -> hunt.equals(tabBar.currentGroup) && !tabBar.isTabContainerOpen());
        tabBar.membersTabButton.performClick();
        tabBar.addUserButton.performClick();
        EditHuntAreaActivityTest.chooseUser(shadowOf(main).peekNextStartedActivityForResult().intent, "Ingvar Fjällman");
        AppTestSupport.answer(main, Activity.RESULT_OK, null);
        waitUntil("found user invited", () -> tabBar.invitedUsers.stream().anyMatch(user -> "Ingvar".equals(user.getFirstName(null))));
        ArrayList<View> heading = new ArrayList<>();
        tabBar.membersPanel.findViewById(R.id.tab_bar_invited_scroll_view).findViewsWithText(heading, main.getString(R.string.calendar_invite_invited), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, heading.size());
        // the hunt's channel event of the change keeps the hunt leader named as such
        waitUntil(null, 2500, () -> false);
        tabBar.membersLayout.findViewsWithText(heading, main.getString(R.string.members_role_hunt_leader), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, heading.size());

        main.onBackPressed();
        assertFalse(tabBar.isTabContainerOpen());
        assertEquals(View.GONE, tabBar.membersPanel.getVisibility());
    }
}
