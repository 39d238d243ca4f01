/*
 * Predicate over Location elements that casts each one to Location and returns
 * FirebasePositionsManager.isOlderThan48Hours for it; the int constructor ignores its argument.
 */
package se.jalbemex.wehunt.datahandling;

import android.location.Location;

import java.util.function.Predicate;

public final class AcceptedLocationFilter implements Predicate
{
	public AcceptedLocationFilter() {}

	@Override
	public final boolean test(Object object)
	{
		return FirebasePositionsManager.isOlderThan48Hours((Location)object);
	}

	public AcceptedLocationFilter(int i) {}
}
