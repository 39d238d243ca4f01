/*
 * Flat, storage-facing form of a hunt report as used with Firebase. State is a String, times are
 * numbers instead of Dates, and there are no members or events. The public fields, getters and
 * setters all expose the same values. validate is the only logic and checks the required fields.
 */
package se.jalbemex.wehunt.huntreports.firebase;

public class FirebaseHuntReport {
    public String customTitle;
    public String comment;
    public String state;
    /**
     * startsAt and endsAt are boxed, so an unset value can be null, although their setters take
     * primitives and so always store a value.
     */
    public Long startsAt;
    /**
     * Primitive, so hours, created and updated read as 0 until set.
     */
    public long hours;
    public Long endsAt;
    public long created;
    public long updated;
    public String huntId;
    public String huntAreaId;
    public String createdBy;
    public boolean deleted;
    public FirebaseHuntReport(){

    }

    public String getComment() {
        return comment;
    }

    public long getCreated() {
        return created;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    public Long getEndsAt() {
        return endsAt;
    }

    public long getHours() {
        return hours;
    }

    public String getHuntAreaId() {
        return huntAreaId;
    }

    public String getHuntId() {
        return huntId;
    }

    public Long getStartsAt() {
        return startsAt;
    }

    public String getState() {
        return state;
    }

    public long getUpdated() {
        return updated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setEndsAt(long endsAt) {
        this.endsAt = endsAt;
    }

    public void setHours(long hours) {
        this.hours = hours;
    }

    public void setHuntAreaId(String huntAreaId) {
        this.huntAreaId = huntAreaId;
    }

    public void setHuntId(String huntId) {
        this.huntId = huntId;
    }

    public void setStartsAt(long startsAt) {
        this.startsAt = startsAt;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * Deleted reports pass with any content; otherwise state, createdBy and huntAreaId must all be
     * non-null. For example, deleted false with a null huntAreaId throws, while deleted true with
     * every field null returns normally.
     */
    public void validate() throws IllegalArgumentException {
        if(!deleted) {
            if (state == null || createdBy == null || huntAreaId == null) {
                throw new IllegalArgumentException("FirebaseHuntReport does not contain valid data.");
            }
        }
    }
}
