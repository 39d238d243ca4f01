/*
 * Replacement of io.realm.OrderedRealmCollectionChangeListener for this build: called on the
 * registering thread's looper after a commit changed the watched results (first call of an async
 * query: changeSet null).
 */
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
