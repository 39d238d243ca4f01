/*
 * Keeps one device's location history filled in: new locations go into a LocationsCache, and the
 * manager asks the cache for the next gap within the oldest age any delegate needs, fetches that
 * range through the loader, and records fetched ranges so the same gap is not requested again.
 * Delegates are held through weak references, and updateState recomputes maxLocationAge from them
 * while dropping cleared ones. loadNextGap starts nothing while loadInProgress is set, and the
 * loader callback adds the results, registers the covered interval and calls loadNextGap again, so
 * gaps are loaded one after another. Each pass posts a notification carrying loadingGaps.
 */
package se.jalbemex.wehunt.devices;

import android.location.Location;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.devices.model.LocalGPSDevice;

public class GPSDeviceLocationsManager implements LocationsCache.LocationsCacheDelegate
{
	public static final String GPS_DEVICE_LOCATIONS_MANAGER_STATE_CHANGED_NOTIFICATION	= "GPSDeviceLocationsManagerStateChanged";
	public static final int MAX_NO_OF_LOCATIONS_TO_LOAD_FOR_GAP							= 100;
	public static final int MAX_FETCH_INTERVALS											= 50;
	
	/**
	 * When a full batch spans no time at all, the registered interval is pushed back by this many
	 * milliseconds so that it is never empty.
	 */
	public static int gapToleranceMillis												= 3000;
	
	public final String deviceId;
	public final LocationsCache cache;
	public final GPSDeviceLocationsLoader loader;
	public final ArrayList<DelegateReference> delegates;
	public final ArrayList<FetchInterval> fetchIntervals;
	public boolean loadInProgress;
	/**
	 * Largest age any live delegate reported at the last updateState, or 0 when there are none; it
	 * bounds how far back the cache looks for gaps.
	 */
	public long maxLocationAge;
	public boolean loadingGaps;

	
	public GPSDeviceLocationsManager(String deviceId, LocationsCache locationsCache, GPSDeviceLocationsLoader loader)
	{
		this.deviceId = deviceId;
		this.cache = locationsCache;
		this.loader = loader;
		
		delegates = new ArrayList<>();
		fetchIntervals = new ArrayList<>();

		// The cache reports changes through locationsCacheDidUpdateLocations, which passes them on
		// to every delegate that is still alive.
		locationsCache.setDelegate(this);
	}
	
	public void addDelegate(GPSDeviceLocationsManagerDelegate delegate)
	{
		DelegateReference ref = new DelegateReference();
		ref.setDelegate(delegate);
		
		// contains relies on DelegateReference.equals, which compares the referents, so adding the
		// same delegate twice is ignored and does not rerun updateState.
		if(!delegates.contains(ref))
		{
			delegates.add(ref);
			updateState();
		}
	}
	
	public void addLocations(List<Location> locations)
	{
		cache.addLocationsSequence(locations);

		// Gap loading is skipped only when DevicesManager finds the device and it is a
		// LocalGPSDevice; an unknown id still triggers loadNextGap.
		if(									 (	//If local device -> Don't load gaps!
								DevicesManager.instance().getDeviceById(deviceId) != null
								&&	DevicesManager.instance().getDeviceById(deviceId) instanceof LocalGPSDevice ) == false )
		{
			loadNextGap();
		}
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}
	
	public Location getMostRecentLocation()
	{
		return cache.getMostRecentLocation();
	}
	
	public ArrayList<Location> getMostRecentLocationsWithMaxAge(long maxAgeMillis, boolean fallbackToSingleMostRecentLocation)
	{
		ArrayList<Location> locations = cache.getMostRecentLocationsWithMaxAge(maxAgeMillis);
		
		// With the fallback set, an empty age window yields a one-element list holding whatever
		// getMostRecentLocation returns.
		if(locations.size() == 0 && fallbackToSingleMostRecentLocation)
		{
			Location mostRecentLoc = cache.getMostRecentLocation();
			locations = new ArrayList<>();
			locations.add(mostRecentLoc);
		}
		return locations;
	}
	
	public boolean isLoadingGaps()
	{
		return loadingGaps;
	}
	
	@Override
	public void locationsCacheDidUpdateLocations(LocationsCache cache)
	{
		// Cleared references are only skipped here; they are removed from the list in updateState.
		for(DelegateReference ref : delegates)
		{
			if(ref.getDelegate() != null)
			{
				ref.getDelegate().locationsManagerLocationsDidChange(this);
			}
		}
	}

