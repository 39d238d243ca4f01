/*
 * OneSignal init callback: when ready is called, it passes the OneSignalManager to
 * WeHuntActivity.handleOneSignalLogin; it holds no state, so any instance behaves the same.
 */
package se.jalbemex.wehunt;

import se.jalbemex.wehunt.onesignal.OneSignalInitListener;
import se.jalbemex.wehunt.onesignal.OneSignalManager;

public final class OneSignalLoginListener
        implements OneSignalInitListener {
    public OneSignalLoginListener() {
    }

    public OneSignalLoginListener(int i) {
    }

    @Override
    public final void ready(OneSignalManager oneSignalManager) {
        WeHuntActivity.handleOneSignalLogin(oneSignalManager);
    }
}
