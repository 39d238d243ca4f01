/*
 * Replacement of io.realm.RealmObject for this build: base of the model classes. An object is
 * managed once it is stored in an in-memory Realm (see RealmStore); new instances are unmanaged
 * and always valid, a deleted managed object is no longer valid.
 */
package io.realm;

public abstract class RealmObject {

    transient volatile RealmStore store;
    transient volatile boolean deleted;

    public final void deleteFromRealm() {
        RealmStore store = this.store;
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.delete(this);
    }
}