	public void registerFetchTimeInterval(Date startDate, Date endDate)
	{
		FetchInterval interval = new FetchInterval();
		interval.startDate = startDate;
		interval.endDate = endDate;
		// Newest interval goes first and the oldest falls off past 50, so isRangeFetched tries
		// recent fetches first and the history stays capped.
		fetchIntervals.add(0, interval);
		while(fetchIntervals.size() > MAX_FETCH_INTERVALS)
		{
			fetchIntervals.remove(fetchIntervals.size() - 1);
		}
	}
	
	public void removeDelegate(GPSDeviceLocationsManagerDelegate delegate)
	{
		// Iterates a copy so that removing from delegates inside the loop does not throw
		// ConcurrentModificationException.
		for(DelegateReference ref : new ArrayList<>(delegates))
		{
			if(ref.getDelegate() != null && ref.getDelegate().equals(delegate))
			{
				delegates.remove(ref);
				ref.setDelegate(null);
			}
		}
		
		updateState();
	}

	public void updateState()
	{
		long tempMaxLocationAge = 0;
		// Copy again, because cleared references are removed during the loop. Example: live
		// delegates needing 60000 and 300000 ms give maxLocationAge 300000.
		for(DelegateReference ref : new ArrayList<>(delegates))
		{
			if(ref.getDelegate() != null)
			{
				tempMaxLocationAge = Math.max(tempMaxLocationAge, ref.getDelegate().getMaxLocationAgeRequiredForManager(this));
			}
			else
			{
				delegates.remove(ref);
			}
		}
		
		this.maxLocationAge = tempMaxLocationAge;
	}
	
	public final boolean isRangeFetched(Date startDate, Date endDate)
	{
		for(FetchInterval interval : fetchIntervals)
		{
			// A range counts as fetched only when one single interval contains it: 10:00–11:00
			// covers 10:15–10:45 but not 09:50–10:30, and two adjacent intervals are never
			// combined.
			if(	startDate.getTime() - interval.startDate.getTime() >= 0 &&
					endDate.getTime() - interval.endDate.getTime() <= 0)
			{
				return true;
			}
		}
		return false;
	}
	
	public final void loadNextGap()
	{
		// Returns without notifying; the running fetch calls loadNextGap again from its callback.
		if(loadInProgress)
			return;
		
		LocationsCache.LocationsSequenceGap gap = cache.getNextGapForLocationsWithMaxAge(maxLocationAge);
		if(gap != null)
		{
			// A gap that is already covered starts no fetch, so the chain of loads stops here
			// until loadNextGap is called again.
			if(isRangeFetched(gap.startDate, gap.endDate) == false)
			{
				fetchLocations(gap.startDate, gap.endDate);
			}
		}
		notifyStateChanged();
	}
	
	public final void notifyStateChanged()
	{
		// loadingGaps is refreshed only here, so it reflects loadInProgress as of the last
		// notification.
		loadingGaps = loadInProgress;
		NSNotificationCenter.defaultCenter().postNotification(GPS_DEVICE_LOCATIONS_MANAGER_STATE_CHANGED_NOTIFICATION, this);
	}
	
	public final void fetchLocations(Date startDate, Date endDate)
	{
		loadInProgress = true;
		loader.loadLocations(deviceId, startDate, endDate, MAX_NO_OF_LOCATIONS_TO_LOAD_FOR_GAP, (locations, error) ->
		{
			// Results are added before the error check, so a partial batch that arrives with an
			// error is still kept.
			cache.addLocationsSequence(locations);
			loadInProgress = false;

			if(error != null && (locations == null || locations.isEmpty()))
			{	// Nothing loaded: leave the range unregistered so the gap is requested again on the next update.
				notifyStateChanged();
				return;
			}

			// Without an error, a null result also marks the whole requested range as fetched.
			if(locations == null || locations.size() < MAX_NO_OF_LOCATIONS_TO_LOAD_FOR_GAP)
			{	// Ok, we loaded the whole range requested. Enough data. Not more to load!
				// Registers the full requested range, so a later gap search over the same range is
				// skipped by isRangeFetched.
				registerFetchTimeInterval(startDate, endDate);
			}
			else
			{	// We might NOT have loaded the complete range back to startDate. Register only the interval
				// spanned by the oldest and newest loaded locations (bounded by endDate) as fetched.
				Date fetchedIntervalStartDate = new Date(endDate.getTime());
				Date fetchedIntervalEndDate = new Date(endDate.getTime());
				// Example: endDate 12:00 and a full batch spanning 11:20–11:50 registers
				// 11:20–12:00, because the end starts at endDate and only moves later. The next
				// gap search then finds the part before 11:20.
				for(Location loc : locations)
				{
					if(fetchedIntervalStartDate.getTime() > loc.getTime())
					{	// Oldest loaded location so far
						fetchedIntervalStartDate.setTime(loc.getTime());
					}
					if(fetchedIntervalEndDate.getTime() < loc.getTime())
					{
						fetchedIntervalEndDate.setTime(loc.getTime());
					}
				}
				
				// Empty interval: widen it by the tolerance
				if(fetchedIntervalEndDate.after(fetchedIntervalStartDate) == false)
				{
					// Reached when every loaded time equals endDate; with endDate 12:00:00 the
					// interval becomes 11:59:57–12:00:00.
					fetchedIntervalStartDate.setTime(fetchedIntervalEndDate.getTime() - gapToleranceMillis);
				}
				
				// Registering a nonempty interval moves isRangeFetched past this batch, so the
				// next loadNextGap can ask for the older part of the gap.
				registerFetchTimeInterval(fetchedIntervalStartDate, fetchedIntervalEndDate);
			}

			// Move on, this will now load next gap found (if any)!
			loadNextGap();
		});
	}
	
