package se.jalbemex.wehunt.utils.map.tanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubserver.StubServer;

/**
 * J39: the terrain map list and its tiles, with the disk cache.
 */
@RunWith(RobolectricTestRunner.class)
public class TangerTilesTest {

    @Test
    public void tilesOfTheListedMapAreFetchedAndCached() throws Exception {
        StubServer.ensureStarted();
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://maps.tanger.example/")
                .addConverterFactory(GsonConverterFactory.create()).build();
        TokenResponse token = retrofit.create(AuthApi.class).getToken("Basic dXNlcjpwd2Q=").execute().body();
        MapListResponse list = retrofit.create(TangerApi.class)
                .getMapList(new MapListRequest("wehunt", "sv", List.of(new MapListRequest.LoginRecord("user", token.token))))
                .execute().body();
        MapSpec spec = list.base_maps.get(0);
        File cache = Files.createTempDirectory("tanger").toFile();

        Tile tile = new TangerTileProvider(cache, spec, 256, 256).getTile(550, 300, 10);

        assertNotSame(TileProvider.NO_TILE, tile);
        assertEquals((byte) 0x89, tile.data[0]);
        assertEquals('P', tile.data[1]);
        assertSame(TileProvider.NO_TILE, new TangerTileProvider(cache, spec, 256, 256).getTile(0, 0, spec.maxZ + 1));
        // a second provider over the same folder finds the tile on disk
        spec.url = "https://maps.tanger.example/gone/{Z}";
        Tile cached = new TangerTileProvider(cache, spec, 256, 256).getTile(550, 300, 10);
        assertEquals(tile.data.length, cached.data.length);
    }
}
