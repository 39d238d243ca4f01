/*
 * Maps an int to whatever TrackerConfigsActivity.newStringArray returns for it; the int
 * constructor ignores its argument.
 */
package se.jalbemex.wehunt.devices;

import java.util.function.IntFunction;

/**
 * {@link IntFunction} delegating to {@link TrackerConfigsActivity}.
 */
public final class TrackerConfigsIntMapper implements IntFunction {
    public TrackerConfigsIntMapper() {}

    @Override
    public final Object apply(int i) {
        return TrackerConfigsActivity.newStringArray(i);
    }

    public TrackerConfigsIntMapper(int i) {}
}
