/*
 * A bounded pool of reusable resources made by a provider. tryToGetFreeResource marks the first
 * unused entry as in use, or creates a new entry while fewer than maxSize exist. returnResource
 * finds the entry by identity, frees it and has the provider reset the resource. Handing out,
 * returning and listing all synchronize on the pool.
 */
package com.briririx.lmmap;

import java.util.ArrayList;
import java.util.List;

public class ResourcePool<T> {

	public interface ResourceProvider<T> {
		public T createResource();

		public void resetResource(T resource);

	}

	public static class PoolEntry<T> {
		public boolean inUse;
		public T resource;
	}

	public ResourceProvider<T> provider;

	public List<PoolEntry<T>> entries;

	public final int maxSize;

	public ResourcePool(ResourceProvider<T> provider, int maxSize) {
		super();
		this.provider = provider;
		this.maxSize = maxSize;
		entries = new ArrayList<PoolEntry<T>>();
	}

	public void cleanUp() {
		if (entries != null) {
			entries.clear();
			entries = null;
		}
		provider = null;
	}

	public List<T> getResourcesInPool() {
		synchronized (this) {
			List<T> resources = new ArrayList<T>();
			for (PoolEntry<T> entry : entries) {
				resources.add(entry.resource);
			}
			return resources;
		}
	}

	/**
	 * A resource that did not come from this pool is ignored and not reset.
	 */
	public void returnResource(T resource) {
		synchronized (this) {
			for (PoolEntry<T> entry : entries) {
				if (entry.resource == resource) {
					entry.inUse = false;
					provider.resetResource(resource);
					break;
				}
			}
		}
	}

	public T tryToGetFreeResource() {
		synchronized (this) {
			T freeResource = null;
			for (PoolEntry<T> entry : entries) {
				if (!entry.inUse) {
					entry.inUse = true;
					freeResource = entry.resource;
					break;

				}
			}
			// Resources are created only here and only on demand. Example: with maxSize 2 and both
			// entries in use, the call returns null.
			if (freeResource == null && entries.size() < maxSize) {
				PoolEntry<T> newEntry = new PoolEntry<T>();
				entries.add(newEntry);
				newEntry.resource = provider.createResource();
				newEntry.inUse = true;
				freeResource = newEntry.resource;
			}
			return freeResource;
		}
	}
}
