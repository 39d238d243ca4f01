/*
 * Robolectric tests that start the main screen, wait for its map, change shared singletons and
 * then check what the GoogleMap or the opened screens show. Location changes go through
 * HunterLocationManager, preferences through WeHuntPreferences, and PoIs through AppTestSupport
 * and HuntDataManager; the map then redraws its polylines, circles and markers on its own. Because
 * the map and data layers update asynchronously, most checks poll with AppTestSupport.waitUntil or
 * idle the main looper. The static helpers (hunterAt, mainScreenMap, savedPoI, reloadedPoIs,
 * poiMarker, choose, tap) keep this setup and waiting in one place for every test. Singletons must
 * be set before the screens that read them are built, as with HuntMapTransferState before a
 * details screen.
 */
package se.jalbemex.wehunt.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.FirebasePositionsManager;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.handlehuntarea.EditHuntAreaActivity;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.MapTrailDetailsActivity;
import se.jalbemex.wehunt.datahandling.pois.BaitPoIType;
import se.jalbemex.wehunt.datahandling.pois.HuntAreaPoIDetailsActivity;
import se.jalbemex.wehunt.datahandling.pois.PassPoIType;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.datahandling.pois.PoIManager;
import se.jalbemex.wehunt.datahandling.pois.PoIType;
import se.jalbemex.wehunt.datahandling.pois.TowerPoIType;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.firebase.FirebaseUserLocationObject;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.location.HunterLocationServiceTest;
import se.jalbemex.wehunt.map.components.ActionButton;
import se.jalbemex.wehunt.map.components.CheckInOutView;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.realm.RecordedTrailRO;
import se.jalbemex.wehunt.uicomponents.EditTextActivity;
import se.jalbemex.wehunt.uicomponents.SelectObjectActivity;

/** The main map, and a call that waits for the phone permission. */
@RunWith(RobolectricTestRunner.class)
public class WehuntMapFragmentTest {

    /**
     * Feeds a fix straight into the shared HunterLocationManager, so listeners receive it as a
     * location update without a real provider.
     */
    static void hunterAt(double latitude, double longitude) {
        HunterLocationManager.instance().locationChanged(HunterLocationServiceTest.fix(latitude, longitude));
    }

    /**
     * Matches only a two-point polyline whose first point is exactly from and second exactly to; a
     * reversed line or one with more points does not count, and LatLng equality is exact, so
     * callers must pass the same coordinates the code used.
     */
    static boolean lineBetween(WehuntMapFragment map, LatLng from, LatLng to) {
        for (Polyline line : map.googleMap.getPolylines())
            if (line.getPoints().size() == 2 && line.getPoints().get(0).equals(from) && line.getPoints().get(1).equals(to))
                return true;
        return false;
    }

