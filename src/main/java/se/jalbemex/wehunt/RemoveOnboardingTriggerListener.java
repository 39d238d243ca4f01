/*
 * OneSignal init callback whose ready call passes the OneSignalManager on to
 * WeHuntActivity.removeOnboardingTrigger; the int constructor's argument is not kept, so every
 * instance behaves alike.
 */
package se.jalbemex.wehunt;

import se.jalbemex.wehunt.onesignal.OneSignalInitListener;
import se.jalbemex.wehunt.onesignal.OneSignalManager;

public final class RemoveOnboardingTriggerListener
        implements OneSignalInitListener {
    public RemoveOnboardingTriggerListener() {
    }

    public RemoveOnboardingTriggerListener(int i) {
    }

    @Override
    public final void ready(OneSignalManager oneSignalManager) {
        WeHuntActivity.removeOnboardingTrigger(oneSignalManager);
    }
}
