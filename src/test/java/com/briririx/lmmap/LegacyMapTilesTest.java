/*
 * Checks the legacy map tiles when no tile has been paid for: fetching earlier purchases reports
 * only empty sets and leaves MapTileManager without tiles. Adding one tile by hand makes the right
 * drawer show the legacy maps row, and its switch puts an LMMTileProvider overlay on the main map
 * and then removes it. legacyOverlay is the shared probe that finds that overlay, or returns null
 * when it is absent.
 */
package com.briririx.lmmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.briririx.connect.errorhandling.Error;
import com.briririx.lmmap.buyui.PurchasedMapTilesFetcher;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.map.WehuntMapFragment;
import se.jalbemex.wehunt.map.WehuntMapFragmentTest;
import se.jalbemex.wehunt.navdrawer.DrawersTest;
import se.jalbemex.wehunt.navdrawer.ShowLMMapRow;

/** Legacy map tiles (nothing is paid here, so the backend has none); the drawer's row shows only with tiles. */
@RunWith(RobolectricTestRunner.class)
public class LegacyMapTilesTest {

    @Test
    public void fetchingPreviousPurchasesGivesNoTilesAndNoOverlay() {
        AppTestSupport.startAsGuest();
        // Holds every delegate answer, whether a tile set or an Error, so one list shows both how
        // many answers came and what they were.
        List<Object> answers = new ArrayList<>();
        PurchasedMapTilesFetcher fetcher = new PurchasedMapTilesFetcher(new PurchasedMapTilesFetcher.IPurchaseMapTilesFetcherDelegate() {
            @Override
            public void purchasedMapTiles(PurchasedMapTilesFetcher f, Set<MapTile> mapTiles) {
                answers.add(mapTiles);
            }

            @Override
            public void purchasedMapTilesFailed(PurchasedMapTilesFetcher f, Error error) {
                answers.add(error);
            }
        });
        fetcher.start();
        // The fetcher is expected to answer twice; the test waits for both before it checks
        // anything.
        AppTestSupport.waitUntil("both answers", () -> answers.size() >= 2);
        // Checked after the wait, so any further answer already delivered by then fails the test.
        assertEquals(2, answers.size());
        for (Object answer : answers) {
            // An Error passed to purchasedMapTilesFailed fails this check, as does any non-empty
            // set.
            assertTrue(answer instanceof Set && ((Set<?>) answer).isEmpty());
        }
        // The manager holds no tiles after the fetch either.
        assertTrue(MapTileManager.instance().getAllMapTiles().isEmpty());
    }

    /**
     * Returns the first tile overlay on the fragment's GoogleMap whose provider is an
     * LMMTileProvider, or null, so it serves to check both that the overlay is there and that it
     * is gone.
     */
    static TileOverlay legacyOverlay(WehuntMapFragment map) {
        for (TileOverlay overlay : map.googleMap.getTileOverlays())
            if (overlay.getTileProvider() instanceof LMMTileProvider)
                return overlay;
        return null;
    }

    @Test
    public void legacyMapsSwitchPutsTheirTilesOnTheMainMapAndTakesThemOff() {
        WeHuntActivity main = AppTestSupport.startMainScreen().get();
        WehuntMapFragment map = WehuntMapFragmentTest.mainScreenMap(main);
        main.drawerLayout.openDrawer(main.rightDrawer);
        // With no tile owned yet, neither the drawer row nor the overlay exists.
        assertNull(DrawersTest.shownRow(main.rightDrawer, ShowLMMapRow.class));
        assertNull(legacyOverlay(map));

        // A tile bought earlier (the test's own purchase) brings the row.
        MapTileManager.instance().addMapTile(MapTile.mapTileWithTileId("575000_6490000_3_3"));
        // The row appears some time after the tile is added, so the test drives the looper until
        // it does.
        AppTestSupport.waitUntil("legacy maps row", () -> DrawersTest.shownRow(main.rightDrawer, ShowLMMapRow.class) != null);
        View row = DrawersTest.shownRow(main.rightDrawer, ShowLMMapRow.class);
        assertEquals(main.getString(R.string.show_legacy_premium_maps), ((TextView) row.findViewById(R.id.map_overlay_title)).getText().toString());
        // The first tap turns the legacy maps on.
        row.findViewById(R.id.map_overlay_switch).performClick();
        // Besides showing that the overlay exists, which the call needs, the provider returns
        // NO_TILE for x 35000, y 20000 at zoom 16.
        assertSame(TileProvider.NO_TILE, legacyOverlay(map).getTileProvider().getTile(35000, 20000, 16));
        // A second tap on the same switch turns the maps off, and the overlay is removed from the
        // map, not merely emptied.
        row.findViewById(R.id.map_overlay_switch).performClick();
        assertNull(legacyOverlay(map));
    }
}
