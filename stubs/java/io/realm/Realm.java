/*
 * Replacement of io.realm.Realm for this build: an in-memory Realm (see RealmStore for the
 * semantics). Instances are cached per thread and configuration name and counted, as in Realm:
 * getInstance on a thread that already has one open returns it, and close() releases one count.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final ThreadLocal<Map<String, Realm>> OPEN = ThreadLocal.withInitial(ConcurrentHashMap::new);
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RealmAsyncTransaction");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile boolean initialized;
    private static volatile RealmConfiguration defaultConfiguration;

    final RealmConfiguration configuration;
    final RealmStore store;
    private final Map<String, Realm> owner;
    private int references;
    private volatile boolean closed;

    private Realm(RealmConfiguration configuration, Map<String, Realm> owner) {
        this.configuration = configuration;
        this.store = RealmStore.forName(configuration.name);
        this.owner = owner;
    }

    /**
     * Unlike Realm.init, which loads Realm's native library, nothing is loaded here and no file is
     * touched; the call only marks Realm as initialized and installs a default configuration.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        initialized = true;
        RealmStore.dropListeners();
        setDefaultConfiguration(new RealmConfiguration.Builder().build());
    }

    static boolean isInitialized() {
        return initialized;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Map<String, Realm> open = OPEN.get();
        Realm realm = open.get(configuration.name);
        if (realm == null || realm.closed) {
            realm = new Realm(configuration, open);
            open.put(configuration.name, realm);
        }
        synchronized (realm) {
            realm.references++;
        }
        return realm;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        boolean last;
        synchronized (this) {
            last = --references <= 0;
        }
        if (last) {
            if (store.isInTransaction()) {
                store.cancel();
            }
            closed = true;
            owner.remove(configuration.name, this);
            for (RealmStore.Registration registration : store.registrations) {
                if (registration.realm == this) {
                    store.registrations.remove(registration);
                }
            }
        }
    }

    /**
     * Only the closed state is checked here; Realm also throws IllegalStateException when an
     * instance is used from a thread other than the one that opened it, and this stub makes no
     * such thread check anywhere.
     */
    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    // ---- transactions ----

    public boolean isInTransaction() {
        checkOpen();
        return store.isInTransaction();
    }

    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (store.isInTransaction()) {
                store.cancel();
            }
            throw e;
        }
    }

    /**
     * Runs the transaction on a background thread with its own instance. A failure is thrown on
     * the caller's looper, as Realm does when no error callback is given.
     */
    public void executeTransactionAsync(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        RealmConfiguration configuration = this.configuration;
        Looper looper = Looper.myLooper();
        Handler handler = looper != null ? new Handler(looper) : null;
        ASYNC.execute(() -> {
            try (Realm background = Realm.getInstance(configuration)) {
                background.executeTransaction(transaction);
            } catch (Throwable e) {
                if (handler != null) {
                    handler.post(() -> {
                        throw new RuntimeException("Async transaction failed", e);
                    });
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    // ---- reads and writes ----

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkOpen();
        store.checkInTransaction();
        if (RealmStore.primaryKey(clazz) != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        E object = RealmStore.newInstance(clazz);
        store.insert(object);
        return object;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        checkNotNull(object);
        return store.copyIn(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        checkNotNull(object);
        checkHasPrimaryKey(object.getClass());
        return store.copyIn(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkOpen();
        if (objects == null) {
            return new ArrayList<>();
        }
        List<E> managed = new ArrayList<>();
        IdentityHashMap<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (E object : objects) {
            checkNotNull(object);
            checkHasPrimaryKey(object.getClass());
            managed.add(store.copyIn(object, true, done));
        }
        return managed;
    }

    /** Like copyToRealmOrUpdate, but a class without a primary key is simply inserted. */
    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        checkNotNull(object);
        store.copyIn(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        checkNotNull(object);
        if (object.store != store || object.deleted) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        synchronized (store) {
            return RealmStore.detachedCopy(object, new IdentityHashMap<>());
        }
    }

    public void deleteAll() {
        checkOpen();
        store.deleteAll();
    }

    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }

    private static void checkHasPrimaryKey(Class<?> clazz) {
        if (RealmStore.primaryKey(clazz) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
    }
}
