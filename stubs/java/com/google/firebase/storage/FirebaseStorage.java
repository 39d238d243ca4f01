// Replacement of Firebase's com.google.firebase.storage.FirebaseStorage for this build: a bucket
// of objects kept in memory for the whole process (one per bucket name, shared by every instance
// that names it), reached through StorageReference.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static final Map<String, FirebaseStorage> INSTANCES = new HashMap<>();
    private static final Map<String, Map<String, byte[]>> BUCKETS = new HashMap<>();

    private final FirebaseApp app;
    private final String bucket;
    final Map<String, byte[]> objects;

    private FirebaseStorage(FirebaseApp app, String bucket, Map<String, byte[]> objects) {
        this.app = app;
        this.bucket = bucket;
        this.objects = objects;
    }

    @NonNull
    public static FirebaseStorage getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    @NonNull
    public static FirebaseStorage getInstance(@NonNull FirebaseApp app) {
        String bucket = app.getOptions().getStorageBucket();
        if (bucket == null && app.getOptions().getProjectId() != null) {
            bucket = app.getOptions().getProjectId() + ".appspot.com";
        }
        if (bucket == null) {
            return getInstance(app, null);
        }
        return getInstance(app, "gs://" + bucket);
    }

    @NonNull
    public static FirebaseStorage getInstance(@NonNull FirebaseApp app, String url) {
        if (url == null || !url.toLowerCase().startsWith("gs://")) {
            throw new IllegalArgumentException("Please use a gs:// URL for your Firebase Storage bucket.");
        }
        String bucket = Uri.parse(url).getAuthority();
        synchronized (INSTANCES) {
            String key = app.getName() + " " + bucket;
            FirebaseStorage storage = INSTANCES.get(key);
            if (storage == null) {
                Map<String, byte[]> objects = BUCKETS.get(bucket);
                if (objects == null) {
                    objects = new HashMap<>();
                    BUCKETS.put(bucket, objects);
                }
                storage = new FirebaseStorage(app, bucket, objects);
                INSTANCES.put(key, storage);
            }
            return storage;
        }
    }

    @NonNull
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    @NonNull
    public FirebaseApp getApp() {
        return app;
    }

    String getBucket() {
        return bucket;
    }
}
