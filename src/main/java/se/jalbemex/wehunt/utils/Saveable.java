package se.jalbemex.wehunt.utils;

import android.os.Bundle;

/**
 * Implementations should read back exactly the keys they wrote. The bundle may be shared with
 * other savers, so keys must not clash.
 */
public interface Saveable {
    /**
     * Save any instance state to the given bundle
     * @param outState The bundle to put the data in, to get it back later with {@link #restoreInstanceState(Bundle)}
     */
    void saveInstanceState(Bundle outState);

    /**
     * Restores the state saved by {@link #saveInstanceState(Bundle)}, passed to the object when a new instance is constructed
     *
     * @param savedInstanceState The state to restore
     */
    void restoreInstanceState(Bundle savedInstanceState);
}
