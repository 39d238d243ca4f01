/*
 * Persists Serializable objects as files, one file per key, in an app-private directory or the app
 * cache, optionally inside a group subdirectory. A static registry hands out one DiskStore per
 * store name. getStoreDirectory picks the base directory, and resolveFile adds the group folder,
 * creating it on demand, and then the key as the file name. Reads and writes use Java object
 * serialization, either on the caller's thread or on an AsyncTask that reports to an
 * IDiskStoreDelegate in onPostExecute. A failed read deletes the entry, so a corrupted file reads
 * as null once and is then gone.
 */
package com.briririx.connect.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class DiskStore {
    public static final String defaultStoreName = "DiskStore";
    public static final String cacheStoreName = "cache";

    /**
     * Registry of store instances by name, created lazily by the synchronized factory methods
     * below. The constructor is public, so instances built directly are not recorded here.
     */
    public static HashMap<String, DiskStore> stores;

    /**
     * Returns the shared store whose name makes getStoreDirectory choose the app cache directory,
     * creating and registering it on the first call.
     */
    public synchronized static DiskStore cacheInstance()
    {
        if (stores == null)
        {
            stores = new HashMap<>();
        }

        if (stores.get(cacheStoreName) == null)
        {
            stores.put(cacheStoreName, new DiskStore(cacheStoreName));
        }

        return stores.get(cacheStoreName);
    }
    
    /**
     * Same lazy pattern as cacheInstance, for the store named defaultStoreName, which lives in a
     * private app directory.
     */
    public synchronized static DiskStore defaultStore()
    {
        if (stores == null)
        {
            stores = new HashMap<>();
        }
        
        if (stores.get(defaultStoreName) == null)
        {
            stores.put(defaultStoreName, new DiskStore(defaultStoreName));
        }
        
        return stores.get(defaultStoreName);
    }
    
    public synchronized static DiskStore store(String storeName)
    {
        if (stores == null)
        {
            stores = new HashMap<>();
        }
        
        // Rejects null and the cache store's name, so the cache instance is reachable only through
        // cacheInstance.
        if (storeName == null || storeName.equals(cacheStoreName) || storeName.equals(cacheStoreName))
        {
            throw new IllegalArgumentException("StoreName was null or a reserved storename");
        }
        
        if (stores.get(storeName) == null)
        {
            stores.put(storeName,new DiskStore(storeName));
        }
        
        return stores.get(storeName);
    }
    
    public final String storeName;
    
    public DiskStore(String storeNameP)
    {
        storeName = storeNameP;
    }

    /**
     * Works depth-first: children are deleted before their directory because File.delete removes
     * only empty directories. Results of delete are ignored, so a failure leaves the file in place
     * without notice.
     */
    public final void deleteRecursively(final File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);

        fileOrDirectory.delete();
    }

    /**
     * Deletes a whole group folder with its contents. A null group does nothing rather than wiping
     * the store root. With async true the call returns at once and the deletion runs on an
     * AsyncTask.
     */
    public void clearCacheForGroup(String storeGroup, Context context, boolean async) {
        File storeDirectory = getStoreDirectory(context);
        if (storeGroup != null) {
            File groupDirectory = new File(storeDirectory, storeGroup);
            if (async) {
                deleteAsync(groupDirectory);
            } else {
                deleteRecursively(groupDirectory);
            }
        }
    }

    /**
     * A null group throws here. Only the group's direct children are deleted, and then the folder
     * itself; a missing group does nothing.
     */
    public void clearStore(String storeGroup, Context context) {
        if (storeGroup == null) {
            throw new NullPointerException("storeGroup must not be null");
        }

        File storeDirectory = getStoreDirectory(context);
        File groupDirectory = new File(storeDirectory, storeGroup);
        if (groupDirectory.exists() && groupDirectory.isDirectory()) {
            for (File child : groupDirectory.listFiles()) {
                child.delete();
            }
            groupDirectory.delete();
        }
    }

    /**
     * Runs deleteRecursively off the calling thread, with no completion callback.
     */
    public final void deleteAsync(final File toDelete) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                deleteRecursively(toDelete);
                return null;
            }
        }.execute((Void[]) null);
    }

    /**
     * Only the cache store maps to Context.getCacheDir. Every other name gets its own directory
     * from Context.getDir, which Android creates if it is missing.
     */
    public final File getStoreDirectory(Context device) {
        File baseDirectory;
        if (storeName.equals(cacheStoreName)) {
            baseDirectory = device.getCacheDir();
        } else {
            baseDirectory = device.getDir(storeName, Context.MODE_PRIVATE);
        }
        return baseDirectory;
    }

    /**
     * Builds the file for a key, e.g. key "user" in group "profile" becomes the store directory
     * plus profile/user. The group folder is created here if absent, so callers that only read
     * still create it.
     */
    public final File resolveFile(String key, String storeGroup, Context device) {
        File baseDirectory = getStoreDirectory(device);
        if (storeGroup != null) {
            File newBaseDir = new File(baseDirectory,storeGroup);
            if (!newBaseDir.exists()) {
                newBaseDir.mkdir();
            }
            baseDirectory = newBaseDir;
        }
        return new File(baseDirectory, key);
    }

    /**
     * Overloads without a group, so the key sits directly in the store directory.
     */
    public Object getFromStore(String key, Context context) {
        return getFromStore(key, null, context);
    }

    public void removeFromStore(String key, Context context) {
        removeFromStore(key, null, context);
    }

    /**
     * Writes on the calling thread and lets IOException reach the caller, whereas the async store
     * reports through the delegate. An existing file for the key is overwritten.
     */
    public void storeSynchronous(Serializable store, String key, String storeGroup, Context context)
            throws IOException {
        File file = resolveFile(key, storeGroup, context);
        ObjectOutputStream oos = null;
        try (FileOutputStream fos = new FileOutputStream(file)) {
            oos = new ObjectOutputStream(fos);
            oos.writeObject(store);
        } finally {
            // The object stream is closed after the file stream; errors on this close are ignored
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Callbacks are called from onPostExecute, so they run on the main thread: readFromStore for
     * async reads, and the two save methods for async stores.
     */
    public interface IDiskStoreDelegate {
        void readFromStore(Serializable obj);

        void saveSuccessful();

        void saveFailed();
    }

    /**
     * Async read that always uses the top-level store, with no group. The delegate gets null when
     * the file is missing or unreadable.
     */
    public void getFromStore(String key, Context context, IDiskStoreDelegate delegate) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            Serializable result;

            @Override
            protected Void doInBackground(Void... params) {
                result = getFromStore(key, null, context);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (delegate != null)
                    delegate.readFromStore(result);
            }
        };
        task.execute((Void[]) null);
    }

    /**
     * Builds the same path as resolveFile but does not create the group folder, so removing from a
     * missing group leaves no empty folder behind.
     */
    public void removeFromStore(String key, String storeGroup, Context context) {
        File baseDir = getStoreDirectory(context);
        File toDelete = baseDir;
        if (storeGroup != null)
            toDelete = new File(baseDir, storeGroup);
        File file = new File(toDelete, key);
        file.delete();
    }

    /**
     * Returns null for a missing file. Any exception while opening or deserializing, such as a
     * stored class that no longer matches, deletes the file and also returns null.
     */
    public Serializable getFromStore(String key, String storeGroup, Context context) {
        File file = resolveFile(key, storeGroup, context);
        long startExecutionTime = SystemClock.uptimeMillis();
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream ois = null;
        try {
            try (FileInputStream fis = new FileInputStream(file)) {
                ois = new ObjectInputStream(fis);
                HLog.d("DiskStore->get",
                        "(" + key + "," + storeGroup + ") : Took " + (SystemClock.uptimeMillis() - startExecutionTime) + "  ms");
                return (Serializable) ois.readObject();
            }
        } catch (Exception c) {
            // Unreadable entries are removed from the store
            c.printStackTrace();
            removeFromStore(key, storeGroup, context);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Reached only after a failed read; the logged time includes the removal.
        HLog.d("DiskStore->getFromCache",
                "(" + key + "," + storeGroup + ") : Took " + (SystemClock.uptimeMillis() - startExecutionTime) + "  ms (incl remove)");
        return null;
    }

    /**
     * Async store without a group.
     */
    public void store(Serializable content, final String key, final Context context, final IDiskStoreDelegate delegate) {
        store(content, key, null, context, delegate);
    }

    /**
     * Serializes on a background AsyncTask. saved is set in doInBackground and read in
     * onPostExecute, which AsyncTask runs afterwards, so the delegate sees the outcome. Errors are
     * printed and turned into saveFailed rather than thrown.
     */
    public void store(final Serializable content, final String key, final String storeGroup, final Context context, final IDiskStoreDelegate delegate) {
        AsyncTask<Void, Void, Void> storeTask = new AsyncTask<Void, Void, Void>() {
            boolean saved;

            // Same steps as the outer resolveFile, so the group folder is created on the
            // background thread before the write.
            public final File resolveFile(String key, String storeGroup, Context device) {
                File baseDirectory = getStoreDirectory(device);
                if (storeGroup != null) {
                    File newBaseDir = new File(baseDirectory,storeGroup);
                    if (!newBaseDir.exists()) {
                        newBaseDir.mkdir();
                    }
                    baseDirectory = newBaseDir;
                }
                return new File(baseDirectory, key);
            }

            @Override
            protected Void doInBackground(Void... params) {
                File file = resolveFile(key, storeGroup, context);
                ObjectOutputStream oos = null;
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    oos = new ObjectOutputStream(fos);
                    oos.writeObject(content);
                    saved = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    saved = false;
                } finally {
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (delegate != null) {
                    if (saved)
                        delegate.saveSuccessful();
                    else
                        delegate.saveFailed();
                }
            }
        };
        storeTask.execute((Void[]) null);
    }
}
