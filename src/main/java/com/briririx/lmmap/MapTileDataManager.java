package com.briririx.lmmap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.briririx.connect.utils.HLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.WeHuntApplication;

/**
 * Keeps at most one active downloader per tile id, plus a metadata cache that decides whether a
 * tile's data is complete.
 */
public class MapTileDataManager implements MapTileDataDownloaderDelegate {

    public static final String MAP_TILE_DATA_MANAGER_DOWNLOAD_PROGRESS_CHANGED_NOTIFICATION = "MapTileDataManagerDownloadProgressChanged";

    public static final String MAP_PROVIDER_URL = "http://www.mapprovider.example";

    protected static final int POST_NOTIFICATION = 1001;

    public static MapTileDataManager sharedInstance;

    public final ConcurrentHashMap<String, MapTileDataDownloader> downloaders = new ConcurrentHashMap<String, MapTileDataDownloader>();
    public final MapTileMetaDataCache metaDataCache = new MapTileMetaDataCache();

    /**
     * Progress notifications are posted from the main looper, so observers run on the main thread
     * even when downloader callbacks do not.
     */
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case POST_NOTIFICATION:
                    handlePostNotificationForMessage(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        private void handlePostNotificationForMessage(Message msg) {
            NSNotification notification = (NSNotification) msg.obj;
            NSNotificationCenter.defaultCenter().postNotification(notification);
        }
    };

    public MapTileDataManager() {
        super();
        // Registered for the life of the object until cleanup(). A sign-out clears the metadata
        // cache.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnUserSignInStatusChanged", new Class[] { NSNotification.class }), "SecurityManagerSignedInStatusChanged", null);
    }

    public synchronized static MapTileDataManager instance() {
        if (sharedInstance == null) {
            sharedInstance = new MapTileDataManager();
        }
        return sharedInstance;
    }

