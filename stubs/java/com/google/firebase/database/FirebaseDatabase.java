// Replacement of Firebase's com.google.firebase.database.FirebaseDatabase for this build: the
// entry point to one database (an app and a database URL). Every URL has one in-memory tree,
// shared by all references in the process, so a value written through one instance reaches every
// listener whose query it matches. .info/connected is true, and false between goOffline and
// goOnline; while offline, writes still change the tree but their completion waits for goOnline.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    final String url;
    private final RealtimeTree tree;
    private final RealtimeTree infoTree;
    private final List<Runnable> pendingCompletions = new ArrayList<>();
    private boolean online = true;

    private FirebaseDatabase(FirebaseApp app, String url) {
        this.url = url;
        this.tree = RealtimeTree.forUrl(url);
        TreeMap<String, Object> info = new TreeMap<>(NodeOrder.KEYS);
        info.put("connected", true);
        info.put("serverTimeOffset", 0L);
        TreeMap<String, Object> infoRoot = new TreeMap<>(NodeOrder.KEYS);
        infoRoot.put(".info", info);
        this.infoTree = new RealtimeTree(infoRoot);
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    @NonNull
    public static FirebaseDatabase getInstance(@NonNull String url) {
        return getInstance(FirebaseApp.getInstance(), url);
    }

    @NonNull
    public static FirebaseDatabase getInstance(@NonNull FirebaseApp app) {
        String url = app.getOptions().getDatabaseUrl();
        if (url == null) {
            if (app.getOptions().getProjectId() == null) {
                throw new DatabaseException("Failed to get FirebaseDatabase instance: Can't determine Firebase Database URL. "
                        + "Be sure to include a Project ID when calling FirebaseApp.initializeApp().");
            }
            url = "https://" + app.getOptions().getProjectId() + "-default-rtdb.firebaseio.com";
        }
        return getInstance(app, url);
    }

    @NonNull
    public static FirebaseDatabase getInstance(@NonNull FirebaseApp app, @NonNull String url) {
        String normalized = normalizeUrl(url);
        synchronized (RealtimeTree.LOCK) {
            String key = app.getName() + " " + normalized;
            FirebaseDatabase database = INSTANCES.get(key);
            if (database == null) {
                database = new FirebaseDatabase(app, normalized);
                INSTANCES.put(key, database);
            }
            return database;
        }
    }

    /**
     * scheme://host[:port], plus the ns parameter of emulator URLs; a URL with a path is refused.
     */
    private static String normalizeUrl(String url) {
        if (url == null || url.isEmpty()) {
            throw new DatabaseException("Failed to get FirebaseDatabase instance: Specify DatabaseURL within "
                    + "FirebaseApp or from your getInstance() call.");
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new DatabaseException("Invalid Firebase Database url specified: " + url, e);
        }
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new DatabaseException("Invalid Firebase Database url specified: " + url);
        }
        if (uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equals("/")) {
            throw new DatabaseException("Specified Database URL '" + url + "' is invalid. It should point to the root "
                    + "of a Firebase Database but it includes a path: " + uri.getPath());
        }
        String normalized = uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        if (uri.getQuery() != null) {
            for (String parameter : uri.getQuery().split("&")) {
                if (parameter.startsWith("ns=")) {
                    normalized += "?" + parameter;
                }
            }
        }
        return normalized;
    }

    RealtimeTree treeFor(List<String> path) {
        return !path.isEmpty() && path.get(0).equals(".info") ? infoTree : tree;
    }

    /**
     * Applies the writes and posts the completion after their events, or keeps it for goOnline.
     */
    void write(Map<List<String>, Object> nodes, Runnable completion) {
        synchronized (RealtimeTree.LOCK) {
            tree.write(nodes);
            if (online) {
                // The completion is posted as soon as the tree has changed, with no server round
                // trip, whereas Firebase completes a write only once its server has acknowledged
                // it.
                RealtimeTree.post(completion);
            } else {
                pendingCompletions.add(completion);
            }
        }
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        NodeOrder.validatePath(path, true);
        return new DatabaseReference(this, NodeOrder.parsePath(path));
    }

    public void goOnline() {
        synchronized (RealtimeTree.LOCK) {
            if (online) {
                return;
            }
            online = true;
            infoTree.write(Collections.singletonMap(NodeOrder.parsePath(".info/connected"), true));
            for (Runnable completion : pendingCompletions) {
                RealtimeTree.post(completion);
            }
            pendingCompletions.clear();
        }
    }

    public void goOffline() {
        synchronized (RealtimeTree.LOCK) {
            if (!online) {
                return;
            }
            online = false;
            infoTree.write(Collections.singletonMap(NodeOrder.parsePath(".info/connected"), false));
        }
    }

    public void setLogLevel(@NonNull Logger.Level logLevel) {
        // Nothing is logged.
    }

    public void setPersistenceEnabled(boolean isEnabled) {
        // The tree lives in memory for the whole process either way.
    }

    public void setPersistenceCacheSizeBytes(long cacheSizeInBytes) {
        // Out-of-range sizes are refused, but a size that passes is not kept anywhere in this
        // stub, while Firebase uses it to size its on-disk cache.
        if (cacheSizeInBytes < 1024 * 1024) {
            throw new DatabaseException("The minimum cache size must be at least 1MB");
        }
        if (cacheSizeInBytes > 100 * 1024 * 1024) {
            throw new DatabaseException("Firebase Database currently doesn't support a cache size larger than 100MB");
        }
    }
}
