/*
 * Stores a whole hunt report in Realm, keyed by id, with its members and events as nested lists.
 * The constructor flattens a HuntReport, turning dates into epoch milliseconds and the state enum
 * into its name; buildHuntReport reverses that and rebuilds each member and event. Members are
 * rebuilt before events because each event looks up its reporter in the report being built.
 */
package se.jalbemex.wehunt.huntreports.storage;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportMember;
import se.jalbemex.wehunt.huntreports.data.HuntReportState;

public class HuntReportRO extends RealmObject {
    @PrimaryKey
    public String id;
    public String customTitle;
    public String comment;
    public String state;
    /**
     * Boxed so that a missing start or end stays null in storage instead of becoming epoch zero.
     */
    public Long startsAt;
    public Long endsAt;
    public String huntAreaId;
    public String huntId;
    public long createdAt;
    public long updatedAt;
    public String createdBy;
    /**
     * Null when no hours were stored; buildHuntReport then skips setHours entirely.
     */
    public Long hours;
    public RealmList<HuntReportEventRO> events;
    public RealmList<HuntReportMemberRO> members;

    public HuntReportRO() {
        events = new RealmList<HuntReportEventRO>();
        members = new RealmList<HuntReportMemberRO>();
    }

    public HuntReport buildHuntReport() {
        HuntReport huntReport = new HuntReport();
        huntReport.setId(id);
        huntReport.setCustomTitle(customTitle);
        huntReport.setComment(comment);
        // Throws for a state string that is not a HuntReportState name.
        huntReport.setState(HuntReportState.valueOf(state));
        huntReport.setStartsAt(startsAt != null ? new Date(startsAt) : null);
        huntReport.setEndsAt(endsAt != null ? new Date(endsAt) : null);
        huntReport.setHuntAreaId(huntAreaId);
        huntReport.setHuntId(huntId);
        huntReport.setCreatedAt(new Date(createdAt));
        huntReport.setCreatedBy(createdBy);
        huntReport.setUpdatedAt(new Date(updatedAt));
        if (hours != null) {
            huntReport.setHours(hours);
        }
        for (HuntReportMemberRO member : members) {
            huntReport.getMembers().add(member.buildHuntReportMember());
        }
        // Must follow the member loop, since buildHuntReportEvent resolves its reporter id against
        // huntReport's members.
        for (HuntReportEventRO event : events) {
            huntReport.getEvents().add(event.buildHuntReportEvent(huntReport));
        }
        return huntReport;
    }

    public HuntReportRO(HuntReport huntReport) {
        events = new RealmList<HuntReportEventRO>();
        members = new RealmList<HuntReportMemberRO>();
        id = huntReport.getId();
        customTitle = huntReport.getCustomTitle();
        comment = huntReport.getComment();
        hours = huntReport.getHours();
        state = huntReport.getState().toString();
        startsAt = huntReport.getStartsAt() != null ? huntReport.getStartsAt().getTime() : null;
        endsAt = huntReport.getEndsAt() != null ? huntReport.getEndsAt().getTime() : null;
        huntAreaId = huntReport.getHuntAreaId();
        huntId = huntReport.getHuntId();
        // createdAt, updatedAt and state must be non-null here; only the start, end and hours may
        // be null.
        createdAt = huntReport.getCreatedAt().getTime();
        updatedAt = huntReport.getUpdatedAt().getTime();
        createdBy = huntReport.getCreatedBy();
        for (HuntReportMember member : huntReport.getMembers()) {
            members.add(new HuntReportMemberRO(member));
        }
        for (HuntReportEvent event : huntReport.getEvents()) {
            events.add(new HuntReportEventRO(event));
        }
    }

}
