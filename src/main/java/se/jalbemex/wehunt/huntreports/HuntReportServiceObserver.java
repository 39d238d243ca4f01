/*
 * Callbacks a report service uses to deliver reports it has added, removed or updated.
 */
package se.jalbemex.wehunt.huntreports;

import se.jalbemex.wehunt.huntreports.data.HuntReport;

public interface HuntReportServiceObserver {
    void onHuntReportAdded(HuntReport report);
    void onHuntReportRemoved(HuntReport report);
    void onHuntReportUpdated(HuntReport report);
}
