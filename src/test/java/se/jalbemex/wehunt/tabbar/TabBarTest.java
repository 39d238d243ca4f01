/*
 * Walks the main screen's tab bar through one long flow. The flow registers two users, signs in as
 * the first, creates an active hunt area, and waits for TabBar.currentGroup to follow it. It then
 * exercises the calendar tab, the members tab, the join-code invite, a switch to a hunt, a back
 * press and finally the join link, in that order, because each later step uses the members, code
 * or hunt an earlier one created. addFoundUser is the shared step that taps add user, picks the
 * second user on the screen started for a result, and answers the main screen with OK. waitUntil
 * polls absorb the asynchronous loads and channel events throughout.
 */
package se.jalbemex.wehunt.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.channels.HCEventsManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.handlehuntarea.EditHuntAreaActivityTest;
import se.jalbemex.wehunt.intro.IntroActivity;
import se.jalbemex.wehunt.joincode.JoinCodeActivity;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;
import se.jalbemex.wehunt.tabbar.calendar.TabBarCalendarFragment;

/** The bottom tab bar of the main screen for the active hunt area, reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

    /**
     * Taps add user, lets EditHuntAreaActivityTest.chooseUser pick the named user on the screen
     * the main activity started for a result, and answers with RESULT_OK and no data; it acts on
     * whichever group the tab bar currently shows, area or hunt.
     */
    static void addFoundUser(WeHuntActivity main) {
        main.tabBar.addUserButton.performClick();
        EditHuntAreaActivityTest.chooseUser(shadowOf(main).peekNextStartedActivityForResult().intent, "Ingvar Fjällman");
        AppTestSupport.answer(main, Activity.RESULT_OK, null);
    }

    /**
     * The calendar tab offers an unpaid member the subscription; the creator, whose password holds an å,
     * creates and shares a join code; a second user joins by its link.
     */
    @Test
    public void theTabBarFollowsTheActiveAreaAndItsMembersTabAddsAFoundUser() {
        ActivityController<WeHuntActivity> started = AppTestSupport.startMainScreen();
        WeHuntActivity main = started.get();
        TabBar tabBar = main.tabBar;
        String email = AppTestSupport.newEmail();
        // The password contains a non-ASCII letter, and signing in with it right after registering
        // shows that it round-trips.
        AppTestSupport.register(email, "Åsa", "Ek", "skåpet-9");
        AppTestSupport.signIn(email, "skåpet-9");
        // The second user is registered but not signed in, and exists only to be found and added
        // later.
        AppTestSupport.register("Ingvar", "Fjällman");
        String area = AppTestSupport.createActiveHuntArea("Ridge").getEntityId();
        // currentGroup is set asynchronously, so the panel check waits until it holds the new
        // area's id.
        waitUntil(() -> tabBar.currentGroup != null && area.equals(tabBar.currentGroup.getEntityId()));
        assertEquals(View.VISIBLE, tabBar.mSlidingPanel.getVisibility());

        // calendarTab can still be null right after the area becomes active, so the test waits for
        // it before clicking.
        waitUntil(() -> tabBar.calendarTab != null);
        tabBar.calendarItemButton.performClick();
        assertEquals(View.VISIBLE, tabBar.calendarTab.rootView.getVisibility());
        TabBarCalendarFragment calendar = tabBar.calendarTab.calendarFragment;
        waitUntil(() -> calendar.subscribeButton.getVisibility() == View.VISIBLE);
        // what starts at midnight on the month's first day is in the month's list
        Calendar first = Calendar.getInstance();
        // Builds day 1 of the current month at 00:00:00.000, and isInSelectedRange must include
        // it, so the range's lower edge is inclusive; milliseconds are zeroed separately because
        // the six-field Calendar.set leaves them as they were.
        first.set(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1, 0, 0, 0);
        first.set(Calendar.MILLISECOND, 0);
        assertTrue(calendar.viewModel.isInSelectedRange(first.getTime()));
        // Without a subscription, the new-hunt and new-event buttons stay disabled.
        assertFalse(calendar.newHuntButton.isEnabled());
        assertFalse(calendar.newEventButton.isEnabled());
        calendar.subscribeButton.performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tabBar.membersTabButton.performClick();
        assertEquals(View.VISIBLE, tabBar.membersPanel.getVisibility());
        // the tab's icon, above its label, leaves room for the label
        waitUntil(() -> !tabBar.membersTabButton.isLayoutRequested());
        Button tab = tabBar.membersTabButton;
        // The height left after the compound paddings, which include the top icon, must be at
        // least the text size, so the label is not clipped.
        assertTrue(tab.getHeight() - tab.getCompoundPaddingTop() - tab.getCompoundPaddingBottom() >= tab.getTextSize());
        // and a tab's unread badge sits under its own button
        assertEquals(tabBar.huntTabButton.getLeft(), ((View) main.findViewById(R.id.tab_bar_hunt_report_unread_badge).getParent()).getLeft());
        assertEquals(View.VISIBLE, tabBar.addUserButton.getVisibility());
        addFoundUser(main);
        // memberUsers fills asynchronously after the OK result reaches the main screen.
        waitUntil("found user listed as a member", () -> tabBar.memberUsers.stream().anyMatch(user -> "Ingvar".equals(user.getFirstName(null))));
        assertTrue(EditHuntAreaActivityTest.memberNames(tabBar.currentGroup).contains("Ingvar"));
        // the area's channel event of the change (polled each second) keeps both rows listed
        waitUntil(null, 2500, () -> false);
        assertEquals(2, tabBar.membersLayout.getChildCount());

        // The invite button appears only once the members panel has finished loading.
        waitUntil("create button offered", () -> tabBar.inviteButton.getVisibility() == View.VISIBLE);
        tabBar.inviteButton.performClick();
        TextView code = tabBar.membersPanel.findViewById(R.id.tab_bar_members_joincode_joincode);
        waitUntil("code shown", () -> code.getVisibility() == View.VISIBLE && code.getText().length() > 0);
        // A resolve entry for an smsto: SENDTO intent is registered with the shadow package
        // manager so the join-code button finds an app to send to.
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "sms.app";
        sms.activityInfo.name = "Compose";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);
        tabBar.joinCodeButton.performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The SMS body must contain the displayed code, and its last space-separated word is later
        // followed as the join link.
        String body = sent.getStringExtra("sms_body");
        assertTrue(body.contains(code.getText().toString()));

        // A hunt dated one day ahead is created under the area and made active, and the tab bar
        // must follow it and close its tab container.
        HuntGroup hunt = AppTestSupport.createHunt((HuntAreaGroup) tabBar.currentGroup, "Dawn drive", AppTestSupport.daysFromNow(1));
        HuntDataManager.sharedInstance().setActiveGroup(hunt);
        waitUntil(() -> hunt.equals(tabBar.currentGroup) && !tabBar.isTabContainerOpen());
        // On the hunt, adding the same user lists them as invited rather than as a member.
        tabBar.membersTabButton.performClick();
        addFoundUser(main);
        waitUntil("found user invited", () -> tabBar.invitedUsers.stream().anyMatch(user -> "Ingvar".equals(user.getFirstName(null))));
        ArrayList<View> heading = new ArrayList<>();
        tabBar.membersPanel.findViewById(R.id.tab_bar_invited_scroll_view).findViewsWithText(heading, main.getString(R.string.calendar_invite_invited), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, heading.size());
        // the hunt's channel event of the change keeps the hunt leader named as such
        waitUntil(null, 2500, () -> false);
        // findViewsWithText appends to the reused list, which already holds the invited heading,
        // so a total of two means exactly one hunt-leader label.
        tabBar.membersLayout.findViewsWithText(heading, main.getString(R.string.members_role_hunt_leader), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, heading.size());
        // loads for the area that answer after the hunt became active leave the hunt's lists alone
        HCGroup areaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(area);
        // Loads for the area are started after the hunt became active, and their answers must not
        // replace the hunt's lists.
        tabBar.loadMembers(areaGroup);
        tabBar.loadInvitedUsers(areaGroup);
        // Waits up to 2000 ms for either list to be overwritten with the area's data, then asserts
        // that neither was: the user stays invited and is not a member.
        waitUntil(null, 2000, () -> tabBar.invitedUsers.isEmpty() || tabBar.memberUsers.stream().anyMatch(user -> "Ingvar".equals(user.getFirstName(null))));
        assertFalse(tabBar.memberUsers.stream().anyMatch(user -> "Ingvar".equals(user.getFirstName(null))));
        assertTrue(tabBar.invitedUsers.stream().anyMatch(user -> "Ingvar".equals(user.getFirstName(null))));

        // Back closes the open members panel.
        main.onBackPressed();
        assertEquals(View.GONE, tabBar.membersPanel.getVisibility());

        // the link opens the app anew: this main screen, which would take the link too, is gone
        started.pause().stop().destroy();
        AppTestSupport.signOut();
        // A third user registers and signs in, and their groups must be loaded before the link is
        // followed.
        AppTestSupport.signIn(AppTestSupport.register("Bo", "Hunter"));
        waitUntil("Bo's groups loaded", () -> HCEventsManager.sharedInstance().memberGroupsLoaded());
        // The link is the text after the last space in the SMS body.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(body.substring(body.lastIndexOf(' ') + 1)));
        // The manifest must route the link to IntroActivity.
        ResolveInfo target = AppTestSupport.app().getPackageManager().resolveActivity(link, 0);
        assertEquals(IntroActivity.class.getName(), target.activityInfo.name);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, link.setClassName(AppTestSupport.app(), target.activityInfo.name)).setup().get();
        // IntroActivity forwards to the main screen, which in turn starts JoinCodeActivity, and
        // each next intent is awaited for up to WAIT_MS.
        WeHuntActivity joined = Robolectric.buildActivity(WeHuntActivity.class, AppTestSupport.waitForNextActivity(intro, AppTestSupport.WAIT_MS)).setup().get();
        Intent join = AppTestSupport.waitForNextActivity(joined, AppTestSupport.WAIT_MS);
        JoinCodeActivity screen = Robolectric.buildActivity(JoinCodeActivity.class, join).setup().get();
        // Claiming the code finishes the join screen, after which the joined area must become the
        // active group.
        waitUntil("code claimed", screen::isFinishing);
        waitUntil("joined area active", () -> HuntDataManager.sharedInstance().getActiveGroup() != null
                && area.equals(HuntDataManager.sharedInstance().getActiveGroup().getEntityId()));

        // A code the server does not know must be rejected with a dialog titled join_code_invalid.
        JoinCodeActivity unknown = Robolectric.buildActivity(JoinCodeActivity.class, new Intent(joined, JoinCodeActivity.class).putExtra("code", "ZZ9999")).setup().get();
        String invalid = unknown.getString(R.string.join_code_invalid);
        // JoinCodeHandler shows an androidx AlertDialog, which ShadowAlertDialog does not track
        waitUntil("the unknown code is rejected", 8000, () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // The title is looked up by the appcompat alertTitle id because the dialog is the
            // androidx kind, and a missing or hidden latest dialog keeps the poll going.
            TextView title = latest == null || !latest.isShowing() ? null : latest.findViewById(androidx.appcompat.R.id.alertTitle);
            return title != null && invalid.equals(title.getText().toString());
        });
    }
}
