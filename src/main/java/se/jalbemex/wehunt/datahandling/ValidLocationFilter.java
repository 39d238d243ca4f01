/*
 * Same check as AcceptedLocationFilter: casts each element to Location and returns
 * FirebasePositionsManager.isOlderThan48Hours; the int constructor ignores its argument.
 */
package se.jalbemex.wehunt.datahandling;

import android.location.Location;

import java.util.function.Predicate;

public final class ValidLocationFilter implements Predicate
{
	public ValidLocationFilter() {}

	@Override
	public final boolean test(Object object)
	{
		return FirebasePositionsManager.isOlderThan48Hours((Location)object);
	}

	public ValidLocationFilter(int i) {}
}
