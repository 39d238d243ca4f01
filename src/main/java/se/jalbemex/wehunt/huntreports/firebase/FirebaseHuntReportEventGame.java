/*
 * Flat, storage-facing form of one game entry on an event. It holds a count, an animal id and
 * name, and viltrapportExternalId, all exposed through public fields and plain accessors.
 */
package se.jalbemex.wehunt.huntreports.firebase;

public class FirebaseHuntReportEventGame {
    /**
     * Primitive, so a missing count reads as 0.
     */
    public long count;
    public String animalId;
    public String animalName;
    public String viltrapportExternalId;

    public FirebaseHuntReportEventGame() {
        // Default constructor for Firebase.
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
}
