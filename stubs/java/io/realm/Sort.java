/*
 * Replacement of io.realm.Sort for this build: the sort order of RealmResults.sort.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
