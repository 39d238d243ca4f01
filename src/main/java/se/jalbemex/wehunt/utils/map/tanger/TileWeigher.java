/*
 * Guava weigher that makes the memory cache limit count tile bytes.
 */
package se.jalbemex.wehunt.utils.map.tanger;

import com.google.android.gms.maps.model.Tile;
import com.google.common.cache.Weigher;

final class TileWeigher implements Weigher<String, Tile> {
    @Override public int weigh(String k, Tile v) {
        return v.data.length;
    }
}
