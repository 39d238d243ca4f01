/*
 * Stores one event count per hunt; the primary key on huntId allows at most one row per hunt, and
 * the no-argument constructor is the one Realm needs to create instances.
 */
package se.jalbemex.wehunt.huntreports.storage;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/*
 * Stored events counter for a hunt
 */
public class HuntReportEventCounterRO extends RealmObject {

    @PrimaryKey
    public String huntId;
    public int count;

    public HuntReportEventCounterRO() {
    }

    public HuntReportEventCounterRO(String huntId, int count) {
        this.huntId = huntId;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getHuntId() {
        return huntId;
    }

    public void setHuntId(String huntId) {
        this.huntId = huntId;
    }
}
