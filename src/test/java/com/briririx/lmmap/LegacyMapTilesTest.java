package com.briririx.lmmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.lmmap.buyui.PurchasedMapTilesFetcher;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.map.WehuntMapFragment;
import se.jalbemex.wehunt.navdrawer.ShowLMMapRow;
import stubserver.StubServer;

/**
 * J45: previously bought legacy tiles are fetched from the backend; nothing is paid here, so none
 * come back and the overlay draws nothing. The drawer's switch puts the overlay on the main map.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyMapTilesTest {

    @Test
    public void fetchingPreviousPurchasesGivesNoTilesAndNoOverlay() throws Exception {
        StubServer.ensureStarted();
        WeHuntApplication.getInstance().initializeWeHuntIfNeeded();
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
        long end = System.currentTimeMillis() + 15000;
        while (SecurityManager.defaultSecurityManager().getUser() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }

        fetcher.start();
        while (answers.size() < 2 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }

        assertEquals(2, answers.size());
        for (Object answer : answers) {
            assertTrue(answer instanceof Set && ((Set<?>) answer).isEmpty());
        }
        assertTrue(MapTileManager.instance().getAllMapTiles().isEmpty());
    }

    static TileOverlay legacyOverlay(WehuntMapFragment map) {
        for (TileOverlay overlay : map.googleMap.getTileOverlays())
            if (overlay.getTileProvider() instanceof LMMTileProvider)
                return overlay;
        return null;
    }

    @Test
    public void legacyMapsSwitchPutsTheirTilesOnTheMainMapAndTakesThemOff() {
        WehuntMapFragment map = (WehuntMapFragment) AppTestSupport.startMainScreen().get()
                .getSupportFragmentManager().findFragmentById(R.id.wehunt_map_fragment);
        AppTestSupport.waitUntil("map ready", () -> map.getMap() != null);
        assertNull(legacyOverlay(map));

        ShowLMMapRow.onLegacyMapsChanged(null, true);
        assertSame(TileProvider.NO_TILE, legacyOverlay(map).getTileProvider().getTile(35000, 20000, 16));
        ShowLMMapRow.onLegacyMapsChanged(null, false);
        assertNull(legacyOverlay(map));
    }
}
