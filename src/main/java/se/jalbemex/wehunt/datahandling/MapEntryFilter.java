/*
 * Predicate that casts each element to Map.Entry and returns
 * FirebasePositionsManager.isEmptyPositionSet for it; the int constructor ignores its argument.
 */
package se.jalbemex.wehunt.datahandling;

import java.util.Map;
import java.util.function.Predicate;

public final class MapEntryFilter implements Predicate
{
	public MapEntryFilter() {}

	@Override
	public final boolean test(Object object)
	{
		return FirebasePositionsManager.isEmptyPositionSet((Map.Entry)object);
	}

	public MapEntryFilter(int i) {}
}
