/*
 * A file filter that accepts only directories, using MapTileMetaDataCache.isDirectoryFile;
 * collectFiles uses it to descend into subfolders.
 */
package com.briririx.lmmap;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return MapTileMetaDataCache.isDirectoryFile(file);
	}
}
