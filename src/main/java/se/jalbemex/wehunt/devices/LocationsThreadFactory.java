/*
 * Thread factory that creates every thread through LocationsCache.newCacheThread, so executors
 * built with it get threads from that method.
 */
package se.jalbemex.wehunt.devices;

import java.util.concurrent.ThreadFactory;

public final class LocationsThreadFactory implements ThreadFactory
{
	@Override
	public final Thread newThread( Runnable runnable )
	{
		return LocationsCache.newCacheThread( runnable );
	}
}
