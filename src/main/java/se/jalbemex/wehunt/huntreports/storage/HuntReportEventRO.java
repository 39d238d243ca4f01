/*
 * Persists one hunt report event in Realm and converts it back. The enum type, timestamp,
 * coordinate, POI and reporting member are flattened into plain columns, and the games become a
 * RealmList of HuntReportEventGameRO. Reading needs the owning HuntReport so the stored member id
 * can be resolved to a member object.
 */
package se.jalbemex.wehunt.huntreports.storage;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

import se.jalbemex.wehunt.huntreports.data.Coordinate;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventPoi;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;

public class HuntReportEventRO extends RealmObject {
    public String id;
    /**
     * Holds a HuntReportEventType name; buildHuntReportEvent passes it to valueOf, which throws
     * for any other string.
     */
    public String type;
    public String reportedByMemberId;
    public String comment;
    public String createdBy;
    /**
     * Milliseconds since the epoch, as returned by Date.getTime.
     */
    public long timestamp;
    public boolean useTimeInTimestamp;
    public float latitude;
    public float longitude;
    public String poiId;
    public String poiName;
    public String poiType;
    public RealmList<HuntReportEventGameRO> games;

    public HuntReportEventRO() {
        // Realm creates instances through this constructor, so games starts as an empty list.
        games = new RealmList<HuntReportEventGameRO>();
    }

    public HuntReportEvent buildHuntReportEvent(HuntReport report) {
        HuntReportEvent huntReportEvent = new HuntReportEvent();
        huntReportEvent.setId(id);
        huntReportEvent.setType(HuntReportEventType.valueOf(type));
        // Resolved through the report, so the report's members must already be filled;
        // HuntReportRO.buildHuntReport adds members before events for this reason.
        huntReportEvent.setReportedBy(report.getMemberWithId(reportedByMemberId));
        huntReportEvent.setComment(comment);
        huntReportEvent.setCreatedBy(createdBy);
        huntReportEvent.setTimestamp(new Date(timestamp));
        huntReportEvent.setUseTimeInTimestamp(useTimeInTimestamp);
        huntReportEvent.setCoordinate(new Coordinate(latitude, longitude));
        // A POI is rebuilt only when its id was stored; a stored name and type alone are not
        // enough.
        if (poiId != null) {
            huntReportEvent.setPoi(new HuntReportEventPoi(poiId, poiName, poiType));
        }
        for (HuntReportEventGameRO gameRO : games) {
            huntReportEvent.getGames().add(gameRO.buildHuntReportEventGame());
        }
        return huntReportEvent;
    }

    public HuntReportEventRO(HuntReportEvent huntReportEvent) {
        games = new RealmList<HuntReportEventGameRO>();
        id = huntReportEvent.getId();
        type = huntReportEvent.getType().toString();
        reportedByMemberId = huntReportEvent.getReportedBy() != null ? huntReportEvent.getReportedBy().getId() : null;
        comment = huntReportEvent.getComment();
        createdBy = huntReportEvent.getCreatedBy();
        // getTimestamp and getCoordinate must be non-null here, unlike the reporter and POI, which
        // are null-checked.
        timestamp = huntReportEvent.getTimestamp().getTime();
        useTimeInTimestamp = huntReportEvent.isUseTimeInTimestamp();
        latitude = huntReportEvent.getCoordinate().getLatitude();
        longitude = huntReportEvent.getCoordinate().getLongitude();
        poiId = huntReportEvent.getPoi() != null ? huntReportEvent.getPoi().getId() : null;
        poiName = huntReportEvent.getPoi() != null ? huntReportEvent.getPoi().getName() : null;
        poiType = huntReportEvent.getPoi() != null ? huntReportEvent.getPoi().getType() : null;
        for (HuntReportEventGame game : huntReportEvent.getGames()) {
            games.add(new HuntReportEventGameRO(game));
        }
    }
}
