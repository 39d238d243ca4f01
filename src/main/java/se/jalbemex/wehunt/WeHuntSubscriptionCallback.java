/*
 * SubscriptionManager callback that passes each loaded Subscription to
 * WeHuntActivity.handleSubscriptionLoaded; instances store nothing, so the int constructor behaves
 * like the default one.
 */
package se.jalbemex.wehunt;

import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;

public final class WeHuntSubscriptionCallback
        implements SubscriptionManager.SubscriptionCallback {
    public WeHuntSubscriptionCallback() {
    }

    public WeHuntSubscriptionCallback(int i) {
    }

    @Override
    public final void onSubscriptionLoaded(Subscription subscription) {
        WeHuntActivity.handleSubscriptionLoaded(subscription);
    }
}