    public void cleanup() {
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    public void doOnUserSignInStatusChanged(NSNotification n) {
        if (!com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {
            // Clear cache
            metaDataCache.clear();
        }
    }

    /**
     * Initiates the download of all data for a {@link MapTile}. If data is
     * already downloaded or is currently being downloaded, this method does nothing.
     * @param mapTile the mapTile to download data for
     */
    public void startDownloadOfDataForMapTile(MapTile mapTile, Context context) {
        // A completed tile gets no downloader, and downloadProgressForMapTile reports 1 for it.
        if (isDownloadCompleteForMapTile(mapTile, context)) return;

        boolean isAlreadyDownloading = downloaders.get(mapTile.getTileId()) != null;
        if (!isAlreadyDownloading) {
            // A tile with no download URL is skipped silently. It gets no downloader and its
            // progress stays 0.
            if (mapTile.getDownloadUrl() != null) {
                MapTileDataDownloader downloader = new MapTileDataDownloader(mapTile, this);
                // The downloader is registered before start(). If it finished during start,
                // onDownloaderChanged would otherwise remove the id before it was added and leave
                // a stale entry.
                downloaders.put(mapTile.getTileId(), downloader);
                downloader.start(context);
            }
        }
    }

    /**
     * Initiates the download of all data for all map tiles. Tiles whose data is
     * already downloaded or is currently being downloaded are skipped.
     * @param context the current <code>ApplicationContext</code>
     */
    public void startDownloadOfDataForAllMapTiles(Context context) {
        for (MapTile mapTile : MapTileManager.instance().getAllMapTiles()) {
            startDownloadOfDataForMapTile(mapTile, context);
        }
    }

    /**
     * Indicates whether or not the downloaded data for a {@link MapTile} is complete.
     * @param context the current <code>ApplicationContext</code>
     * @return true if the download is complete
     */
    public boolean isDownloadCompleteForMapTile(MapTile mapTile, Context context) {
        return metaDataCache.isDownloaded(mapTile, context);
    }

    /**
     * Indicates whether or not any download is currently in progress.
     * @return true if the download is in progress
     */
    public boolean isDownloadInProgress() {
        // Any registered downloader counts, finished or not, until onDownloaderChanged removes it.
        return downloaders.size() > 0;
    }

    /**
     * Indicates whether or not the downloaded data for a {@link MapTile} is currently being downloaded.
     * @return true if the download is in progress
     */
    public boolean isDownloadingMapTile(MapTile mapTile) {
        MapTileDataDownloader downloader = downloaders.get(mapTile.getTileId());
        return downloader != null;
    }

    /**
     * Indicates how much of the downloaded data for a {@link MapTile} has been downloaded
     * @param mapTile the mapTile to check
     * @param context the current <code>ApplicationContext</code>
     * @return 0 when download has not been started or 1 when download is complete
     */
    public float downloadProgressForMapTile(MapTile mapTile, Context context) {
        // Completion is checked first, so 1 is returned without any downloader.
        if (isDownloadCompleteForMapTile(mapTile, context)) {
            return 1f;
        } else {
            MapTileDataDownloader downloader = downloaders.get(mapTile.getTileId());
            return downloader != null ? downloader.getDownloadProgress() : 0f;
        }
    }

    public void reset() {
        File filePath = getTilesDataRoot(WeHuntApplication.getContext());
        try {
            // A failed delete is only printed, and the cache is cleared anyway. Deletion stops at
            // the first file it cannot remove, so part of the tree may remain.
            deleteRecursively(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        metaDataCache.clear();
    }

    public File getDataRootDirectoryForMapTile(MapTile mapTile, Context context) {
        return metaDataCache.getDataRootDirectoryPathForMapTile(mapTile, context);
    }

    public File getTilesDataRoot(Context context) {
        return metaDataCache.getTilesDataRootPath(context);
    }

    public File getTileDataTarFilePathForMapTile(MapTile mapTile, Context context) {
        return metaDataCache.getTileDataTarFilePathForMapTile(mapTile, context);
    }

    public String getTileDataTarFileNameForMapTile(MapTile mapTile) {
        return metaDataCache.getTileDataTarFileNameForMapTile(mapTile);
    }

    public MapTileImagesContainer getMapTileImagesForMapTile(MapTile mapTile, Context context) {
        return metaDataCache.getMapTileImagesContainerForMapTile(mapTile, context);
    }

    // MapTileDataDownloaderDelegate
    @Override
    public void stateChangedForDownloader(MapTileDataDownloader downloader) {
        onDownloaderChanged(downloader);
    }

    @Override
    public void downloaderFailed(MapTileDataDownloader downloader, com.briririx.connect.errorhandling.Error error) {
        // The error may be null. The log text then holds only the tile id part, if there is one.
        String errorStr = error != null ? error.getLocalizedErrorDescription(WeHuntApplication.getContext()) : "";
        errorStr += downloader.getMapTile() != null ? " ,tileId=" + downloader.getMapTile().getTileId() : "";
        HLog.e(getClass().getName(), "Tile Download failed: " + errorStr);
        onDownloaderChanged(downloader);
    }
    // MapTileDataDownloaderDelegate end

    public final void onDownloaderChanged(MapTileDataDownloader downloader) {
        // A finished downloader is removed before the cache is updated, so a new
        // startDownloadOfDataForMapTile can create a fresh one. Observers are notified on every
        // change, finished or not.
        if (downloader.isFinished()) {
            downloaders.remove(downloader.getMapTile().getTileId());
            metaDataCache.updateDownloadStatusForMapTile(downloader.getMapTile(), WeHuntApplication.getContext());
        }
        NSNotification notification = new NSNotification(MAP_TILE_DATA_MANAGER_DOWNLOAD_PROGRESS_CHANGED_NOTIFICATION, downloader.getMapTile());
        handler.obtainMessage(POST_NOTIFICATION, notification).sendToTarget();
    }

    public final void deleteRecursively(File file) throws IOException {
        // Children go first because a directory must be empty before File.delete can remove it.
        if (file.isDirectory()){
            for (File child : file.listFiles())
                deleteRecursively(child);
        }
        if (!file.delete()){
            throw new FileNotFoundException("Failed to delete file: " + file);
        }
    }
}
