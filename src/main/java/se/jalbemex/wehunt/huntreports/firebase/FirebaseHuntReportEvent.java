/*
 * Flat, storage-facing form of a hunt report event. Type, coordinate, poi and reporter are each
 * broken into plain strings or numbers instead of the objects HuntReportEvent uses. It carries no
 * games and has only getters and setters, with no checks.
 */
package se.jalbemex.wehunt.huntreports.firebase;

public class FirebaseHuntReportEvent {
    public String comment;
    public String createdBy;
    public String eventType;
    /**
     * Primitive floats, so an event saved without a coordinate reads back as latitude 0 and
     * longitude 0.
     */
    public float latitude;
    public float longitude;
    /**
     * Primitive, so an unset timestamp reads as 0 rather than null.
     */
    public long timestamp;
    public boolean useTimeInTimestamp;
    /**
     * Holds the reporter's member id instead of a member object; HuntReport.getMemberWithId looks
     * up a member by such an id.
     */
    public String reportedByMemberId;
    /**
     * These three strings carry the same values as HuntReportEventPoi's id, name and type, and
     * each is null when unset.
     */
    public String poiId;
    public String poiName;
    public String poiType;

    public FirebaseHuntReportEvent(){
        // Default constructor for Firebase.
    }

    public String getComment() {
        return comment;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getEventType() {
        return eventType;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getPoiName() {
        return poiName;
    }

    public String getPoiType() {
        return poiType;
    }

    public String getReportedByMemberId() {
        return reportedByMemberId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isUseTimeInTimestamp() {
        return useTimeInTimestamp;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }

    public void setPoiType(String poiType) {
        this.poiType = poiType;
    }

    public void setReportedByMemberId(String reportedByMemberId) {
        this.reportedByMemberId = reportedByMemberId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUseTimeInTimestamp(boolean useTimeInTimestamp) {
        this.useTimeInTimestamp = useTimeInTimestamp;
    }
}
