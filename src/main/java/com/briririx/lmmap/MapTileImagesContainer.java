/*
 * Holds a tile's images in insertion order. A linear scan finds an image by x, y and zoom and
 * returns the first match, or null if none matches.
 */
package com.briririx.lmmap;

import java.util.ArrayList;
import java.util.List;

public class MapTileImagesContainer {
	public final ArrayList<MapTileImage> images = new ArrayList<MapTileImage>();
		
	public void addMapTileImage(MapTileImage mapTileImage){
		images.add(mapTileImage);
	}
	
	public List<MapTileImage> getAllMapTileImages(){
		return images;
	}

	public MapTileImage getMapTileImage(Integer x, Integer y, Integer zoom) {
		for (MapTileImage mapTileImage : images) {
			if (mapTileImage.getX() == x.intValue() &&
				mapTileImage.getY() == y.intValue() &&
				mapTileImage.getZ() == zoom.intValue())
			{
				return mapTileImage;
			}
		}
		return null;
	}
	
	
}
