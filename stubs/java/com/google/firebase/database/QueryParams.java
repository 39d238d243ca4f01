// Part of the replacement of Firebase's Realtime Database for this build: what a query selects
// (its index, its range and its limit) and the ordered children it yields from a node.
package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class QueryParams {
    static final int BY_PRIORITY = 0;
    static final int BY_KEY = 1;
    static final int BY_VALUE = 2;
    static final int BY_CHILD = 3;

    static final QueryParams DEFAULT = new QueryParams(BY_PRIORITY, null, false, null, null, 0, false);

    /**
     * One end of a range: the index value, then the key that breaks ties (keyEdge -1 for the
     * lowest possible key, 1 for the highest, 0 for key itself).
     */
    static final class Bound {
        final Object value;
        final String key;
        final int keyEdge;
        final boolean exclusive;

        Bound(Object value, String key, int keyEdge, boolean exclusive) {
            this.value = value;
            this.key = key;
            this.keyEdge = key != null ? 0 : keyEdge;
            this.exclusive = exclusive;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Bound)) {
                return false;
            }
            Bound other = (Bound) o;
            return Objects.equals(value, other.value) && Objects.equals(key, other.key)
                    && keyEdge == other.keyEdge && exclusive == other.exclusive;
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, key, keyEdge, exclusive);
        }
    }

    final int index;
    final List<String> childPath;
    final boolean orderSet;
    final Bound start;
    final Bound end;
    final int limit;
    final boolean limitToLast;

    private QueryParams(int index, List<String> childPath, boolean orderSet, Bound start, Bound end, int limit, boolean limitToLast) {
        this.index = index;
        this.childPath = childPath;
        this.orderSet = orderSet;
        this.start = start;
        this.end = end;
        this.limit = limit;
        this.limitToLast = limitToLast;
    }

    boolean isDefault() {
        return equals(DEFAULT);
    }

    QueryParams withOrder(int newIndex, List<String> newChildPath) {
        if (orderSet) {
            throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        }
        return new QueryParams(newIndex, newChildPath, true, start, end, limit, limitToLast);
    }

    QueryParams withStart(Bound bound) {
        if (start != null) {
            throw new IllegalArgumentException("Can't call startAt(), startAfter(), or equalTo() multiple times");
        }
        checkKeyBound(bound);
        return new QueryParams(index, childPath, orderSet, bound, end, limit, limitToLast);
    }

    QueryParams withLimit(int newLimit, boolean last) {
        if (newLimit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        if (limit != 0) {
            throw new IllegalArgumentException("Can't call limitToLast on query with previously set limit!");
        }
        return new QueryParams(index, childPath, orderSet, start, end, newLimit, last);
    }

    private void checkKeyBound(Bound bound) {
        if (index == BY_KEY && (!(bound.value instanceof String) || bound.key != null)) {
            throw new IllegalArgumentException("You must use startAt(String value), startAfter(String value), "
                    + "endAt(String value), endBefore(String value) or equalTo(String value) in combination with "
                    + "orderByKey(). Other type of values or using the version with 2 parameters is not supported");
        }
    }

    /**
     * The value that this query orders a child by.
     */
    Object indexValue(String key, Object child) {
        switch (index) {
            case BY_KEY:
                return key;
            case BY_VALUE:
                return child;
            case BY_CHILD:
                return NodeOrder.getAt(child, childPath);
            // Under the default priority order every child gets null here, so children fall back
            // to key order alone; Firebase sorts children by their priority first and uses the key
            // only to break ties.
            default:
                return null;
        }
    }

    int compare(String keyA, Object childA, String keyB, Object childB) {
        if (index != BY_KEY) {
            int c = NodeOrder.compareValues(indexValue(keyA, childA), indexValue(keyB, childB));
            if (c != 0) {
                return c;
            }
        }
        return NodeOrder.compareKeys(keyA, keyB);
    }

    Comparator<Map.Entry<String, Object>> entryOrder() {
        return (a, b) -> compare(a.getKey(), a.getValue(), b.getKey(), b.getValue());
    }

    private int compareToBound(String key, Object child, Bound bound) {
        if (index == BY_KEY) {
            return NodeOrder.compareKeys(key, (String) bound.value);
        }
        int c = NodeOrder.compareValues(indexValue(key, child), bound.value);
        if (c != 0 || bound.keyEdge != 0) {
            return c != 0 ? c : -bound.keyEdge;
        }
        return NodeOrder.compareKeys(key, bound.key);
    }

    boolean inRange(String key, Object child) {
        if (start != null) {
            int c = compareToBound(key, child, start);
            if (c < 0 || (c == 0 && start.exclusive)) {
                return false;
            }
        }
        if (end != null) {
            int c = compareToBound(key, child, end);
            if (c > 0 || (c == 0 && end.exclusive)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The children of node that this query yields, in its order.
     */
    @SuppressWarnings("unchecked")
    List<Map.Entry<String, Object>> view(Object node) {
        if (!(node instanceof Map)) {
            return Collections.emptyList();
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            if (inRange(entry.getKey(), entry.getValue())) {
                children.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
            }
        }
        if (index == BY_VALUE || index == BY_CHILD) {
            children.sort(entryOrder());
        }
        if (limit > 0 && children.size() > limit) {
            children = limitToLast
                    ? new ArrayList<>(children.subList(children.size() - limit, children.size()))
                    : new ArrayList<>(children.subList(0, limit));
        }
        return children;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QueryParams)) {
            return false;
        }
        QueryParams other = (QueryParams) o;
        return index == other.index && Objects.equals(childPath, other.childPath) && Objects.equals(start, other.start)
                && Objects.equals(end, other.end) && limit == other.limit && limitToLast == other.limitToLast;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, childPath, start, end, limit, limitToLast);
    }
}
