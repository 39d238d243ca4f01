/*
 * Supplies map tiles for one MapSpec from three layers in turn: a 1 MiB in-memory cache, a 128 MiB
 * disk cache and the tile URL. Each tile is keyed by the MD5 of spec id, x, y, zoom and request
 * width. A disk entry stores the image bytes, the spec generation it was fetched under and the
 * server ETag; when the spec's generation has moved on, the entry is revalidated with a
 * conditional request. Downloaded tiles are written back to both caches, and empty responses are
 * cached as NO_TILE so they are not fetched again.
 */
package se.jalbemex.wehunt.utils.map.tanger;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TangerTileProvider implements TileProvider
{
    /**
     * Stays null if opening fails; every later disk access then throws and is caught, so getTile
     * falls back to memory and network only.
     */
    private DiskLruCache mDiskCache;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final MapSpec mapSpec;

    /**
     * TileWeigher weighs each entry by its byte count, so the limit bounds total tile bytes rather
     * than the number of entries.
     */
    private final Cache<String,Tile> mMemoryCache = CacheBuilder.newBuilder()
            .weigher(new TileWeigher())
            .maximumWeight(1 * 1024 * 1024) // 1 MB in memory cache
            .build();
    private static final int HIGH_RESOLUTION = 768;
    private static final int LOW_RESOLUTION = 256;
    /**
     * Width substituted for {W} in the URL and appended to the cache key, so tiles at different
     * widths never share an entry.
     */
    private int request_resolution;
    /**
     * Dimensions passed to every Tile returned, independent of the width requested from the
     * server.
     */
    private final int width;
    private final int height;

    public TangerTileProvider(File cacheFolder, MapSpec mapSpec, int width, int height) {
        try {
            // Three values per entry: index 0 holds the image bytes, 1 the generation and 2 the
            // ETag; DiskLruCache clears a cache written with a different app version than 2.
            mDiskCache = DiskLruCache.open(cacheFolder, 2, 3, 128 * 1024 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.mapSpec = mapSpec;
        this.width = width;
        this.height = height;

        // Takes the last offered width, capped at 768: widths [256, 512] gives 512, [256, 512,
        // 1024] gives 768; a null list, an empty list or a null element ends at 256.
        try {
            int resolution = LOW_RESOLUTION;
            List<Integer> widths = mapSpec.widths;
            if (widths != null) {
                resolution = widths.get(widths.size()-1);
            }
            this.request_resolution = Math.min(HIGH_RESOLUTION, resolution);
        } catch (Exception e) {
            this.request_resolution = LOW_RESOLUTION;
        }
    }

    /**
     * Fills the template placeholders; with x=5, y=7, zoom=10, "{Z}/{X}/{Y}" becomes "10/5/7", and
     * a null generation turns {G} into an empty string.
     */
    private String buildUrl(int x, int y, int zoom) {
        return mapSpec.url
                    .replace("{G}", mapSpec.generation != null ? Integer.toString(mapSpec.generation) : "")
                    .replace("{W}", Integer.toString(this.request_resolution))
                    .replace("{Z}", Integer.toString(zoom))
                    .replace("{Y}", Integer.toString(y))
                    .replace("{X}", Integer.toString(x));
    }

    /**
     * Returns the body of any response regardless of status, or null when the body is missing or
     * the call throws.
     */
    private byte[] downloadImage(String url)
    {
        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = httpClient.newCall(request).execute())
        {
            return response.body() != null ? response.body().bytes() : null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Copies the stream into memory in 16 KiB chunks, returning null on a read error; the caller
     * closes the stream.
     */
    private byte[] readStream(InputStream is)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int len;
        try {
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            return baos.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Gives the same byte-length weight as TileWeigher.
     */
    public static int tileSize(String k, Tile v)
    {
        return v.data.length;
    }


    @Override
    public Tile getTile(int x, int y, int zoom) {
        Tile tile = NO_TILE;
        // Zoom levels outside the spec's range are answered with NO_TILE without touching either
        // cache or the network.
        if (mapSpec.minZ != null && zoom < mapSpec.minZ)
        {
            // Create some kind of constant value for the map without this zoom level data
            return tile;
        }
        if (mapSpec.maxZ != null && zoom > mapSpec.maxZ)
        {
            // Create some kind of constant value for the map without this zoom level data
            return tile;
        }

        // For id "topo", x=5, y=7, zoom=10 and width 512 the key is "topo-5-7-10@512"; Locale.US
        // keeps the digits ASCII.
        String key = String.format(Locale.US,"%s-%d-%d-%d@%d",mapSpec.id,x,y,zoom, request_resolution);

        String hash;
        try {
            // The MD5 digest turned into hex serves as the key for both caches.
            byte[] bytes = MessageDigest.getInstance("MD5").digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b: bytes) {
                sb.append(Integer.toHexString(b & 0xFF));
            }
            hash = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return tile;
        }

        if (hash != null) {

            // A memory hit may be NO_TILE for a tile known to be empty, which is returned as is.
            if (mMemoryCache.getIfPresent(hash) != null) {
                return mMemoryCache.getIfPresent(hash);
            }

            byte[] tileBytes = null;
            try {
                // A null snapshot means no disk entry, and control falls through to the download
                // below.
                DiskLruCache.Snapshot snapshot = mDiskCache.get(hash);
                if (snapshot != null) {
                    InputStream is = snapshot.getInputStream(0);
                    byte[] cachedBytes = readStream(is);
                    is.close();
                    // An entry with zero stored bytes is a cached empty tile: it is answered with
                    // NO_TILE instead of being downloaded again.
                    boolean hit = (cachedBytes != null && cachedBytes.length > 0);
                    String generation = snapshot.getString(1);
                    String etag = snapshot.getString(2);

                    // Only a numerically older stored generation triggers revalidation; a stored
                    // empty string with a non-null spec generation makes parseInt throw into the
                    // outer catch, which leads to a fresh download.
                    if (generation != null && mapSpec.generation != null && Integer.parseInt(generation) < mapSpec.generation) {
                        // Cache entry has an older generation than the current generation in mapspec.
                        // We need to check if it is still valid, and update generation if so

                        String url = buildUrl(x,y,zoom);

                        Request request = new Request.Builder()
                                .url(url)
                                .addHeader("If-None-Match",etag)
                                .build();

                        try (Response response = httpClient.newCall(request).execute())
                        {

                            // 304 confirms the stored bytes still match the ETag, so only the
                            // generation value is rewritten and the cached bytes are used below.
                            if (response.code() == 304)
                            {
                                // Not modified, so update generation
                                DiskLruCache.Editor editor = null;
                                try {
                                    editor = mDiskCache.edit(hash);
                                    if (editor != null) {
                                        editor.set(1, Integer.toString(mapSpec.generation));
                                        editor.commit();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (editor != null) {
                                        try {
                                            editor.abort();
                                        } catch (Exception f) {
                                            f.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                // Cache needs refreshing
                                mDiskCache.remove(hash);
                                // Any other status drops the disk entry but still answers this
                                // call with the old bytes, without a memory entry; the next
                                // request downloads afresh.
                                return new Tile(width, height, cachedBytes);
                            }
                        }

                    }

                    // A null here means the stream read failed, so the tile is downloaded instead.
                    if (cachedBytes != null) {
                        if (hit)
                        {
                            tile = new Tile(width, height, cachedBytes);
                        }
                        mMemoryCache.put(hash, tile);
                        return tile;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Unable to read from cache, download from internet
            String url = buildUrl(x,y,zoom);
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            String etag = null;
            // Only a successful response with a body yields bytes; the ETag is kept for later
            // conditional requests.
            try (Response response = httpClient.newCall(request).execute())
            {
                if (response.isSuccessful() && response.body() != null)
                {
                    tileBytes = response.body().bytes();
                    etag = response.header("ETag");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On failure nothing is cached and NO_TILE is returned, so the next call retries the
            // download.
            if (tileBytes != null)
            {
                // When we get data, store it regardless, so that we don't try to re-fetch empty tiles from Tanger
                if (tileBytes.length > 0) {
                    tile = new Tile(width, height, tileBytes);
                }
                mMemoryCache.put(hash, tile);

                DiskLruCache.Editor editor = null;
                try {
                    // Put the bytes uncompressed into the cache
                    editor = mDiskCache.edit(hash);
                    if (editor != null) {
                        try (OutputStream out = editor.newOutputStream(0)) {
                            out.write(tileBytes);
                        }
                        // Empty strings stand in for a missing generation or ETag because every
                        // disk value must be set before commit.
                        editor.set(1, mapSpec.generation != null ? Integer.toString(mapSpec.generation) : "");
                        editor.set(2, etag != null ? etag : "");
                        editor.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (editor != null) {
                        try {
                            // Aborting releases the entry's edit so a later call can open a new
                            // editor for the same key.
                            editor.abort();
                        } catch (Exception f) {
                            f.printStackTrace();
                        }
                    }
                }

            }
        }

        // Reached with NO_TILE after a failed hash or download, or with the freshly downloaded
        // tile.
        return tile;
    }
}
