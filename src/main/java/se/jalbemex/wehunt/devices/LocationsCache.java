/*
 * Keeps an in-memory cache of device locations as a list of sequences. Each sequence is sorted
 * newest first, and the list is sorted by each sequence's newest location. Incoming location lists
 * are thinned by minSampleIntervalMs and trimmed by maxCacheAge. They are then merged with
 * neighbouring sequences that overlap, lie within mergeThresholdMs, or hold a single location.
 * Adds go through a single-thread executor, and the query methods submit a task and block on its
 * Future, so a query runs after any add queued before it. After each build the delegate is told on
 * the main thread.
 */
package se.jalbemex.wehunt.devices;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.briririx.connect.utils.HLog;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.wotonomy.foundation.NSNotificationCenter;

public class LocationsCache {

    /**
     * Minimum spacing in ms between consecutive kept locations when a new list is built; static,
     * so every instance shares it.
     */
    public static int minSampleIntervalMs = 3000;
    /**
     * Largest distance in ms between the ends of two sequences for them to still be merged; static
     * and shared like the field above.
     */
    public static int mergeThresholdMs = 30000;

    // Debug stuff
    private static final String LOG_TAG = "LocationsCache";

    // Fields
    public final String key;
    public final String fileName;
    /**
     * Age limit in ms, checked against the current time only when a sequence is added; changing it
     * does not trim what is already stored.
     */
    public long maxCacheAge;
    /**
     * Ordered by each sequence's newest location, newest first, with each inner list also newest
     * first; newestLocationIn, oldestLocationIn and the queries rely on both orders.
     */
    public final CopyOnWriteArrayList<CopyOnWriteArrayList<SerializedLocation>> sequences;

    /**
     * Held weakly so the cache does not keep the delegate alive; an unset or cleared reference
     * just means no notification.
     */
    public WeakReference<LocationsCacheDelegate> delegateRef;

    /**
     * A single worker thread, so queued adds and submitted queries run one at a time in submission
     * order.
     */
    public final ExecutorService executor;

    /**
     * Thread factory for the executor; gives its only thread a fixed name.
     */
    public static Thread newCacheThread(Runnable r) {
        return new Thread(r, "LocationsCacheThread");
    }

    // A time span not covered by the cached locations.
    public static class LocationsSequenceGap {
        /**
         * As built in getNextGapForLocationsWithMaxAge, startDate is the earlier bound and endDate
         * the later one.
         */
        public Date endDate;
        public Date startDate;
    }

    // Delegate - Informs the delegate(s) that locations have been updated.
    public interface LocationsCacheDelegate  {
        void locationsCacheDidUpdateLocations(LocationsCache locationsCache);
    }

    // A serializable copy of a location.
    public static class SerializedLocation implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Transient, so it is null after Java deserialization; getLocation then rebuilds it from
         * the primitive fields below.
         */
        public transient Location location;
        private float mAccuracy;
        private double mAltitude;
        private float mBearing;
        private float mCsq;
        private double mLatitude;
        private double mLongitude;
        private String mProvider;
        private float mSpeed;
        private boolean mStand;
        private long mTime;

        public SerializedLocation() {}

        public SerializedLocation(Location l) {
            setLocation(l);
        }

        public Location getLocation() {
            if (this.location == null) {
                // Rebuilds the platform Location on first use and caches it, so later calls return
                // the same instance; only the "stand" extra is restored, and other extras are not
                // kept.
                this.location = new Location(this.mProvider);
                this.location.setAccuracy(this.mAccuracy);
                this.location.setAltitude(this.mAltitude);
                this.location.setBearing(this.mBearing);
                this.location.setLatitude(this.mLatitude);
                this.location.setLongitude(this.mLongitude);
                this.location.setSpeed(this.mSpeed);
                this.location.setTime(this.mTime);

                final Bundle extras = new Bundle();
                extras.putBoolean("stand", mStand);
                this.location.setExtras(extras);
            }
            return this.location;
        }

        public long getTime() {
            return this.mTime;
        }

