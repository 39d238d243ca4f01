/*
 * Base for a remote hunt report service bound to one hunt area. Subclasses perform the fetch, save
 * and remove operations and report results through the notify methods, which forward each change
 * to the single observer given at construction.
 */
package se.jalbemex.wehunt.huntreports;

import androidx.annotation.Nullable;

import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;

public abstract class HuntReportService {
    protected final HuntAreaGroup mHuntArea;
    private final HuntReportServiceObserver observer;

    /**
     * Fetches reports changed after the given time in ms; the manager passes the cache's newest
     * updatedAt, or 0 when nothing is cached.
     */
    protected abstract void getAll(long  afterUpdatedAt);
    public abstract void destroy();
    public abstract void remove(HuntReport report, @Nullable HuntReportManager.CompletionListener completionListener);
    public abstract void removeEvent(HuntReport report, HuntReportEvent event, @Nullable HuntReportManager.CompletionListener completionListener);
    public abstract void save(HuntReport report, @Nullable HuntReportManager.CompletionListener completionListener);
    public abstract void saveEvent(HuntReport report, HuntReportEvent event, @Nullable HuntReportManager.CompletionListener completionListener);
    public abstract void resume();

    public HuntReportService(HuntAreaGroup huntArea, HuntReportServiceObserver observer) {
        this.mHuntArea = huntArea;
        this.observer = observer;
    }

    protected void notifyAdded(HuntReport report) {
        this.observer.onHuntReportAdded(report);
    }

    protected void notifyRemoved(HuntReport report) {
        this.observer.onHuntReportRemoved(report);
    }

    protected void notifyUpdated(HuntReport report) {
        this.observer.onHuntReportUpdated(report);
    }
}
