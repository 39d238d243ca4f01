/*
 * Keeps one manager per hunt area in a static list, each pairing a local report cache with a
 * remote report service. getInstance builds a manager on first use, loads cached reports, asks the
 * service for changes newer than the cache's last timestamp, and resumes the service on every
 * call. Writes go straight to the service; the cache and the registered observers change only when
 * the service reports back through the inner observer. Counters of newly seen events are kept per
 * hunt, for reports tied to a hunt.
 */
package se.jalbemex.wehunt.huntreports;

import android.util.Log;

import androidx.annotation.Nullable;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportState;
import se.jalbemex.wehunt.huntreports.firebase.FirebaseHuntReportService;
import se.jalbemex.wehunt.huntreports.storage.HuntReportRealmStorage;

public class HuntReportManager {
    public interface CompletionListener {
        void onComplete(boolean success);
    }

    /**
     * Receives service callbacks, applies them to the cache, then forwards them to the manager's
     * observers.
     */
    private class ServiceObserverImpl implements HuntReportServiceObserver {
        private void handleReport(HuntReport report) {
            // The counter update must run before the cache changes, because it compares the
            // incoming report with the cached previous copy.
            updateEventCounter(report);

            // Adds and updates from the service are handled alike: an unknown id becomes an add
            // and a known one an update.
            if (HuntReportManager.this.cache.get(report.getId()) == null) {
                HuntReportManager.this.cache.add(report);
                HuntReportManager.this.notifyHuntReportAdded(report);
                Log.i(LOG_TAG, "Added HuntReport " + report.getId() + ".");
            } else {
                HuntReportManager.this.cache.update(report);
                HuntReportManager.this.notifyHuntReportUpdated(report);
                Log.i(LOG_TAG, "Updated HuntReport " + report.getId() + ".");
            }
        }

        @Override
        public void onHuntReportAdded(HuntReport report) {
            this.handleReport(report);
        }

        @Override
        public void onHuntReportRemoved(HuntReport report) {
            HuntReportManager.this.cache.remove(report);
            HuntReportManager.this.notifyHuntReportRemoved(report);
            Log.i(LOG_TAG, "Removed HuntReport " + report.getId() + ".");
        }

        @Override
        public void onHuntReportUpdated(HuntReport report) {
            this.handleReport(report);
        }
    }

    private static final String LOG_TAG = "HuntReportManager";
    /**
     * Process-wide, with one entry per hunt area id, emptied only by clearAll.
     */
    private static final List<HuntReportManager> instances = new ArrayList<HuntReportManager>();

    private final List<HuntReportManagerObserver> observers = new ArrayList<HuntReportManagerObserver>();
    private final HuntReportCache cache;
    private final HuntReportService service;
    private final String huntAreaId;

    private HuntReportManager(HuntAreaGroup huntArea) {
        // Storage is keyed by both the area id and the current user's entity id, so a signed-in
        // user is needed here.
        Entity user = SecurityManager.defaultSecurityManager().getUser();

        this.huntAreaId = huntArea.getEntityId();
        this.cache = new HuntReportCache(new HuntReportRealmStorage(huntArea.getEntityId(), user.getEntityId()));
        this.service = new FirebaseHuntReportService(huntArea, new ServiceObserverImpl());
    }

    public static HuntReportManager getInstance(HuntAreaGroup huntArea) {
        if (huntArea == null) {
            return null;
        }

        HuntReportManager instance = findByHuntAreaId(huntArea.getEntityId());
        if (instance == null) {
            instance = new HuntReportManager(huntArea);
            // Loading and the first fetch happen only for a new manager; an existing one keeps its
            // cache.
            instance.loadAndFetchUpdates();
            HuntReportManager.instances.add(instance);
        }

        // The service is resumed on every lookup, including for an existing manager.
        instance.service.resume();
        return instance;
    }

    private static HuntReportManager findByHuntAreaId(String huntAreaId) {
        for (HuntReportManager instance : HuntReportManager.instances) {
            if (instance.getHuntAreaId().equals(huntAreaId)) {
                return instance;
            }
        }

        return null;
    }

    public void addObserver(HuntReportManagerObserver observer) {
        // Duplicate registrations are ignored, so each observer is notified once per change.
        if (!this.observers.contains(observer)) {
            this.observers.add(observer);
        }
    }

    public void clear() {
        // Clears only the in-memory cache; stored reports and the service stay.
        this.cache.clear();
    }

