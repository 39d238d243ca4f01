/*
 * Callbacks the manager invokes after a report is added to, removed from or updated in its cache.
 */
package se.jalbemex.wehunt.huntreports;

import se.jalbemex.wehunt.huntreports.data.HuntReport;

public interface HuntReportManagerObserver {
    void onHuntReportAdded(HuntReport report);
    void onHuntReportRemoved(HuntReport report);
    void onHuntReportUpdated(HuntReport report);
}
