/*
 * Holds one report member's id, display name and user id.
 */
package se.jalbemex.wehunt.huntreports.data;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class HuntReportMember {

    public String id;
    public String name;
    public String userId;
    public HuntReportMember() {

    }

    public HuntReportMember(HuntReportMember member) {
        this.id = member.getId();

        String memberName = member.getName();
        // The copy replaces every "_user_" in the name with the string resource we_hunt_me, which
        // needs the application context to be available. A name without that text is copied
        // unchanged.
        memberName = memberName.replace("_user_", WeHuntApplication.getContext().getString(R.string.we_hunt_me));

        this.name = memberName;
        this.userId = member.getUserId();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
