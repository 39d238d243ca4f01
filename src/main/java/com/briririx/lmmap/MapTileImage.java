package com.briririx.lmmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * One unpacked image of a map tile: the file x/y/z under the tile's data directory
 * (root/z/x/y.png, y counted upward from the bottom).
 */
public class MapTileImage {
	private final int x;
	private final int y;
	private final int z;
	private final String rootPath;

	public MapTileImage(int x, int y, int z, MapTile mapTile, String rootPath) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.rootPath = rootPath;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	/**
	 * Decodes the image file anew on each call; the caller owns (and recycles) the bitmap.
	 */
	public Bitmap getImage() {
		File file = new File(rootPath, z + File.separator + x + File.separator + y + ".png");
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
