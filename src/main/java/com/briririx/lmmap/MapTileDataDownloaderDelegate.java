/*
 * Receives state and progress changes and failure reports from a MapTileDataDownloader.
 */
package com.briririx.lmmap;

public interface MapTileDataDownloaderDelegate {

    void downloaderFailed(MapTileDataDownloader mapTileDataDownloader, com.briririx.connect.errorhandling.Error error);

    void stateChangedForDownloader(MapTileDataDownloader mapTileDataDownloader);


}
