/*
 * Models one hunt report with its members and events, and its lists can be edited in place. The
 * copy constructor builds a deep copy. It copies members first, then events, and relinks each
 * copied event's reporter to the matching copied member, so the copy shares no member objects with
 * the source. removeMember and the removedMembers list work together so that members which already
 * had an id are remembered after removal. getEvents with a type returns a filtered, newest-first
 * list without reordering the stored events.
 */
package se.jalbemex.wehunt.huntreports.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HuntReport {

    public String id;
    public String customTitle;
    public String comment;
    public Long hours;
    public HuntReportState state;
    public Date startsAt;
    public Date endsAt;
    public String huntAreaId;
    public String huntId;
    public Date createdAt;
    public String createdBy;
    public Date updatedAt;
    public boolean deleted;
    public List<HuntReportEvent> events = new ArrayList<>();
    public List<HuntReportMember> members = new ArrayList<>();
    /**
     * Filled only by removeMember, and only with members whose id is non-null; members that never
     * had an id are dropped without a trace.
     */
    public List<HuntReportMember> removedMembers = new ArrayList<>();

    public HuntReport() {
        // Do nothing.
    }

    public HuntReport(HuntReport huntReport) {
        this.id = huntReport.getId();
        this.customTitle = huntReport.getCustomTitle();
        this.comment = huntReport.getComment();
        this.hours = huntReport.getHours();
        this.state = huntReport.getState();
        this.startsAt = huntReport.getStartsAt();
        this.endsAt = huntReport.getEndsAt();
        this.huntAreaId = huntReport.getHuntAreaId();
        this.huntId = huntReport.getHuntId();
        this.createdAt = huntReport.getCreatedAt();
        this.createdBy = huntReport.getCreatedBy();
        this.updatedAt = huntReport.getUpdatedAt();
        this.deleted = huntReport.isDeleted();

        // Members are copied before events and in the same order, so an index into the source's
        // member list is also a valid index into this.members for the reporter lookup below.
        for(HuntReportMember member : huntReport.getMembers()) {
            this.members.add(new HuntReportMember(member));
        }

        for(HuntReportEvent event : huntReport.getEvents()) {
            HuntReportEvent localCopy = new HuntReportEvent(event);

            // The reporter is matched first as the same member object, then by id. If neither
            // matches a copied member, the copy's reportedBy becomes null.
            if(event.getReportedBy() != null) {
                // indexOf compares with equals, which HuntReportMember does not override, so this
                // is an identity search. For example, a reporter at index 2 of the source maps to
                // the third copied member.
                int reporterIndex = huntReport.getMembers().indexOf(event.getReportedBy());
                localCopy.setReportedBy(reporterIndex >= 0 ? this.members.get(reporterIndex)
                        : this.getMemberWithId(event.getReportedBy().getId()));
            }

            this.events.add(localCopy);
        }
    }

    public void addMember(HuntReportMember member) {
        this.members.add(member);
    }

    public String getComment() {
        return comment;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    public Date getEndsAt() {
        return endsAt;
    }

    /**
     * Scans the events in order and returns the first whose id equals eventId, or null when none
     * does.
     */
    public HuntReportEvent getEventById(String eventId) {
        for(HuntReportEvent event : events) {
            if(event.getId().equals(eventId)) {
                return event;
            }
        }

        return null;
    }

    public List<HuntReportEvent> getEvents() {
        return events;
    }

    /**
     * Builds a new list, so sorting it leaves the order of the events field untouched.
     */
    public List<HuntReportEvent> getEvents(HuntReportEventType type) {
        List<HuntReportEvent> eventsList = new ArrayList<>();

        for(HuntReportEvent event : events) {
            if(event.getType() == type) {
                eventsList.add(event);
            }
        }

        // Sort list with newest first.
        Collections.sort(eventsList, (t1, t2) -> {
            // Events without a timestamp sort after all dated ones. For example, timestamps 10:00,
            // none and 12:00 come out as 12:00, 10:00, none.
            if (t1.getTimestamp() == null && t2.getTimestamp() == null) {
                return 0;
            }

            if (t1.getTimestamp() == null) {
                return 1;
            }

            if (t2.getTimestamp() == null) {
                return -1;
            }

            // Negating the natural Date order puts later timestamps first.
            return -t1.getTimestamp().compareTo(t2.getTimestamp());
        });

        return eventsList;
    }

    public Long getHours() {
        return hours;
    }

    public String getHuntAreaId() {
        return huntAreaId;
    }

    public String getHuntId() {
        return huntId;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns null if no member matches. Members without an id never match.
     */
    public HuntReportMember getMemberWithId(String memberId) {
        for(HuntReportMember member : members) {
            if(member.getId() != null && member.getId().equals(memberId)) {
                return member;
            }
        }

        return null;
    }

    /**
     * Same scan as getMemberWithId but over userId; it returns the first match and skips members
     * whose userId is null.
     */
    public HuntReportMember getMemberWithUserId(String userId) {
        for(HuntReportMember member : members) {
            if(member.getUserId() != null && member.getUserId().equals(userId)) {
                return member;
            }
        }

        return null;
    }

    /**
     * Returns the live list, so adding to or removing from it changes this report directly;
     * removeMember is the path that also records removals.
     */
    public List<HuntReportMember> getMembers() {
        return members;
    }

    public List<HuntReportMember> getRemovedMembers() {
        return removedMembers;
    }

    public Date getStartsAt() {
        return startsAt;
    }

    public HuntReportState getState() {
        return state;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Removes by equals, which means identity here. A member with an id is recorded in
     * removedMembers even when it was not in the list.
     */
    public void removeMember(HuntReportMember member) {
        members.remove(member);

        if(member.getId() != null) {
            removedMembers.add(member);
        }
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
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

    public void setEndsAt(Date endsAt) {
        this.endsAt = endsAt;
    }

    /**
     * Stores the given list itself, so the caller and this report share it afterwards.
     */
    public void setEvents(List<HuntReportEvent> events) {
        this.events = events;
    }

    /**
     * Takes a primitive, so once this is called hours is never null again; before any call it may
     * be null.
     */
    public void setHours(long hours) {
        this.hours = hours;
    }

    public void setHuntAreaId(String huntAreaId) {
        this.huntAreaId = huntAreaId;
    }

    public void setHuntId(String huntId) {
        this.huntId = huntId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMembers(List<HuntReportMember> members) {
        this.members = members;
    }

    public void setStartsAt(Date startsAt) {
        this.startsAt = startsAt;
    }

    public void setState(HuntReportState state) {
        this.state = state;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