	/**
	 * Wraps a delegate weakly so the manager does not keep it alive; two wrappers are equal when
	 * they hold the same live delegate.
	 */
	public static class DelegateReference
	{
		public WeakReference<GPSDeviceLocationsManagerDelegate> delegateRef;
		
		public GPSDeviceLocationsManagerDelegate getDelegate()
		{
			if(delegateRef != null)
			{
				return delegateRef.get();
			}
			return null;
		}
		
		public void setDelegate(GPSDeviceLocationsManagerDelegate delegate)
		{
			// Passing null still creates a reference, and its get returns null.
			delegateRef = new WeakReference<GPSDeviceLocationsManagerDelegate>(delegate);
		}

		 @Override
	    public boolean equals(Object obj)
	    {
	        if (this == obj)
	            return true;
	        if (obj == null)
	            return false;
	        if (getClass() != obj.getClass())
	            return false;

	        DelegateReference other = (DelegateReference)obj;

            if (this.delegateRef == null)
            {
                if (other.delegateRef != null)
                    return false;
            }
            else
            {
                if (other.delegateRef == null)
                    return false;
            }

            // Only reached when both references are null; two empty wrappers are then treated as
            // unequal.
            if( this.delegateRef == null && other.delegateRef == null )
                return false;

            GPSDeviceLocationsManagerDelegate thisDelegate = this.delegateRef.get();
            GPSDeviceLocationsManagerDelegate otherDelegate = other.delegateRef.get();

             // A cleared wrapper equals no other wrapper, only itself through the identity check
             // above.
             if( thisDelegate == null )
                 return false;

             if( otherDelegate == null )
                 return false;

            return thisDelegate.equals( otherDelegate );
	    }

		 @Override
		 public int hashCode()
		 {
	        final int prime = 31;
	        int result = 1;
	        // The hash follows the referent's hash and drops to 0 once the referent is gone.
	        result = prime * result + ((delegateRef == null || delegateRef.get() == null) ? 0 :  delegateRef.get().hashCode());
	        return result;
	    }
		
	}
	
	/**
	 * Bounds are inclusive in isRangeFetched.
	 */
	public static class FetchInterval
	{
		public Date startDate;
		public Date endDate;
	}

	/**
	 * getMaxLocationAgeRequiredForManager is queried in updateState; the largest answer sets how
	 * far back gaps are filled.
	 */
	public interface GPSDeviceLocationsManagerDelegate
	{
		void locationsManagerLocationsDidChange(GPSDeviceLocationsManager locationsManager);
		long getMaxLocationAgeRequiredForManager(GPSDeviceLocationsManager locationsManager);
	}

	public interface GPSDeviceLocationsLoaderResult
	{
		/**
		 * Both arguments may be set at once; fetchLocations keeps the locations even when an error
		 * is present.
		 */
		void locationsLoaded(List<Location> locations, com.briririx.connect.errorhandling.Error error);
	}
	
	public interface GPSDeviceLocationsLoader
	{
		/**
		 * maxCount caps the batch size; a batch that reaches the cap is treated as possibly short
		 * of startDate.
		 */
		void loadLocations(String deviceId, Date startDate, Date endDate, int maxCount, GPSDeviceLocationsLoaderResult result);
	}
}
