/*
 * Holds one game entry of a hunt-report event and can copy itself or cross a Parcel. The copy
 * constructor reads each field through its getter. writeToParcel and CREATOR write and read the
 * five fields in the same fixed order: id, animalId, animalName, count, viltrapportExternalId.
 */
package se.jalbemex.wehunt.huntreports.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Game entry of a hunt-report event: which animal and how many, with the id of the Viltrapport
 * report made for it, if any. Parcelable, so a list of them can travel in a Bundle.
 */
public class HuntReportEventGame implements Parcelable {
    public String id;
    public String animalId;
    public String animalName;
    public long count;
    public String viltrapportExternalId;

    /**
     * CREATOR builds on this constructor, so it must stay in place.
     */
    public HuntReportEventGame() {
        // Do nothing.
    }

    /**
     * Copy constructor; a null argument throws NullPointerException.
     */
    public HuntReportEventGame(HuntReportEventGame game) {
        this.id = game.getId();
        this.animalId = game.getAnimalId();
        this.animalName = game.getAnimalName();
        this.count = game.getCount();
        this.viltrapportExternalId = game.getViltrapportExternalId();
    }

    public String getId() {
        return id;
    }

    public String getAnimalId() {
        return animalId;
    }

    public String getAnimalName() {
        return animalName;
    }

    public long getCount() {
        return count;
    }

    public String getViltrapportExternalId() {
        return viltrapportExternalId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAnimalId(String animalId) {
        this.animalId = animalId;
    }

    public void setAnimalName(String animalName) {
        this.animalName = animalName;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setViltrapportExternalId(String viltrapportExternalId) {
        this.viltrapportExternalId = viltrapportExternalId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; reordering either side
     * shifts every later value.
     */
    public static final Creator<HuntReportEventGame> CREATOR = new Creator<HuntReportEventGame>() {
        @Override
        public HuntReportEventGame createFromParcel(Parcel in) {
            HuntReportEventGame game = new HuntReportEventGame();
            game.id = in.readString();
            game.animalId = in.readString();
            game.animalName = in.readString();
            // count is a long on both sides; reading it as an int would misalign the strings after
            // it.
            game.count = in.readLong();
            game.viltrapportExternalId = in.readString();
            return game;
        }

        @Override
        public HuntReportEventGame[] newArray(int size) {
            return new HuntReportEventGame[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The strings may be null; writeString and readString carry null through.
        dest.writeString(id);
        dest.writeString(animalId);
        dest.writeString(animalName);
        dest.writeLong(count);
        dest.writeString(viltrapportExternalId);
    }
}
