/*
 * Locates a tile's data on disk under a per-user directory and caches, per tile id, whether the
 * data is unpacked and which images it holds. The root is created lazily inside the app's private
 * "MapTiles" directory, in a subfolder named after the user's entity id, and resolves to null when
 * nobody is signed in. getMapTileImagesContainerForMapTile checks the cached download status,
 * filling it from hasLocalData on first use. For downloaded tiles it builds the image container
 * once by walking the data directory for .png files. clear and clearDataForMapTile drop cached
 * entries so they are computed again.
 */
package com.briririx.lmmap;

import android.content.Context;

import com.briririx.connect.datalayer.Entity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class MapTileMetaDataCache {

	/**
	 * Absolute path of the per-user root. It is null until ensureCacheRoot runs and is reset by
	 * clear or by a signed-out lookup, so a later user gets their own folder.
	 */
	public String cacheRootPath;
	public final HashMap<String, MapTileImagesContainer> containersByTile = new HashMap<String, MapTileImagesContainer>();
	/**
	 * Maps a tile id to its hasLocalData result; a missing entry means the tile has not been
	 * checked yet.
	 */
	public final HashMap<String, Boolean> downloadStatusByTile = new HashMap<String, Boolean>();
	
	public MapTileMetaDataCache(){
		
	}
	
	public static boolean isDirectoryFile(File f){
		return f.isDirectory();
	}
	
	// Downloaded means the tar has been unpacked: no tar left and the data folder present
	public final Boolean hasLocalData(MapTile mapTile, Context context) {
		boolean tarFileExists = getTileDataTarFilePathForMapTile(mapTile, context).exists();
		boolean dataRootFolderExists = getDataRootDirectoryPathForMapTile(mapTile, context).exists();
		return !tarFileExists && dataRootFolderExists;
	}

	public void clear() {
		synchronized (this) {
			downloadStatusByTile.clear();
			containersByTile.clear();
			cacheRootPath = null;
		}
	}

	public void clearDataForMapTile(MapTile mapTile) {
		synchronized (this) {
			downloadStatusByTile.remove(mapTile.getTileId());
			containersByTile.remove(mapTile.getTileId());
		}
	}


	/**
	 * Keeps the first computed path, so a change of user moves the root only after clear or a
	 * signed-out call to getTilesDataRootPath.
	 */
	public final void ensureCacheRoot(Context context) {
		if (cacheRootPath != null){ 
			return;
		}
		File cacheRootDir = context.getDir("MapTiles", Context.MODE_PRIVATE);
		Entity currentUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
		File cacheDir = new File(cacheRootDir, currentUser.getEntityId());
		// mkdirs creates the per-user folder if it is missing and leaves an existing one as it is.
		cacheDir.mkdirs();
		cacheRootPath = cacheDir.getAbsolutePath();
	}


	/**
	 * Expects paths ending in zoom/x/y.png, e.g. ".../12/34/5.png" gives zoom 12, x 34, y 5. Paths
	 * of fewer than three components are skipped, and a bare ".png" gives y 0. Non-numeric
	 * names throw NumberFormatException.
	 */
	public final MapTileImagesContainer loadImageContainer(MapTile mapTile, Context context) {
		File directory = getDataRootDirectoryPathForMapTile(mapTile, context);
		MapTileImagesContainer mapTileImagesContainer = new MapTileImagesContainer();
		ArrayList<File> files = new ArrayList<File>();
		// Looks for .png files down to ten directory levels below the data root (levels 0 to 10).
		collectFiles(directory, ".png", files, 0, 10);
		for (File file : files) {
			String path = file.getPath();
			String[] pathComponents = path.split(File.separator);
			int count = pathComponents.length;
			if (count < 3){
				continue;
			}
			String fileName = pathComponents[count - 1];
			// The parent folder's name gives x and the grandparent folder's name gives zoom.
			int tileX = Integer.parseInt(pathComponents[count - 2]);
			int zoom = Integer.parseInt(pathComponents[count - 3]);
			int fileNameIndexOfPNG = fileName.indexOf(".png");
			if (fileNameIndexOfPNG > -1) {
				fileName = fileName.substring(0, fileNameIndexOfPNG);
			}
			int tileY = 0;
			if (fileName.length() > 0){
				tileY = Integer.parseInt(fileName);
			}
			// The constructor order is x, y, zoom.
			MapTileImage mapTileImage = new MapTileImage(tileX, tileY, zoom, mapTile, directory.getAbsolutePath());
			// Every image gets the data root's absolute path rather than its own folder.
			mapTileImagesContainer.addMapTileImage(mapTileImage);
		}
		return mapTileImagesContainer;
	}

	/**
	 * Adds files whose names end with ext and then descends into subdirectories, so a directory
	 * named like "a.png" is both added and searched.
	 */
	public final void collectFiles(File dir, String ext, ArrayList<File> files, int level, int maxLevel) {
		if (level > maxLevel){
			return;
		}
		File[] dirFiles = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file == null || !file.getName().endsWith(ext)){
					return false;
				}
				return true;
			}
		});
		for (File dirFile : dirFiles) {
			files.add(dirFile);
		}
		File directories[] = dir.listFiles(new DirectoryFilter());
		
		for (File subDirectory : directories) {
			collectFiles(subDirectory, ext, files, level + 1, maxLevel);
		}
		
	}

	/**
	 * Computes the status once per tile and then serves the cached value, so a tile unpacked later
	 * still reads as not downloaded until clearDataForMapTile or clear.
	 */
	public boolean isDownloaded(MapTile mapTile, Context context) {
		synchronized (this) {
			if (downloadStatusByTile.get(mapTile.getTileId()) == null) {
				updateDownloadStatusForMapTile(mapTile, context);
			}
		}
		return downloadStatusByTile.get(mapTile.getTileId());
	}
	

	public File getDataRootDirectoryPathForMapTile(MapTile mapTile, Context context) {
		File tilesDataRoot = getTilesDataRootPath(context);
		return new File(tilesDataRoot,  mapTile.getTileId());
	}
	
	/**
	 * Builds the container on the first request and reuses it afterwards. A tile that is not
	 * downloaded gives null and caches no container.
	 */
	public MapTileImagesContainer getMapTileImagesContainerForMapTile(MapTile mapTile, Context context) {
		synchronized (this) {
			if (isDownloaded(mapTile, context)) {
				MapTileImagesContainer container = containersByTile.get(mapTile.getTileId());
				if (container == null) {
					container = loadImageContainer(mapTile, context);
					containersByTile.put(mapTile.getTileId(), container);
				}
				return container;
			} else {
				return null;
			}
		}
	}	


	/**
	 * Example: a tile id "abc" gives "abc.tar".
	 */
	public String getTileDataTarFileNameForMapTile(MapTile mapTile) {
		return String.format("%s.tar", mapTile.getTileId());
	}

	public File getTileDataTarFilePathForMapTile(MapTile mapTile, Context context) {
		String tileDataTar = getTileDataTarFileNameForMapTile(mapTile);
		return new File(getTilesDataRootPath(context),tileDataTar);
	}

	public File getTilesDataRootPath(Context context) {
		synchronized (this) {
			if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {
				ensureCacheRoot(context);
				return new File(cacheRootPath);
			}
			// A signed-out call also drops the cached root, so the next signed-in call rebuilds it
			// for the current user.
			cacheRootPath = null;
			return null;
		}
	}	

	public void updateDownloadStatusForMapTile(MapTile mapTile, Context context) {
		synchronized (this) {
			Boolean downloaded = hasLocalData(mapTile, context);
			downloadStatusByTile.put(mapTile.getTileId(), downloaded);
		}
	}	
}
