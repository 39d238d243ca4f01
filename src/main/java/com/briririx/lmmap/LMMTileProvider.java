/*
 * Renders downloaded map-tile images into PNG tiles for a Google Maps tile overlay. getTile flips
 * the requested row so rows count from the bottom, then picks one of three paths by zoom. Below 16
 * it stitches four children from the next zoom into a 512-pixel bitmap, at 16 it draws the stored
 * images directly, and above 16 it crops and upscales part of a zoom-16 bitmap. Every path gathers
 * images through getMapTileImages, which also starts downloads for map tiles not yet complete, and
 * encoding borrows a stream from a shared pool of three.
 */
package com.briririx.lmmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.WeHuntApplication;

public class LMMTileProvider implements TileProvider {

    public LMMTileProvider() {
        super();
    }
    /**
     * Collects, across every known map tile, the stored image for this coordinate; tiles whose
     * download is incomplete contribute nothing and get a download started instead. Returns null
     * rather than an empty list when nothing matches, which callers treat as no imagery here.
     */
    public final List<MapTileImage> getMapTileImages(int tileX, int tileY, int zoom) {

        List<MapTileImage> tiles = null;

        for (MapTile tile : MapTileManager.instance().getAllMapTiles()) {
            MapTileDataManager mapTileDataManager = MapTileDataManager.instance();

            if (mapTileDataManager.isDownloadCompleteForMapTile(tile, WeHuntApplication.getContext())) {
                MapTileImagesContainer container = mapTileDataManager.getMapTileImagesForMapTile(tile, WeHuntApplication.getContext());

                if (container != null) {
                    MapTileImage tileImage = container.getMapTileImage(tileX, tileY, zoom);

                    if (tileImage != null) {
                        if (tiles == null) {
                            tiles = new ArrayList<>();
                        }

                        tiles.add(tileImage);
                    }
                }
            } else {
                mapTileDataManager.startDownloadOfDataForMapTile(tile, WeHuntApplication.getContext());
            }
        }

        return tiles;
    }

    /**
     * Returns null when no images cover the coordinate, otherwise a 256-pixel bitmap with each
     * image drawn at the origin, later ones over earlier ones. On OutOfMemoryError the allocation
     * is retried once after a GC; a second failure propagates.
     */
    public final Bitmap createTileBitmap(int tileX, int tileY, int zoom) {
        Bitmap tileBitmap = null;
        List<MapTileImage> tileImages = getMapTileImages(tileX, tileY, zoom);

        if (tileImages != null) {
            try {
                tileBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_4444);
            } catch (OutOfMemoryError error) {
                System.gc();
                tileBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_4444);
            }

            Canvas canvas = new Canvas(tileBitmap);

