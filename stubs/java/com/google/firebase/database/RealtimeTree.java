// Part of the replacement of Firebase's Realtime Database for this build: one in-memory tree (per
// database URL, and one for each database's .info) with the listeners registered on it. A write
// replaces the nodes along its paths and, for every listener whose location it touches, compares
// what the listener's query yields before and after; the resulting value and child events are
// posted to the main looper in write order.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class RealtimeTree {
    static final Object LOCK = new Object();
    private static final Map<String, RealtimeTree> BY_URL = new HashMap<>();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    RealtimeTree(Object root) {
        this.root = root;
    }

    static RealtimeTree forUrl(String url) {
        synchronized (LOCK) {
            RealtimeTree tree = BY_URL.get(url);
            if (tree == null) {
                tree = new RealtimeTree(null);
                BY_URL.put(url, tree);
            }
            return tree;
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    Object read(List<String> path) {
        synchronized (LOCK) {
            return NodeOrder.getAt(root, path);
        }
    }

    /**
     * Applies all writes (absolute path to node; null deletes) as one change.
     */
    void write(Map<List<String>, Object> writes) {
        synchronized (LOCK) {
            for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
                root = setAt(root, write.getKey(), 0, write.getValue());
            }
            List<Runnable> events = new ArrayList<>();
            for (Registration registration : registrations) {
                if (!registration.once && touches(registration.query.path, writes.keySet())) {
                    registration.update(NodeOrder.getAt(root, registration.query.path), events);
                }
            }
            postAll(events);
        }
    }

    void add(Registration registration) {
        synchronized (LOCK) {
            registrations.add(registration);
            List<Runnable> events = new ArrayList<>();
            registration.start(NodeOrder.getAt(root, registration.query.path), events);
            postAll(events);
        }
    }

    /**
     * Removes the listener from the query, or from every query at the location when the query
     * is the plain reference.
     */
    void remove(Query query, Object listener) {
        synchronized (LOCK) {
            for (Registration registration : new ArrayList<>(registrations)) {
                if (registration.listener() == listener && registration.query.database == query.database
                        && registration.query.path.equals(query.path)
                        && (query.params.isDefault() || registration.query.params.equals(query.params))) {
                    registration.removed = true;
                    registrations.remove(registration);
                }
            }
        }
    }

    private static void postAll(List<Runnable> events) {
        if (!events.isEmpty()) {
            post(() -> {
                for (Runnable event : events) {
                    event.run();
                }
            });
        }
    }

    private static boolean touches(List<String> location, Collection<List<String>> writes) {
        for (List<String> write : writes) {
            if (NodeOrder.isPrefix(write, location) || NodeOrder.isPrefix(location, write)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(NodeOrder.KEYS);
        String key = path.get(depth);
        Object child = setAt(copy.get(key), path, depth + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * A listener on a query, with what the query yielded when its events were last computed.
     */
    final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        volatile boolean removed;
        private Object lastValue;
        private List<Map.Entry<String, Object>> lastChildren;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }

        Object listener() {
            return valueListener != null ? valueListener : childListener;
        }

        Object valueOf(Object node) {
            if (query.params.isDefault()) {
                return node;
            }
            TreeMap<String, Object> filtered = new TreeMap<>(NodeOrder.KEYS);
            for (Map.Entry<String, Object> child : query.params.view(node)) {
                filtered.put(child.getKey(), child.getValue());
            }
            return filtered.isEmpty() ? null : filtered;
        }

        void start(Object node, List<Runnable> events) {
            if (valueListener != null) {
                lastValue = valueOf(node);
                DataSnapshot snapshot = new DataSnapshot(query.getRef(), lastValue, query.params);
                events.add(() -> {
                    if (once) {
                        synchronized (LOCK) {
                            if (removed) {
                                return;
                            }
                            removed = true;
                            registrations.remove(this);
                        }
                    } else if (removed) {
                        return;
                    }
                    valueListener.onDataChange(snapshot);
                });
            } else {
                lastChildren = query.params.view(node);
                diffChildren(new ArrayList<>(), lastChildren, events);
            }
        }

        /**
         * A registration only ever dispatches data events: nothing in it calls onCancelled,
         * whereas Firebase cancels a listener whose read the security rules deny.
         */
        void update(Object node, List<Runnable> events) {
            if (valueListener != null) {
                Object value = valueOf(node);
                if (!Objects.equals(value, lastValue)) {
                    lastValue = value;
                    DataSnapshot snapshot = new DataSnapshot(query.getRef(), value, query.params);
                    events.add(() -> {
                        if (!removed) {
                            valueListener.onDataChange(snapshot);
                        }
                    });
                }
            } else {
                List<Map.Entry<String, Object>> children = query.params.view(node);
                diffChildren(lastChildren, children, events);
                lastChildren = children;
            }
        }

        /**
         * Removed children first, then added, moved (its order value changed) and changed ones,
         * each with the key before it in the new order.
         */
        private void diffChildren(List<Map.Entry<String, Object>> before, List<Map.Entry<String, Object>> after,
                List<Runnable> events) {
            Map<String, Object> old = new LinkedHashMap<>();
            for (Map.Entry<String, Object> child : before) {
                old.put(child.getKey(), child.getValue());
            }
            Map<String, Object> current = new HashMap<>();
            Map<String, String> previous = new HashMap<>();
            String previousKey = null;
            for (Map.Entry<String, Object> child : after) {
                current.put(child.getKey(), child.getValue());
                previous.put(child.getKey(), previousKey);
                previousKey = child.getKey();
            }
            for (Map.Entry<String, Object> child : old.entrySet()) {
                if (!current.containsKey(child.getKey())) {
                    DataSnapshot snapshot = childSnapshot(child.getKey(), child.getValue());
                    events.add(() -> {
                        if (!removed) {
                            childListener.onChildRemoved(snapshot);
                        }
                    });
                }
            }
            for (Map.Entry<String, Object> child : after) {
                if (!old.containsKey(child.getKey())) {
                    DataSnapshot snapshot = childSnapshot(child.getKey(), child.getValue());
                    String previousName = previous.get(child.getKey());
                    events.add(() -> {
                        if (!removed) {
                            childListener.onChildAdded(snapshot, previousName);
                        }
                    });
                }
            }
            List<Map.Entry<String, Object>> changed = new ArrayList<>();
            for (Map.Entry<String, Object> child : after) {
                if (old.containsKey(child.getKey()) && !Objects.equals(old.get(child.getKey()), child.getValue())) {
                    changed.add(child);
                }
            }
            QueryParams params = query.params;
            for (Map.Entry<String, Object> child : changed) {
                String key = child.getKey();
                if ((params.index == QueryParams.BY_CHILD || params.index == QueryParams.BY_VALUE)
                        && NodeOrder.compareValues(params.indexValue(key, old.get(key)), params.indexValue(key, child.getValue())) != 0) {
                    DataSnapshot snapshot = childSnapshot(key, child.getValue());
                    String previousName = previous.get(key);
                    events.add(() -> {
                        if (!removed) {
                            childListener.onChildMoved(snapshot, previousName);
                        }
                    });
                }
            }
            for (Map.Entry<String, Object> child : changed) {
                DataSnapshot snapshot = childSnapshot(child.getKey(), child.getValue());
                String previousName = previous.get(child.getKey());
                events.add(() -> {
                    if (!removed) {
                        childListener.onChildChanged(snapshot, previousName);
                    }
                });
            }
        }

        private DataSnapshot childSnapshot(String key, Object node) {
            List<String> childPath = new ArrayList<>(query.path);
            childPath.add(key);
            return new DataSnapshot(new DatabaseReference(query.database, childPath), node, QueryParams.DEFAULT);
        }
    }
}
