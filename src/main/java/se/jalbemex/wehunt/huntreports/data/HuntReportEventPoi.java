/*
 * Holds the id, name and type strings of an event's poi, stored as given with no checks.
 */
package se.jalbemex.wehunt.huntreports.data;

public class HuntReportEventPoi {
    public String id;
    public String name;
    public String type;

    public HuntReportEventPoi() {
        // Do nothing.
    }

    /**
     * Copies the three strings, which gives HuntReportEvent's copy constructor a separate object
     * it can change without touching the source.
     */
    public HuntReportEventPoi(HuntReportEventPoi poi) {
        this.id = poi.getId();
        this.name = poi.getName();
        this.type = poi.getType();
    }

    public HuntReportEventPoi(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
