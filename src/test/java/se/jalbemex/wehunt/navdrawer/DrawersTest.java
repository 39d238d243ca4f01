/*
 * Tests of the main screen's two drawer lists, leftDrawer and rightDrawer, each backed by a
 * UIUtils.BaseDetailsListAdapter of typed rows. The static helpers find a row by its class, and a
 * hunt-area row by its group id. They bind rows through the list's adapter, lay the list out at a
 * fixed phone size, and scroll until a row is on screen; shownRow is public for use by other
 * tests. The @Before method starts each test with the main screen as a guest, and tests sign in or
 * create data as they need. Results are checked through HuntDataManager, WeHuntPreferences,
 * started intents and shown dialogs.
 */
package se.jalbemex.wehunt.navdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.IntStream;

import com.briririx.utils.UIUtils;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.DevicesTest;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.firebase.Chat;
import se.jalbemex.wehunt.firebase.GroupChatType;
import se.jalbemex.wehunt.huntdiary.CalendarActivityTest;
import se.jalbemex.wehunt.mywehunt.FreshdeskFullScreenActivity;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;

/** The left and right drawers of the main screen, reached as a guest from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class DrawersTest {
    /**
     * Set afresh by startAsGuest before every test.
     */
    WeHuntActivity main;

    @Before
    public void startAsGuest() {
        main = AppTestSupport.startMainScreen().get();
    }

    /**
     * Scans rows in order and returns the first index whose row is a rowClass instance, or -1 if
     * none matches. When item is non-null, only a SimpleHuntAreaRow whose group entity id equals
     * item matches, so searching for North's id skips South's row.
     */
    static int position(UIUtils.BaseDetailsListAdapter adapter, Class<?> rowClass, Object item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            UIUtils.BaseDetailsRow row = adapter.getRow(i);
            if (rowClass.isInstance(row) && (item == null
                    || (row instanceof SimpleHuntAreaRow && ((SimpleHuntAreaRow) row).huntAreaGroup.getEntityId().equals(item)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Calls getView with no recycled view, so each call inflates a new view that is not one of the
     * list's on-screen children.
     */
    static View bind(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Binds the first row of rowClass; passing an earlier view as recycled lets a test reuse it as
     * the list would on scroll.
     */
    static View bind(ListView list, Class<?> rowClass, View recycled) {
        return list.getAdapter().getView(position((UIUtils.BaseDetailsListAdapter) list.getAdapter(), rowClass, null), recycled, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lays the list out at a phone's size, as the drawer layout does whether the drawer is open or not. */
    static void layOut(ListView list) {
        // EXACTLY specs force a 480 by 1600 size; the layout call then creates the children that
        // shown() reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    @Test
    public void choosingAHuntAreaInTheLeftDrawerMakesItTheActiveGroup() {
        // Laying out first gives the drawer child views before the hunt areas change its rows.
        layOut(main.leftDrawer);
        // These views are bound before any hunt area exists and are kept to be rebound once the
        // adapter has been rebuilt.
        View messages = bind(main.leftDrawer, MessagesRow.class, null);
        View profile = bind(main.leftDrawer, ShowProfileRow.class, null);
        View poiFilter = bind(main.rightDrawer, ShowPoIFilterRow.class, null);
        // Two areas are created; South, created last, ends up as the active group, as asserted
        // below.
        String north = AppTestSupport.createActiveHuntArea("North").getEntityId();
        HuntAreaGroup south = AppTestSupport.createActiveHuntArea("South");
        // The left adapter rebuilds asynchronously, so the test waits for North's row to appear.
        waitUntil(() -> position(main.leftDrawerAdapter, SimpleHuntAreaRow.class, north) >= 0);
        // rebuilt rows are bound to the recycled views of the rows before them
        bind(main.leftDrawer, MessagesRow.class, messages);
        bind(main.leftDrawer, ShowProfileRow.class, profile);
        bind(main.rightDrawer, ShowPoIFilterRow.class, poiFilter);
        layOut(main.leftDrawer);
        // This is checked before the click, so the change to North below is caused by the drawer
        // tap.
        assertEquals(south.getEntityId(), HuntDataManager.sharedInstance().getActiveGroup().getEntityId());

        int row = position(main.leftDrawerAdapter, SimpleHuntAreaRow.class, north);
        View view = bind(main.leftDrawer, row);
        assertEquals("North", text(view, R.id.hunt_group_name_view));
        // Both the position and the id are passed as the row index, as the list does for a tap.
        main.leftDrawer.performItemClick(view, row, row);

        assertEquals(north, HuntDataManager.sharedInstance().getActiveGroup().getEntityId());
        // The tab bar follows the active group asynchronously.
        waitUntil(() -> main.tabBar.currentGroup != null && north.equals(main.tabBar.currentGroup.getEntityId()));

        layOut(main.leftDrawer);
        // A message from another user is pushed under South's chat path in Firebase, so South's
        // unread count should become 1.
        FirebaseDatabase.getInstance().getReference(Chat.chatPath(south.getEntityId())).push()
                .setValue(Map.of("senderUserId", "someone-else", "timestamp", System.currentTimeMillis(), "messageText", "Fox"));
        waitUntil("South's message stored", () -> new GroupChatType(south.getEntityId()).getUnreadMessagesCount() == 1);
        // The badge only changes when the row is bound again, so each poll lays the list out again
        // before reading South's on-screen row.
        waitUntil("South's row counts it", 2000, () -> {
            layOut(main.leftDrawer);
            TextView badge = shown(main.leftDrawer, position(main.leftDrawerAdapter, SimpleHuntAreaRow.class, south.getEntityId())).findViewById(R.id.hunt_group_not_read_messages);
            return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
        });

        // the guest's generated number
        View footer = bind(main.leftDrawer, FooterDrawerRow.class, null);
        // A guest is named '#' followed by digits, for example "#4821".
        assertTrue(text(footer, R.id.user).matches("#[0-9]+"));

        // Each listed left-drawer row must show a non-empty TextView of non-zero height. Every
        // visible child must also overlap that name vertically: a child spanning 0 to 40 overlaps
        // a name spanning 10 to 30.
        for (Class<?> rowClass : new Class<?>[]{CreateHuntAreaRow.class, JoinCodeRow.class, CalendarRow.class, MessagesRow.class,
                ShowMyDogsRow.class, ShowMyDevicesRow.class, CreateGPSDeviceRow.class, ShowAnimalsRow.class}) {
            ViewGroup shown = (ViewGroup) shownRow(main.leftDrawer, rowClass);
            TextView name = null;
            for (int i = 0; i < shown.getChildCount(); i++) {
                // The first non-empty TextView child is taken as the row's name.
                if (name == null && shown.getChildAt(i) instanceof TextView && ((TextView) shown.getChildAt(i)).length() > 0) name = (TextView) shown.getChildAt(i);
            }
            assertTrue(rowClass.getSimpleName() + " shows its name", name != null && name.getHeight() > 0);
            for (int i = 0; i < shown.getChildCount(); i++) {
                View part = shown.getChildAt(i);
                assertTrue(rowClass.getSimpleName() + " has its parts beside its name", part.getVisibility() != View.VISIBLE
                        || part.getTop() < name.getBottom() && name.getTop() < part.getBottom());
            }
        }
        // The profile row's header carries the profile menu title.
        assertEquals(main.getString(R.string.profilemenuitem_title), text(shownRow(main.leftDrawer, ShowProfileRow.class), R.id.header));
    }

    @Test
    public void acceptingAHuntInviteInTheLeftDrawerMakesTheInviteeAMemberAndASecondAnswerIsRefused() {
        // The invitee is registered and signed in only to read their id; the leader then signs in,
        // creates a hunt two days ahead and invites them.
        String invitee = AppTestSupport.register("Bo", "Hunter");
        String inviteeId = AppTestSupport.signIn(invitee, AppTestSupport.PASSWORD).getEntityId();
        AppTestSupport.signIn(AppTestSupport.register("Anna", "Leader"));
        HuntGroup hunt = AppTestSupport.createHunt(AppTestSupport.createArea("Lake"), "Evening drive", AppTestSupport.daysFromNow(2));
        CalendarActivityTest.invite(hunt, inviteeId);

        // The main screen stays open across sign-out and sign-in, so the drawer must refresh for
        // the invitee on its own.
        AppTestSupport.signOut();
        AppTestSupport.signIn(invitee);
        waitUntil(() -> position(main.leftDrawerAdapter, HuntInviteRow.class, null) >= 0);
        View view = bind(main.leftDrawer, HuntInviteRow.class, null);
        assertEquals("Evening drive", text(view, R.id.txtTitle));
        view.findViewById(R.id.acceptButton).performClick();
        // Accepting asks for a confirmation, which confirm() answers.
        AppTestSupport.confirm();

        // Membership shows when HuntDataManager knows the hunt; the invite list must then be empty
        // and the invite row gone.
        waitUntil(() -> HuntDataManager.sharedInstance().getHuntGroupWithId(hunt.getEntityId()) != null);
        assertTrue(HuntDataManager.sharedInstance().getHuntGroupInvites().isEmpty());
        assertEquals(-1, position(main.leftDrawerAdapter, HuntInviteRow.class, null));

        // answering the invite again shows the server's refusal
        new HuntInviteRow(hunt, main).acceptInvite();
        // The confirmation dialog is kept so the wait below can tell it apart from the dialog that
        // follows.
        Dialog confirm = ShadowDialog.getLatestDialog();
        AppTestSupport.confirm();
        String saving = main.getString(R.string.saving_changes);
        // The wait needs a new dialog with a message that is neither empty nor the saving-changes
        // progress text; that message is the server's refusal.
        waitUntil(() -> {
            String shown = AppTestSupport.shownMessage();
            return ShadowDialog.getLatestDialog() != confirm && shown != null && !shown.isEmpty() && !saving.equals(shown);
        });
    }

    @Test
    public void mapTypeButtonsSetTheMapTypeTheyAreNamedFor() {
        // Each button stores its map type in the preferences as soon as it is clicked.
        View view = bind(main.rightDrawer, SelectMapModeRow.class, null);
        view.findViewById(R.id.hybridMapType).performClick();
        assertEquals(WeHuntPreferences.MapType.HYBRID, WeHuntPreferences.instance().getMapType());
        view.findViewById(R.id.standardMapType).performClick();
        assertEquals(WeHuntPreferences.MapType.STANDARD, WeHuntPreferences.instance().getMapType());
        view.findViewById(R.id.satelliteMapType).performClick();
        assertEquals(WeHuntPreferences.MapType.SATELLITE, WeHuntPreferences.instance().getMapType());
    }

    @Test
    public void autoHideMenuSwitchIsKeptWhenTheAppStartsAgain() {
        ((Switch) bind(main.rightDrawer, AutoHideMenuRow.class, null).findViewById(R.id.toggleAutoHide)).performClick();
        // A single click turns the setting on, so a fresh guest starts with it off.
        assertTrue(WeHuntPreferences.instance().isAutoHideMenu());
        // a new start reads the stored settings afresh
        assertTrue(new WeHuntPreferences().isAutoHideMenu());
    }

    /** The device row's buttons are worded; outside a hunt the device's switch hides it on this phone. */
    @Test
    public void inAHuntTheDeviceRowShowsTheDevicesStatusAndActivatingItOffersItsVisibility() {
        // A registered user adds a tracker through the DevicesTest wizard and creates a hunt for
        // the next day.
        AppTestSupport.signIn(AppTestSupport.register("Dag", "Hunter"));
        GPSDevice device = DevicesTest.register(DevicesTest.trackerWizard(), DevicesTest.newImei());
        HuntGroup hunt = AppTestSupport.createHunt(AppTestSupport.createArea("Fen"), "Morning drive", AppTestSupport.daysFromNow(1));
        // Loading the devices is what adds the device rows to the right drawer.
        DevicesManager.instance().loadDevices();
        waitUntil(() -> position(main.rightDrawerAdapter, ShowDeviceFilterRow.class, null) >= 0);
        // Opening the drawer lays its list out, so shownRow can find the rows among its children.
        main.drawerLayout.openDrawer(main.rightDrawer);
        View buttons = bind(main.rightDrawer, GPSDeviceRow.class, null);
        // Two buttons come first, then six trail-length labels, all read in this order.
        assertEquals("[10 min, 50 min, 10 min, 1 h, 6 h, 12 h, 24 h, 48 h]", Arrays.toString(IntStream.of(R.id.button_10min, R.id.button_50min,
                R.id.trail_10min_text, R.id.trail_1h_text, R.id.trail_6h_text, R.id.trail_12h_text, R.id.trail_24h_text, R.id.trail_48h_text).mapToObj(id -> text(buttons, id)).toArray()));
        View outside = shownRow(main.rightDrawer, ShowDeviceFilterRow.class);
        Switch onPhone = outside.findViewById(R.id.device_active_switch);
        // Outside a hunt the switch is checked and the visibility row is hidden; unchecking it
        // stores that this phone no longer shows the device.
        assertTrue(onPhone.isChecked());
        assertEquals(View.GONE, outside.findViewById(R.id.device_visibility_row).getVisibility());
        onPhone.performClick();
        assertFalse(WeHuntPreferences.instance().showDevice(device));

        // Making the hunt active switches the same row to showing the device's status in the hunt.
        HuntDataManager.sharedInstance().setActiveGroup(hunt);
        int row = position(main.rightDrawerAdapter, ShowDeviceFilterRow.class, null);
        // Scrolling to the row makes shown() return its view.
        main.rightDrawer.setSelection(row);
        // The view is read again on every poll because rebinding can replace it; a hidden progress
        // bar means the status has loaded.
        waitUntil("status shown", () -> shown(main.rightDrawer, row) != null
                && shown(main.rightDrawer, row).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        Switch active = shown(main.rightDrawer, row).findViewById(R.id.device_active_switch);
        assertTrue(active.isEnabled());
        // In the hunt the switch is enabled but off; activating it is expected to reveal the
        // visibility row.
        assertFalse(active.isChecked());
        active.performClick();
        waitUntil("visibility offered", () -> shown(main.rightDrawer, row).findViewById(R.id.device_visibility_row).getVisibility() == View.VISIBLE);
    }

    /** The row's view on show in the list, null while it is scrolled out. */
    static View shown(ListView list, int position) {
        // The child index is the position minus the first visible position, so row 7 with row 5
        // first visible is child 2; getChildAt gives null for an index outside the children.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The view of the open drawer's row of this class, scrolled to as a user does; null when the drawer has none. */
    public static View shownRow(ListView drawer, Class<?> rowClass) {
        int row = position((UIUtils.BaseDetailsListAdapter) drawer.getAdapter(), rowClass, null);
        // A drawer without such a row gives null instead of scrolling.
        if (row < 0) return null;
        waitUntil("row on show", () -> {
            // Each poll scrolls 100 pixels toward the row until it becomes one of the list's
            // children.
            if (shown(drawer, row) == null) drawer.scrollListBy(row < drawer.getFirstVisiblePosition() ? -100 : 100);
            return shown(drawer, row) != null;
        });
        return shown(drawer, row);
    }

    /** The support page, from the left drawer. */
    @Test
    public void supportPageOpensForASignedInUser() {
        int row = position(main.leftDrawerAdapter, ShowFreshdeskRow.class, null);
        main.leftDrawer.performItemClick(bind(main.leftDrawer, row), row, row);
        // The support row starts the help screen by intent; the test builds that activity from the
        // started intent.
        FreshdeskFullScreenActivity help = Robolectric.buildActivity(FreshdeskFullScreenActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(help.isFinishing());
        // The web view must have loaded an address on the support site.
        assertTrue(shadowOf(help.webView).getLastLoadedUrl().contains("support.app.example"));
    }

    /** A guest is asked to register before creating a hunt area. */
    @Test
    public void unpaidUserIsOfferedTheUpgradeAndTrailsStayOff() {
        // As a guest, tapping create-hunt-area only shows the registration-required alert.
        int create = position(main.leftDrawerAdapter, CreateHuntAreaRow.class, null);
        main.leftDrawer.performItemClick(bind(main.leftDrawer, create), create, create);
        assertEquals(main.getString(R.string.registration_required_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        View upgrade = bind(main.leftDrawer, UpgradeRow.class, null);
        // The upgrade button is shown asynchronously.
        waitUntil(() -> upgrade.findViewById(R.id.upgrade_button).getVisibility() == View.VISIBLE);
        // light text on the button's green
        assertEquals(android.graphics.Color.WHITE, ((TextView) upgrade.findViewById(R.id.upgrade_button)).getCurrentTextColor());
        upgrade.findViewById(R.id.upgrade_button).performClick();
        // Tapping upgrade starts the subscription screen.
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Choosing a one-hour trail as an unpaid user is refused with a message, and the trail
        // length stays at 0.
        bind(main.rightDrawer, ShowWeHuntRadarRow.class, null).findViewById(R.id.trail_length_1_hour_text).performClick();
        waitUntil(() -> main.getString(R.string.NotSubscribedYetTrail).equals(AppTestSupport.shownMessage()));
        assertEquals(0L, WeHuntPreferences.instance().getTrailLength());
    }
}
