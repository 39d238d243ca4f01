/*
 * Orders LocationsCache.SerializedLocation objects by delegating each comparison to
 * LocationsCache.less; any other element type fails the cast.
 */
package se.jalbemex.wehunt.devices;

import java.util.Comparator;

public final class LocationComparator implements Comparator {

    public LocationComparator() {
    }

    @Override
    public final int compare(Object object1, Object object2) {
        return LocationsCache.less((LocationsCache.SerializedLocation)object1, (LocationsCache.SerializedLocation)object2);
    }

    public LocationComparator(int i) {
    }
}
