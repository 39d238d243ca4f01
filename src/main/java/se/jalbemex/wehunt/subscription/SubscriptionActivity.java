/*
 * Shows the user's current subscription and the plans they can buy, and rebuilds the plan rows
 * each time the subscription is fetched again. SubscriptionManager.getCurrentSubscription hands
 * its result to updateSubscriptionUi through a callback. That method shows either the active plan
 * with upgrade or GPS rows, or, when there is no active plan, a trial row, a premium row and a GPS
 * row. Prices come back through BillingManager.getSkuDetails callbacks, and the bind methods fill
 * in each price before wiring its buy button to purchaseSku. A buy click opens a progress dialog
 * that a SubscriptionStateChanged or PurchaseFailedNotification observer closes, and a
 * subscription change also triggers a rebuild.
 */
package se.jalbemex.wehunt.subscription;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.button.MaterialButton;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.billing.BillingManager;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.billing.util.SkuProductWrapper;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;
import se.jalbemex.wehunt.utils.DateUtils;

/**
 * startProgressDialog and dismissProgressDialog, called throughout, are not declared here and come
 * from the superclass chain.
 */
public class SubscriptionActivity extends AbstractWeHuntActivity {

    /**
     * Holds the plan rows; both branches of updateSubscriptionUi empty it before refilling, so
     * rows never pile up across refreshes.
     */
    public ViewGroup subscriptionContainer;
    /**
     * Card describing the current plan; made visible only when an active subscription exists,
     * hidden otherwise.
     */
    public ViewGroup activeSubscriptionContainer;
    /**
     * Looked up and given its click listener again on every UI refresh, not once in onCreate.
     */
    public View helpButton;

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // The layout must be set before the container lookups below, or findViewById finds nothing
        // to return.
        setContentView(R.layout.activity_subscription);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        subscriptionContainer = (ViewGroup) findViewById(R.id.container_subscriptions);
        activeSubscriptionContainer = (ViewGroup) findViewById(R.id.container_active_subscription);

        setTitle(getString(R.string.label_subscriptions));

        // Observers are bound by method name through NSSelector, so each target method must keep
        // this exact name and its single NSNotification parameter; a rename compiles fine but
        // stops delivery.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnSubscriptionChanged", new Class[]{NSNotification.class}), "SubscriptionStateChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnPurchaseFailed", new Class[]{NSNotification.class}), "PurchaseFailedNotification", null);
        // The billing-status observer is registered only here; onResume does not add it again.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleBillingStatusChanged", new Class[]{NSNotification.class}), "BillingStatusChangedNotification", null);

