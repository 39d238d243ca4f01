package se.jalbemex.wehunt.utils.map;

/**
 * An object that can be added to a MapWrapper
 *
 */
public interface MapObject {
	/**
	 * Methods expected to be called on the main thread
	 */
	public void addToMap(MapWrapper map);
	/**
	 * Both calls come from MapObjectsManager through WeHuntApplication.runOnUIThread, never
	 * directly on the syncing thread.
	 */
	public void removeFromMap(MapWrapper map);
}
