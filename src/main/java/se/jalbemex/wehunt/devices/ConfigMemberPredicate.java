package se.jalbemex.wehunt.devices;

import java.util.function.Predicate;

/**
 * A {@code Predicate} over {@link ConfigPojo.Member} entries that delegates the check
 * to {@link TrackerConfigsActivity}.
 */
public final class ConfigMemberPredicate implements Predicate<ConfigPojo.Member>
{
	@Override
	public boolean test(ConfigPojo.Member obj)
	{
		// Holds no state, so one instance can be shared between filters.
		return TrackerConfigsActivity.isIntervalMember(obj);
	}
}
