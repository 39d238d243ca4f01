/*
 * Deletes or unpacks a map tile's data on disk, using the tar archive path and data root directory
 * that MapTileDataManager gives for the tile. Unpacking extracts the tar into the tiles data root
 * and removes the archive once the tile's data directory exists. A missing archive or any
 * exception instead deletes both the archive and the directory.
 */
package com.briririx.lmmap;

import android.content.Context;

import com.briririx.utils.CompressUtils;

import java.io.File;

public class MapTileFileUtils {
	/**
	 * Deletes depth-first: children go before their directory, because File.delete removes only
	 * empty directories.
	 */
	public static void deleteRecursively(File fileOrDirectory) {
		    if (fileOrDirectory.isDirectory())
		        for (File child : fileOrDirectory.listFiles())
		            deleteRecursively(child);

		    fileOrDirectory.delete();
	}

	public static void deleteAllTileData(MapTile mapTile, Context context) {
		File tileDataTar = MapTileDataManager.instance().getTileDataTarFilePathForMapTile(mapTile, context);
		
		if (tileDataTar != null && tileDataTar.exists() ){
			deleteRecursively(tileDataTar);
		}
		File tileDataRoot = MapTileDataManager.instance().getDataRootDirectoryForMapTile(mapTile, context);
		if (tileDataRoot != null && tileDataRoot.exists() ){
			deleteRecursively(tileDataRoot);
		}
	}

	public static void untarTileDataTarFile(MapTile mapTile, Context context) {
		File tileDataTar = MapTileDataManager.instance().getTileDataTarFilePathForMapTile(mapTile, context);
		try{
			if (tileDataTar != null && tileDataTar.exists() && tileDataTar.isFile()) {
				CompressUtils.unTar(tileDataTar, MapTileDataManager.instance().getTilesDataRoot(context));
				File tileDataRoot = MapTileDataManager.instance().getDataRootDirectoryForMapTile(mapTile, context);
				if (tileDataRoot != null && tileDataRoot.exists() ){
					// The archive is removed only when extraction produced the tile's data
					// directory; otherwise it stays on disk.
					tileDataTar.delete();
				} 
			} else {
        		deleteAllTileData(mapTile, context);
			}
		} catch (Exception e){
    		deleteAllTileData(mapTile, context);
		}
	}

}
