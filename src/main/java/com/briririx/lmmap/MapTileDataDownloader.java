/*
 * Takes one tile from nothing to unpacked data on disk and reports progress and outcome to a
 * MapTileDataDownloaderDelegate. start runs only once. If the tile's tar file is already present,
 * it queues a TarFileProcessRequestHandler that only unpacks it. Otherwise it queues a
 * DownloadTileRequestHandler that gets an access token if needed, streams the tar to disk and
 * unpacks it. Both run on NetworkRequestQueue with this object as their delegate, and
 * doOnExecutionFinished routes each back by type to handleDownloadResult or handleProcessResult.
 * The finished flag and the progress value are read and written under this object's lock.
 */
package com.briririx.lmmap;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briririx.connect.BriririxConnectException;
import com.briririx.connect.datalayer.protectedresources.GetAccessTokenForProtectedResourceRequestHandler;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import se.jalbemex.wehunt.WeHuntApplication;

public class MapTileDataDownloader implements NetworkRequestHandler.NetworkRequestHandlerDelegate {

    public final MapTile mapTile;
    public final MapTileDataDownloaderDelegate delegate;

    /**
     * Set to true on every result path before the delegate is told.
     */
    public boolean finished;

    public boolean started;

    /**
     * 0 when a download is queued, up to 0.95 while bytes arrive, and 1 once a result is handled.
     */
    public float downloadProgress;

    public MapTileDataDownloader(MapTile mapTile, MapTileDataDownloaderDelegate delegate) {

        this.mapTile = mapTile;
        this.delegate = delegate;
    }

    /**
     * There are three outcomes. failed is set only when the access-token fetch threw, and then the
     * tile is removed from MapTileManager. succeeded means the unpacked data directory exists. Any
     * other outcome deletes the tile's files. Both failure paths pass a null error to
     * downloaderFailed.
     */
    public final void handleDownloadResult(NetworkRequestHandler networkRequestHandler) {

        DownloadTileRequestHandler downloadTileRequestHandler =
                (DownloadTileRequestHandler) networkRequestHandler;
        if (downloadTileRequestHandler.isFailed() == true) {

            MapTileManager.instance().removeMapTile(mapTile);

            setFinished(true);
            delegate.downloaderFailed(this, null);
        } else {
            if (downloadTileRequestHandler.succeeded) {
                setFinished(true);
                delegate.stateChangedForDownloader(this);
            } else {
                MapTileFileUtils.deleteAllTileData(mapTile, WeHuntApplication.getContext());

                setFinished(true);
                delegate.downloaderFailed(this, null);
            }
        }
        // Runs after the delegate callbacks, so during them getDownloadProgress still returns the
        // last reported value.
        setDownloadProgress(1.0f);
    }

    /**
     * Unlike the download path, progress is set to 1 before the delegate hears of success, and
     * nothing is deleted on failure.
     */
    public final void handleProcessResult(NetworkRequestHandler networkRequestHandler) {

        TarFileProcessRequestHandler processFinishedRequestHandler =
                (TarFileProcessRequestHandler) networkRequestHandler;
        if (processFinishedRequestHandler.isSucceeded()) {

            setDownloadProgress(1.0f);
            setFinished(true);
            delegate.stateChangedForDownloader(this);
        } else {

            setFinished(true);
            delegate.downloaderFailed(this, null);
        }
    }

    @SuppressLint("NewApi")
    public final void scheduleProcessing(Context context) {

        TarFileProcessRequestHandler networkRequestHandler = new TarFileProcessRequestHandler(mapTile, this);

        NetworkRequestQueue.instance().scheduleRequestHandler(networkRequestHandler,
                NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_LOW);
    }

    /**
     * The delegate is told at once, with progress reset to 0, before any bytes arrive.
     */
    public final void scheduleDownload(Context context) {

        DownloadTileRequestHandler networkRequestHandler = new DownloadTileRequestHandler(mapTile, this);

        NetworkRequestQueue.instance().scheduleRequestHandler(networkRequestHandler,
                NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_LOW);

        setDownloadProgress(0.0f);
        delegate.stateChangedForDownloader(this);
    }

