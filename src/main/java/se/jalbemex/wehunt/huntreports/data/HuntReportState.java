/*
 * Two report states; getAll returns both in declaration order.
 */
package se.jalbemex.wehunt.huntreports.data;

public enum HuntReportState {
    ACTIVE,
    FINISHED;

    public static HuntReportState [] getAll () {
        return new HuntReportState[] {ACTIVE, FINISHED};
    }
}
