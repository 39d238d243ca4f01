/*
 * Lists the three event kinds; getAll returns a new array of them in declaration order.
 */
package se.jalbemex.wehunt.huntreports.data;

public enum HuntReportEventType {
    KILL,
    OBSERVATION,
    AFTER_SEARCH;

    public static HuntReportEventType [] getAll () {
        return new HuntReportEventType[] {KILL, OBSERVATION, AFTER_SEARCH};
    }
}
