/*
 * Replacement of io.realm for this build: the in-memory store behind every Realm instance of one
 * configuration name (Realm's native library can't run on a desktop JVM).
 *
 * Semantics chosen (they hold for all io.realm replacement files):
 * - One store per RealmConfiguration name, kept for the life of the JVM. Every Realm instance of
 *   that name sees the same rows, so a commit on one thread is seen by queries from any other.
 *   Realm.init, which an app calls once as its process starts, drops the change listeners of
 *   earlier starts in this JVM (the rows stay, as a file's would).
 * - Managed objects are the stored instances themselves. copyToRealm/insertOrUpdate store a copy
 *   of the given object (it stays unmanaged, as in Realm); copyToRealmOrUpdate/insertOrUpdate with
 *   an existing primary key write the fields into the stored instance, so references held
 *   elsewhere see the update. Writing a field of a managed object changes the stored row.
 *   copyFromRealm returns a detached deep copy. Linked objects in RealmList fields are stored as
 *   rows of their own class, as Realm does (deleting the owner does not delete them).
 * - Rows keep insertion order; queries match field values by reflection.
 * - One write transaction per store at a time (others block in beginTransaction); a nested one
 *   on the same thread throws. Uncommitted writes are visible to readers on other threads. A
 *   transaction that throws in executeTransaction, or is open when its Realm closes, is rolled
 *   back: inserts, deletes and updates done through the API are undone (direct field writes on
 *   managed objects are not).
 * - Instances are not confined to their thread and UI-thread settings are not checked.
 * - After every commit each registered collection listener re-runs its query on its own looper
 *   (through android.os.Handler) or, on a thread without a Looper, synchronously on the committing
 *   thread, and is called only when its rows or their field values changed.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    static synchronized RealmStore forName(String name) {
        RealmStore store = STORES.get(name);
        if (store == null) {
            store = new RealmStore(name);
            STORES.put(name, store);
        }
        return store;
    }

    static synchronized void dropListeners() {
        for (RealmStore store : STORES.values()) {
            store.registrations.clear();
        }
    }

    final String name;
    final ReentrantLock writeLock = new ReentrantLock();
    final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private long version;
    private List<Runnable> undoLog;

    private RealmStore(String name) {
        this.name = name;
    }

    // ---- transactions ----

    boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + name);
        }
        writeLock.lock();
        undoLog = new ArrayList<>();
    }

    void commit() {
        checkInTransaction();
        synchronized (this) {
            version++;
        }
        undoLog = null;
        writeLock.unlock();
        for (Registration registration : registrations) {
            registration.post();
        }
    }

    void cancel() {
        checkInTransaction();
        synchronized (this) {
            for (int i = undoLog.size() - 1; i >= 0; i--) {
                undoLog.get(i).run();
            }
            version++;
        }
        undoLog = null;
        writeLock.unlock();
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- reads ----

    synchronized long version() {
        return version;
    }

    /** The rows of a class in insertion order, with the version they were read at. */
    synchronized List<RealmObject> rows(Class<?> clazz, long[] versionOut) {
        versionOut[0] = version;
        List<RealmObject> table = tables.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    // ---- writes (the caller holds the write transaction) ----

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    synchronized void insert(RealmObject object) {
        checkInTransaction();
        List<RealmObject> table = table(object.getClass());
        table.add(object);
        object.store = this;
        object.deleted = false;
        version++;
        undoLog.add(() -> {
            removeIdentical(table, object);
            object.deleted = true;
        });
    }

    synchronized void delete(RealmObject object) {
        checkInTransaction();
        if (object.store != this || object.deleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        List<RealmObject> table = table(object.getClass());
        int index = removeIdentical(table, object);
        object.deleted = true;
        version++;
        undoLog.add(() -> {
            table.add(Math.min(index, table.size()), object);
            object.deleted = false;
        });
    }

    synchronized void deleteAll() {
        checkInTransaction();
        Map<Class<?>, List<RealmObject>> before = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            before.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            for (RealmObject object : entry.getValue()) {
                object.deleted = true;
            }
            entry.getValue().clear();
        }
        version++;
        undoLog.add(() -> {
            for (Map.Entry<Class<?>, List<RealmObject>> entry : before.entrySet()) {
                for (RealmObject object : entry.getValue()) {
                    object.deleted = false;
                }
                table(entry.getKey()).addAll(entry.getValue());
            }
        });
    }

    private static int removeIdentical(List<RealmObject> table, RealmObject object) {
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                return i;
            }
        }
        return table.size();
    }

    /**
     * Stores a copy of the given unmanaged object (and of the objects it links to). With a primary
     * key already stored, update=true writes the fields into the stored row; update=false throws.
     */
    synchronized <E extends RealmObject> E copyIn(E source, boolean update, IdentityHashMap<RealmObject, RealmObject> done) {
        checkInTransaction();
        if (source.store == this && !source.deleted) {
            return source;
        }
        if (source.deleted) {
            throw new IllegalArgumentException("Only valid objects can be copied into Realm.");
        }
        @SuppressWarnings("unchecked")
        E copied = (E) done.get(source);
        if (copied != null) {
            return copied;
        }
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) source.getClass();
        Field pk = primaryKey(clazz);
        E target = null;
        if (pk != null) {
            Object key = get(pk, source);
            for (RealmObject row : table(clazz)) {
                if (java.util.Objects.equals(get(pk, row), key)) {
                    @SuppressWarnings("unchecked")
                    E existing = (E) row;
                    target = existing;
                    break;
                }
            }
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key + " .");
            }
        }
        if (target != null) {
            Object[] old = values(target);
            E updated = target;
            undoLog.add(() -> restore(updated, old));
            version++;
        } else {
            target = newInstance(clazz);
            insert(target);
        }
        done.put(source, target);
        for (Field field : fields(clazz)) {
            set(field, target, copyValue(get(field, source), update, done));
        }
        return target;
    }

    private Object copyValue(Object value, boolean update, IdentityHashMap<RealmObject, RealmObject> done) {
        if (value instanceof RealmObject) {
            return copyIn((RealmObject) value, update, done);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(copyValue(element, update, done));
            }
            return list;
        }
        return detachValue(value);
    }

    // ---- copies out ----

    static <E extends RealmObject> E detachedCopy(E source, IdentityHashMap<RealmObject, RealmObject> done) {
        @SuppressWarnings("unchecked")
        E copied = (E) done.get(source);
        if (copied != null) {
            return copied;
        }
        @SuppressWarnings("unchecked")
        E copy = (E) newInstance(source.getClass());
        done.put(source, copy);
        for (Field field : fields(source.getClass())) {
            Object value = get(field, source);
            if (value instanceof RealmObject) {
                value = detachedCopy((RealmObject) value, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmObject ? detachedCopy((RealmObject) element, done) : detachValue(element));
                }
                value = list;
            } else {
                value = detachValue(value);
            }
            set(field, copy, value);
        }
        return copy;
    }

    private static Object detachValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    // ---- reflection ----

    static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The field values of a row; RealmList values are copied so later changes show. */
    static Object[] values(RealmObject object) {
        List<Field> fields = fields(object.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = get(fields.get(i), object);
            values[i] = value instanceof RealmList ? new ArrayList<>((RealmList<?>) value) : detachValue(value);
        }
        return values;
    }

    private static void restore(RealmObject object, Object[] values) {
        List<Field> fields = fields(object.getClass());
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value instanceof ArrayList && RealmList.class.isAssignableFrom(fields.get(i).getType())) {
                RealmList<Object> list = new RealmList<>();
                list.addAll((ArrayList<?>) value);
                value = list;
            }
            set(fields.get(i), object, value);
        }
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
    }

    // ---- change listeners ----

    /** One collection listener, delivered on the looper of the thread that added it. */
    static final class Registration {
        final Realm realm;
        final RealmResults<?> results;
        final OrderedRealmCollectionChangeListener<?> listener;
        final Handler handler;
        List<? extends RealmObject> rows;
        List<Object[]> values;

        Registration(Realm realm, RealmResults<?> results, OrderedRealmCollectionChangeListener<?> listener) {
            this.realm = realm;
            this.results = results;
            this.listener = listener;
            Looper looper = Looper.myLooper();
            this.handler = looper != null ? new Handler(looper) : null;
        }

        void post() {
            if (handler != null) {
                handler.post(this::deliver);
            } else {
                deliver();
            }
        }

        void deliver() {
            if (realm.isClosed()) {
                realm.store.registrations.remove(this);
                return;
            }
            if (realm.store.registrations.contains(this)) {
                results.deliverChanges(this);
            }
        }
    }
}
