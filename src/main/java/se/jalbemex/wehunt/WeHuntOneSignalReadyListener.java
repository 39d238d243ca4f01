/*
 * Stateless callback that WeHuntApplication.onCreate hands to OneSignalManager.instance; each
 * ready call is passed on to WeHuntApplication.onOneSignalReady.
 */
package se.jalbemex.wehunt;

import se.jalbemex.wehunt.onesignal.OneSignalInitListener;
import se.jalbemex.wehunt.onesignal.OneSignalManager;

public final class WeHuntOneSignalReadyListener
        implements OneSignalInitListener {
    public WeHuntOneSignalReadyListener() {
    }

    public WeHuntOneSignalReadyListener(int i) {
    }

    @Override
    public final void ready(OneSignalManager oneSignalManager) {
        WeHuntApplication.onOneSignalReady(oneSignalManager);
    }
}
