package se.jalbemex.wehunt.devices;

import java.util.function.IntFunction;

/**
 * {@link IntFunction} returning a new {@code String[]} of the given length.
 */
public final class StringArrayAllocator implements IntFunction {
    public StringArrayAllocator() {}

    @Override
    public final Object apply(int i) {
        // Same result as StringArrayFactory. The int constructor ignores its argument.
        return new String[i];
    }

    public StringArrayAllocator(int i) {}
}
