/*
 * Base for sources of map objects: a subclass returns its current objects and can report changes
 * through mMapObjectsChangedDelegate, which MapObjectsManager sets when the provider is added.
 */
package se.jalbemex.wehunt.utils.map;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class MapObjectsProvider
{
    protected MapObjectsChangedDelegate mMapObjectsChangedDelegate;
    /**
     * The manager treats null like an empty set and removes all shown objects.
     */
    public abstract CopyOnWriteArraySet<MapObject> getMapObjects();

    public interface MapObjectsChangedDelegate
    {
        void doOnMapObjectsChangedForProvider(MapObjectsProvider provider);
    }

    public void setMapObjectsChangedDelegate(MapObjectsChangedDelegate mapObjectsChangedDelegate)
    {
        this.mMapObjectsChangedDelegate = mapObjectsChangedDelegate;
    }
}
