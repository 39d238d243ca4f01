/*
 * Replacement of io.realm.internal.RealmObjectProxy for this build: the interface Realm's
 * generated proxy classes implement. The in-memory Realm makes no proxies, so no model object is
 * one and the models' "instanceof RealmObjectProxy" checks are always false.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
