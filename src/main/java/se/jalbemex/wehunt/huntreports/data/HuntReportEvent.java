/*
 * Models one event in a hunt report, with an optional coordinate, an optional poi, the member who
 * reported it and a list of games. The copy constructor copies the coordinate, the poi and each
 * game into new objects but leaves reportedBy null. HuntReport's copy constructor then fills
 * reportedBy in with the matching copied member. removeGame and removedGames follow the same
 * pattern as member removal in HuntReport.
 */
package se.jalbemex.wehunt.huntreports.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HuntReportEvent {

    public String id;
    public HuntReportEventType type;
    public String comment;
    public String createdBy;
    public Date timestamp;
    public boolean useTimeInTimestamp;
    public HuntReportMember reportedBy;
    public Coordinate coordinate;
    public HuntReportEventPoi poi;
    public List<HuntReportEventGame> games = new ArrayList<>();
    public List<HuntReportEventGame> removedGames = new ArrayList<>();

    public HuntReportEvent() {
    }

    public HuntReportEvent(HuntReportEvent event) {
        this.id = event.getId();
        this.type = event.getType();
        this.comment = event.getComment();
        this.createdBy = event.getCreatedBy();
        this.timestamp = event.getTimestamp();
        this.useTimeInTimestamp = event.isUseTimeInTimestamp();
        // A null coordinate or poi stays null; otherwise a new object is built, so edits to the
        // copy do not reach the source.
        this.coordinate = event.getCoordinate() != null ? new Coordinate(event.getCoordinate()) : null;
        this.poi = event.getPoi() != null ? new HuntReportEventPoi(event.getPoi()) : null;

        // Each game goes through its own copy constructor, so the copy's list holds new game
        // objects rather than the source's.
        for(HuntReportEventGame game : event.getGames()) {
            this.games.add(new HuntReportEventGame(game));
        }
    }

    public void addGame(HuntReportEventGame game) {
        this.games.add(game);
    }

    public String getComment() {
        return comment;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public String getCreatedBy() {
        // Null reads as an empty string. Because the copy constructor uses this getter, copying an
        // event whose createdBy is null stores "" in the copy.
        return createdBy != null ? createdBy : "";
    }

    public List<HuntReportEventGame> getGames() {
        return games;
    }

    public String getId() {
        return id;
    }

    public HuntReportEventPoi getPoi() {
        return poi;
    }

    public List<HuntReportEventGame> getRemovedGames() {
        return removedGames;
    }

    public HuntReportMember getReportedBy() {
        return reportedBy;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public HuntReportEventType getType() {
        return type;
    }

    public boolean isUseTimeInTimestamp() {
        return useTimeInTimestamp;
    }

    /**
     * Games with a null id are simply dropped. Games with an id are kept in removedGames, even if
     * they were not in the list.
     */
    public void removeGame(HuntReportEventGame game) {
        games.remove(game);

        if(game.getId() != null) {
            removedGames.add(game);
        }
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCoordinate(Coordinate coordinate) {
        this.coordinate = coordinate;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setGames(List<HuntReportEventGame> games) {
        this.games = games;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPoi(HuntReportEventPoi poi) {
        this.poi = poi;
    }

    public void setReportedBy(HuntReportMember reportedBy) {
        this.reportedBy = reportedBy;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(HuntReportEventType type) {
        this.type = type;
    }

    public void setUseTimeInTimestamp(boolean useTimeInTimestamp) {
        this.useTimeInTimestamp = useTimeInTimestamp;
    }
}
