/*
 * Process-wide singleton mapping string keys to lists of HCEntity. Adding creates the key's list
 * on first use and appends only entities not already in it by equals. Lookups return the stored
 * list itself or null, so a caller's changes to that list alter the cache. Only instance() is
 * synchronized.
 */
package se.jalbemex.wehunt.utils;

import com.briririx.connect.v2.HCEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HCEntityCache {

    public static HCEntityCache instance;

    public final HashMap<String, ArrayList<HCEntity>> entitiesByKey = new HashMap<>();

    synchronized public static HCEntityCache instance() {
        if(instance == null) {
            instance = new HCEntityCache();
        }
        return instance;
    }

    public ArrayList<HCEntity> getCachedEntitesForKey(String key) {
        return entitiesByKey.get(key);
    }

    public void clearCacheByKey(String key) {
        entitiesByKey.remove(key);
    }

    public void addEntitiesToCache(String key, List<? extends HCEntity> listToAdd) {
        ArrayList<HCEntity> list = entitiesByKey.get(key);

        if(list == null) {
            list = new ArrayList<>();
            entitiesByKey.put(key, list);
        }

        for(HCEntity entity : listToAdd) {
            // Also skips repeats within listToAdd, because earlier copies are already in the list.
            if(!list.contains(entity)) {
                list.add(entity);
            }
        }
    }

    public void removeEntityFromCache(String key, HCEntity entity) {
        ArrayList<HCEntity> list = entitiesByKey.get(key);
        if(list != null) {
            list.remove(entity);
        }
    }

    public void clearAll() {
        entitiesByKey.clear();
    }
}
