/*
 * Saves the state of a fixed list of Saveable objects, here only the subscription manager, into
 * one nested bundle stored under "global-state", and restores them from it. Every saver writes
 * into and reads from that same nested bundle, so their keys must not clash.
 */
package se.jalbemex.wehunt.utils;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import se.jalbemex.wehunt.billing.SubscriptionManager;

public class StateSaver implements Saveable {
    public final List<? extends Saveable> savers;
    public StateSaver(SubscriptionManager subscriptionManager) {
        this.savers = Arrays.asList(subscriptionManager);
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        // A null bundle, as on a fresh start, and a missing "global-state" entry both leave every
        // saver untouched.
        if (savedInstanceState == null)
            return;
        Bundle state = savedInstanceState.getBundle("global-state");
        if (state != null)
        {
            for (Saveable s : savers) {
                s.restoreInstanceState(state);
            }
        }
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        Bundle state = new Bundle();
        for (Saveable s : savers) {
            s.saveInstanceState(state);
        }
        outState.putBundle("global-state", state);
    }
}