    /**
     * Cleans up each manager's storage and destroys its service, then forgets all managers so the
     * next getInstance builds fresh ones.
     */
    public static void clearAll() {
        for (HuntReportManager instance : HuntReportManager.instances) {
            instance.cleanupAndDestroy();
        }
        HuntReportManager.instances.clear();
    }

    public void clearHuntEventCounter(String huntId) {
        this.cache.setEventCounterForHunt(huntId, 0);
    }

    /**
     * Counts events in next whose id is absent from prev; removed events never lower the count.
     * With prev holding ids a, b, c and next holding b, c, d, e, the result is 2.
     */
    private int countNewEvents(HuntReport prev, HuntReport next) {
        int count = 0;
        for (HuntReportEvent event : next.getEvents()) {
            if (prev.getEventById(event.getId()) == null) {
                count++;
            }
        }
        return count;
    }

    private void cleanupAndDestroy() {
        this.cache.cleanup();
        this.service.destroy();
    }

    public HuntReport getActiveReportForHunt(String activeHunt) {
        for (HuntReport report : this.cache.getAll()) {
            // Returns the first active report whose hunt id equals the argument; reports without a
            // hunt id never match.
            if (report.getHuntId() != null && report.getHuntId().equals(activeHunt) && report.getState() == HuntReportState.ACTIVE) {
                return report;
            }
        }

        return null;
    }

    public HuntReport getActiveReportForUser(String userId) {
        for (HuntReport report : this.cache.getAll()) {
            boolean created = report.getCreatedBy() != null && report.getCreatedBy().equals(userId);
            boolean active = report.getState() == HuntReportState.ACTIVE;
            // Only reports not tied to a hunt count as the user's own active report.
            boolean standalone = report.getHuntId() == null;
            if (created && active && standalone) {
                return report;
            }
        }

        return null;
    }

    public String getHuntAreaId() {
        return this.huntAreaId;
    }

    public int getHuntEventCounter(String huntId) {
        return this.cache.getEventCounterForHunt(huntId);
    }

    public HuntReport getReport(String id) {
        for (HuntReport report : this.cache.getAll()) {
            if (report.getId().equals(id)) {
                return report;
            }
        }

        return null;
    }

    public List<HuntReport> getReports() {
        return this.cache.getAll();
    }

    /**
     * The cache must load first so getLastUpdated reflects stored reports and the service fetches
     * only newer ones; on an empty cache the value passed is 0.
     */
    private void loadAndFetchUpdates() {
        this.cache.load();
        this.service.getAll(this.cache.getLastUpdated());
    }

    private void notifyHuntReportAdded(HuntReport report) {
        for (HuntReportManagerObserver observer : this.observers) {
            observer.onHuntReportAdded(report);
        }
    }

    private void notifyHuntReportRemoved(HuntReport report) {
        for (HuntReportManagerObserver observer : this.observers) {
            observer.onHuntReportRemoved(report);
        }
    }

    private void notifyHuntReportUpdated(HuntReport report) {
        for (HuntReportManagerObserver observer : this.observers) {
            observer.onHuntReportUpdated(report);
        }
    }

    public void remove(HuntReport report, CompletionListener completionListener) {
        // The cache is not touched here; it changes when the service calls back
        // onHuntReportRemoved.
        this.service.remove(report, completionListener);
    }

    public void removeEvent(HuntReport report, HuntReportEvent event, CompletionListener completionListener) {
        this.service.removeEvent(report, event, completionListener);
    }

    public void removeObserver(HuntReportManagerObserver observer) {
        this.observers.remove(observer);
    }

    public void save(HuntReport report, @Nullable CompletionListener completionListener) {
        // As with removals, the cache updates only when the service reports the saved report back.
        this.service.save(report, completionListener);
    }

    public void saveEvent(HuntReport report, HuntReportEvent event, @Nullable CompletionListener completionListener) {
        this.service.saveEvent(report, event, completionListener);
    }

    /**
     * Only hunt-linked reports affect counters. A report seen for the first time adds all its
     * events, so one with 4 events adds 4; a known report adds only events with new ids.
     */
    private void updateEventCounter(HuntReport report) {
        if (report.getHuntId() != null) {
            HuntReport prevReport = this.cache.get(report.getId());
            int countDelta = prevReport != null
                    ? this.countNewEvents(prevReport, report)
                    : report.getEvents().size();
            int currentCount = this.cache.getEventCounterForHunt(report.getHuntId());

            // The counter keeps growing until clearHuntEventCounter sets it back to 0.
            this.cache.setEventCounterForHunt(report.getHuntId(), currentCount + countDelta);
        }
    }
}
