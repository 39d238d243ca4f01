/*
 * Persists Serializable objects with Java serialization as files under the app's cache directory,
 * optionally inside a one-level subdirectory named by a cache group. Reads and writes come in
 * synchronous forms and in AsyncTask forms whose results reach an IDiskCacheDelegate in
 * onPostExecute on the main thread. Entries are keyed only by file name, so storing under an
 * existing name overwrites it, and a file that fails to deserialize is deleted on read. Callers
 * share one lazily created instance through instance().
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

public class DiskCache {

	public static DiskCache sharedInstance;

	/**
	 * Lazily creates the shared instance; it is synchronized so concurrent first calls get the
	 * same object.
	 */
	public static synchronized DiskCache instance() {
		if(sharedInstance == null) {
			sharedInstance = new DiskCache();
		}
		return sharedInstance;
	}

	/**
	 * Returns the entry's file path and creates the group directory if needed; mkdir makes only
	 * the last level, so a group such as "a/b" needs "a" to exist.
	 */
	public final File getCacheFile(String cacheName,String cacheGroup,Context context) {
		File cacheDir = context.getCacheDir();
		if(cacheGroup != null) {
			cacheDir = new File(cacheDir,cacheGroup);
			if(!cacheDir.exists()) {
				cacheDir.mkdir();
			}
		}

		return new File(cacheDir,cacheName);
	}


	/**
	 * Deletes each file in the group directory, then the directory itself. A group that does not
	 * exist is left alone, and a null group throws NullPointerException.
	 */
	public void clearCache(String cacheGroup,Context context) {
		if(cacheGroup == null) {
			throw new NullPointerException("cacheGroup must not be null");
		}

		File cacheDir = context.getCacheDir();
		File groupDir = new File(cacheDir,cacheGroup);
		if(groupDir.exists() && groupDir.isDirectory()) {
			File[] contents = groupDir.listFiles();

			for(File f : contents) {
				f.delete();
			}

			groupDir.delete();
		}

	}



	/**
	 * Root-level variants: each passes a null group, so the file sits directly in the cache
	 * directory.
	 */
	public Object getFromCache(String cacheName,Context context) {
		return getFromCache(cacheName, null, context);
	}

	public void removeFromCache(String cacheName,Context context) {
		removeFromCache(cacheName, null, context);
	}

	public void storeInCache(Serializable object, String cacheName,Context context, IDiskCacheDelegate delegate) {
		storeInCache(object, cacheName, null, context, delegate);
	}

	/**
	 * Writes on the calling thread and lets IOException reach the caller. The file is created or
	 * truncated before writing, so a failed write can leave a partial entry that a later read will
	 * delete.
	 */
	public void storeSynchronousInCache(final Serializable object, final String cacheName, final String cacheGroup,final Context context) throws IOException {

		File cacheFile = getCacheFile(cacheName, cacheGroup, context);

		ObjectOutputStream oos = null;
		try {
			try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
				oos = new ObjectOutputStream(fos);
				oos.writeObject(object);
			}
		} finally {
			try {
				if(oos != null) {
					oos.close();
				}
			} catch(Exception e) {

			}
		}

	}

	/**
	 * Reads a root-level entry on a background thread and hands the result to the delegate on the
	 * main thread; the result is null when the file is missing or unreadable, and with a null
	 * delegate it goes unused.
	 */
	public void getFromCache(String cacheName,Context context,IDiskCacheDelegate delegate) {
		AsyncTask<Void, Void, Void> fetchInBackground = new AsyncTask<Void,Void,Void>() {
			Serializable o = null;
			@Override
			protected Void doInBackground(Void... params) {
				o = getFromCache(cacheName, null, context);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(delegate != null) {
					delegate.readFromCache(o);
				}
			}
		};

		fetchInBackground.execute((Void)null);
	}

	/**
	 * Computes the path without creating the group directory; deleting a missing file has no
	 * effect.
	 */
	public void removeFromCache(String cacheName,String cacheGroup,Context context) {
		File cacheDir = context.getCacheDir();
		if(cacheGroup != null) {
			cacheDir = new File(cacheDir,cacheGroup);
		}

		File cacheFile = new File(cacheDir,cacheName);
		cacheFile.delete();
	}
	
	/**
	 * Copies the arguments into finals for the anonymous task. saveFailed is reported for any
	 * exception while opening or writing, and saveSuccessful only after writeObject returns.
	 */
	public void storeInCache(Serializable object ,String cacheName,String cacheGroup,Context context,IDiskCacheDelegate delegate) {

		final Serializable objectToCache = object;

		final Context finalContext = context;

		final String finalCacheGroup = cacheGroup;

		final String finalCacheName = cacheName;

		final IDiskCacheDelegate finalDelegate = delegate;

		AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
			boolean saveSucceeded = false;

			@Override
			protected Void doInBackground(Void... params) {

				File cacheFile = getCacheFile(finalCacheName, finalCacheGroup, finalContext);

				ObjectOutputStream oos = null;

				try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
					oos = new ObjectOutputStream(fos);

					oos.writeObject(objectToCache);

					saveSucceeded = true;

				} catch(Exception e) {
					saveSucceeded = false;
					e.printStackTrace();
				} finally {
					try {
						if(oos != null) {
							oos.close();
						}
					} catch(Exception e) {

					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(finalDelegate != null) {
					if(saveSucceeded) {
						finalDelegate.saveSuccessful();
					} else {
						finalDelegate.saveFailed();
					}
				}
			}

			// Same path rules as the outer getCacheFile.
			private File getCacheFile(String cacheName,String cacheGroup,Context context) {
				File cacheDir = context.getCacheDir();
				if(cacheGroup != null) {
					cacheDir = new File(cacheDir,cacheGroup);
					if(!cacheDir.exists()) {
						cacheDir.mkdir();
					}
				}

				return new File(cacheDir,cacheName);
			}

		};

		saveTask.execute((Void)null);

	}
	/**
	 * Returns null when the file is missing or cannot be read back. The first logged time covers
	 * only opening the file and reading the stream header, since it is taken before readObject.
	 */
	public Serializable getFromCache(String cacheName,String cacheGroup,Context context) {

		File cacheFile = getCacheFile(cacheName, cacheGroup, context);

		long start = SystemClock.uptimeMillis();

		if(cacheFile.exists()) {
			ObjectInputStream gis = null;
			try {
				try (FileInputStream fis = new FileInputStream(cacheFile)) {
					gis = new ObjectInputStream(fis);

					String group = "DiskCache->getFromCache";
					String logString = "("+cacheName+","+cacheGroup+") : Took "+(SystemClock.uptimeMillis()-start)+"  ms";
					HLog.d(group, logString);

					Object retVal = gis.readObject();

					return (Serializable) retVal;
				}
			} catch(Exception e) {
				e.printStackTrace();

				// An unreadable cache entry is removed
				this.removeFromCache(cacheName, cacheGroup, context);
				String group = "DiskCache->getFromCache";
				String logString = "("+cacheName+","+cacheGroup+") : Took "+(SystemClock.uptimeMillis()-start)+"  ms (incl remove)";
				HLog.d(group, logString);

				return null;
			} finally {
				try {
					if(gis != null) {
						gis.close();
					}
				} catch(Exception e) {

				}
			}
		}

		return null;
	}

	/**
	 * Callbacks for the asynchronous methods: readFromCache for getFromCache with a delegate, and
	 * saveSuccessful or saveFailed for storeInCache.
	 */
	public interface IDiskCacheDelegate {
		void readFromCache(Serializable object);
		void saveSuccessful();
		void saveFailed();


	}

}