    @Test
    public void rangefinderDrawsFromTheHunterToTheMapCentreWhileDragging() {
        WehuntMapFragment fragment = mainScreenMap(AppTestSupport.startMainScreen().get());
        hunterAt(59.3293, 18.0686);

        // The centre lies apart from the hunter's fix, so the expected line has two distinct ends.
        LatLng centre = new LatLng(59.335, 18.075);
        fragment.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 15));
        // Idling applies the camera move before the drag is signalled, so the line is drawn to the
        // new centre.
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is called directly with the gesture reason, as a drag by hand would report
        // it.
        fragment.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lineBetween(fragment, new LatLng(59.3293, 18.0686), centre));
    }

    /**
     * Looks the fragment up by its id and waits until getMap is no longer null; tests then use its
     * googleMap field directly.
     */
    public static WehuntMapFragment mainScreenMap(WeHuntActivity main) {
        WehuntMapFragment fragment = (WehuntMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.wehunt_map_fragment);
        AppTestSupport.waitUntil("map ready", () -> fragment.getMap() != null);
        return fragment;
    }

    /**
     * Counts only visible circles centred exactly on centre, so a radar that hides its circles and
     * one that removes them both read zero.
     */
    static int circlesAround(GoogleMap map, LatLng centre) {
        int count = 0;
        for (Circle circle : map.getCircles())
            if (circle.isVisible() && circle.getCenter().equals(centre))
                count++;
        return count;
    }

    @Test
    public void radarDrawsDistanceCirclesAroundTheHunterUntilSwitchedOff() {
        WehuntMapFragment map = mainScreenMap(AppTestSupport.startMainScreen().get());
        hunterAt(59.3293, 18.0686);
        LatLng hunter = new LatLng(59.3293, 18.0686);
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(hunter, 15));
        // The circles appear only after the fix and the camera move are handled, so the test waits
        // instead of asserting at once.
        AppTestSupport.waitUntil("distance circles", () -> circlesAround(map.googleMap, hunter) > 0);

        // Only the preference changes here; the map must react to it without any further call.
        WeHuntPreferences.instance().setShowRadar(false);
        AppTestSupport.waitUntil("radar off", () -> circlesAround(map.googleMap, hunter) == 0);
    }

    @Test
    public void checksInAtANearbyPassDuringAHuntAndOutAgain() throws Exception {
        ActivityController<WeHuntActivity> screen = AppTestSupport.startMainScreen();
        WehuntMapFragment map = mainScreenMap(screen.get());
        HuntGroup hunt = HunterLocationServiceTest.startedHunt(screen.get());
        // savedPoI always uses longitude 14.25, so the pass sits at 57.5, 14.25.
        PoI pass = savedPoI(PassPoIType.type(), "Pass 7", HuntDataManager.sharedInstance().getHuntAreaGroupWithId(hunt.getHuntAreaGroupId()), 57.5);
        // Reloading until exactly one PoI is known makes sure the manager has the pass before the
        // hunter moves near it.
        reloadedPoIs(hunt.getHuntAreaGroupId(), 1);

        // 10 m north of the pass
        hunterAt(57.50009, 14.25);
        // The check-in box belongs to the map fragment; its containers switch between offering a
        // check-in and showing the current one.
        CheckInOutView box = map.checkInOutView;
        AppTestSupport.waitUntil("check-in offered", () -> box.nearbyPoIContainer.getVisibility() == View.VISIBLE);
        assertEquals("Pass 7", box.nearbyPoIName.getText().toString());
        box.checkInButton.performClick();
        assertEquals(pass.getEntityId(), HunterLocationManager.instance().getCheckInInfo().getPoIId());
        assertEquals(View.VISIBLE, box.checkedInContainer.getVisibility());
        // After check-in the reported location is the pass's latitude 57.5, not the 57.50009 of
        // the fix.
        assertEquals(57.5, HunterLocationManager.instance().getUserLocation().getLatitude(), 1e-9);

        box.checkOutButton.performClick();
        // Checking out first asks for confirmation, with the pass name in the message; nothing
        // changes until confirm.
        assertEquals(map.getString(R.string.pref_promt_confirm_checkout, "Pass 7"), AppTestSupport.shownMessage());
        AppTestSupport.confirm();
        // Idling lets the confirmation handler run before the cleared check-in and hidden
        // container are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, HunterLocationManager.instance().getCheckInInfo());
        assertEquals(View.GONE, box.checkedInContainer.getVisibility());
    }

    @Test
    public void anotherHuntersPublishedPositionShowsAsAMarker() throws Exception {
        ActivityController<WeHuntActivity> screen = AppTestSupport.startMainScreen();
        WehuntMapFragment map = mainScreenMap(screen.get());
        // Firebase sign-in and the pro grant are both set up before the hunt starts.
        AppTestSupport.signedInToFirebase();
        AppTestSupport.grantPro();
        HuntGroup hunt = HunterLocationServiceTest.startedHunt(screen.get());

        // The marker is expected at exactly 57.61, 14.31, the published fix.
        publishPosition(hunt, "hunter-anna", "Anna", "Berg", HunterLocationServiceTest.fix(57.61, 14.31));

        AppTestSupport.waitUntil("hunter marker", () -> {
            for (Marker marker : map.googleMap.getMarkers())
                if (marker.isVisible() && marker.getPosition().equals(new LatLng(57.61, 14.31)))
                    return true;
            return false;
        });
    }

    /** A hunt started while another screen covers the map; once the main screen closes, positions are no longer followed. */
    @Test
    public void aClosedMapStopsFollowingTheHuntersPositions() throws Exception {
        ActivityController<WeHuntActivity> screen = AppTestSupport.startMainScreen();
        mainScreenMap(screen.get());
        AppTestSupport.signedInToFirebase();
        AppTestSupport.grantPro();
        // Pausing first means the hunt starts while the main screen is not in front.
        screen.pause();
        HuntGroup hunt = HunterLocationServiceTest.startedHunt(screen.get());

        publishPosition(hunt, "hunter-bo", "Bo", "Ek", HunterLocationServiceTest.fix(57.61, 14.31));
        // Even while paused, the published position reaches FirebasePositionsManager.
        AppTestSupport.waitUntil("position followed", () -> FirebasePositionsManager.getInstance().getLatestPosition("hunter-bo") != null);

        // Stopping and destroying the controller closes the main screen.
        screen.stop().destroy();
        Location later = HunterLocationServiceTest.fix(57.62, 14.32);
        // The later fix is 60 000 ms newer, so if it still arrived it would replace the first; the
        // latitude staying 57.61 shows that positions stopped being followed, rather than the
        // update being dropped as older.
        later.setTime(later.getTime() + 60000);
        publishPosition(hunt, "hunter-bo", "Bo", "Ek", later);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(57.61, FirebasePositionsManager.getInstance().getLatestPosition("hunter-bo").getLatitude(), 1e-9);
    }

    @Test
    public void aCallQueuedOnTheMapDialsOnceThePhonePermissionIsGranted() {
        ActivityController<WeHuntActivity> screen = AppTestSupport.startMainScreen();
        WehuntMapFragment map = mainScreenMap(screen.get());
        map.enqueueCall("+46701234567");
        // The grant is delivered to the activity, not to the fragment, so the queued number has to
        // reach the dialler through the activity.
        screen.get().onRequestPermissionsResult(1003, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The next started intent must be a direct call whose data is the tel: URI of the queued
        // number.
        Intent call = AppTestSupport.nextStarted(screen.get());
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+46701234567", call.getDataString());
    }

    /** Publishes the position of another hunter of the hunt, as that hunter's phone would. */
    static void publishPosition(HuntGroup hunt, String hunterId, String firstName, String lastName, Location position) {
        // The User carries only what the location object needs; its id is also the key under which
        // the position is stored.
        User hunter = new User();
        hunter.setEntityId(hunterId);
        hunter.setFirstName(firstName);
        hunter.setLastName(lastName);
        // Writing the same hunterId again overwrites the earlier value at groups/<hunt
        // id>/hunterLocations/<hunterId> in the shard's database.
        FirebaseConnection.sharedInstance().getDatabase(HunterLocationServiceTest.SHARD).getReference()
                .child("groups/" + hunt.getEntityId() + "/hunterLocations/" + hunterId)
                .setValue(new FirebaseUserLocationObject(hunter, position, null, true));
    }

    /** Taps the view and lets the action button's menu animation run to its end. */
    static void tap(ActionButton button, View view) {
        view.performClick();
        // Waiting for the animation to finish means later visibility checks see the menu's final
        // state.
        AppTestSupport.waitUntil("menu animation", () -> !button.animating);
    }

    /** Chooses the item of the list dialog on show that has this text. */
    static void choose(String item) {
        // Only the latest dialog is used; it must be an AlertDialog with a list, or the cast
        // fails.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The first item whose String.valueOf equals the text is clicked, so the adapter
                // items' text form must match exactly; idling then runs the click handler.
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        // Fails the test, naming the missing item, when no row matches.
        throw new AssertionError("no item " + item);
    }

    public static PoI savedPoI(PoIType type, String name, HuntAreaGroup area, double latitude) {
        // Longitude is fixed at 14.25 and only latitude varies; the PoI is only saved, so a
        // PoIManager sees it only after reloadedPoIs.
        PoI poi = type.createPoI();
        poi.setName(name);
        poi.setLocation(HunterLocationServiceTest.fix(latitude, 14.25));
        poi.setParentId(area.getEntityId());
        AppTestSupport.save(poi);
        return poi;
    }

    /** The group's PoIManager, reloaded from the server until it has this many PoIs. */
    public static PoIManager reloadedPoIs(String groupId, int count) {
        PoIManager poIs = HuntDataManager.sharedInstance().getPoIManagerForGroupId(groupId);
        // A reload is started, and the wait needs both no reload in progress and the expected
        // count, so a count that matches partway through a reload is not enough.
        poIs.reloadAllPoIs();
        AppTestSupport.waitUntil("PoIs loaded", () -> !poIs.reloadInProgress() && poIs.getNumberOfPoIs() == count);
        return poIs;
    }

    @Test
    public void backingOutOfTheFeederPickerKeepsTheBaitScreen() {
        AppTestSupport.startAsGuest();
        HuntAreaGroup area = AppTestSupport.createArea("Ridge");
        PoI bait = BaitPoIType.type().createPoI();
        bait.setLocation(HunterLocationServiceTest.fix(57.5, 14.25));
        bait.setParentId(area.getEntityId());
        // The details screen reads the new bait from HuntMapTransferState, so it must be set
        // before the activity is built.
        HuntMapTransferState.instance().setNewPoI(bait);
        HuntAreaPoIDetailsActivity details = Robolectric.buildActivity(HuntAreaPoIDetailsActivity.class).setup().get();
        AppTestSupport.waitUntil("connect button", () -> details.feedconConnectButton.isShown());
        details.feedconConnectButton.performClick();
        // The feeder sign-in is started for a result; answering RESULT_OK with no data lets the
        // screen show the device row.
        AppTestSupport.waitUntil("feeder sign-in", () -> shadowOf(details).peekNextStartedActivityForResult() != null);
        AppTestSupport.answer(details, Activity.RESULT_OK, null);
        AppTestSupport.waitUntil("feeder row", () -> details.feedconDeviceRow.isShown());

        details.feedconDeviceRow.performClick();
        // Cancelling the device picker must leave the bait screen open.
        AppTestSupport.answer(details, Activity.RESULT_CANCELED, null);
        assertFalse(details.isFinishing());
    }

    /** The type chooser's rows keep their icons when a type is tapped and the chooser comes back from the background. */
    @Test
    public void typeChooserKeepsItsIconsAfterATapAndAReturn() {
        AppTestSupport.startAsGuest();
        PoI tower = TowerPoIType.type().createPoI();
        tower.setLocation(HunterLocationServiceTest.fix(57.5, 14.25));
        tower.setParentId(AppTestSupport.createArea("Ridge").getEntityId());
        HuntMapTransferState.instance().setNewPoI(tower);
        HuntAreaPoIDetailsActivity details = Robolectric.buildActivity(HuntAreaPoIDetailsActivity.class).setup().get();
        details.findViewById(R.id.huntareapoi_type_text).performClick();
        // The chooser is built from the very intent the details screen started for a result, so it
        // gets the same extras.
        ActivityController<SelectObjectActivity> chooser = Robolectric.buildActivity(SelectObjectActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent).setup();
        ListView rows = chooser.get().listView;
        // Row 3 is tapped, then the chooser goes through a full background and return cycle before
        // its row view is rebuilt from the adapter.
        shadowOf(rows).performItemClick(3);
        chooser.pause().stop().restart().start().resume();
        ImageView icon = rows.getAdapter().getView(3, null, rows).findViewById(R.id.icon);
        assertTrue(icon.getDrawable() != null);
    }

    static void saveDetails(HuntAreaPoIDetailsActivity details) {
        // The save item exists only once the options menu is built, so it is waited for before
        // selecting it; the screen then finishes.
        AppTestSupport.waitUntil(() -> details.saveMenuItem != null);
        details.onOptionsItemSelected(details.saveMenuItem);
        AppTestSupport.waitUntil(details::isFinishing);
    }

    /** The map's marker of the PoI with this name, once the PoI managers have put it there. */
    static Marker poiMarker(WehuntMapFragment map, String name) {
        // A one-element array lets the polling lambda hand the found marker back.
        Marker[] found = {null};
        AppTestSupport.waitUntil("marker of " + name, () -> {
            for (Marker marker : map.googleMap.getMarkers())
                if (map.mapWrapper.getContextForMarker(marker) instanceof PoIManager.PoIMapObject && name.equals(marker.getTitle()))
                    return (found[0] = marker) != null;
            return false;
        });
        return found[0];
    }

    /**
     * Two PoIs at latitudes 57.5 and 57.51, both at longitude 14.25, in a new area made the active
     * group.
     */
    static HuntAreaGroup activeAreaWithTwoPoIs() {
        HuntAreaGroup area = AppTestSupport.createArea("Ridge");
        savedPoI(TowerPoIType.type(), "Tower 1", area, 57.5);
        savedPoI(PassPoIType.type(), "Pass 2", area, 57.51);
        HuntDataManager.sharedInstance().setActiveGroup(area);
        return area;
    }

    @Test
    public void actionButtonShowsItsEntriesWhileOpenAndTheGroupsEntriesWithAGroup() {
        ActionButton button = mainScreenMap(AppTestSupport.startMainScreen().get()).actionButton;
        // With no area, an open menu shows adding an area and a join code but no report entry; a
        // second tap closes it again.
        tap(button, button.mainButton);
        assertTrue(button.addHuntAreaButton.isShown() && button.joinCodeButton.isShown());
        assertFalse(button.reportButton.isShown());
        tap(button, button.mainButton);
        assertFalse(button.addHuntAreaButton.isShown() || button.closeButton.isShown());

        // Once an area is active, the menu shows the group entries instead of adding an area.
        AppTestSupport.createActiveHuntArea("East");
        tap(button, button.mainButton);
        assertTrue(button.reportButton.isShown() && button.poiButton.isShown() && button.startRecordingButton.isShown());
        assertFalse(button.addHuntAreaButton.isShown() || button.stopRecordingButton.isShown());
    }

    /** Once the only hunt area is deleted, the menu offers to add one again. */
    @Test
    public void actionButtonOffersANewHuntAreaOnceTheOnlyAreaIsDeleted() {
        ActionButton button = mainScreenMap(AppTestSupport.startMainScreen().get()).actionButton;
        HuntAreaGroup area = AppTestSupport.createActiveHuntArea("East");
        // The menu is opened and closed once with the area present before it is deleted.
        tap(button, button.mainButton);
        tap(button, button.mainButton);
        EditHuntAreaActivity edit = Robolectric.buildActivity(EditHuntAreaActivity.class,
                new Intent().putExtra("huntarea_group_id", area.getEntityId())).setup().get();
        // The edit menu is used only after the members have loaded.
        AppTestSupport.waitUntil(() -> !edit.loadingMembers);
        shadowOf(edit).clickMenuItem(R.id.action_edit);
        edit.deleteButton.performClick();
        AppTestSupport.confirm();
        // Deletion finishes asynchronously; the menu is checked only once no group is active.
        AppTestSupport.waitUntil("no group", () -> HuntDataManager.sharedInstance().getActiveGroup() == null);
        tap(button, button.mainButton);
        assertTrue(button.addHuntAreaButton.isShown() && button.joinCodeButton.isShown());
    }

    /** Saved, the PoI loads back from the server; another device's PoI arrives through the area's channel. */
    @Test
    public void pointOfInterestEntryOpensTheDetailsOfTheChosenType() throws Exception {
        ActivityController<WeHuntActivity> screen = AppTestSupport.startMainScreen();
        WehuntMapFragment map = mainScreenMap(screen.get());
        ActionButton button = map.actionButton;
        HuntAreaGroup area = AppTestSupport.createActiveHuntArea("North");
        // The new PoI ends up at the camera centre; the latitude 57.5 checked below relies on this
        // move.
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(57.5, 14.25), 15));
        tap(button, button.mainButton);
        tap(button, button.poiButton);

        // The type is picked by its localized name in the list dialog.
        choose(TowerPoIType.type().getName(screen.get()));
        Intent details = AppTestSupport.nextStarted(screen.get());
        assertEquals(HuntAreaPoIDetailsActivity.class.getName(), details.getComponent().getClassName());

        HuntAreaPoIDetailsActivity tower = Robolectric.buildActivity(HuntAreaPoIDetailsActivity.class, details).setup().get();
        ((TextView) tower.findViewById(R.id.huntareapoi_name_text)).setText("East tower");
        saveDetails(tower);
        assertEquals(Activity.RESULT_OK, shadowOf(tower).getResultCode());
        // Reloading from the server shows that the PoI was saved there, not just kept locally.
        PoIManager manager = reloadedPoIs(area.getEntityId(), 1);
        PoI loaded = manager.getPoIAtIndex(0);
        assertEquals("East tower", loaded.getName());
        assertTrue(loaded.getPoIType() instanceof TowerPoIType);
        assertEquals(57.5, loaded.getLocation().getLatitude(), 1e-6);

        // The hunter's other phone saves a PoI in the area, as its app does (POST objects).
        AppTestSupport.waitUntil("area channel", () -> FirebaseConnection.sharedInstance().channelListeners.containsKey("_system_" + area.getEntityId()));
        // A PoI with a name and parent only, saved by posting its JSON as another device would.
        PoI other = TowerPoIType.type().createPoI();
        other.setName("West tower");
        other.setParentId(area.getEntityId());
        User user = SecurityManager.defaultSecurityManager().getUser();
        HttpURLConnection post = (HttpURLConnection) new URL(BriririxConnect.instance().serverBaseUrl() + "objects").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        // Basic authentication with the signed-in user's email and password, encoded in
        // ISO-8859-1.
        post.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user.getEmail() + ":" + user.getPassword()).getBytes(StandardCharsets.ISO_8859_1)));
        post.getOutputStream().write(other.getJSONData().toString().getBytes(StandardCharsets.UTF_8));
        // 201 is the HTTP status for a created resource.
        assertEquals(201, post.getResponseCode());
        // No reload is started here, so the count can only reach 2 through the area's channel.
        AppTestSupport.waitUntil("other phone's PoI", () -> manager.getNumberOfPoIs() == 2);
    }

    @Test
    public void infoWindowOfAPoIEditsItOrDeletesItAfterAsking() {
        ActivityController<WeHuntActivity> screen = AppTestSupport.startMainScreen();
        WehuntMapFragment map = mainScreenMap(screen.get());
        HuntAreaGroup area = activeAreaWithTwoPoIs();

        // The info window click opens a list dialog; choosing edit starts the details screen for a
        // result with REQUEST_EDIT_POI.
        map.onInfoWindowClick(poiMarker(map, "Tower 1"));
        choose(map.getString(R.string.edit));
        ShadowActivity.IntentForResult edit = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(WehuntMapFragment.REQUEST_EDIT_POI, edit.requestCode);
        HuntAreaPoIDetailsActivity details = Robolectric.buildActivity(HuntAreaPoIDetailsActivity.class, edit.intent).setup().get();
        // A tower has no game camera or feeder to link; its name is edited on a screen of its own.
        assertFalse(details.shareSwitch.isShown() || details.feedconConnectButton.isShown());
        details.findViewById(R.id.huntareapoi_name_text).performClick();
        // answer feeds the new name back as the "value" extra and returns the intent that was
        // started, which must be the text editor.
        Intent rename = AppTestSupport.answer(details, Activity.RESULT_OK, new Intent().putExtra("value", "Tower North"));
        assertEquals(EditTextActivity.class.getName(), rename.getComponent().getClassName());
        saveDetails(details);
        // The details result is handed back to the main screen under the original request, so the
        // map learns of the edit.
        shadowOf(screen.get()).receiveResult(edit.intent, shadowOf(details).getResultCode(), null);
        // The wait passes only once a marker carries the new name.
        poiMarker(map, "Tower North");

        map.onInfoWindowClick(poiMarker(map, "Pass 2"));
        choose(map.getString(R.string.delete));
        AppTestSupport.confirm();
        PoIManager poIs = HuntDataManager.sharedInstance().getPoIManagerForGroupId(area.getEntityId());
        // After the confirmed delete, only the renamed tower remains.
        AppTestSupport.waitUntil("pass deleted", () -> poIs.getNumberOfPoIs() == 1 && "Tower North".equals(poIs.getPoIAtIndex(0).getName()));
    }

    @Test
    public void trailDialogSavesOrDeletesTheRecordedTrail() {
        ActivityController<WeHuntActivity> screen = AppTestSupport.startMainScreen();
        ActionButton button = mainScreenMap(screen.get()).actionButton;
        AppTestSupport.createActiveHuntArea("West");
        // The same cycle runs twice: first saving the trail as a fixed line, then deleting it.
        for (String choice : new String[]{"Save as a fixed line", "Delete"}) {
            tap(button, button.mainButton);
            tap(button, button.trailButton);
            assertTrue(HunterLocationManager.instance().trailIsRecording());
            assertTrue(button.recordingIndicator.isShown() && button.recordingIndicator.getDrawable() != null);
            try (Realm realm = Realm.getDefaultInstance()) {
                // One recorded point is written so the trail is not empty when it is stopped.
                realm.executeTransaction(r -> r.createObject(RecordedTrailRO.class).setLocation(HunterLocationServiceTest.fix(57.5, 14.25)));
            }
            tap(button, button.mainButton);
            assertTrue(button.stopRecordingButton.isShown());
            // With recording on, the trail entry stops recording and offers the save or delete
            // dialog.
            tap(button, button.trailButton);
            choose(choice);
            assertFalse(HunterLocationManager.instance().trailIsRecording());
        }
        int detailsOpened = 0;
        // Drains every started intent; the trail details screen must have opened exactly once,
        // from the save choice.
        for (Intent started; (started = AppTestSupport.nextStarted(screen.get())) != null; )
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MapTrailDetailsActivity.class.getName()))
                detailsOpened++;
        assertEquals(1, detailsOpened);
        try (Realm realm = Realm.getDefaultInstance()) {
            // After both choices no recorded trail points remain.
            assertEquals(0, realm.where(RecordedTrailRO.class).findAll().size());
        }
    }

    @Test
    public void aTappedPoIBecomesTheNavigationTarget() {
        WehuntMapFragment map = mainScreenMap(AppTestSupport.startMainScreen().get());
        activeAreaWithTwoPoIs();
        // The hunter stands at 57.49, south of Pass 2 at 57.51 on the same longitude.
        hunterAt(57.49, 14.25);

        map.onMarkerClick(poiMarker(map, "Pass 2"));
        // The navigation line runs from the hunter's position to the tapped pass.
        AppTestSupport.waitUntil("line to the pass", () -> lineBetween(map, new LatLng(57.49, 14.25), new LatLng(57.51, 14.25)));
    }
}
