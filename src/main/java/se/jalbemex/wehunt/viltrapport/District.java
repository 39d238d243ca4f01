package se.jalbemex.wehunt.viltrapport;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A Viltrapport district that a hunt area is connected to, as listed by the status endpoint
 * ({"id": 1234, "name": "..."}). Parcelable, as part of a Report passed between activities.
 */
public class District implements Parcelable {
    public int id;
    public String name;

    /**
     * Both keys are required; a missing one throws.
     */
    public District(JSONObject districtJson) throws Exception {
        id = districtJson.getInt("id");
        name = districtJson.getString("name");
    }

    public District(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public static final Creator<District> CREATOR = new Creator<District>() {
        @Override
        public District createFromParcel(Parcel in) {
            return new District(in);
        }

        @Override
        public District[] newArray(int size) {
            return new District[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }
}
