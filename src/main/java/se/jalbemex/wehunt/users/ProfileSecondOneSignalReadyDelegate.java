/*
 * When OneSignalManager reports ready, this passes the manager to ProfileActivity.logOutOneSignal.
 */
package se.jalbemex.wehunt.users;

import se.jalbemex.wehunt.onesignal.OneSignalInitListener;
import se.jalbemex.wehunt.onesignal.OneSignalManager;

public final class ProfileSecondOneSignalReadyDelegate implements OneSignalInitListener {
    public ProfileSecondOneSignalReadyDelegate() {}

    @Override
    public final void ready(OneSignalManager oneSignalManager) {
        ProfileActivity.logOutOneSignal(oneSignalManager);
    }

    /**
     * The int argument is ignored; this behaves like the other constructor.
     */
    public ProfileSecondOneSignalReadyDelegate(int i) {}
}
