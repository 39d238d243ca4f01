/*
 * Replacement of badoo's com.badoo.mobile.util.WeakHandler for this build: an android.os.Handler on
 * the creating thread's looper. The WeakHandler holds each posted Runnable strongly, while the
 * Handler's queue holds only a wrapper that refers to it weakly, so a pending post does not keep
 * its Runnable (and what that refers to) alive once the WeakHandler is gone. Removing a Runnable
 * cancels every pending post of it; removeCallbacksAndMessages(null) cancels all.
 */
package com.badoo.mobile.util;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WeakHandler {

    private final Handler handler = new Handler();
    private final List<Entry> pending = new ArrayList<>();

    public final boolean post(Runnable runnable) {
        return handler.post(add(runnable));
    }

    public final boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(add(runnable), delayMillis);
    }

    public final void removeCallbacks(Runnable runnable) {
        synchronized (pending) {
            for (int i = pending.size() - 1; i >= 0; i--) {
                Entry entry = pending.get(i);
                if (entry.runnable == runnable) {
                    pending.remove(i);
                    handler.removeCallbacks(entry.wrapper);
                }
            }
        }
    }

    /**
     * With a null token every pending Runnable and message is removed.
     */
    public final void removeCallbacksAndMessages(Object token) {
        if (token == null) {
            synchronized (pending) {
                pending.clear();
            }
        }
        handler.removeCallbacksAndMessages(token);
    }

    private Runnable add(Runnable runnable) {
        if (runnable == null) {
            throw new NullPointerException("Runnable can't be null");
        }
        Entry entry = new Entry(pending, runnable);
        synchronized (pending) {
            pending.add(entry);
        }
        return entry.wrapper;
    }

    private static final class Entry {
        final List<Entry> list;
        final Runnable runnable;
        final WeakRunnable wrapper;

        Entry(List<Entry> list, Runnable runnable) {
            this.list = list;
            this.runnable = runnable;
            this.wrapper = new WeakRunnable(this, runnable);
        }
    }

    private static final class WeakRunnable implements Runnable {
        private final WeakReference<Entry> entry;
        private final WeakReference<Runnable> target;

        WeakRunnable(Entry entry, Runnable runnable) {
            this.entry = new WeakReference<>(entry);
            this.target = new WeakReference<>(runnable);
        }

        @Override
        public void run() {
            Runnable runnable = target.get();
            Entry owner = entry.get();
            if (owner != null) {
                synchronized (owner.list) {
                    owner.list.remove(owner);
                }
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
