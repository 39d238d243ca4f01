// Part of the replacement of Firebase's Firestore for this build: the documents of one project by
// path, with their snapshot listeners. Values are stored as Firestore returns them (Long for whole
// numbers, Double, String, Boolean, Map, List).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FirestoreStore {
    private static final Map<String, FirestoreStore> BY_PROJECT = new HashMap<>();

    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<Listening> listeners = new ArrayList<>();

    private static final class Listening {
        final EventListener<DocumentSnapshot> listener;
        volatile boolean removed;

        Listening(DocumentReference reference, EventListener<DocumentSnapshot> listener) {
            this.listener = listener;
        }
    }

    static FirestoreStore forProject(String project) {
        synchronized (BY_PROJECT) {
            FirestoreStore store = BY_PROJECT.get(project);
            if (store == null) {
                store = new FirestoreStore();
                BY_PROJECT.put(project, store);
            }
            return store;
        }
    }

    /**
     * Joins and checks a path: collections have an odd number of segments, documents an even one.
     */
    static String join(String base, String relative, boolean collection) {
        String path = base.isEmpty() ? relative : base + "/" + relative;
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        if ((segments.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " reference. "
                    + (collection ? "Collection" : "Document") + " references must have an "
                    + (collection ? "odd" : "even") + " number of segments, but " + path + " has " + segments.length);
        }
        return path;
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }

    synchronized DocumentSnapshot snapshot(DocumentReference reference) {
        Map<String, Object> data = documents.get(reference.getPath());
        return new DocumentSnapshot(reference, data);
    }

    synchronized ListenerRegistration listen(DocumentReference reference, EventListener<DocumentSnapshot> listener) {
        Listening listening = new Listening(reference, listener);
        listeners.add(listening);
        deliver(listening, snapshot(reference));
        return () -> {
            synchronized (FirestoreStore.this) {
                listening.removed = true;
                listeners.remove(listening);
            }
        };
    }

    private static void deliver(Listening listening, DocumentSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!listening.removed) {
                listening.listener.onEvent(snapshot, null);
            }
        });
    }
}
