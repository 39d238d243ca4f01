package se.jalbemex.wehunt.huntreports.storage;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.huntreports.data.HuntReport;

/**
 * Each instance holds one open Realm. After cleanup it is closed, and the instance must not be
 * used again.
 */
public class HuntReportRealmStorage implements HuntReportStorage {

    public Realm realm;

    public HuntReportRealmStorage(String huntAreaId, String userId) {
        openRealm(huntAreaId, userId);
    }

    /**
     * Open Realm. The database name is built from the user id and the hunt area id.
     * The database is deleted if a migration is needed.
     */
    public final void openRealm(String huntAreaId, String userId) {
        // For example, user "u" and hunt area "a" give "u_a_huntReports.realm", one file per user and area.
        // UI-thread access is allowed because every call here runs synchronously.
        realm = Realm.getInstance(new RealmConfiguration.Builder()
                .name(userId + "_" + huntAreaId + "_huntReports.realm")
                .deleteRealmIfMigrationNeeded()
                .allowQueriesOnUiThread(true)
                .allowWritesOnUiThread(true)
                .build());

    }

    public static void deleteAllData(Realm realm) {
        realm.deleteAll();
    }

    @Override
    public void cleanup() {
        // All rows are deleted in one transaction before the Realm is closed.
        realm.executeTransaction(HuntReportRealmStorage::deleteAllData);
        realm.close();
    }

    @Override
    public int getEventsCounter(String huntId) {
        // A hunt with no stored counter reads as 0.
        HuntReportEventCounterRO counter = realm.where(HuntReportEventCounterRO.class).equalTo("huntId", huntId).findFirst();
        if (counter != null) {
            return counter.getCount();
        }
        return 0;
    }

    @Override
    public List<HuntReport> load() {
        RealmResults<HuntReportRO> huntReports = realm.where(HuntReportRO.class).findAll();
        List<HuntReport> list = new ArrayList<>();
        for (HuntReportRO ro : huntReports) {
            // Each stored report is rebuilt into a new HuntReport object.
            list.add(ro.buildHuntReport());
        }
        return list;
    }

    @Override
    public void remove(HuntReport huntReport) {
        // If no report has that id, nothing is deleted.
        realm.executeTransaction(r -> r.where(HuntReportRO.class).equalTo("id", huntReport.getId()).findAll().deleteAllFromRealm());
    }

    @Override
    public void write(HuntReport huntReport) {
        // Inserts the report, or replaces the stored one with the same id.
        realm.executeTransaction(r -> r.insertOrUpdate(new HuntReportRO(huntReport)));
    }

    @Override
    public void writeEventsCounter(String huntId, int count) {
        realm.executeTransaction(r -> r.insertOrUpdate(new HuntReportEventCounterRO(huntId, count)));
    }
}