    /**
     * Any other handler type is ignored.
     */
    @Override
    public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler,
                                      com.briririx.connect.errorhandling.Error error) {

        if (networkRequestHandler instanceof DownloadTileRequestHandler) {

            handleDownloadResult(networkRequestHandler);

        } else if (networkRequestHandler instanceof MapTileDataDownloader.TarFileProcessRequestHandler) {
            handleProcessResult(networkRequestHandler);
        }
    }

    /**
     * Only download progress is passed on; values[0] is the fraction sent by publishProgress in
     * doWork.
     */
    @Override
    public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... values) {

        if (networkRequestHandler instanceof DownloadTileRequestHandler) {

            setDownloadProgress(values[0]);
            delegate.stateChangedForDownloader(this);
        }
    }

    public float getDownloadProgress(){
        float _downloadProgress = 0.0f;
        synchronized (this){
            _downloadProgress = this.downloadProgress;
        }
        return _downloadProgress;
    }

    public MapTile getMapTile(){
        return mapTile;
    }

    public boolean isFinished(){

        boolean _finished = false;
        synchronized (this){
            _finished = this.finished;
        }

        return _finished;
    }

    public void setDownloadProgress(float progress){

        synchronized (this){

            synchronized (this){
                downloadProgress = progress;
            }
        }
    }

    public void setFinished(boolean isFinished){
        synchronized (this){
            this.finished = isFinished;
        }
    }

    /**
     * Because started is checked and set under the lock, later calls from any thread return
     * without scheduling again. If a tar file is already on disk, whatever its state, it is
     * unpacked and not fetched again.
     */
    public void start(Context context) {

        synchronized (this) {
            if (started) {
                return;
            }

            started = true;

            File tarFilePath =
                    MapTileDataManager.instance().getTileDataTarFilePathForMapTile(mapTile, context);

            boolean tarFileExists = (tarFilePath.exists() && tarFilePath.isFile());

            if (tarFileExists) {
                scheduleProcessing(context);
            } else {
                scheduleDownload(context);
            }
        }
    }

    /**
     * Background job that downloads and unpacks one tile. handleDownloadResult reads succeeded and
     * failed after doWork ends.
     */
    public static class DownloadTileRequestHandler extends NetworkRequestHandler {

        public final MapTile tile;
        public boolean succeeded;
        public boolean failed;

        public DownloadTileRequestHandler(MapTile tile, NetworkRequestHandlerDelegate delegate) {

            super(delegate);

            this.tile = tile;
            this.succeeded = false;
            this.failed = false;
        }

        @Override
        public void doOnProgressUpdate(Float... values) {

            super.doOnProgressUpdate(values);

            // Also forward the progress to the delegate
            getDelegate().doOnProgressUpdate(this, values);
        }

        /**
         * The steps are: make sure there is an access token, GET the tile URL with the token as a
         * query parameter, and stream the body into the tile's tar path. It then unpacks the tar
         * and judges success by whether the unpacked data directory exists. A token failure is the
         * only path that sets failed. A non-200 status returns early with succeeded false. Other
         * errors fall through to the directory check.
         */
        @Override
        public void doWork() {

            String tileAccessToken = tile.getAccessToken();

            // The token is fetched synchronously on this worker thread, for the resource name
            // formed by the tile id plus ".tar".
            if (tileAccessToken == null)
            {
                GetAccessTokenForProtectedResourceRequestHandler getAccessTokenRequest =
                        new GetAccessTokenForProtectedResourceRequestHandler(tile.getResourceId(),
                                null);

                try {

                    getAccessTokenRequest.execute();
                    tile.setAccessToken(getAccessTokenRequest.getAccessToken());

                } catch (BriririxConnectException e) {

                    mError = e.getError();
                    succeeded = false;
                    failed = true;
                    return;
                }
            }

            File tileDataTarPath = MapTileDataManager.instance().getTileDataTarFilePathForMapTile(tile,
                    WeHuntApplication.getContext());

            String downloadUrl = tile.getDownloadUrl() + "?accessToken=" + tile.getAccessToken();

            // Cleared once it has been used, so a later run with the same tile fetches a fresh
            // token.
            tile.setAccessToken(null);

            HttpURLConnection urlConn = null;
            boolean downloadCompleted = false;
            try {

                urlConn = getConnection(downloadUrl, false);

                urlConn.setRequestMethod("GET");
                urlConn.setRequestProperty("Cache-Control", "no-cache");
                mResultStatus = urlConn.getResponseCode();

                if (mResultStatus != HttpURLConnection.HTTP_OK) {
                    succeeded = false;
                    mError = ErrorManager.briririxServerError(com.briririx.connect.errorhandling.Error.BRIRIRIX_SERVER_ERROR_NETWORK_ERROR);
                    return;
                }
                else {
                    // A missing or non-numeric Content-Length throws here. It is caught below, so
                    // nothing is written and downloadCompleted stays false.
                    int size = Integer.parseInt(urlConn.getHeaderField("Content-Length"));

                    InputStream in = getInputStream(urlConn);
                     byte[] buffer = new byte[65536];
                    int n = 0;
                    int totalN = 0;
                    float lastProgress = 0.0f;

                    BufferedOutputStream fout = new BufferedOutputStream(
                            new FileOutputStream(tileDataTarPath), 65536);

                    try {
                    do {
                        try {

                            n = in.read(buffer);
                            if (n > 0) {
                                fout.write(buffer, 0, n);
                                totalN += n;
                                // Scaled to 0.95 so the last 5% is left for unpacking. Example:
                                // with size 1000000 and full 65536-byte reads, the first read
                                // gives 0.062 and is not published. The second gives 0.1245, the
                                // first value more than 0.1 above 0, so it is the first published.
                                float progress = ((float) totalN) / ((float) size) * 0.95f;

                                // Report progress with a granularity of 10 percent
                                if (lastProgress < (progress - 0.1f) || (progress >= 0.95f)) {
                                    // A body longer than Content-Length would push progress past
                                    // 0.95, so it is capped there.
                                    if (progress > 0.95f) {
                                        progress = 0.95f;
                                    }

                                    lastProgress = progress;

                                    this.publishProgress(progress);
                                }
                            }
                        } catch (IllegalStateException ee) {
                            // Treated like the end of the stream, which ends the loop and keeps
                            // whatever was written so far.
                            n = 0;
                        }
                    } while (n > 0);

                    fout.flush();
                    } finally {
                        fout.close();
                    }
                    in.close();
                    downloadCompleted = true;
                }
            } catch (Exception ex) {
                // Any exception from the connection, the reads or the file writes leaves
                // downloadCompleted false. The tar file is not deleted here.
                HLog.d("MapTileDataDownloader", "File not successfullu downloaded");
            } finally {

                if (urlConn != null) {
                    urlConn.disconnect();
                }
            }

            // Unpacks only after the stream completed, publishing 0.95 first.
            if (downloadCompleted && tileDataTarPath.exists()) {
                publishProgress(0.95f);
                MapTileFileUtils.untarTileDataTarFile(tile, WeHuntApplication.getContext());
            }

            // Check if processing the file went ok
            File unpackedTileFolder = MapTileDataManager.instance().getDataRootDirectoryForMapTile(tile,
                    WeHuntApplication.getContext());

            // Checked even when nothing was downloaded, so a data directory left from an earlier
            // run counts as success.
            succeeded = unpackedTileFolder.exists();
            if (!succeeded) {
                mError = ErrorManager.briririxServerError(com.briririx.connect.errorhandling.Error.BRIRIRIX_SERVER_ERROR_NETWORK_ERROR);
            }
        }

        public static boolean isSucceeded(DownloadTileRequestHandler requestHandler) {
            return requestHandler.succeeded;
        }

        @Override
        public String getDescription() {
            return "DownloadMapTileNetworkRequestHandler";
        }

        /**
         * True only after the access-token request threw.
         */
        public boolean isFailed() {
            return failed;
        }
    }

    /**
     * Runs on the network queue but only unpacks the tar already on disk. It succeeds if the
     * tile's data root directory exists afterwards.
     */
    public static class TarFileProcessRequestHandler extends NetworkRequestHandler{

        public final MapTile tile;
        public boolean succeeded;

        public TarFileProcessRequestHandler(MapTile tile,
                                            NetworkRequestHandlerDelegate delegate){

            super(delegate);

            this.tile = tile;
        }

        @Override
        public void doWork() {

            MapTileFileUtils.untarTileDataTarFile(tile, WeHuntApplication.getContext());
            succeeded = MapTileDataManager.instance().
                    getDataRootDirectoryForMapTile(tile, WeHuntApplication.getContext()).exists();
        }

        public boolean isSucceeded(){
            return succeeded;
        }

        @Override
        public String getDescription() {
            return "ProcessDownloadedTarFileRequestHandler";
        }
    }
}
