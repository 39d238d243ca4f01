/*
 * Flat, storage-facing form of a report member. id is a public field with no accessor, while name
 * and userId have getters and setters.
 */
package se.jalbemex.wehunt.huntreports.firebase;

public class FirebaseHuntReportMember {
    public String id;
    public String name;
    public String userId;
    public FirebaseHuntReportMember(){

    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
