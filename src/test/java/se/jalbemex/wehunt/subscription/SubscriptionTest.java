package se.jalbemex.wehunt.subscription;

import se.jalbemex.wehunt.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.jalbemex.wehunt.AppTestSupport.*;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.users.ProfileActivity;

/** J72 subscription screen and purchase, J74 re-query purchases, J77 recruit code: nothing is paid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void screenShowsUnpaidAndPurchaseFails() {
        startAsRegisteredUser(newEmail(), "secret1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.subscriptionLayout).performClick();
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, nextStarted(profile)).setup().get();
        waitUntil(() -> ((ViewGroup) screen.findViewById(R.id.container_subscriptions)).getChildCount() == 3);
        assertEquals(View.GONE, screen.findViewById(R.id.container_active_subscription).getVisibility());
        assertEquals(SubscriptionManager.PurchaseResult.BillingNotAvailable,
                SubscriptionManager.instance().purchaseSubscription(SubscriptionManager.STANDARD_SUBSCRIPTION_SKU, "subs"));
        assertFalse(SubscriptionManager.instance().hasActiveSubscription());
    }

    @Test
    public void requeryingPurchasesRegistersNothing() {
        startAsRegisteredUser(newEmail(), "secret1");
        SubscriptionManager.instance().queryPurchases(false);
        waitUntil(() -> !SubscriptionManager.instance().isPurchasing());
        assertFalse(SubscriptionManager.instance().hasActiveSubscription());
        assertFalse(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.defaultTrailLength));
    }

    @Test
    public void unpaidUserHasNoRecruitCodeAndTrailLengthOpensPurchase() {
        startAsRegisteredUser(newEmail(), "secret1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertFalse(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.recruitCode));
        assertEquals(View.GONE, profile.findViewById(R.id.recruitCodeText).getVisibility());
        profile.findViewById(R.id.trailLength6hText).performClick();
        assertEquals(SubscriptionActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
        assertTrue(profile.findViewById(R.id.recruitCodeLabel).getVisibility() == View.GONE);
    }
}
