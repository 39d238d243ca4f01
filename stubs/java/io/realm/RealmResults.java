/*
 * Replacement of io.realm.RealmResults for this build: the live result of a query. Every read
 * re-runs the query when the store has changed since the last one, so a results object shows its
 * Realm's writes at once, as in Realm; iteration walks a snapshot taken when it starts. Change
 * listeners are delivered as described in RealmStore.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions;
    private final Field sortField;
    private final Sort sortOrder;
    private volatile boolean loaded;
    private List<E> rows = Collections.emptyList();
    private long rowsVersion = -1;

    RealmResults(Realm realm, Class<E> clazz, List<Predicate<Object>> conditions, Field sortField, Sort sortOrder, boolean loaded) {
        this.realm = realm;
        this.clazz = clazz;
        this.conditions = conditions;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        this.loaded = loaded;
    }

    /**
     * Runs an async query at once, as Realm's notifier thread takes it up when it is made, and
     * delivers it on this thread's looper when it has one (else at once). Commits between the two
     * reach the listeners after that first call, as a change set.
     */
    void load() {
        Looper looper = Looper.myLooper();
        // Without a looper this stub loads the results at once; Realm instead refuses an async
        // query on such a thread and throws IllegalStateException.
        if (looper == null) {
            loaded = true;
            return;
        }
        List<E> initial = new ArrayList<>(query());
        List<Object[]> initialValues = values(initial);
        new Handler(looper).post(() -> {
            if (realm.isClosed()) {
                return;
            }
            loaded = true;
            for (RealmStore.Registration registration : realm.store.registrations) {
                if (registration.results == this) {
                    registration.rows = initial;
                    registration.values = initialValues;
                    notify(registration, null);
                    deliverChanges(registration);
                }
            }
        });
    }

    private List<E> current() {
        realm.checkOpen();
        return loaded ? query() : Collections.emptyList();
    }

    private synchronized List<E> query() {
        RealmStore store = realm.store;
        if (store.version() != rowsVersion) {
            long[] version = new long[1];
            List<E> matches = new ArrayList<>();
            for (RealmObject row : store.rows(clazz, version)) {
                if (matchesAll(row)) {
                    matches.add(clazz.cast(row));
                }
            }
            if (sortField != null) {
                Comparator<E> comparator = (a, b) -> compareValues(RealmStore.get(sortField, a), RealmStore.get(sortField, b));
                matches.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
            }
            rows = matches;
            rowsVersion = version[0];
        }
        return rows;
    }

    private boolean matchesAll(RealmObject row) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(row)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(current())).iterator();
    }

    public E first() {
        List<E> rows = current();
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    public E last() {
        List<E> rows = current();
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(rows.size() - 1);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        realm.checkOpen();
        return new RealmResults<>(realm, clazz, conditions, RealmStore.field(clazz, fieldName), sortOrder, true);
    }

    public boolean deleteAllFromRealm() {
        realm.checkOpen();
        realm.store.checkInTransaction();
        List<E> rows = new ArrayList<>(current());
        for (E row : rows) {
            realm.store.delete(row);
        }
        return !rows.isEmpty();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        // Realm throws IllegalStateException when a change listener is added on a thread without a
        // Looper; this stub does not check the thread and accepts the listener.
        realm.checkOpen();
        RealmStore.Registration registration = new RealmStore.Registration(realm, this, listener);
        if (loaded) {
            registration.rows = new ArrayList<>(current());
            registration.values = values(registration.rows);
        }
        realm.store.registrations.add(registration);
    }

    /** Calls the listener when the rows or their field values differ from its last call. */
    void deliverChanges(RealmStore.Registration registration) {
        if (!loaded || registration.rows == null) {
            return;
        }
        List<E> now = new ArrayList<>(current());
        List<Object[]> values = values(now);
        IdentityHashMap<Object, Integer> before = new IdentityHashMap<>();
        for (int i = 0; i < registration.rows.size(); i++) {
            before.put(registration.rows.get(i), i);
        }
        boolean changed = now.size() != registration.rows.size();
        List<OrderedCollectionChangeSet.Range> insertions = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= now.size(); i++) {
            Integer old = i < now.size() ? before.get(now.get(i)) : Integer.valueOf(-1);
            boolean inserted = i < now.size() && old == null;
            if (inserted && start < 0) {
                start = i;
            } else if (!inserted && start >= 0) {
                insertions.add(new OrderedCollectionChangeSet.Range(start, i - start));
                start = -1;
            }
            if (i < now.size() && (inserted || !Arrays.deepEquals(registration.values.get(old), values.get(i)))) {
                changed = true;
            }
        }
        registration.rows = now;
        registration.values = values;
        if (changed) {
            // Realm's change set also gives deletion and modification ranges; the set built here
            // carries only insertion ranges, so deleted or modified rows reach the listener only
            // as a call whose ranges do not describe them.
            OrderedCollectionChangeSet.Range[] ranges = insertions.toArray(new OrderedCollectionChangeSet.Range[0]);
            notify(registration, () -> ranges.clone());
        }
    }

    @SuppressWarnings("unchecked")
    private void notify(RealmStore.Registration registration, OrderedCollectionChangeSet changeSet) {
        ((OrderedRealmCollectionChangeListener<RealmResults<E>>) registration.listener).onChange(this, changeSet);
    }

    private static List<Object[]> values(List<? extends RealmObject> rows) {
        List<Object[]> values = new ArrayList<>(rows.size());
        for (RealmObject row : rows) {
            values.add(RealmStore.values(row));
        }
        return values;
    }
}
