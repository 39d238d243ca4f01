/*
 * Casts each tested object to ConfigPojo.Setting and delegates to
 * TrackerConfigsActivity.isTrackingIntervalSetting; the int constructor ignores its argument.
 */
package se.jalbemex.wehunt.devices;

import java.util.function.Predicate;

/**
 * {@link Predicate} over {@link ConfigPojo.Setting} values.
 */
public final class TrackerSettingPredicate implements Predicate {
    public TrackerSettingPredicate() {}

    @Override
    public final boolean test(Object obj) {
        return TrackerConfigsActivity.isTrackingIntervalSetting((ConfigPojo.Setting) obj);
    }

    public TrackerSettingPredicate(int i) {}
}