        /**
         * Copies every value out so the object still holds them after serialization; with no
         * extras, mStand keeps its previous value, which is false for a new instance.
         */
        public void setLocation(Location l) {
            this.location = l;
            this.mAccuracy = l.getAccuracy();
            this.mAltitude = l.getAltitude();
            this.mBearing = l.getBearing();
            this.mLatitude = l.getLatitude();
            this.mLongitude = l.getLongitude();
            this.mProvider = l.getProvider();
            this.mSpeed = l.getSpeed();
            this.mTime = l.getTime();
            final Bundle extras = l.getExtras();
            if (extras != null) {
                this.mStand = extras.getBoolean("stand");
            }
        }
    }

    public LocationsCache(String key, String fileName, long maxCacheAge) {
        this.key = key;
        this.fileName = fileName;
        this.maxCacheAge = maxCacheAge;
        sequences = new CopyOnWriteArrayList<>();
        executor = Executors.newSingleThreadExecutor(LocationsCache::newCacheThread);
    }

    public ArrayList<Location> getMostRecentLocationsWithMaxAge(long maxAge) {
        // Walks the sequences in stored order, and each one newest first, collecting locations at
        // most maxAge ms old. The first older entry ends the whole scan. Example: with maxAge
        // 60000 and ages 10000, 40000, 70000, the first two are returned.
        Callable<ArrayList<Location>> task = () -> {
            final ArrayList<Location> locations = new ArrayList<>();
            for (CopyOnWriteArrayList<SerializedLocation> sequence : sequences) {
                for(SerializedLocation l : sequence) {
                    long thisage = System.currentTimeMillis() - l.getTime();
                    if (thisage <= maxAge) {
                        locations.add(l.getLocation());
                    } else {
                        return locations;
                    }
                }
            }
            return locations;
        };
        // Waiting on the Future makes the read happen after any queued add; an interruption or a
        // failing task is logged and null is returned instead of a list.
        try {
            // Execute the task and return the result (Future) with result
            Future<ArrayList<Location>> future = executor.submit(task);
            return future.get();
        } catch (InterruptedException e) {
            HLog.e(LOG_TAG + "->getMostRecentLocationsWithMaxAge", "Exception when getting result " + e);
        } catch (ExecutionException e) {
            HLog.e(LOG_TAG + "->getMostRecentLocationsWithMaxAge","Exception when getting result " + e);
        }
        return null;
    }

    public LocationsSequenceGap getNextGapForLocationsWithMaxAge(long maxAge) {
        // Looks for one span inside the last maxAge ms that the stored sequences do not cover, or
        // yields null when none is found.
        Callable<LocationsSequenceGap> task = () -> {
            LocationsSequenceGap gap = null;
            final long now = System.currentTimeMillis();
            if (sequences.size() > 1) {
                // Get current sequence and the one after that.
                final CopyOnWriteArrayList<SerializedLocation> firstSequence = sequences.get(0);
                final CopyOnWriteArrayList<SerializedLocation> secondSequence = sequences.get(1);
                // Despite its name, this holds the oldest location of the first, newest sequence.
                final SerializedLocation mostRecentLocationFromFirstSequence = oldestLocationIn(firstSequence);

                // If the newest location in the second sequence is within maxAge we create
                // a gap starting with the first location in the second sequence up to
                // the oldest one in the first sequence.
                if (now - newestLocationIn(secondSequence).getTime() <= maxAge) {
                    gap = new LocationsSequenceGap();
                    gap.startDate = new Date(secondSequence.get(0).getTime());
                    gap.endDate = new Date(firstSequence.get(firstSequence.size() - 1).getTime());

                    // If the oldest element in the first sequence is younger than the max age
                    // then we build a gap from the max age up to it.
                } else if (now - mostRecentLocationFromFirstSequence.getTime() < maxAge) {
                    gap = new LocationsSequenceGap();
                    gap.startDate = new Date(now - maxAge);
                    gap.endDate = new Date(mostRecentLocationFromFirstSequence.getTime());
                }
            }
            // Only one sequence.
            else if (sequences.size() == 1) {
                // Get the oldest one from the only sequence we have at this stage.
                final CopyOnWriteArrayList<SerializedLocation> sequence = sequences.get(0);
                // Example: now 100000, maxAge 60000 and an oldest entry at 70000 give a gap from
                // 40000 to 70000; an oldest entry at exactly 40000 gives none.
                final SerializedLocation oldestLocationInSequence =
                        sequence.get(sequence.size() - 1);
                // Get the date as of now minus max age.
                final Date nowMinusMaxAge = new Date(now - maxAge);

                // If the oldest element in the sequence is newer than the max age
                // then we build a gap from the max age up to it.
                if (oldestLocationInSequence.getTime() > nowMinusMaxAge.getTime()) {
                    gap = new LocationsSequenceGap();
                    gap.startDate = nowMinusMaxAge;
                    gap.endDate = new Date(oldestLocationInSequence.getTime());
                }
            }
            // With no sequences at all, gap stays null, which is the same value returned on
            // failure below.
            return gap;
        };
        try {
            // Execute the task and return the result (Future) with result
            Future<LocationsSequenceGap> future = executor.submit(task);
            return future.get();
        } catch (InterruptedException e) {
            HLog.e(LOG_TAG + "->getNextGapForLocationsWithMaxAge", "Exception when getting result " + e);
        } catch (ExecutionException e) {
            HLog.e(LOG_TAG + "->getNextGapForLocationsWithMaxAge","Exception when getting result " + e);
        }
        return null;
    }

    public Location getMostRecentLocation() {
        Callable<Location> task = () -> {
            if (sequences.size() > 0) {
                // Given both sort orders, the first entry of the first sequence is the newest
                // location held.
                return sequences.get(0).get(0).getLocation();
            }
            return null;
        };
        try {
            // Execute the task and return the result (Future) with result
            Future<Location> future = executor.submit(task);
            return future.get();
        } catch (InterruptedException e) {
            HLog.e(LOG_TAG + "->getMostRecentLocation", "Exception when getting result " + e);
        } catch (ExecutionException e) {
            HLog.e(LOG_TAG + "->getMostRecentLocation","Exception when getting result " + e);
        }
        return null;
    }

    public Date getDateOfNewestLocationInSequence() {
        Callable<Date> task = () -> {
            if (sequences.size() > 0) {
                final CopyOnWriteArrayList<SerializedLocation> sequence = sequences.get(0);
                // Same element that getMostRecentLocation returns, given here as a Date.
                return new Date(sequence.get(0).getTime());
            }
            return null;
        };
        try {
            // Execute the task and return the result (Future) with result
            Future<Date> future = executor.submit(task);
            return future.get();
        } catch (InterruptedException e) {
            HLog.e(LOG_TAG + "->getDateOfNewestLocationInSequence", "Exception when getting result " + e);
        } catch (ExecutionException e) {
            HLog.e(LOG_TAG + "->getDateOfNewestLocationInSequence","Exception when getting result " + e);
        }
        return null;
    }

    public void addLocationsSequence(List<Location> locations) {
        // Null or empty input is ignored. Otherwise the build is queued on the executor and this
        // call returns before the locations are stored.
        if(locations != null && locations.size() != 0)
            executeInBackground(() -> buildAndAddSequence(locations));
    }

    /**
     * Runs on the calling thread; addLocationsSequence calls it on the executor, so it stays
     * serialized with the queries.
     */
    public final void buildAndAddSequence(List<Location> locations) {
        // Declare variables.
        Location lastLocation = null;
        CopyOnWriteArrayList<SerializedLocation> sequence = new CopyOnWriteArrayList<>();

        // Build the sequence, apply min sample interval.
        for(Location l : locations) {
            // Each location is compared with the last one kept, not with the previous input.
            // Example with 3000 ms: times 0, 1000, 3000, 4000 and 7000 keep 0, 3000 and 7000. The
            // first location is always kept, so non-empty input gives a non-empty sequence.
            if (lastLocation == null || Math.abs(l.getTime() - lastLocation.getTime()) >= minSampleIntervalMs) {
                final SerializedLocation serializedLocation = new SerializedLocation(l);
                sequence.add(serializedLocation);
                lastLocation = l;
            }

        }

        // Add the sequence to the sequence list.
        addSequenceMaybeAsync(sequence, false);
        // Posted after the add has finished, so a delegate that queries from its callback sees the
        // new locations.
        notifyDelegateOnMainThread();
    }

    public void cleanUp() {
        // shutdown lets already queued tasks finish, but the executor rejects later submissions,
        // including those from the query methods.
        if(executor != null) executor.shutdown();
        // Unregisters this object from the default NSNotificationCenter.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    /**
     * With async false the add runs on the current thread, which buildAndAddSequence uses because
     * it is already on the executor.
     */
    public final void addSequenceMaybeAsync(CopyOnWriteArrayList<SerializedLocation> sequence, boolean async) {
        if (async) {
            Runnable task = () -> runAddSequence(sequence);
            executeInBackground(task);
        } else {
            addSequence(sequence);
        }
    }

    // Add a sequence to the sequence list and sort it.
    public final void addSequence(CopyOnWriteArrayList<SerializedLocation> sequence) {
        // Sort current sequence by time.
        sortSequence(sequence);

        // Get the oldest location.
        SerializedLocation currentLastLocation = sequence.get(sequence.size() - 1);

        // Remove any locations in this sequence that are older than maxCacheAge.
        while (currentLastLocation != null
                && System.currentTimeMillis() - currentLastLocation.getTime() > getMaxCacheAge()
                && sequence.size() > 1) {
            // Trims from the oldest end while the oldest entry is older than maxCacheAge. The size
            // check keeps at least the newest entry even when it is too old. The oldest entry is
            // read before the loop, so the sequence must not be empty.
            sequence.remove(currentLastLocation);
            currentLastLocation = sequence.size() > 0 ? sequence.get(sequence.size() - 1) : null;
        }

        // The new sequence is appended, the list is re-sorted so index order follows newest
        // locations, and neighbours are then merged on the same thread.
        if (sequence.size() > 0) {
            sequences.add(sequence);
            sortSequencesMaybeAsync(false);
            consolidateSequencesMaybeAsync(false);
        }
    }

    /**
     * The async variants queue the same work on the executor; addSequence uses the synchronous
     * paths.
     */
    public final void sortSequencesMaybeAsync(boolean async) {
        if (async) {
            executeInBackground(this::runSortSequences);
        } else {
            sortSequences();
        }
    }

    // For each sequence: if it overlaps with the next sequence, merge them.
    public final void consolidateSequencesMaybeAsync(boolean async) {
        if (async) {
            executeInBackground(this::runConsolidation);
        } else {
            consolidateSequences();
        }
    }

    public final void executeInBackground(Runnable task) {
        executor.execute(task);
    }

    public final void sortSequences() {
        // Descending by each sequence's newest time; Long.compareTo avoids the overflow a
        // subtraction of times could cause.
        sequences.sort((seq1, seq2) -> {
            final SerializedLocation newestLocationInSeq1 = newestLocationIn(seq1);
            final long newestLocationInSeq2 = newestLocationIn(seq2).getTime();
            return Long.valueOf(newestLocationInSeq2).compareTo(newestLocationInSeq1.getTime());
        });
    }

    public final void consolidateSequences() {
        // For each sequence: if it overlaps with the next sequence, merge them.
        for (int fromIndex = 0; fromIndex < sequences.size() - 1; fromIndex++) {
            // Only adjacent pairs are compared, relying on the order sortSequences has just set.
            final CopyOnWriteArrayList<SerializedLocation> fromSequence = sequences.get(fromIndex);
            final CopyOnWriteArrayList<SerializedLocation> toSequence = sequences.get(fromIndex + 1);

            // Check if sequence overlap OR if they are within the merge threshold of each other,
            // or if any one of the sequences holds a single location - in which case we just
            // want to merge it in to the other.
            if (sequencesOverlap(fromSequence, toSequence)
                    || isWithinMergeThreshold(fromSequence, toSequence)
                    || fromSequence.size() == 1
                    || toSequence.size() == 1) {
                // A single-location sequence is always merged into its neighbour, so once this
                // finishes with two or more sequences, none of them holds just one location.
                final CopyOnWriteArrayList<SerializedLocation> mergedSequence =
                        mergeSequences(fromSequence, toSequence);
                sequences.remove(fromSequence);
                sequences.remove(toSequence);
                // addSequence trims, re-sorts and consolidates again recursively. The loop then
                // restarts from index 0 because the indices have shifted. Each merge removes one
                // sequence, so the loop ends.
                addSequence(mergedSequence);
                fromIndex = -1;// Start over from the first sequence.
            }
        }
    }

    public final CopyOnWriteArrayList<SerializedLocation> mergeSequences(
            CopyOnWriteArrayList<SerializedLocation> seq1,
            CopyOnWriteArrayList<SerializedLocation> seq2) {

        // addAll copies references, so the merged list shares its SerializedLocation objects with
        // both inputs.
        final CopyOnWriteArrayList<SerializedLocation> result = new CopyOnWriteArrayList<>();
        result.addAll(seq1);
        result.addAll(seq2);

        // Sort the merged sequence by date.
        sortSequence(result);

        // Remove potential duplicates of locations.
        removeDuplicateLocations(result);
        return result;
    }

    public final void removeDuplicateLocations(CopyOnWriteArrayList<SerializedLocation> seq) {
        int locationIndex = 0;
        // Neighbours whose times differ by at most 1 ms count as duplicates. The first one stays,
        // and the index does not advance, so it is compared again with the next entry. Example:
        // 5002, 5001, 5000 becomes 5002, 5000.
        while(locationIndex < seq.size() - 1) {
            final SerializedLocation l1 = seq.get(locationIndex);
            final SerializedLocation l2 = seq.get(locationIndex + 1);
            if (Math.abs(l1.getTime() - l2.getTime()) <= 1) {
                seq.remove(locationIndex + 1);
            } else {
                locationIndex++;
            }
        }
    }

    /**
     * Checks both end-to-end distances, since either sequence may be the older one. Example: seq1
     * spanning 100000 to 160000 and seq2 spanning 170000 to 200000 are 10000 ms apart, which is
     * within the default 30000.
     */
    public final boolean isWithinMergeThreshold(CopyOnWriteArrayList<SerializedLocation> seq1,
                                           CopyOnWriteArrayList<SerializedLocation> seq2) {
        boolean isWithinTimeInterval;
        final SerializedLocation seq1oldestLocation =  oldestLocationIn(seq1);
        final SerializedLocation seq1newestLocation =  newestLocationIn(seq1);
        final SerializedLocation seq2oldestLocation =  oldestLocationIn(seq2);
        final SerializedLocation seq2newestLocation =  newestLocationIn(seq2);

        // Test if the ends of the sequences are within the merge threshold of each other.
        isWithinTimeInterval = (Math.abs(seq1newestLocation.getTime() - seq2oldestLocation.getTime()) <= mergeThresholdMs);
        if (!isWithinTimeInterval) {
            isWithinTimeInterval = (Math.abs(seq2newestLocation.getTime() - seq1oldestLocation.getTime()) <= mergeThresholdMs);
        }

        // Return test result.
        return isWithinTimeInterval;
    }

    public final boolean sequencesOverlap(CopyOnWriteArrayList<SerializedLocation> seq1, CopyOnWriteArrayList<SerializedLocation> seq2) {
        final SerializedLocation seq1oldestLocation =  oldestLocationIn(seq1);
        final SerializedLocation seq1newestLocation =  newestLocationIn(seq1);
        final SerializedLocation seq2oldestLocation =  oldestLocationIn(seq2);
        final SerializedLocation seq2newestLocation =  newestLocationIn(seq2);

        // If seq1 ends before seq2 ends, they are disjoint only when seq1 ends before seq2 starts;
        // otherwise the roles swap. Touching ends count as overlap. Example: 100..200 and 150..300
        // overlap, while 100..140 and 150..300 do not.
        return !(isEarlierThan(seq1newestLocation, seq2newestLocation) ?
                isEarlierThan(seq1newestLocation, seq2oldestLocation) : isEarlierThan(seq2newestLocation, seq1oldestLocation));
    }

    // Sorts from NEWEST date to OLDEST date.
    public static int less(SerializedLocation l1, SerializedLocation l2) {
        // Swapping the arguments to Long.compareTo gives descending order without subtracting
        // times.
        return (Long.valueOf(l2.getTime())).compareTo(l1.getTime());
    }

    public final void sortSequence(CopyOnWriteArrayList<SerializedLocation> seq) {
        seq.sort((loc1, loc2) -> less(loc1, loc2));
    }

    public final boolean isEarlierThan(SerializedLocation loc1, SerializedLocation loc2) {
        return loc1.getTime() < loc2.getTime();
    }

    public final SerializedLocation oldestLocationIn(CopyOnWriteArrayList<SerializedLocation> seq) {
        // Both helpers rely on the newest-first order and return null for a null or empty
        // sequence.
        return seq == null || seq.size() == 0 ? null : seq.get(seq.size() - 1);
    }

    public final SerializedLocation newestLocationIn(CopyOnWriteArrayList<SerializedLocation> seq) {
        return seq == null || seq.size() == 0 ? null : seq.get(0);
    }

    public final void notifyDelegateOnMainThread() {
        // Makes a new Handler on the main Looper for each call; the callback runs later on the UI
        // thread and reads the weak reference only then.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(() -> {
            if(delegateRef != null && delegateRef.get() != null) delegateRef.get().locationsCacheDidUpdateLocations(LocationsCache.this);
        });
    }

    public void setDelegate(LocationsCacheDelegate delegate) { delegateRef = new WeakReference<>(delegate); }

    /**
     * Affects only sequences added after this call.
     */
    public void setMaxCacheAge(long maxCacheAge) { this.maxCacheAge = maxCacheAge; }

    public long getMaxCacheAge() { return maxCacheAge; }

    // Runnables
    public final void runAddSequence(CopyOnWriteArrayList<SerializedLocation> sequence) {
        this.addSequence(sequence);
    }
    /**
     * This wrapper and its two neighbours are the task bodies that the async variants queue on the
     * executor.
     */
    public final void runConsolidation () {
        this.consolidateSequences();
    }

    public final void runSortSequences() {
        this.sortSequences();
    }
}