            drawTileImages(tileImages, canvas, 0, 0);
        }

        return tileBitmap;
    }

    public final Bitmap createScaledTileBitmap(int tileX, int tileY, int zoom) {
        Bitmap outputBitmap = null;
        Rect sourceRect = new Rect();
        Rect destRect = new Rect();

        try {
            outputBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_4444);
        } catch (OutOfMemoryError error) {
            System.gc();
            outputBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_4444);
        }

        Canvas canvas = new Canvas(outputBitmap);

        int sourceZoom = 16;
        // Only reached for zoom above 16, so the factor is a power of two of at least 2. Example:
        // zoom 18 and tileX 10 give factor 4, mapX 2 and offset 2, so the crop starts halfway
        // across the zoom-16 tile and spans a quarter of its width.
        double zoomDiffFactor = Math.pow(2, zoom - sourceZoom);
        int mapX = (int)Math.floor((double)tileX / zoomDiffFactor);
        int mapY = (int)Math.floor((double)tileY / zoomDiffFactor);
        double tileXOffset = tileX - (mapX * zoomDiffFactor);
        double tileYOffset = tileY - (mapY * zoomDiffFactor);
        Bitmap sourceBitmap = createTileBitmap(mapX, mapY, sourceZoom);

        // No downloaded images for this area
        if (sourceBitmap == null) {
            // The output was allocated before the source was known, so it is released here.
            outputBitmap.recycle();
            return null;
        }

        sourceRect.left = (int)(tileXOffset / zoomDiffFactor * MapTileConstants.TILE_SIZE);
        // Y offsets count from the bottom of the source tile, so the crop's bottom edge is
        // measured down from TILE_SIZE and its top lies one crop height above it.
        sourceRect.bottom = (int)(MapTileConstants.TILE_SIZE - tileYOffset / zoomDiffFactor * MapTileConstants.TILE_SIZE);
        sourceRect.right = sourceRect.left + (int)(MapTileConstants.TILE_SIZE / zoomDiffFactor);
        sourceRect.top = sourceRect.bottom - (int)(MapTileConstants.TILE_SIZE / zoomDiffFactor);

        // left and top stay 0 from new Rect(), so the crop is stretched over the whole 256-pixel
        // output.
        destRect.right = 256;
        destRect.bottom = 256;

        canvas.drawBitmap(sourceBitmap, sourceRect, destRect, null);

        sourceBitmap.recycle();

        return outputBitmap;
    }

    public void cleanUp() {
        // Only the reference is dropped; the pool is left intact so an in-flight getTile can
        // still return its stream.
        streamPool = null;
    }

    public ResourcePool<ByteArrayOutputStream> streamPool = new ResourcePool<>(new ResourcePool.ResourceProvider<ByteArrayOutputStream>() {
        @Override
        public ByteArrayOutputStream createResource() {
            return new ByteArrayOutputStream(1 << 18); // 256*256*4
        }

        @Override
        public void resetResource(ByteArrayOutputStream stream) {
            stream.reset();
        }
    }, 3);

    /**
     * The output is allocated lazily on the first child that has images, so the result is null
     * when none of the four do. Example: tileX 3, tileY 5 draws child (6,11) at the top-left and
     * (6,10) below it at y 256, since a larger Y lies higher here.
     */
    public final Bitmap createCompositeTileBitmap(int tileX, int tileY, int zoom) {
        Bitmap outputBitmap = null;
        Canvas canvas = null;

        // 2 * 2 tiles from a zoom level higher.
        for (int subX = 0; subX < 2; subX++) {
            for (int subY = 0; subY < 2; subY++) {

                // Flip subY and sourceY, so we get the top before the bottom
                int sourceX = 2 * tileX + subX,
                    sourceY = 2 * tileY + (1 - subY);

                List<MapTileImage> tileImages = getMapTileImages(sourceX, sourceY, zoom + 1);

                if (tileImages != null) {
                    if (outputBitmap == null) {
                        try {
                            outputBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_4444);
                        } catch (OutOfMemoryError error) {
                            System.gc();
                            outputBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_4444);
                        }
                        canvas = new Canvas(outputBitmap);
                    }
                    drawTileImages(tileImages, canvas, subX * 256, subY * 256);
                }
            }
        }

        return outputBitmap;
    }

    public final Tile encodeTile(Bitmap sourceBitmap, float scaling, ByteArrayOutputStream out) {
        Tile tile = NO_TILE;

        if (sourceBitmap != null) {
            // sourceBitmap is recycled once encoded, so callers must not use it afterwards.
            sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, out);
            sourceBitmap.recycle();

            // Composite bitmaps are 512 pixels, so scaling 2 declares a 512 tile; the other paths
            // declare 256.
            int realSize = (int)(256 * scaling);

            tile = new Tile(realSize, realSize, out.toByteArray());
        }

        return tile;
    }

    public final void drawTileImages(List<MapTileImage> tileImages, Canvas canvas, int offsetX, int offsetY) {
        for (MapTileImage mapTileImage : tileImages) {
            Bitmap bitmap = mapTileImage.getImage();
            canvas.drawBitmap(bitmap, offsetX, offsetY, null);
            // The bitmap from getImage is recycled right after drawing, so it must not be drawn
            // again.
            bitmap.recycle();
        }
    }

    @Override
    public Tile getTile(int mapTileX, int mapTileY, int zoom) {
        Tile encodedTile;
        // Read once into a local so a concurrent cleanUp cannot null the field between this check
        // and returnResource.
        ResourcePool<ByteArrayOutputStream> pool = streamPool;
        if (pool == null) {
            return null;
        }
        ByteArrayOutputStream out = pool.tryToGetFreeResource();
        if (out == null) {
            // When no pooled stream is free the call returns null, as it does after cleanUp; in
            // the Maps API null means the tile is not available yet, unlike NO_TILE.
            return null;
        }

        try {

            mapTileY = 1 + mapTileY;

            Bitmap tileBitmap = null;
            float scaling = 1;

            // Turns Google's top-origin row into a bottom-origin row: at zoom 2, row 0 becomes |1
            // - 4| = 3 and row 3 becomes 0.
            int invertedTileY = Math.abs(mapTileY - (int)Math.pow(2, zoom));

            if (zoom < 16) {
                tileBitmap = createCompositeTileBitmap(mapTileX, invertedTileY, zoom);
                scaling =  2.0f;
            }
            else if (zoom == 16) {
                tileBitmap = createTileBitmap(mapTileX, invertedTileY, 16);
                scaling = 1.0f;
            }
            else {
                tileBitmap = createScaledTileBitmap(mapTileX, invertedTileY, zoom);
                scaling = 1.0f;
            }

            encodedTile = encodeTile(tileBitmap, scaling, out);
        } finally {
            // toByteArray has already copied the bytes into the Tile, so the stream can go back to
            // the pool on success as well as on failure.
            pool.returnResource(out);
        }
        return encodedTile;
    }
}
