/*
 * Opens the main screen's right drawer under Robolectric and checks that the terrain and
 * property-border map layers appear and vanish with their switches, counted as Google map tile
 * overlays backed by TangerTileProvider. The switches show only once the test grants premium on
 * StubServer, SubscriptionManager reports it, and the activity is paused and resumed. Two more
 * tests fetch one tile straight from a provider built from a JSON spec.
 */
package se.jalbemex.wehunt.utils.map.tanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.briririx.connect.security.SecurityManager;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.map.WehuntMapFragment;
import se.jalbemex.wehunt.map.WehuntMapFragmentTest;
import se.jalbemex.wehunt.navdrawer.DrawersTest;
import se.jalbemex.wehunt.navdrawer.ShowNordicPropertyBordersMapRow;
import se.jalbemex.wehunt.navdrawer.ShowPremiumTerrainMapRow;
import se.jalbemex.wehunt.navdrawer.ShowTerrainMapRow;
import stubserver.StubServer;

/** The right drawer's Tanger map switches, while the subscription allows them. */
@RunWith(RobolectricTestRunner.class)
public class TangerTilesTest {

    /**
     * Counts only overlays backed by TangerTileProvider, so other tile overlays on the map do not
     * disturb the expected 0, 1 or 2.
     */
    static int tangerOverlays(WehuntMapFragment map) {
        int count = 0;
        for (TileOverlay overlay : map.googleMap.getTileOverlays())
            if (overlay.getTileProvider() instanceof TangerTileProvider)
                count++;
        return count;
    }

    /** Whether the view is visible in its row of the map menu (the drawer itself slides in only when drawn). */
    static boolean visibleInRow(WeHuntActivity main, Class<?> rowClass, int viewId) {
        View row = DrawersTest.shownRow(main.rightDrawer, rowClass);
        // Walks from the view up through its parents and stops at the row, so the row's own
        // visibility is never checked; any hidden ancestor below it makes the view count as
        // hidden.
        for (View view = row.findViewById(viewId); view != row; view = (View) view.getParent())
            if (view.getVisibility() != View.VISIBLE)
                return false;
        return true;
    }

    /** The view (a switch or other) of the open map menu's row, once it shows there. */
    static View shownInRow(WeHuntActivity main, Class<?> rowClass, int viewId) {
        // Polls until the view and its ancestors up to the row are visible, then looks the row up
        // again instead of reusing the one seen inside the wait.
        AppTestSupport.waitUntil(rowClass.getSimpleName(), () -> visibleInRow(main, rowClass, viewId));
        return DrawersTest.shownRow(main.rightDrawer, rowClass).findViewById(viewId);
    }

    @Test
    public void terrainMapAndPropertyBordersShowAsTileOverlaysWhileSwitchedOn() {
        ActivityController<WeHuntActivity> screen = AppTestSupport.startMainScreen();
        WeHuntActivity main = screen.get();
        WehuntMapFragment map = WehuntMapFragmentTest.mainScreenMap(main);
        main.drawerLayout.openDrawer(main.rightDrawer);

        // Unpaid: the map menu's rows offer no switches, and the map no overlays.
        shownInRow(main, ShowTerrainMapRow.class, R.id.icon);
        assertFalse(visibleInRow(main, ShowTerrainMapRow.class, R.id.toggle));
        // the premium rows show a lock in place of their switches
        assertNotNull(((ImageView) shownInRow(main, ShowPremiumTerrainMapRow.class, R.id.icon)).getDrawable());
        assertNotNull(((ImageView) shownInRow(main, ShowNordicPropertyBordersMapRow.class, R.id.iconView)).getDrawable());
        assertFalse(visibleInRow(main, ShowNordicPropertyBordersMapRow.class, R.id.toggleView));
        assertEquals(0, tangerOverlays(map));

        // Premium (the test's own grant): back on the main screen its switches show.
        StubServer.grantSubscription(SecurityManager.defaultSecurityManager().getUser().getEntityId(), "premium", null);
        // Makes SubscriptionManager fetch the new state; only after the wait sees "premium" does
        // the pause and resume let the screen rebuild its rows with the switches.
        SubscriptionManager.instance().updateState();
        AppTestSupport.waitUntil("premium loaded", () -> "premium".equals(SubscriptionManager.instance().getCurrentSubscriptionType()));
        screen.pause().resume();
        shownInRow(main, ShowPremiumTerrainMapRow.class, R.id.toggle).performClick();
        // Switched on, the row offers the terrain map's flavours.
        shownInRow(main, ShowPremiumTerrainMapRow.class, R.id.button_terrain).performClick();
        AppTestSupport.waitUntil("terrain map", () -> tangerOverlays(map) == 1);
        assertEquals("terrain", map.terrainMapSpec().id);
        // Fetches tile x 550, y 300 at zoom 10 through the overlay's provider; a second byte of
        // 'P' matches the PNG signature, which opens 0x89 'P' 'N' 'G'.
        assertEquals('P', map.terrainMapOverlay.getTileProvider().getTile(550, 300, 10).data[1]);
        shownInRow(main, ShowPremiumTerrainMapRow.class, R.id.button_hybrid).performClick();
        assertEquals("hybrid", map.terrainMapSpec().id);
        // Hybrid changes the spec's id yet leaves a single Tanger overlay, so the flavour takes
        // the terrain overlay's place rather than adding one.
        assertEquals(1, tangerOverlays(map));

        shownInRow(main, ShowNordicPropertyBordersMapRow.class, R.id.toggleView).performClick();
        assertEquals(2, tangerOverlays(map));
        // The borders tile is fetched at zoom 12, and only a non-empty body is required of it.
        assertTrue(map.propertyBordersOverlay.getTileProvider().getTile(550, 300, 12).data.length > 0);

        // Clicking each switch again removes just its own overlay: 2 drops to 1, then to 0.
        shownInRow(main, ShowPremiumTerrainMapRow.class, R.id.toggle).performClick();
        assertEquals(1, tangerOverlays(map));
        shownInRow(main, ShowNordicPropertyBordersMapRow.class, R.id.toggleView).performClick();
        assertEquals(0, tangerOverlays(map));
    }

    static TangerTileProvider provider(String specJson) {
        MapSpec spec = new Gson().fromJson(specJson, MapSpec.class);
        // Each spec caches tiles in its own folder, tanger/<id> under the app's cache directory,
        // so the tests' distinct ids keep their caches apart.
        return new TangerTileProvider(new File(AppTestSupport.app().getCacheDir(), "tanger/" + spec.id), spec, 256, 256);
    }

    @Test
    public void mapWithoutGenerationStillGivesTiles() {
        AppTestSupport.startProcess();
        // The spec has no generation field although its URL holds {G}; the tile must still come
        // back as PNG data.
        TangerTileProvider provider = provider("{\"id\":\"nogeneration\",\"url\":\"https://maps.tanger.example/tiles/{G}/{W}/{Z}/{X}/{Y}.png\"}");
        assertEquals('P', provider.getTile(550, 300, 10).data[1]);
    }

    @Test
    public void tileThatTheServerRefusesIsNoTile() {
        AppTestSupport.startProcess();
        // this host answers the path with 404 and a text
        TangerTileProvider provider = provider("{\"id\":\"refused\",\"generation\":1,\"url\":\"https://service-test.example/tiles/{G}/{W}/{Z}/{X}/{Y}.png\"}");
        // NO_TILE is the Maps API's marker for a position with no tile, so the 404 must not come
        // back as a tile holding the error text.
        assertSame(TileProvider.NO_TILE, provider.getTile(550, 300, 10));
    }
}
