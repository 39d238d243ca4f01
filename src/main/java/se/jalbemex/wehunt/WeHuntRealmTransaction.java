/*
 * Realm transaction whose execute passes the open Realm to WeHuntActivity.deleteAllRealmData, so
 * the deletion runs inside the transaction that calls it.
 */
package se.jalbemex.wehunt;

import io.realm.Realm;

public final class WeHuntRealmTransaction
        implements Realm.Transaction {
    public WeHuntRealmTransaction() {
    }

    public WeHuntRealmTransaction(int i) {
    }

    @Override
    public final void execute(Realm realm) {
        WeHuntActivity.deleteAllRealmData(realm);
    }
}
