/*
 * A screen where the user picks a number of GPS devices, sees the yearly price and, when
 * derivable, a monthly price for the matching subscription tier, and starts a purchase. onCreate
 * wires the views and starts loading product details. It also attaches a text watcher that reruns
 * updatePriceDisplay on every edit, then loads the current subscription, whose callback prefills
 * the device count. onResume registers notification observers, which onDestroy removes. A
 * successful purchase closes the screen, and subscription or store changes send the user back to
 * SubscriptionActivity.
 */
package se.jalbemex.wehunt.subscription;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.billing.BillingManager;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.billing.SubscriptionManager.GpsSubscriptionType;
import se.jalbemex.wehunt.billing.util.SkuProductWrapper;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.datahandling.Subscription;

import timber.log.Timber;

/**
 * {@link SubscriptionGpsActivity} displays the currently available GPS package and enables the user to upgrade a GPS plan.
 */
public class SubscriptionGpsActivity extends AbstractWeHuntActivity
{
    /**
     * Upper bound for the device count field: updatePriceDisplay rewrites any larger entry to 20
     * before pricing it.
     */
    public static final int MAX_DEVICE_COUNT = 20;

    public TextView priceView;
    public MaterialButton subscribeButton;
    public TextInputEditText deviceCountInput;
    public Subscription subscription;
    /**
     * Filled by onSkuDetailsLoaded, keyed by product id in the order the billing results arrive;
     * loadSkuDetails replaces it with an empty map each time it runs.
     */
    public LinkedHashMap<String, PriceDetails> priceDetailsBySku;

    /**
     * Each constant pairs a product id of the form gps_N with an integer, and toString returns the
     * product id rather than the constant name.
     */
    public static enum sku
    {
        GPS_1("gps_1", 1099),
        GPS_2("gps_2", 1599),
        GPS_3("gps_3", 2099),
        GPS_4("gps_4", 2599),
        GPS_5("gps_5", 3099);

        private String stringValue;
        private int intValue;

        private sku(String toString, int value)
        {
            stringValue = toString;
            intValue = value;
        }

        /**
         * Builds a new array on every call, in declaration order from GPS_1 to GPS_5.
         */
        public static sku[] all()
        {
            return new sku[] { GPS_1, GPS_2, GPS_3, GPS_4, GPS_5 };
        }

        @Override
        public String toString()
        {
            return stringValue;
        }
    }

    public static void updatePriceDisplayFor(SubscriptionGpsActivity activity, int deviceCount)
    {
        activity.updatePriceDisplay(deviceCount);
    }

    public static TextView getPriceView(SubscriptionGpsActivity activity)
    {
        return activity.priceView;
    }

    public static TextInputEditText getDeviceCountInput(SubscriptionGpsActivity activity)
    {
        return activity.deviceCountInput;
    }

    public static MaterialButton getSubscribeButton(SubscriptionGpsActivity activity)
    {
        return activity.subscribeButton;
    }

    /**
     * Only stores the subscription and does not refresh the price; SubscriptionLoadCallback sets
     * the field text afterwards, which triggers the refresh.
     */
    public static void setCurrentSubscription(SubscriptionGpsActivity activity, Subscription subscription)
    {
        activity.subscription = subscription;
    }

