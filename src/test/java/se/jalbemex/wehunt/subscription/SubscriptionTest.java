/*
 * Drives the profile and subscription screens under Robolectric and checks that a subscription or
 * day pass becomes active only after the store reports a purchase for it. Each test signs a user
 * in, builds ProfileActivity, and follows the intents it starts into SubscriptionActivity.
 * storeHolds plants a purchase in the billing client that the BillingManager singleton holds, and
 * later buy clicks or the fetch-previous-purchases button find it there. The SubscriptionManager
 * singleton carries the purchasing flag and the active subscription across screens, so each click
 * is followed by waitUntil before its state is asserted.
 */
package se.jalbemex.wehunt.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.jalbemex.wehunt.AppTestSupport.*;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.BillingManager;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.users.ProfileActivity;

/** Subscription screen and purchase, re-query purchases, recruit code: nothing is paid unless a test sets a purchase. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /** A purchase of the product that the billing stand-in's store holds from now on, as only a test can set one. */
    private static Purchase storeHolds(String productType, String productId) {
        // Order id and token are built from System.nanoTime so every planted purchase is distinct,
        // and the fetch test can match the registered receipt against exactly this purchase's
        // getOrderId.
        Purchase purchase = new Purchase(productId, "GPA." + System.nanoTime(), "token-" + System.nanoTime(),
                System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED);
        // setPurchase on the singleton's billingClient field makes the store report this purchase
        // for the given product type, and every later query in the same test sees it.
        BillingManager.instance().billingClient.setPurchase(productType, purchase);
        return purchase;
    }

    @Test
    public void offersShowPricesAndOnlyAPaidPurchaseIsRegistered() {
        startSignedIn("Erik");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // unpaid, no recruit code; a longer trail opens the purchase screen
        assertEquals(View.GONE, profile.findViewById(R.id.recruitCodeText).getVisibility());
        // Tapping the six-hour trail length is how an unpaid user reaches the purchase screen; the
        // assertion reads the intent ProfileActivity started rather than running it.
        profile.findViewById(R.id.trailLength6hText).performClick();
        assertEquals(SubscriptionActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
        assertEquals(View.GONE, profile.findViewById(R.id.recruitCodeLabel).getVisibility());
        ArrayList<View> label = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT collects views in the subscription row whose
        // text matches the label, so a count of one means the row shows its label exactly once.
        profile.findViewById(R.id.subscriptionLayout).findViewsWithText(label, profile.getString(R.string.label_subscriptions), View.FIND_VIEWS_WITH_TEXT);
        assertEquals("the subscription row is named", 1, label.size());
        profile.findViewById(R.id.subscriptionLayout).performClick();
        // The screen is built from the intent the row click started, so it receives the same
        // extras the app passes.
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, nextStarted(profile)).setup().get();
        TextView price = screen.findViewById(R.id.text_trial_subscription_price);
        // Prices arrive asynchronously from the billing query, so the test polls until the trial
        // price reads as text_price_month filled with the expected formatted price.
        waitUntil("prices shown", () -> price.getText().toString().equals(screen.getString(R.string.text_price_month, "100,00 kr")));
        assertEquals(3, screen.subscriptionContainer.getChildCount());
        // Every touchable view in the window must carry a click listener, so no button on the
        // screen is inert.
        for (View touchable : screen.getWindow().getDecorView().getTouchables()) assertTrue(touchable.hasOnClickListeners());
        assertEquals("Buy Premium subscription", ((TextView) screen.findViewById(R.id.button_standard_subscription_buy)).getText().toString());

        // the billing stand-in answers unpaid
        screen.findViewById(R.id.button_trial_subscription_buy).performClick();
        // The progress dialog is already showing when the click returns, before the billing answer
        // arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // isPurchasing clears when the billing flow ends, and only then can the dialog's dismissal
        // and the unchanged subscription state be checked.
        waitUntil("purchase over", () -> !SubscriptionManager.instance().isPurchasing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, screen.activeSubscriptionContainer.getVisibility());
        assertFalse(SubscriptionManager.instance().hasActiveSubscription());

        // paid in the store
        storeHolds(BillingClient.ProductType.SUBS, SubscriptionManager.STANDARD_SUBSCRIPTION_SKU);
        // The same trial buy button is tapped again, and with a subscription purchase now held by
        // the store the flow ends with an active subscription.
        screen.findViewById(R.id.button_trial_subscription_buy).performClick();
        waitUntil("purchase registered", () -> SubscriptionManager.instance().hasActiveSubscription());
        profile.findViewById(R.id.subscriptionLayout).performClick();
        // A fresh SubscriptionActivity is built from the row's new intent, and it must show the
        // active subscription titled Standard, which matches the STANDARD_SUBSCRIPTION_SKU planted
        // above.
        SubscriptionActivity reopened = Robolectric.buildActivity(SubscriptionActivity.class, nextStarted(profile)).setup().get();
        waitUntil("subscription shown", () -> reopened.activeSubscriptionContainer.getVisibility() == View.VISIBLE);
        assertEquals("Standard", ((TextView) reopened.findViewById(R.id.text_active_subscription_title)).getText().toString());
        // a subscriber's profile shows the recruit code
        ProfileActivity subscriber = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView code = subscriber.findViewById(R.id.recruitCodeText);
        waitUntil("recruit code shown", () -> code.getVisibility() == View.VISIBLE && code.getText().length() > 0);
    }

    @Test
    public void fetchingPreviousPurchasesRegistersOnlyAPurchaseTheStoreHolds() {
        startSignedIn("Erik");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View fetch = profile.findViewById(R.id.fetchPreviousPurchasesButton);
        View progress = profile.findViewById(R.id.purchasesProgressBar);
        // The first fetch runs while the store holds nothing, and the progress bar turning GONE
        // marks the end of the query.
        fetch.performClick();
        waitUntil("fetched", () -> progress.getVisibility() == View.GONE);
        assertFalse(SubscriptionManager.instance().hasActiveSubscription());
        // With no purchase, the defaultTrailLength feature stays locked as well.
        assertFalse(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.defaultTrailLength));

        // a day pass paid earlier and never registered
        Purchase dayPass = storeHolds(BillingClient.ProductType.INAPP, SubscriptionManager.STANDARD_DAY_SKU);
        // A second fetch after the in-app day pass is planted must register it, and the current
        // subscription's receipt must equal that purchase's order id.
        fetch.performClick();
        waitUntil("day pass registered", () -> SubscriptionManager.instance().hasActiveSubscription());
        Subscription registered = SubscriptionManager.getCurrentSubscriptionOf(SubscriptionManager.instance());
        assertEquals(dayPass.getOrderId(), registered.getSubscriptionReceipt());
        assertTrue(registered.isType(Subscription.SubscriptionType.STANDARD));

        // a subscription, which the store answers after the in-app query
        storeHolds(BillingClient.ProductType.SUBS, SubscriptionManager.PREMIUM_SUBSCRIPTION_SKU);
        // The third fetch finds a subscription that the store answers only after its in-app query,
        // so the check reads NewSubscriptionManager's activeSubscription rather than
        // SubscriptionManager.
        fetch.performClick();
        waitUntil("subscription registered", () -> NewSubscriptionManager.getInstance().subscription.activeSubscription != null);
    }
}
