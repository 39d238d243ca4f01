package se.jalbemex.wehunt.devices;

import java.util.function.IntFunction;

/**
 * {@link IntFunction} returning a new {@code String[]} of the given length.
 */
public final class StringArrayFactory implements IntFunction {
    public StringArrayFactory() {}

    @Override
    public final Object apply(int i) {
        // The interface is raw, so callers receive Object and cast to String[].
        return new String[i];
    }

    public StringArrayFactory(int i) {}
}
