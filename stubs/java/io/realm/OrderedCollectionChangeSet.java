/*
 * Replacement of io.realm.OrderedCollectionChangeSet for this build: the rows inserted into a
 * RealmResults by a commit, as ranges of indices into the results after the change.
 */
package io.realm;

public interface OrderedCollectionChangeSet {

    Range[] getInsertionRanges();

    class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }
}