        // The result reaches updateSubscriptionUi through the callback; until then the containers
        // keep their inflated contents.
        SubscriptionManager.instance().getCurrentSubscription(this::updateSubscriptionUi);
        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.Subscriptions);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every registration for this activity, including those added on each onResume, so
        // the notification center stops calling into it after destruction.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow closes the screen with RESULT_CANCELED; any other item also returns true,
        // so it is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the subscription and purchase-failure observers again on every resume and adds
        // the objects-store observer, which onCreate does not add; none of these is removed before
        // onDestroy.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnSubscriptionChanged", new Class[]{NSNotification.class}), "SubscriptionStateChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnPurchaseFailed", new Class[]{NSNotification.class}), "PurchaseFailedNotification", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[]{NSNotification.class}), "objectsStoreUpdatedNotification", null);
        // Fetches again on each resume so changes made while away show up; on first launch this
        // runs right after the fetch in onCreate, so the UI is built twice.
        SubscriptionManager.instance().getCurrentSubscription(this::updateSubscriptionUi);

    }

    /**
     * Rebuilds the whole screen from one Subscription; every caller reaches it through the
     * getCurrentSubscription callback, and each call clears the plan container before adding rows.
     */
    private void updateSubscriptionUi(Subscription subscription) {
        helpButton = findViewById(R.id.button_help);
        helpButton.setOnClickListener(this::openHelpPage);

        // The active layout is used only when the subscription, its NewSubscription and its
        // activeSubscription are all non-null; a missing link anywhere falls through to the
        // no-subscription offer.
        if (subscription != null && subscription.getNewSubscription() != null && subscription.getNewSubscription().activeSubscription != null) {
            NewSubscription.ActiveSubscription activeSubscription = subscription.getNewSubscription().activeSubscription;
            // Active subscription
            activeSubscriptionContainer.setVisibility(View.VISIBLE);
            TextView activeSubscriptionTitle = activeSubscriptionContainer.findViewById(R.id.text_active_subscription_title);
            TextView activeSubscriptionDescription = activeSubscriptionContainer.findViewById(R.id.text_active_subscription_description);
            // For plans reported as iOS or web, the manage button and its container are hidden;
            // for the rest, the button opens the Play Store subscription page.
            boolean iOSOrWebSubscription = activeSubscription != null && activeSubscription.isIOSOrWebSubscription();
            View manageSubscriptionButtonContainer = activeSubscriptionContainer.findViewById(R.id.container_manage_subscription_button);
            MaterialButton manageSubscriptionButton = activeSubscriptionContainer.findViewById(R.id.button_manage_subscription);
            if (iOSOrWebSubscription) {
                manageSubscriptionButtonContainer.setVisibility(View.GONE);
                manageSubscriptionButton.setVisibility(View.GONE);
            } else {
                manageSubscriptionButtonContainer.setVisibility(View.VISIBLE);
                manageSubscriptionButton.setVisibility(View.VISIBLE);
                manageSubscriptionButton.setOnClickListener(this::openPlayStoreSubscriptions);
            }
            activeSubscriptionTitle.setText(subscription.longName(this));
            // Text choice: autoRenews true gives the renewal date; autoRenews false with a
            // downgrade type names that type and the date; otherwise a non-null validUntil gives
            // the expiry date. Example: autoRenews false, no downgrade type, validUntil set gives
            // the expiry text. If none applies, the description keeps its earlier text.
            if (activeSubscription != null && activeSubscription.autoRenews != null && activeSubscription.autoRenews) {
                activeSubscriptionDescription.setText(getString(R.string.text_subcription_renew, DateUtils.getNoTimeDateFormat().format(activeSubscription.validUntil)));
            } else if (activeSubscription != null && activeSubscription.autoRenews != null && activeSubscription.downgradesToSubscriptionType != null) {
                activeSubscriptionDescription.setText(getString(R.string.text_subscription_downgrades, activeSubscription.downgradesToSubscriptionType, DateUtils.getNoTimeDateFormat().format(activeSubscription.validUntil)));
            } else if (activeSubscription != null && activeSubscription.validUntil != null) {
                activeSubscriptionDescription.setText(getString(R.string.text_subcription_expires, DateUtils.getNoTimeDateFormat().format(activeSubscription.validUntil)));
            }

            // Subscription plan
            subscriptionContainer.removeAllViews();
            // Store origin is checked before the plan type, so an iOS or web plan gets the hint
            // row whatever its type prefix.
            if (iOSOrWebSubscription) {


                View standardRow = getLayoutInflater().inflate(R.layout.row_active_subscription_2, subscriptionContainer, false);
                TextView onIos = standardRow.findViewById(R.id.text_description);
                // iOS plans get the store hint and Stripe plans the web hint; if neither check
                // holds, the row keeps the text from its layout.
                if (activeSubscription.isIOSSubscription()) {
                    onIos.setText(getString(R.string.ios_store_hint));
                } else if (activeSubscription.isStripeSubscription()) {
                    onIos.setText(getString(R.string.web_hint));
                }
                subscriptionContainer.addView(standardRow);

            } else if (activeSubscription != null && activeSubscription.type.startsWith("gps")) {

                // A GPS plan gets a single row whose button opens the GPS subscription screen.
                View standardRow = getLayoutInflater().inflate(R.layout.row_active_subscription, subscriptionContainer, false);
                standardRow.<MaterialButton>findViewById(R.id.button_open_gps)
                        .setOnClickListener(this::openGpsFromGpsPlan);

                // Each added row gets a fresh generated id so rows inflated from the same layout
                // do not share one in the container.
                standardRow.setId(View.generateViewId());
                subscriptionContainer.addView(standardRow);

            } else if (activeSubscription != null && activeSubscription.type.startsWith("premium")) {


                // A premium plan gets only the GPS row, with no further plan to buy.
                View standardRow = getLayoutInflater().inflate(R.layout.row_active_subscription_3, subscriptionContainer, false);
                standardRow.<MaterialButton>findViewById(R.id.button_open_gps)
                        .setOnClickListener(this::openGpsFromPremium);

                standardRow.setId(View.generateViewId());
                subscriptionContainer.addView(standardRow);

            } else if (activeSubscription != null && activeSubscription.type.startsWith("standard")) {


                // A standard plan reuses the standard layout, but both of its prices and buy
                // buttons target the premium SKUs.
                View standardRow = getLayoutInflater().inflate(R.layout.row_subscribe_standard, subscriptionContainer, false);

                TextView standardDayPrice = standardRow.findViewById(R.id.text_standard_day_price);
                TextView standardSubscriptionPrice = standardRow.findViewById(R.id.text_standard_subscription_price);
                Button standardDayBuyButton = standardRow.findViewById(R.id.button_standard_day_buy);
                Button standardSubscriptionBuyButton = standardRow.findViewById(R.id.button_standard_subscription_buy);
                // The monthly button is relabelled as a switch to premium before its price
                // arrives; the day button keeps its layout label.
                standardSubscriptionBuyButton.setText(R.string.trial_button_switch_to_subscription_premium);
                // The day product is fetched as an in-app item and the monthly one as a
                // subscription; each callback fills its price and wires its button only when a
                // wrapper comes back.
                BillingManager.instance().getSkuDetails(SubscriptionManager.instance().getPremiumDaySkuForUser(), BillingClient.SkuType.INAPP, skuProductWrapper -> bindPremiumDayPriceFromStandard(standardDayPrice, standardDayBuyButton, skuProductWrapper), true);
                BillingManager.instance().getSkuDetails(SubscriptionManager.instance().getPremiumSubscriptionSkuForUser(), BillingClient.SkuType.SUBS, skuProductWrapper -> bindPremiumSubscriptionPriceFromStandard(standardSubscriptionPrice, standardSubscriptionBuyButton, skuProductWrapper), true);

                standardRow.setId(View.generateViewId());

                // A GPS row is offered alongside the upgrade, as in the trial and no-subscription
                // layouts.
                View gpsRow = getLayoutInflater().inflate(R.layout.row_active_subscription_3, subscriptionContainer, false);
                gpsRow.<MaterialButton>findViewById(R.id.button_open_gps)
                        .setOnClickListener(this::openGpsFromStandard);

                gpsRow.setId(View.generateViewId());

                // Add order sets display order: the upgrade row sits above the GPS row.
                subscriptionContainer.addView(standardRow);
                subscriptionContainer.addView(gpsRow);

            } else if (activeSubscription != null && activeSubscription.type.startsWith("trial")) {


                // A trial plan gets three rows: the trial layout priced with the standard SKUs,
                // the standard layout priced with the premium SKUs, then the GPS row.
                View trialRow = getLayoutInflater().inflate(R.layout.row_subscribe_trial, subscriptionContainer, false);
                trialRow.setId(View.generateViewId());
                TextView standardDayPrice = trialRow.findViewById(R.id.text_trial_day_price);
                TextView standardSubscriptionPrice = trialRow.findViewById(R.id.text_trial_subscription_price);
                Button standardDayBuyButton = trialRow.findViewById(R.id.button_trial_day_buy);
                Button standardSubscriptionBuyButton = trialRow.findViewById(R.id.button_trial_subscription_buy);
                // In the trial layout, the day and monthly buttons buy the standard SKUs once
                // their prices arrive.
                BillingManager.instance().getSkuDetails(SubscriptionManager.instance().getStandardDaySkuForUser(), BillingClient.SkuType.INAPP, skuProductWrapper -> bindStandardDayPrice(standardDayPrice, standardDayBuyButton, skuProductWrapper), true);
                BillingManager.instance().getSkuDetails(SubscriptionManager.instance().getStandardSubscriptionSkuForUser(), BillingClient.SkuType.SUBS, skuProductWrapper -> bindStandardSubscriptionPrice(standardSubscriptionPrice, standardSubscriptionBuyButton, skuProductWrapper), true);

                // Add plan
                View standardRow = getLayoutInflater().inflate(R.layout.row_subscribe_standard, subscriptionContainer, false);

                TextView standardStandardDayPrice = standardRow.findViewById(R.id.text_standard_day_price);
                TextView standardSubscriptionPremiumPrice = standardRow.findViewById(R.id.text_standard_subscription_price);
                Button standardStandardDayBuyButton = standardRow.findViewById(R.id.button_standard_day_buy);
                Button standardSubscriptionPremiumBuyButton = standardRow.findViewById(R.id.button_standard_subscription_buy);
                // Unlike the standard-plan branch, this standard layout keeps its own button label
                // while still pricing and buying the premium SKUs.
                BillingManager.instance().getSkuDetails(SubscriptionManager.instance().getPremiumDaySkuForUser(), BillingClient.SkuType.INAPP, skuProductWrapper -> bindPremiumDayPrice(standardStandardDayPrice, standardStandardDayBuyButton, skuProductWrapper), true);
                BillingManager.instance().getSkuDetails(SubscriptionManager.instance().getPremiumSubscriptionSkuForUser(), BillingClient.SkuType.SUBS, skuProductWrapper -> bindPremiumSubscriptionPrice(standardSubscriptionPremiumPrice, standardSubscriptionPremiumBuyButton, skuProductWrapper), true);

                standardRow.setId(View.generateViewId());

                // Open GPS Row
                View gpsRow = getLayoutInflater().inflate(R.layout.row_active_subscription_3, subscriptionContainer, false);
                gpsRow.<MaterialButton>findViewById(R.id.button_open_gps)
                        .setOnClickListener(this::openGpsFromTrial);

                gpsRow.setId(View.generateViewId());

                // Rows appear in ladder order: trial, then premium, then GPS.
                subscriptionContainer.addView(trialRow);
                subscriptionContainer.addView(standardRow);
                subscriptionContainer.addView(gpsRow);
            }

        } else {
            // No active subscription
            subscriptionContainer.removeAllViews();
            // With no active plan the current-plan card is hidden, and the same three rows as the
            // trial case are built.
            activeSubscriptionContainer.setVisibility(View.GONE);

            // First a Trial row
            View trialRow = getLayoutInflater().inflate(R.layout.row_subscribe_trial, subscriptionContainer, false);
            trialRow.setId(View.generateViewId());
            TextView standardDayPrice = trialRow.findViewById(R.id.text_trial_day_price);
            TextView standardSubscriptionPrice = trialRow.findViewById(R.id.text_trial_subscription_price);
            Button standardDayBuyButton = trialRow.findViewById(R.id.button_trial_day_buy);
            Button standardSubscriptionBuyButton = trialRow.findViewById(R.id.button_trial_subscription_buy);
            BillingManager.instance().getSkuDetails(SubscriptionManager.instance().getStandardDaySkuForUser(), BillingClient.SkuType.INAPP, skuProductWrapper -> bindStandardDayPriceFallback(standardDayPrice, standardDayBuyButton, skuProductWrapper), true);
            BillingManager.instance().getSkuDetails(SubscriptionManager.instance().getStandardSubscriptionSkuForUser(), BillingClient.SkuType.SUBS, skuProductWrapper -> bindStandardSubscriptionPriceFallback(standardSubscriptionPrice, standardSubscriptionBuyButton, skuProductWrapper), true);

            // Add premium plan
            View standardRow = getLayoutInflater().inflate(R.layout.row_subscribe_standard, subscriptionContainer, false);

            TextView standardStandardDayPrice = standardRow.findViewById(R.id.text_standard_day_price);
            TextView standardSubscriptionPremiumPrice = standardRow.findViewById(R.id.text_standard_subscription_price);
            Button standardStandardDayBuyButton = standardRow.findViewById(R.id.button_standard_day_buy);
            Button standardSubscriptionPremiumBuyButton = standardRow.findViewById(R.id.button_standard_subscription_buy);
            // The standard layout is priced with the premium SKUs, as in the trial branch.
            BillingManager.instance().getSkuDetails(SubscriptionManager.instance().getPremiumDaySkuForUser(), BillingClient.SkuType.INAPP, skuProductWrapper -> bindPremiumDayPriceFallback(standardStandardDayPrice, standardStandardDayBuyButton, skuProductWrapper), true);
            BillingManager.instance().getSkuDetails(SubscriptionManager.instance().getPremiumSubscriptionSkuForUser(), BillingClient.SkuType.SUBS, skuProductWrapper -> bindPremiumSubscriptionPriceFallback(standardSubscriptionPremiumPrice, standardSubscriptionPremiumBuyButton, skuProductWrapper), true);

            standardRow.setId(View.generateViewId());

            // Open GPS Row
            View gpsRow = getLayoutInflater().inflate(R.layout.row_active_subscription_3, subscriptionContainer, false);
            gpsRow.<MaterialButton>findViewById(R.id.button_open_gps)
                    .setOnClickListener(this::openGpsFromNoSubscription);

            gpsRow.setId(View.generateViewId());

            subscriptionContainer.addView(trialRow);
            subscriptionContainer.addView(standardRow);
            subscriptionContainer.addView(gpsRow);
        }
    }

    /**
     * Registered only in onResume; refreshes the UI only when the notification carries an
     * ObjectsStoreNotification whose object type is "Subscription", and ignores all other updates.
     * The instanceof test already rejects a null object.
     */
    public void handleObjectsStoreUpdated(NSNotification notification) {
        if (notification.object() != null && notification.object() instanceof ObjectsStore.ObjectsStoreNotification) {
            ObjectsStore.ObjectsStoreNotification objectsStoreNotification = (ObjectsStore.ObjectsStoreNotification) notification.object();
            if (objectsStoreNotification.getObjectType() != null && objectsStoreNotification.getObjectType().equals("Subscription")) {
                // Subscription objects changed, refresh UI
                SubscriptionManager.instance().getCurrentSubscription(this::updateSubscriptionUi);
            }
        }
    }

    /**
     * Opens the Play Store subscription management page through ACTION_VIEW, in whichever app
     * handles that link.
     */
    private void openPlayStoreSubscriptions(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
        startActivity(browserIntent);
    }

    /**
     * The five openGpsFrom handlers are identical: each starts SubscriptionGpsActivity with no
     * extras, so the screen it opens is not told which plan the user came from.
     */
    private void openGpsFromNoSubscription(View view) {
        Intent intent = new Intent(this, SubscriptionGpsActivity.class);
        startActivity(intent);
    }

    private void openGpsFromStandard(View view) {
        Intent intent = new Intent(this, SubscriptionGpsActivity.class);
        startActivity(intent);
    }

    private void openGpsFromTrial(View view) {
        Intent intent = new Intent(this, SubscriptionGpsActivity.class);
        startActivity(intent);
    }

    private void openGpsFromPremium(View view) {
        Intent intent = new Intent(this, SubscriptionGpsActivity.class);
        startActivity(intent);
    }

    private void openGpsFromGpsPlan(View view) {
        Intent intent = new Intent(this, SubscriptionGpsActivity.class);
        startActivity(intent);
    }

    /**
     * A failed purchase only closes the progress dialog; the rows are not rebuilt.
     */
    public void doOnPurchaseFailed(NSNotification notification) {
        dismissProgressDialog();
    }

    /**
     * After a subscription change the dialog is closed and the subscription is fetched again,
     * which rebuilds every row.
     */
    public void doOnSubscriptionChanged(NSNotification notification) {
        dismissProgressDialog();
        SubscriptionManager.instance().getCurrentSubscription(this::updateSubscriptionUi);
    }

    public void handleBillingStatusChanged(NSNotification notification) {
    }

    /**
     * The help page address comes from a string resource and is opened with ACTION_VIEW.
     */
    private void openHelpPage(View view) {
        String url = getString(R.string.wehunt_subscriptions_web_help);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Standard day product. With a null wrapper, nothing happens: the price text stays as inflated
     * and the button gets no listener from here. Otherwise the price goes into the day-price
     * string and the button buys the standard day SKU.
     */
    private void bindStandardDayPrice(TextView standardDayPrice, Button standardDayBuyButton, SkuProductWrapper skuProductWrapper) {

        if (skuProductWrapper != null) {

            standardDayPrice.setText(getResources().getString(R.string.text_price_day, skuProductWrapper.getPrice()));

            // The SKU is looked up again from SubscriptionManager at click time rather than taken
            // from the wrapper. The dialog opened here is closed later by a purchase notification
            // or by purchaseSku.
            standardDayBuyButton.setOnClickListener(v -> {
                startProgressDialog(null, null);
                purchaseSku(SubscriptionManager.instance().getStandardDaySkuForUser(), BillingClient.SkuType.INAPP);
            });

        }
    }

    /**
     * Standard monthly subscription: fills the monthly price string and, only for a non-null
     * wrapper, makes the button buy the standard subscription SKU.
     */
    private void bindStandardSubscriptionPrice(TextView standardSubscriptionPrice, Button standardSubscriptionBuyButton, SkuProductWrapper skuProductWrapper) {

        if (skuProductWrapper != null) {

            standardSubscriptionPrice.setText(getResources().getString(R.string.text_price_month, skuProductWrapper.getPrice()));

            standardSubscriptionBuyButton.setOnClickListener(v -> {
                startProgressDialog(null, null);
                purchaseSku(SubscriptionManager.instance().getStandardSubscriptionSkuForUser(), BillingClient.SkuType.SUBS);
            });

        }
    }

    /**
     * Premium day product, bought as an in-app item; used by the trial branch's standard layout.
     */
    private void bindPremiumDayPrice(TextView standardDayPrice, Button standardDayBuyButton, SkuProductWrapper skuProductWrapper) {

        if (skuProductWrapper != null) {

            standardDayPrice.setText(getResources().getString(R.string.text_price_day, skuProductWrapper.getPrice()));

            standardDayBuyButton.setOnClickListener(v -> {
                startProgressDialog(null, null);
                purchaseSku(SubscriptionManager.instance().getPremiumDaySkuForUser(), BillingClient.SkuType.INAPP);
            });

        }
    }

    /**
     * Premium monthly subscription, bought as a subscription; used by the trial branch's standard
     * layout.
     */
    private void bindPremiumSubscriptionPrice(TextView standardSubscriptionPrice, Button standardSubscriptionBuyButton, SkuProductWrapper skuProductWrapper) {

        if (skuProductWrapper != null) {

            standardSubscriptionPrice.setText(getResources().getString(R.string.text_price_month, skuProductWrapper.getPrice()));

            standardSubscriptionBuyButton.setOnClickListener(v -> {
                startProgressDialog(null, null);
                purchaseSku(SubscriptionManager.instance().getPremiumSubscriptionSkuForUser(), BillingClient.SkuType.SUBS);
            });

        }
    }

    /**
     * Same body as bindStandardDayPrice; the no-subscription path uses this one for its
     * trial-layout day button.
     */
    private void bindStandardDayPriceFallback(TextView standardDayPrice, Button standardDayBuyButton, SkuProductWrapper skuProductWrapper) {

        if (skuProductWrapper != null) {

            standardDayPrice.setText(getResources().getString(R.string.text_price_day, skuProductWrapper.getPrice()));

            standardDayBuyButton.setOnClickListener(v -> {
                startProgressDialog(null, null);
                purchaseSku(SubscriptionManager.instance().getStandardDaySkuForUser(), BillingClient.SkuType.INAPP);
            });

        }
    }

    /**
     * Same body as bindStandardSubscriptionPrice, used by the no-subscription trial layout.
     */
    private void bindStandardSubscriptionPriceFallback(TextView standardSubscriptionPrice, Button standardSubscriptionBuyButton, SkuProductWrapper skuProductWrapper) {

        if (skuProductWrapper != null) {

            standardSubscriptionPrice.setText(getResources().getString(R.string.text_price_month, skuProductWrapper.getPrice()));

            standardSubscriptionBuyButton.setOnClickListener(v -> {
                startProgressDialog(null, null);
                purchaseSku(SubscriptionManager.instance().getStandardSubscriptionSkuForUser(), BillingClient.SkuType.SUBS);
            });

        }
    }

    /**
     * Same body as bindPremiumDayPrice, used by the no-subscription standard layout.
     */
    private void bindPremiumDayPriceFallback(TextView standardDayPrice, Button standardDayBuyButton, SkuProductWrapper skuProductWrapper) {

        if (skuProductWrapper != null) {

            standardDayPrice.setText(getResources().getString(R.string.text_price_day, skuProductWrapper.getPrice()));

            standardDayBuyButton.setOnClickListener(v -> {
                startProgressDialog(null, null);
                purchaseSku(SubscriptionManager.instance().getPremiumDaySkuForUser(), BillingClient.SkuType.INAPP);
            });

        }
    }

    /**
     * Same body as bindPremiumSubscriptionPrice, used by the no-subscription standard layout.
     */
    private void bindPremiumSubscriptionPriceFallback(TextView standardSubscriptionPrice, Button standardSubscriptionBuyButton, SkuProductWrapper skuProductWrapper) {

        if (skuProductWrapper != null) {

            standardSubscriptionPrice.setText(getResources().getString(R.string.text_price_month, skuProductWrapper.getPrice()));

            standardSubscriptionBuyButton.setOnClickListener(v -> {
                startProgressDialog(null, null);
                purchaseSku(SubscriptionManager.instance().getPremiumSubscriptionSkuForUser(), BillingClient.SkuType.SUBS);
            });

        }
    }

    /**
     * Same body as bindPremiumDayPrice; the standard-plan branch uses it to offer the premium day
     * product.
     */
    private void bindPremiumDayPriceFromStandard(TextView standardDayPrice, Button standardDayBuyButton, SkuProductWrapper skuProductWrapper) {

        if (skuProductWrapper != null) {

            standardDayPrice.setText(getResources().getString(R.string.text_price_day, skuProductWrapper.getPrice()));

            standardDayBuyButton.setOnClickListener(v -> {
                startProgressDialog(null, null);
                purchaseSku(SubscriptionManager.instance().getPremiumDaySkuForUser(), BillingClient.SkuType.INAPP);
            });

        }
    }

    /**
     * Same body as bindPremiumSubscriptionPrice; it feeds the relabelled switch-to-premium button
     * in the standard-plan branch.
     */
    private void bindPremiumSubscriptionPriceFromStandard(TextView standardSubscriptionPrice, Button standardSubscriptionBuyButton, SkuProductWrapper skuProductWrapper) {

        if (skuProductWrapper != null) {

            standardSubscriptionPrice.setText(getResources().getString(R.string.text_price_month, skuProductWrapper.getPrice()));

            standardSubscriptionBuyButton.setOnClickListener(v -> {
                startProgressDialog(null, null);
                purchaseSku(SubscriptionManager.instance().getPremiumSubscriptionSkuForUser(), BillingClient.SkuType.SUBS);
            });

        }
    }

    /**
     * Final step of every buy click. The type is the BillingClient SkuType the caller paired with
     * the SKU: INAPP for day products, SUBS for monthly ones.
     */
    private void purchaseSku(String sku, String type) {
        // The purchase goes ahead only when this call returns false; a true result skips the
        // purchase.
        if (!WeHuntActivity.displayRegistrationDialogIfUserisAutoGenerated(this)) {
            // Starts the progress dialog again (each click handler already started one) and asks
            // SubscriptionManager to begin the purchase.
            startProgressDialog(null, null);
            SubscriptionManager.instance().purchaseSubscription(sku, type);
        } else {
            // No purchase was started, so the dialog the click handler opened is closed here; no
            // purchase notification will follow to close it.
            dismissProgressDialog();
        }
    }
}
