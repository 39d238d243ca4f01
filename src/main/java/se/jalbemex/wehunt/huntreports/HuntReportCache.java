/*
 * Holds the hunt reports of one storage in an in-memory list and mirrors each add, update and
 * removal to that storage, while tracking the newest updatedAt time seen. load replaces the list
 * with the stored reports and raises that timestamp, which the owner uses to request only newer
 * changes. Per-hunt event counters are not cached and go straight to storage.
 */
package se.jalbemex.wehunt.huntreports;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.storage.HuntReportStorage;

class HuntReportCache {
    private HuntReportStorage storage;
    private List<HuntReport> reports;
    /**
     * Largest updatedAt in ms among reports loaded, added, updated or removed; it only ever
     * increases.
     */
    private long lastUpdated = 0;

    HuntReportCache(HuntReportStorage storage) {
        this.storage = storage;
        this.reports = new ArrayList<>();
    }

    /**
     * Linear scan by id; returns -1 when no report has that id.
     */
    private int indexOfId(String id) {
        int i;
        for (i = 0; i < this.reports.size(); i++) {
            if (this.reports.get(i).getId().equals(id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Appends without checking for an existing id, so callers must check get first to avoid
     * duplicates.
     */
    void add(HuntReport report) {
        this.reports.add(report);
        this.storage.write(report);
        this.updateLastUpdated(report);
    }

    private int indexOfReport(HuntReport report) {
        return  indexOfId(report.getId());
    }

    private void updateLastUpdated(HuntReport report) {
        if (report.getUpdatedAt().getTime() > this.lastUpdated) {
            this.lastUpdated = report.getUpdatedAt().getTime();
        }
    }

    void cleanup() {
        this.storage.cleanup();
    }

    /**
     * Empties only the in-memory list; stored reports and lastUpdated are left as they are.
     */
    void clear() {
        this.reports.clear();
    }

    HuntReport get(String id) {
        int itemIndex = indexOfId(id);
        if (itemIndex != -1) {
            return this.reports.get(itemIndex);
        }
        return null;
    }

    List<HuntReport> getAll() {
        // Returns the internal list itself, so callers see later changes made through this cache.
        return this.reports;
    }

    int getEventCounterForHunt(String huntId) {
        return this.storage.getEventsCounter(huntId);
    }

    long getLastUpdated() {
        return this.lastUpdated;
    }

    void load() {
        this.reports = this.storage.load();

        for (HuntReport report : this.reports) {
            Log.i("HuntReportCache", "Loaded report " + report.getId() + ".");
            this.updateLastUpdated(report);
        }
    }

    void remove(HuntReport report) {
        int itemIndex = indexOfReport(report);
        if (itemIndex != -1) {
            this.reports.remove(itemIndex);
            this.storage.remove(report);
            // A removal still raises the timestamp, using the removed report's updatedAt.
            this.updateLastUpdated(report);
        }
    }

    void setEventCounterForHunt(String huntId, int count) {
        this.storage.writeEventsCounter(huntId, count);
    }

    void update(HuntReport report) {
        // Expects a report with the same id to be cached already.
        this.reports.set(indexOfReport(report), report);
        this.storage.write(report);
        this.updateLastUpdated(report);
    }
}
