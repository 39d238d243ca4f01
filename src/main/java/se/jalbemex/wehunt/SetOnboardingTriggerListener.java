/*
 * OneSignal init callback whose ready call passes the OneSignalManager to
 * WeHuntActivity.setOnboardingTrigger; neither constructor stores anything, so every instance
 * behaves the same.
 */
package se.jalbemex.wehunt;

import se.jalbemex.wehunt.onesignal.OneSignalInitListener;
import se.jalbemex.wehunt.onesignal.OneSignalManager;

public final class SetOnboardingTriggerListener
        implements OneSignalInitListener {
    public SetOnboardingTriggerListener() {
    }

    public SetOnboardingTriggerListener(int i) {
    }

    @Override
    public final void ready(OneSignalManager oneSignalManager) {
        WeHuntActivity.setOnboardingTrigger(oneSignalManager);
    }
}
