package se.jalbemex.wehunt.viltrapport;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One Viltrapport report (a game taken in a district during a hunt). An id of 0 marks a report
 * that has not been sent yet. The animal id is the app's own, set by the caller to tie the report
 * to a hunt-report game; the server does not know it. Parcelable, so a list of them can travel
 * in a Bundle.
 *
 * As listed by the reports endpoint: {"id": 12, "externalId": "...", "huntId": "...",
 * "comment": "...", "district": {"id": 1234, "name": "..."},
 * "game": {"name": "...", "speciesId": 1, "type": {"name": "...", "gameId": 10, "speciesTypeId": 0}}}
 */
public class Report implements Parcelable {
    public int id;
    public String animalId;
    public String huntId;
    public String externalId;
    public String comment;
    public District district;
    public Game game;

    public Report() {
        // Do nothing.
    }

    /**
     * The id is required; the other keys may be missing or null.
     */
    public Report(JSONObject reportJson) throws Exception {
        id = reportJson.getInt("id");
        huntId = reportJson.isNull("huntId") ? null : reportJson.getString("huntId");
        externalId = reportJson.isNull("externalId") ? null : reportJson.getString("externalId");
        comment = reportJson.isNull("comment") ? null : reportJson.getString("comment");
        district = reportJson.isNull("district") ? null : new District(reportJson.getJSONObject("district"));
        game = reportJson.isNull("game") ? null : new Game(reportJson.getJSONObject("game"));
    }

    public Report(Parcel in) {
        id = in.readInt();
        animalId = in.readString();
        huntId = in.readString();
        externalId = in.readString();
        comment = in.readString();
        district = in.readParcelable(District.class.getClassLoader());
        game = in.readParcelable(Game.class.getClassLoader());
    }

    public int getId() {
        return id;
    }

    public String getAnimalId() {
        return animalId;
    }

    public String getHuntId() {
        return huntId;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getComment() {
        return comment;
    }

    public District getDistrict() {
        return district;
    }

    public Game getGame() {
        return game;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAnimalId(String animalId) {
        this.animalId = animalId;
    }

    public void setHuntId(String huntId) {
        this.huntId = huntId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDistrict(District district) {
        this.district = district;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public static final Creator<Report> CREATOR = new Creator<Report>() {
        @Override
        public Report createFromParcel(Parcel in) {
            return new Report(in);
        }

        @Override
        public Report[] newArray(int size) {
            return new Report[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(animalId);
        dest.writeString(huntId);
        dest.writeString(externalId);
        dest.writeString(comment);
        dest.writeParcelable(district, flags);
        dest.writeParcelable(game, flags);
    }

    /**
     * The game of a report: species (by id and name) and the chosen type, which stays null until
     * one is picked.
     */
    public static class Game implements Parcelable {
        public String name;
        public int speciesId;
        public GameType type;

        public Game() {
            // Do nothing.
        }

        /**
         * Name and species id are required; the type may be missing or null.
         */
        public Game(JSONObject gameJson) throws Exception {
            name = gameJson.getString("name");
            speciesId = gameJson.getInt("speciesId");
            type = gameJson.isNull("type") ? null : new GameType(gameJson.getJSONObject("type"));
        }

        public Game(Parcel in) {
            name = in.readString();
            speciesId = in.readInt();
            type = in.readParcelable(GameType.class.getClassLoader());
        }

        public String getName() {
            return name;
        }

        public int getSpeciesId() {
            return speciesId;
        }

        public GameType getType() {
            return type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSpeciesId(int speciesId) {
            this.speciesId = speciesId;
        }

        public void setType(GameType type) {
            this.type = type;
        }

        public static final Creator<Game> CREATOR = new Creator<Game>() {
            @Override
            public Game createFromParcel(Parcel in) {
                return new Game(in);
            }

            @Override
            public Game[] newArray(int size) {
                return new Game[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeInt(speciesId);
            dest.writeParcelable(type, flags);
        }
    }
}
