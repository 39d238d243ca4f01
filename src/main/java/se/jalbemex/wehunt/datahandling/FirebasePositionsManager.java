/*
 * Keeps an in-memory history of positions that arrive as property maps, with one time-ordered set
 * per user or device key, and tells registered listeners when a position is added or a key is
 * removed. addDevicePosition and addUserPosition turn the map into a Location through
 * buildLocation, prune that key's positions older than 48 hours, insert the new one, then pass the
 * original map to the matching listener list. Every set is ordered newest first by
 * NewestFirstComparator, so getPositionsBetween and removePositionsBefore can use time-only probe
 * locations on sorted views. Users and devices share the one positionsByKey map, so a username
 * equal to a device id lands in the same set. A shared instance is obtained through getInstance.
 */
package se.jalbemex.wehunt.datahandling;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;

import timber.log.Timber;

public class FirebasePositionsManager {

	/**
	 * Set lazily by getInstance; being public, other code can also read or replace it directly.
	 */
	public static FirebasePositionsManager instance;

	/**
	 * Stores all positions for a particular key.
	 * The key belongs to a user or a device.
	 */
	public final Map<String, TreeSet<Location>> positionsByKey = new HashMap<>();


	/**
	 * True when the fix is more than 600,000 ms (10 minutes) older than the current wall-clock
	 * time.
	 */
	public static boolean isOlderThan10Minutes(Location location)
	{
		return location.getTime() < System.currentTimeMillis() - 10 * 60 * 1000;
	}

	/**
	 * Same test against a caller-given clock, so a batch can judge every location against one
	 * fixed moment; e.g. currentTime 1,000,000 and sinceNthMillis 300,000 flags times below
	 * 700,000.
	 */
	public static boolean isOlderThanBy(long currentTime, long sinceNthMillis, Location loc)
	{
		return loc.getTime() < currentTime - sinceNthMillis;
	}

	/**
	 * The window is 2*3600*24*1000 = 172,800,000 ms, which still fits in an int before it is
	 * widened to long.
	 */
	public static boolean isOlderThan48Hours(Location location)
	{
		return location.getTime() < System.currentTimeMillis() - 2 * 3600 * 24 * 1000;
	}

	/**
	 * Predicate for entrySet().removeIf in onLowMemory.
	 */
	public static boolean isEmptyPositionSet(Map.Entry<String, TreeSet<Location>> entry)
	{
		return entry.getValue().isEmpty();
	}

	/***
	 * Get or create a new singleton
	 */
	public static synchronized FirebasePositionsManager getInstance() {
		// The method is synchronized on the class, so two threads cannot both create an instance.
		if (instance == null) {
			instance = new FirebasePositionsManager();
		}
		return instance;
	}

	/**
	 * Create a new Location object based on the given properties and add it to the positions of the device.
	 *
	 * @param deviceId the device id
	 * @param properties the properties
	 */
	public void addDevicePosition(String deviceId, Map<String, Object> properties) throws Exception {
		// Built before the map is touched, so a ClassCastException from a mistyped property leaves
		// the store and the listeners unchanged.
		Location newLoc = buildLocation(properties);


		TreeSet<Location> deviceLocations = positionsByKey.get(deviceId);

		if (deviceLocations == null) {
			// A TreeSet under this comparator treats two locations with the same time as equal, so
			// a later position with an identical timestamp is not added.
			deviceLocations = new TreeSet<>(new NewestFirstComparator());
			positionsByKey.put(deviceId, deviceLocations);
		}

		// Remove old positions to not leak memory.
		deviceLocations.removeIf(FirebasePositionsManager::isOlderThan48Hours);
		// Added after pruning, so the new location is kept even if its own time is over 48 hours
		// old; it goes on the next add for this key.
		deviceLocations.add(newLoc);

		// Notify listeners
		for(DevicePositionListener listener : deviceListeners)
		{
			// Listeners receive the raw property map, not the built Location.
			listener.onDevicePositionAdded(deviceId, properties);
		}
	}

	public static class NewestFirstComparator implements Comparator<Location> {
		@Override
		public int compare(Location o1, Location o2)
		{
			// Reversed arguments give descending time, so first() is the newest and iteration runs
			// newest to oldest; e.g. times 100 and 200 order as 200, 100.
			return Long.compare(o2.getTime(), o1.getTime());
		}
	}

	public interface DevicePositionListener {
		void onDevicePositionAdded(String deviceId, Map<String, Object> properties);
		void onDeviceRemoved(String deviceId);
	}

	public interface UserPositionListener {
		void onUserPositionAdded(String username, Map<String, Object> properties);
		void onUserRemoved(String username);
	}

