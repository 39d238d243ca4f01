package se.jalbemex.wehunt.huntreports.storage;

import java.util.List;

import se.jalbemex.wehunt.huntreports.data.HuntReport;

/**
 * Persistence for hunt reports and per-hunt event counters. After cleanup, all reports and
 * counters are gone.
 */
public interface HuntReportStorage {
    /**
     * Clean up storage, all data in storage will be removed!
     */
    void cleanup();

    /**
     * Return the stored events counter
     *
     * @param huntId id of the hunt
     * @return count of events
     */
    int getEventsCounter(String huntId);

    /**
     * Load all stored hunt reports
     *
     * @return hunt reports
     */
    List<HuntReport> load();

    /**
     * Remove this HuntReport from store
     *
     * @param huntReport the hunt report to remove
     */
    void remove(HuntReport huntReport);

    /**
     * Write hunt report
     *
     * @param huntReport the hunt report to write
     */
    void write(HuntReport huntReport);

    /**
     * Write counter for events
     *
     * @param huntId id of the hunt
     * @param count  of events for this hunt
     */
    void writeEventsCounter(String huntId, int count);
}
