/*
 * Listens for OneSignalManager initialisation and passes the ready manager to
 * ProfileActivity.setOnboardingTrigger.
 */
package se.jalbemex.wehunt.users;

import se.jalbemex.wehunt.onesignal.OneSignalInitListener;
import se.jalbemex.wehunt.onesignal.OneSignalManager;

public final class ProfileOneSignalReadyDelegate implements OneSignalInitListener {
    public ProfileOneSignalReadyDelegate() {}

    @Override
    public final void ready(OneSignalManager oneSignalManager) {
        ProfileActivity.setOnboardingTrigger(oneSignalManager);
    }

    /**
     * The int argument is ignored; this behaves like the other constructor.
     */
    public ProfileOneSignalReadyDelegate(int i) {}
}
