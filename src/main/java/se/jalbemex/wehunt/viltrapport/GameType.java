package se.jalbemex.wehunt.viltrapport;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One type of a game (for example adult or calf), as listed under "types" of a game in the
 * Viltrapport games list. Shown by its name. Parcelable, as part of a Report passed between
 * activities.
 */
public class GameType implements Parcelable {
    public String name;
    public long gameId;
    public long speciesTypeId;

    /**
     * All three keys are required; a missing one throws.
     */
    public GameType(JSONObject typeJson) throws Exception {
        name = typeJson.getString("name");
        gameId = typeJson.getLong("gameId");
        speciesTypeId = typeJson.getLong("speciesTypeId");
    }

    public GameType(Parcel in) {
        name = in.readString();
        gameId = in.readLong();
        speciesTypeId = in.readLong();
    }

    public String getName() {
        return name;
    }

    public long getGameId() {
        return gameId;
    }

    public long getSpeciesTypeId() {
        return speciesTypeId;
    }

    public String toString() {
        return name;
    }

    public static final Creator<GameType> CREATOR = new Creator<GameType>() {
        @Override
        public GameType createFromParcel(Parcel in) {
            return new GameType(in);
        }

        @Override
        public GameType[] newArray(int size) {
            return new GameType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(gameId);
        dest.writeLong(speciesTypeId);
    }
}