	/** Position listeners. */
	public List<DevicePositionListener> deviceListeners = new ArrayList<>();

	/** Position listeners. */
	public List<UserPositionListener> userListeners = new ArrayList<>();


	public void addDevicePositionListener(DevicePositionListener listener) {
		deviceListeners.add(listener);
	}

	public void removeDevicePositionListener(DevicePositionListener listener) {
		deviceListeners.remove(listener);
	}

	public void addUserPositionListener(UserPositionListener listener) {
		userListeners.add(listener);
	}

	public void removeUserPositionListener(UserPositionListener listener) {
		userListeners.remove(listener);
	}


	public final Location buildLocation(Map<String, Object> properties) {


		// Any field missing from the map keeps the Location default; a missing timestamp leaves
		// the time unset.
		Location newLoc = new Location("Firebase");
		if(properties.containsKey("latitude")) {
			newLoc.setLatitude((Double)properties.get("latitude"));
		}
		if(properties.containsKey("longitude")) {
			newLoc.setLongitude((Double)properties.get("longitude"));
		}
		if(properties.containsKey("azimut")) {
			// Cast through Number, so integer and floating values both work, unlike latitude and
			// longitude, which must arrive as Double.
			newLoc.setBearing(((Number)properties.get("azimut")).floatValue());
		}
		if(properties.containsKey("speed")) {
			newLoc.setSpeed(((Number)properties.get("speed")).floatValue());
		}

		if(properties.containsKey("timestamp")) {
			// Joda DateTime accepts the stored value as given, such as epoch milliseconds or an
			// ISO string, and getMillis yields epoch milliseconds.
			DateTime timestamp = new DateTime(properties.get("timestamp"));
			newLoc.setTime(timestamp.getMillis());
		}

		/* Put extra properties */
		Bundle extras = new Bundle();
		// deviceId is written even when absent, as a null string.
		extras.putString("deviceId", (String) properties.get("deviceId"));
		// visible defaults to false when the key is missing.
		extras.putBoolean("visible", properties.containsKey("visible") ? (Boolean)properties.get("visible") : false);

		if(properties.containsKey("owner")) {
			extras.putString("owner", (String) properties.get("owner"));
		}
		if(properties.containsKey("stand")) {
			extras.putBoolean("stand", (Boolean) properties.get("stand"));
		}

		if(properties.containsKey("vendor")) {
			extras.putString("vendor", (String)properties.get("vendor"));
		}
		// Each numeric extra has its own try block, so a value that is not a Double is logged and
		// skipped without losing the others.
		try {
			if (properties.containsKey("brk")) {
				Double brk = (Double) properties.get("brk");
				if (brk != null) {
					extras.putDouble("brk", brk);
				}
			}
		}
		catch(Exception e)
		{
			Timber.e(Log.getStackTraceString(e));
		}

		try {
			if (properties.containsKey("brkis")) {
				Double brkis = (Double) properties.get("brkis");
				if (brkis != null) {
					extras.putDouble("brkis", brkis);
				}
			}
		}
		catch(Exception e)
		{
			Timber.e(Log.getStackTraceString(e));
		}

		try {
			if (properties.containsKey("brktm")) {
				Double brktm = (Double) properties.get("brktm");
				if (brktm != null) {
					extras.putDouble("brktm", brktm);
				}
			}
		}
		catch(Exception e)
		{
			Timber.e(Log.getStackTraceString(e));
		}

		try {
			if (properties.containsKey("flags")) {
				Double flags = (Double) properties.get("flags");
				if (flags != null) {
					extras.putDouble("flags", flags);
				}
			}
		}
		catch(Exception e)
		{
			Timber.e(Log.getStackTraceString(e));
		}

		newLoc.setExtras(extras);

		return newLoc;
	}

	/**
	 * Same flow as addDevicePosition, but keyed by username and reported to userListeners.
	 */
	public void addUserPosition(String username, Map<String, Object> properties) throws Exception {

		Location newLoc = buildLocation(properties);
		TreeSet<Location> userLocations = positionsByKey.get(username);
		if (userLocations == null) {
			userLocations = new TreeSet<>(new NewestFirstComparator());
			positionsByKey.put(username, userLocations);
		}

		// Remove old positions.
		userLocations.removeIf(FirebasePositionsManager::isOlderThan48Hours);
		userLocations.add(newLoc);

		// Notify listeners
		for(UserPositionListener listener : userListeners)
		{
			listener.onUserPositionAdded(username, properties);
		}
	}

