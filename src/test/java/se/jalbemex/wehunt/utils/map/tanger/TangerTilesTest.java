package se.jalbemex.wehunt.utils.map.tanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.map.WehuntMapFragment;
import se.jalbemex.wehunt.navdrawer.ShowNordicPropertyBordersMapRow;
import se.jalbemex.wehunt.navdrawer.ShowPremiumTerrainMapRow;
import se.jalbemex.wehunt.navdrawer.ShowTerrainMapRow;

/**
 * J39: the right drawer's terrain map and Nordic property border switches put the maps of the
 * Tanger map list on the main map as tile overlays, while the subscription allows them.
 */
@RunWith(RobolectricTestRunner.class)
public class TangerTilesTest {

    static int tangerOverlays(WehuntMapFragment map) {
        int count = 0;
        for (TileOverlay overlay : map.googleMap.getTileOverlays())
            if (overlay.getTileProvider() instanceof TangerTileProvider)
                count++;
        return count;
    }

    @Test
    public void terrainMapAndPropertyBordersShowAsTileOverlaysWhileSwitchedOn() {
        WehuntMapFragment map = (WehuntMapFragment) AppTestSupport.startMainScreen().get()
                .getSupportFragmentManager().findFragmentById(R.id.wehunt_map_fragment);
        AppTestSupport.waitUntil("map ready", () -> map.getMap() != null);
        boolean[] loaded = {false};
        SubscriptionManager.instance().getCurrentSubscription(subscription -> loaded[0] = true);
        AppTestSupport.waitUntil("subscription loaded", () -> loaded[0]);

        // Unpaid: the switches change nothing on the map.
        ShowTerrainMapRow.onTerrainMapSwitchChanged(null, true);
        ShowNordicPropertyBordersMapRow.onNordicBordersToggled(null, true);
        assertFalse(map.loadingTangerMaps);
        assertEquals(0, tangerOverlays(map));

        Subscription premium = new Subscription();
        premium.setSubscriptionType(Subscription.SubscriptionType.PREMIUM.getValue());
        premium.setSubscriptionWeight(Subscription.SubscriptionType.PREMIUM.defaultWeight());
        premium.setSubscriptionExpires(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        premium.setSubscriptionAutoRenews(false);
        SubscriptionManager.setCurrentSubscriptionOf(SubscriptionManager.instance(), premium);
        ShowPremiumTerrainMapRow.onTerrainTypeClicked(null);
        AppTestSupport.waitUntil("terrain map and borders", () -> tangerOverlays(map) == 2);
        assertEquals("terrain", map.terrainMapSpec().id);
        Tile tile = map.terrainMapOverlay.getTileProvider().getTile(550, 300, 10);
        assertNotSame(TileProvider.NO_TILE, tile);
        assertEquals('P', tile.data[1]);
        assertTrue(map.propertyBordersOverlay.getTileProvider().getTile(550, 300, 12).data.length > 0);

        ShowTerrainMapRow.onTerrainMapSwitchChanged(null, false);
        assertEquals(1, tangerOverlays(map));
        ShowNordicPropertyBordersMapRow.onNordicBordersToggled(null, false);
        assertEquals(0, tangerOverlays(map));
    }
}
