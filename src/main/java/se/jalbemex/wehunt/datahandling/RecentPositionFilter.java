/*
 * Predicate that casts each element to Location and calls FirebasePositionsManager.isOlderThanBy
 * with the stored sinceMillis and a fixed 300000 ms, which is five minutes.
 */
package se.jalbemex.wehunt.datahandling;

import android.location.Location;

import java.util.function.Predicate;

public final class RecentPositionFilter implements Predicate
{
	public final long sinceMillis;
	public final long maxAgeMillis;

	public RecentPositionFilter(long sinceMillis, long maxAgeMillis)
	{
		this.sinceMillis = sinceMillis;
		this.maxAgeMillis = maxAgeMillis;
	}

	@Override
	public final boolean test(Object object)
	{
		// The second argument is the literal 300000, not the maxAgeMillis field.
		return FirebasePositionsManager.isOlderThanBy(sinceMillis, 300000L, (Location) object);
	}
}