	/***
	 * Get a placeholder location object with the time set to the given time.
	 */
	public final Location locationWithTime(long time)
	{
		// Only the time matters because the comparator reads nothing else, so this object can
		// stand in for a real location in TreeSet lookups.
		Location result = new Location("");
		result.setTime(time);
		return result;
	}

	/***
	 * Retrieve positions from positions array. Uses the TreeSet search to perform a binary search.
	 * We create fake locations to be able to use the binary search available in the TreeSet.
	 *
	 * Both bounds are inclusive.
	 */
	public final List<Location> getPositionsBetween(String uuid, DateTime latestTime, DateTime earliestTime)
	{
		List<Location> results = new ArrayList<>();
		TreeSet<Location> allLocationsForUser = positionsByKey.get(uuid);

		if(allLocationsForUser != null)
		{
			// Because the set is newest first, the later time must be the from-bound; e.g. latest
			// 12:00 and earliest 11:00 returns every position from 12:00 down to 11:00, and
			// swapping the two makes subSet throw IllegalArgumentException.
			SortedSet<Location> subSet = allLocationsForUser.subSet(locationWithTimeBound(latestTime.getMillis()), true, locationWithTimeBound(earliestTime.getMillis()), true);
			// Copied into a new list so callers do not hold a live view of the set.
			results.addAll(subSet);
		}

		return results;
	}

	public List<Location> getAllPositions(String uuid)
	{
		TreeSet<Location> locations = positionsByKey.get(uuid);
		if (locations != null) {
			// The copy keeps the newest-first order.
			return new ArrayList<>(locations);
		}
		else{
			return new ArrayList<>(); // no positions found... return empty
		}
	}


	public Location getLatestPosition(String uuid)
	{
		TreeSet<Location> locations = positionsByKey.get(uuid);
		// first() is the newest position under NewestFirstComparator; the result is null when the
		// key is unknown or its set is empty.
		return locations != null && !locations.isEmpty() ? locations.first() : null;
	}

	public ArrayList<Location> getRecentPositionsForDevice(String deviceId, long milliseconds) {

		ArrayList<Location> recentPositions = new ArrayList<>();
		// Cutoff as an absolute time; e.g. 600,000 asks for positions stamped within the last 10
		// minutes, with the cutoff itself included.
		long millis = System.currentTimeMillis() - milliseconds;

		TreeSet<Location> locations = positionsByKey.get(deviceId);
		if(locations != null)
		{
			// Scans the whole set, and the results keep the newest-first order.
			for(Location location : locations)
			{
				if(location.getTime() >= millis)
				{
					recentPositions.add(location);
				}
			}
		}
		return recentPositions;
	}

	/***
	 * Like locationWithTime, but used to subset time
	 */
	public final Location locationWithTimeBound(long timestamp)
	{
		Location result = new Location("");
		result.setTime(timestamp);
		return result;
	}
	public final void removePositionsBefore(String uuid, long timestamp)
	{
		TreeSet<Location> allUserLocations = positionsByKey.get(uuid);
		if(allUserLocations != null)
		{
			// In newest-first order, the tail from the probe holds every position at or before
			// timestamp, so those are the ones removed, the bound included.
			SortedSet<Location> subSet = allUserLocations.tailSet(locationWithTimeBound(timestamp));
			// Copied first because the tail is a live view of the very set being changed.
			allUserLocations.removeAll(new ArrayList<>(subSet));
		}
	}

	/***
	 * Drops positions older than five minutes and keys without positions.
	 */
	public  void onLowMemory()
	{
		synchronized (positionsByKey) {
			// One currentTime for all keys, so every set is cut at the same moment.
			long currentTime = System.currentTimeMillis();
			for(Map.Entry<String, TreeSet<Location>> entry : positionsByKey.entrySet())
			{
				// Cutoff is 5*60*1000 = 300,000 ms before currentTime.
				entry.getValue().removeIf(loc -> isOlderThanBy(currentTime, 5 * 60 * 1000,loc));
			}
			// Runs after pruning, so keys emptied by the loop above are dropped as well.
			positionsByKey.entrySet().removeIf(FirebasePositionsManager::isEmptyPositionSet);
		}
	}

	/***
	 * Removes the positions of a user and notifies the listeners.
	 */
	public void removeUserPositions(String username) {
		// Listeners are told even when the key held no positions.
		positionsByKey.remove(username);

		for(UserPositionListener listener : userListeners)
		{
			listener.onUserRemoved(username);
		}
	}

	public void removeDevicePositions(String deviceId) {
		positionsByKey.remove(deviceId);

		for(DevicePositionListener listener : deviceListeners)
		{
			listener.onDeviceRemoved(deviceId);
		}
	}

}
