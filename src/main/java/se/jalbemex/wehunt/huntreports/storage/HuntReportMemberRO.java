/*
 * Realm-stored member of a hunt report, copied field by field to and from HuntReportMember; events
 * point to a member through its id.
 */
package se.jalbemex.wehunt.huntreports.storage;

import io.realm.RealmObject;

import se.jalbemex.wehunt.huntreports.data.HuntReportMember;

public class HuntReportMemberRO extends RealmObject {
    public String id;
    public String userId;
    public String name;

    public HuntReportMemberRO() {
    }

    public HuntReportMember buildHuntReportMember() {
        HuntReportMember huntReportMember = new HuntReportMember();
        huntReportMember.setId(id);
        huntReportMember.setName(name);
        huntReportMember.setUserId(userId);
        return huntReportMember;
    }

    /**
     * member must be non-null; each of its three fields is copied as is.
     */
    public HuntReportMemberRO(HuntReportMember member) {
        id = member.getId();
        name = member.getName();
        userId = member.getUserId();
    }
}