    public static int countDevicesFor(SubscriptionGpsActivity activity, Subscription subscription)
    {
        return activity.countDevices(subscription);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscription_gps_activity);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.subscription_gps));
        priceView = findViewById(R.id.price_view);
        subscribeButton = findViewById(R.id.subscribe_button);
        loadSkuDetails();
        subscribeButton.setOnClickListener((View v) ->
        {
            onSubscribeClicked(v);
        });
        deviceCountInput = findViewById(R.id.device_count_input);
        // The watcher is attached before the initial text is set, so setText("1") already runs
        // updatePriceDisplay(1) and fills the price view.
        deviceCountInput.addTextChangedListener(deviceCountWatcher);
        deviceCountInput.setText("1");
        // Runs last because its callback overwrites the initial "1" with the count derived from
        // the loaded subscription and devices.
        loadCurrentSubscription();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters every observer added in onResume so the notification center stops calling
        // into a destroyed activity.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        // Returns true for every item, so all menu selections are consumed here even when they are
        // not the home button.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnSubscriptionChanged", new Class[] { NSNotification.class }), "SubscriptionStateChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnPurchaseSuccessful", new Class[] { NSNotification.class }), "PurchaseSuccessfulNotification", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnPurchaseFailed", new Class[] { NSNotification.class }), "PurchaseFailedNotification", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePurchasingStateChanged", new Class[] { NSNotification.class }), "PurchasingStateChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleBillingStatusChanged", new Class[] { NSNotification.class }), "BillingStatusChangedNotification", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[] { NSNotification.class }), "objectsStoreUpdatedNotification", null);
        // Refreshes the stored subscription asynchronously without touching the device count
        // field, unlike the callback used by loadCurrentSubscription.
        SubscriptionManager.instance().getCurrentSubscription((subscription) ->
        {
            this.subscription = subscription;
        });
    }

    public final void setSubscription(Subscription subscription)
    {
        this.subscription = subscription;
    }

    public final void setDeviceCountText(int setting)
    {
        deviceCountInput.setText(String.valueOf(setting));
        // Moves the cursor to the end of the new text; setText itself fires the watcher, so this
        // method also reprices the display.
        deviceCountInput.setSelection(deviceCountInput.getText().length());
    }

    public final void loadCurrentSubscription()
    {
        SubscriptionManager.instance().getCurrentSubscription(new SubscriptionLoadCallback(this));
    }

    /**
     * Strips "gps_" and parses the rest, so "gps_3" gives 3. Returns 0 when there is no
     * subscription or no new subscription, when the type is not a gps_ type, or when the suffix
     * does not parse (for example "gps_x", which is logged).
     */
    public final int getGpsDeviceLimit(Subscription subscription)
    {
        // The device limitation is something like gps_2, gps_5, etc... Get the number and return.
        if (subscription != null && subscription.getNewSubscription() != null && subscription.getSubscriptionType().startsWith("gps_"))
        {
            try
            {
                return Integer.parseInt(subscription.getSubscriptionType().replace("gps_", ""));
            }
            catch (Exception e)
            {
                Timber.e(Log.getStackTraceString(e));
            }
        }
        return 0;
    }

    /**
     * Total devices already paid for is the tier number plus the web subscriptions. For example,
     * gps_2 with 3 web subscriptions gives 5. When the GPS state or its list is null, only the
     * tier number counts.
     */
    public final int countDevices(Subscription subscription)
    {
        // The device limitation is something like gps_2, gps_5, etc... Get the number
        int limitedNumberOfDevices = getGpsDeviceLimit(subscription);

        if (subscription != null && subscription.getNewSubscription() != null && subscription.getNewSubscription().gpsSubscriptionState != null && subscription.getNewSubscription().gpsSubscriptionState.webSubscriptions != null)
        {
            // Add the number of web subscriptions for the total.
            return limitedNumberOfDevices + subscription.getNewSubscription().gpsSubscriptionState.webSubscriptions.size();
        }
        else
        {
            return limitedNumberOfDevices;
        }
    }

    public final void updatePriceDisplay(int deviceCount)
    {
        try
        {
            if (deviceCount > MAX_DEVICE_COUNT)
            {
                setDeviceCountText(MAX_DEVICE_COUNT);
                deviceCount = MAX_DEVICE_COUNT;
            }
            int purschasedDeviceCount = 0;
            if (subscription != null)
            {
                purschasedDeviceCount = countDevices(subscription);
            }
            // The button is enabled only when the request exceeds what is already covered. With 5
            // devices paid for, entering 5 disables it and 6 enables it. A count of 0, which the
            // watcher passes for unparsable text, always disables it.
            subscribeButton.setEnabled(deviceCount > 0 && deviceCount > purschasedDeviceCount);
            // Maps the count to a tier and its billing product, then builds the text as the yearly
            // line followed by an optional second line with the monthly price.
            GpsSubscriptionType subscriptionType = GpsSubscriptionType.fromDeviceCount(deviceCount);
            SkuProductWrapper productWrapper = SkuProductWrapper.get(subscriptionType.getSku());
            StringBuilder resourceStringBuilder = new StringBuilder();
            PriceDetails priceDetails = buildPriceDetails(subscriptionType, productWrapper);
            resourceStringBuilder.append(priceDetails.getPricePerYear());
            if (priceDetails.getPricePerMonth() != null)
            {
                resourceStringBuilder.append("\n");
                resourceStringBuilder.append(priceDetails.getPricePerMonth());
            }
            SpannableString content = new SpannableString(resourceStringBuilder);
            if (priceDetails.getPricePerMonth() != null)
            {
                // The spans start at the total length minus the monthly text length, so they cover
                // exactly the second line, shrinking it to 75% and using the secondary colour.
                content.setSpan(new RelativeSizeSpan(0.75f), resourceStringBuilder.length() - priceDetails.getPricePerMonth().length(), resourceStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.secondary_text_color)), resourceStringBuilder.length() - priceDetails.getPricePerMonth().length(), resourceStringBuilder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            priceView.setText(content);
        }
        catch (Exception e)
        {
            // Any exception from the tier lookup, product lookup or formatting leaves the screen
            // with no price and a disabled button.
            subscribeButton.setEnabled(false);
            priceView.setText("");
        }
    }

    public final void loadSkuDetails()
    {
        priceDetailsBySku = new LinkedHashMap<>();
        // Requests the GPS subscription products of type "subs"; results arrive asynchronously in
        // onSkuDetailsLoaded.
        BillingManager.instance().getSkuDetailsList(SubscriptionManager.GPS_SUBSCRIPTIONS, "subs", true, (List<SkuProductWrapper> skuDetailsList) ->
        {
            onSkuDetailsLoaded(skuDetailsList);
        });
    }

    /**
     * A null list leaves the map empty. Entries with a repeated product id overwrite the earlier
     * one.
     */
    public final void onSkuDetailsLoaded(List skuDetailsList)
    {
        if (skuDetailsList != null)
        {
            for (SkuProductWrapper skuDetails : (List<SkuProductWrapper>) skuDetailsList)
            {
                GpsSubscriptionType subscriptionType = GpsSubscriptionType.fromSku(skuDetails.getSku());
                priceDetailsBySku.put(skuDetails.getSku(), buildPriceDetails(subscriptionType, skuDetails));
            }
        }
    }

    public final PriceDetails buildPriceDetails(GpsSubscriptionType subscriptionType, SkuProductWrapper productWrapper)
    {
        // The one-device product uses the plain per-year label, and other tiers use a label
        // formatted with the tier's device count. Both are followed by the product's formatted
        // price string.
        String pricePerYear = productWrapper.getSku().equals(GpsSubscriptionType.ONE_DEVICE.getSku()) ?
                getResources().getString(R.string.subscription_per_year) + " " + getResources().getString(R.string.subscription_price_per_year, productWrapper.getPrice()) :
                getResources().getString(R.string.subscription_devices_per_year, subscriptionType.getDeviceCount())+ " " + getResources().getString(R.string.subscription_price_per_year, productWrapper.getPrice());
        String pricePerMonth = null;
        // A monthly line is built only when the subscription price is positive. It is that price
        // divided by 12, placed inside the formatted price string in place of the span from its
        // first digit to its last digit.
        if (productWrapper.getSubscriptionPrice() > 0)
        {
            float monthlyPrice = productWrapper.getSubscriptionPrice() / 12f;
            Pattern pattern = Pattern.compile("\\d");
            Matcher matcher = pattern.matcher(productWrapper.getPrice());
            int firstIndex = -1, lastIndex = -1;
            while (matcher.find())
            {
                if (firstIndex == -1)
                {
                    firstIndex = matcher.start();
                }
                lastIndex = matcher.start();
            }
            // The substitution needs at least two digits. For example, with a price string
            // "$120.00" and a subscription price of 120, the first digit is at 1 and the last at
            // 6, giving "$" + "10.00" + "" = "$10.00". The default locale may print "10,00"
            // instead.
            if (firstIndex != -1 && lastIndex != -1 && lastIndex > firstIndex)
            {
                pricePerMonth =
                        productWrapper.getPrice().substring(0, firstIndex) + String.format(Locale.getDefault(), "%.2f", monthlyPrice) + productWrapper.getPrice().substring(lastIndex + 1);
            }
            pricePerMonth = getResources().getString(R.string.subscription_price_per_month, pricePerMonth);
        }
        return new PriceDetails(pricePerYear, pricePerMonth);
    }

    public final TextWatcher deviceCountWatcher = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        // Only this callback acts. Empty or non-numeric text parses to 0, which updatePriceDisplay
        // turns into a disabled button.
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            int deviceCount = 0;
            try
            {
                deviceCount = Integer.parseInt(s.toString());
            }
            catch (Exception e)
            {
            }
            try
            {
                updatePriceDisplay(deviceCount);
            }
            catch (Exception e)
            {
                subscribeButton.setEnabled(false);
                priceView.setText("");
            }
        }
    };

    public void doOnPurchaseSuccessful(NSNotification receivedNotification)
    {
        finish();
    }

    public void doOnPurchaseFailed(NSNotification receivedNotification)
    {
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing SubscriptionActivity in the back stack come
     * forward and drops the activities above it, this one included.
     */
    public void doOnSubscriptionChanged(NSNotification notification)
    {
        Intent subscriptionActivityIntent = new Intent(this, SubscriptionActivity.class);
        subscriptionActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(subscriptionActivityIntent);
    }

    public void handlePurchasingStateChanged(NSNotification notification)
    {
        Timber.d(notification.name());
    }

    public void handleBillingStatusChanged(NSNotification notification)
    {
        Timber.d(notification.name());
    }

    /**
     * Reacts only to store notifications whose object type is "Subscription". It closes the
     * progress dialog and returns to SubscriptionActivity the same way as doOnSubscriptionChanged.
     */
    public void handleObjectsStoreUpdated(NSNotification notification)
    {
        if (notification.object() != null && notification.object() instanceof ObjectsStore.ObjectsStoreNotification)
        {
            ObjectsStore.ObjectsStoreNotification storeNotification = (ObjectsStore.ObjectsStoreNotification) notification.object();

            if (storeNotification.getObjectType() != null && storeNotification.getObjectType().equals("Subscription"))
            {
                dismissProgressDialog();
                // Display result
                Intent subscriptionActivityIntent = new Intent(this, SubscriptionActivity.class);
                subscriptionActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(subscriptionActivityIntent);
            }
        }
    }

    private void onSubscribeClicked(View view)
    {
        // Parses the field text directly; the button is enabled only after updatePriceDisplay
        // succeeded with a positive count, and counts above 20 have already been rewritten to 20.
        GpsSubscriptionType subscriptionType = GpsSubscriptionType.fromDeviceCount(Integer.parseInt(deviceCountInput.getText().toString()));
        if (WeHuntActivity.displayRegistrationDialogIfUserisAutoGenerated(this) == false)
        {
            purchaseSubscription2(subscriptionType.getSku(), "subs");
        }
    }

    private void purchaseSubscription2(String productId, String productType)
    {
        // The outcome is not returned here; it comes back through the purchase and subscription
        // notifications observed in onResume.
        SubscriptionManager.instance().purchaseSubscription(productId, productType);
    }
}
