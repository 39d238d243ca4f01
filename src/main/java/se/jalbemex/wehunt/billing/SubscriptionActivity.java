/*
 * Shows the signed-in user's current plan, the four purchasable products and a list of features,
 * and rebuilds that screen whenever sign-in, subscription, purchasing or billing state changes.
 * onCreate binds every view, registers four notification handlers by method name and asks for the
 * current subscription. Each handler calls refreshSubscription, which hands the subscription to
 * updateSubscriptionUi. That method moves to the main thread and calls applySubscription, which
 * requests prices, picks one of three layouts, rebuilds the feature rows and then either shows a
 * spinner or wires the purchase buttons. Button clicks go through startPurchase, and the handlers
 * are unregistered in onDestroy.
 */
package se.jalbemex.wehunt.billing;

import static se.jalbemex.wehunt.datahandling.Subscription.SubscriptionType.GPS;
import static se.jalbemex.wehunt.datahandling.Subscription.SubscriptionType.PREMIUM;
import static se.jalbemex.wehunt.datahandling.Subscription.SubscriptionType.PRO;
import static se.jalbemex.wehunt.datahandling.Subscription.SubscriptionType.STANDARD;
import static se.jalbemex.wehunt.datahandling.Subscription.SubscriptionType.TRIAL;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.card.MaterialCardView;
import com.briririx.connect.security.SecurityManager;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.billing.util.SkuProductWrapper;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;
import se.jalbemex.wehunt.utils.DateUtils;

/**
 * Every view field is assigned once in onCreate and is read by applySubscription or the price
 * callbacks afterwards, so none may be used before onCreate has run.
 */
public class SubscriptionActivity extends AbstractWeHuntActivity
{
	/**
	 * Containers whose visibility applySubscription switches to choose between the offer, upgrade
	 * and subscriber layouts.
	 */
	public MaterialCardView standardCard;
	public MaterialCardView proCard;
	public MaterialCardView trialCard;
	public RelativeLayout premiumSection;
	public LinearLayout optionsContainer;
	public LinearLayout contentLayout;
	public View separatorView;
	public MaterialCardView subscriptionCard;
	public ProgressBar loadingIndicator;
	
	/**
	 * Price labels filled by the show*Price callbacks, and the four buttons that start purchases
	 * through startPurchase.
	 */
	public TextView standardDayPriceText;
	public Button premiumDayButton;
	public TextView premiumDayPriceText;
	public Button standardDayButton;
	public Button premiumSubscriptionButton;
	public TextView premiumSubscriptionPriceText;
	public Button standardSubscriptionButton;
	public TextView standardSubscriptionPriceText;
	
	/**
	 * Texts that applySubscription sets from the subscription type, its expiry date and its
	 * auto-renew flag.
	 */
	public TextView trialText;
	public TextView headerText;
	public TextView planTitleText;
	public TextView planNameText;
	public TextView subscriptionExpiryText;
	public TextView proExpiryText;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// finish() only schedules the close, so the rest of onCreate still runs and still binds
		// views and registers observers when there is no user.
		if (SecurityManager.defaultSecurityManager().getUser() == null)
		{
			finish();
		}
		
		setContentView(R.layout.activity_subscription);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Show an up arrow on the top left
		getSupportActionBar().setTitle(R.string.Subscription);

		contentLayout = findViewById(R.id.content_layout);
		planTitleText = findViewById(R.id.plan_title);
		headerText = findViewById(R.id.header_text);
		subscriptionCard = findViewById(R.id.subscription_card);
		subscriptionExpiryText = findViewById(R.id.subscription_expiry_text);
		standardCard = findViewById(R.id.standard_card);
		premiumDayPriceText = findViewById(R.id.premium_day_price_text);
		premiumDayButton = findViewById(R.id.premium_day_button);
		premiumSubscriptionPriceText = findViewById(R.id.premium_subscription_price_text);
		premiumSubscriptionButton = findViewById(R.id.premium_subscription_button);
		separatorView = findViewById(R.id.separator);
		premiumSection = findViewById(R.id.premium_section);
		optionsContainer = findViewById(R.id.options_container);
		planNameText = findViewById(R.id.plan_name);
		trialText = findViewById(R.id.trial_text);
		trialCard = findViewById(R.id.trial_card);
		proCard = findViewById(R.id.pro_card);
		proExpiryText = findViewById(R.id.pro_expiry_text);
		standardDayPriceText = findViewById(R.id.standard_day_price_text);
		standardDayButton = findViewById(R.id.standard_day_button);
		standardSubscriptionPriceText = findViewById(R.id.standard_subscription_price_text);
		standardSubscriptionButton = findViewById(R.id.standard_subscription_button);
		loadingIndicator = findViewById(R.id.loading_indicator);

		EventLoggerManager.getInstance().logScreenShown(ScreenEvent.Subscriptions);

		// NSSelector finds each handler by name with one NSNotification parameter, so the four
		// handler methods must keep those names, that signature and public access to stay
		// reachable.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSignedInChanged", new Class[]{NSNotification.class}), "SecurityManagerSignedInStatusChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSubscriptionStateChanged", new Class[]{NSNotification.class}), "SubscriptionStateChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePurchasingStateChanged", new Class[]{NSNotification.class}), "PurchasingStateChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleBillingStatusChanged", new Class[]{NSNotification.class}), "BillingStatusChangedNotification", null);

		// The subscription this callback receives is ignored; the call only triggers a purchase
		// query after the current subscription is known.
		SubscriptionManager.instance().getCurrentSubscription(SubscriptionActivity::refreshPurchases);
		// Renders right away from whatever subscription the manager reports now; later
		// notifications render again.
		refreshSubscription();
	}

	/**
	 * Static so it can serve as a method reference from onCreate; the subscription argument is
	 * unused.
	 */
	public static void refreshPurchases(Subscription subscription) {
		SubscriptionManager.instance().queryPurchases(false);
	}

	/**
	 * Matches the DialogInterface.OnClickListener shape, so startPurchase can pass it as the
	 * cancel button's handler.
	 */
	public static void cancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.subscription, menu);
		return true;
	}
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Without this the notification center would keep calling handlers that touch the views of
		// a destroyed activity.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	public void handleSignedInChanged(NSNotification notification)
	{
		// The screen closes when the user is gone or no longer authorized; any other sign-in
		// change just redraws it.
		if ((SecurityManager.defaultSecurityManager().getUser() == null) || (SecurityManager.defaultSecurityManager().getUser().isAuthorized() == false))
		{
			finish();
		}
		else
		{
			refreshSubscription();
		}
	}
	
	public void handleSubscriptionStateChanged(NSNotification notification)
	{
		refreshSubscription();
	}

	public void handlePurchasingStateChanged(NSNotification notification)
	{
		refreshSubscription();
	}

	public void handleBillingStatusChanged(NSNotification notification)
	{
		refreshSubscription();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every menu item, the up arrow included, ends here and closes the screen with RESULT_OK.
		setResult(RESULT_OK);
    	finish();
	    return true;
    }

	public final void refreshSubscription() {

		// The callback may arrive later, so every caller gets a redraw only once the subscription
		// is delivered.
		SubscriptionManager.instance().getCurrentSubscription(this::updateSubscriptionUi);
	}

	public final void updateSubscriptionUi(Subscription s)
	{
		// View changes must run on the main thread, and this holds no matter which thread the
		// subscription callback runs on.
		runOnUiThread(() -> {applySubscription(s);});
	}

	public final void applySubscription(Subscription s)
	{
		// Four independent price requests; day products use type "inapp" and 12-month plans use
		// "subs". Each result lands in its own label through its callback, in whatever order they
		// arrive.
		BillingManager.instance().getSkuDetails(
				SubscriptionManager.instance().getStandardDaySkuForUser(), "inapp",
				this::showStandardDayPrice, true
		);

		BillingManager.instance().getSkuDetails(
				SubscriptionManager.instance().getStandardSubscriptionSkuForUser(), "subs",
				this::showStandardSubscriptionPrice, true
		);

		BillingManager.instance().getSkuDetails(
				SubscriptionManager.instance().getPremiumDaySkuForUser(), "inapp",
				this::showPremiumDayPrice, true
		);

		BillingManager.instance().getSkuDetails(
				SubscriptionManager.instance().getPremiumSubscriptionSkuForUser(), "subs",
				this::showPremiumSubscriptionPrice, true
		);

		// These three start hidden on every pass, and only the branch below that needs them shows
		// them again.
		trialText.setVisibility(View.GONE);
		headerText.setVisibility(View.GONE);
		loadingIndicator.setVisibility(View.GONE);

		clearFeatureRows(); // Rensa innehållet så inte det läggs till dubletterat varje gång denna funktion körs

		// A null, TRIAL, STANDARD or PRO subscription keeps the purchase options visible. Any
		// other type, such as GPS or PREMIUM, takes the subscriber layout at the else branch. For
		// example, null or TRIAL gets the full offer, while STANDARD or PRO gets the upgrade view
		// with the pro card.
		if ((s == null) || (s.isType(TRIAL)) || (s.isType(STANDARD)) || (s.isType(PRO)))
		{
			if (s == null || s.isType(TRIAL))
			{
				standardCard.setVisibility(View.VISIBLE);
				trialCard.setVisibility(View.VISIBLE);

				// Aktivera knapparna
				premiumDayButton.setEnabled(true);
				premiumSubscriptionButton.setEnabled(true);
				standardDayButton.setEnabled(true);
				standardSubscriptionButton.setEnabled(true);

				planTitleText.setText(Subscription.SubscriptionType.PREMIUM.longName(this));
				planNameText.setText(Subscription.SubscriptionType.STANDARD.longName(this));
				headerText.setVisibility(View.VISIBLE);
				trialText.setVisibility(View.VISIBLE);

				subscriptionCard.setVisibility(View.GONE);
				proCard.setVisibility(View.GONE);
				optionsContainer.setVisibility(View.VISIBLE);

				contentLayout.setVisibility(View.VISIBLE);

				// CENTER_CROP is used for the photo-style icons; the group issuer row below uses
				// FIT_CENTER instead. Maps and hunters are the only rows in this list that draw a
				// separator.
				ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

				addFeatureRow(R.string.gamecamera, R.drawable.camera, scaleType, R.string.gamecamera_description, false);
				addFeatureRow(R.string.fox_alarm, R.drawable.fox_alarm, scaleType, R.string.fox_alarm_description, false);
				addFeatureRow(R.string.drones, R.drawable.drones, scaleType, R.string.drones_description, false);
				addFeatureRow(R.string.Premium_begrep_maps, R.drawable.maps, scaleType, R.string.Premium_beskrivande_maps, true);
				addFeatureRow(R.string.themes, R.drawable.camera, scaleType, R.string.themes_description, false);
				addFeatureRow(R.string.Premium_begrep_hunters, R.drawable.hunters, scaleType, R.string.Premium_beskrivande_hunters, true);
				addFeatureRow(R.string.group_isssuer, R.drawable.group_issuer, ImageView.ScaleType.FIT_CENTER, R.string.group_isssuer_description, false);
			}
			else
			{
				// Both premium buttons read "Active" here, but only the premium subscription
				// button is explicitly enabled further down.
				premiumDayButton.setText(R.string.Active);
				premiumSubscriptionButton.setText(R.string.Active);

				standardCard.setVisibility(View.VISIBLE);
				trialCard.setVisibility(View.GONE);

				headerText.setVisibility(View.VISIBLE);

				subscriptionCard.setVisibility(View.GONE);
				proCard.setVisibility(View.VISIBLE);

				planTitleText.setText(Subscription.SubscriptionType.PREMIUM.longName(this));
				// The plan name follows the current type: PRO shows PRO's long name, and STANDARD,
				// the only other case that reaches here, shows STANDARD's.
				if (s.isType(PRO))
				{
					planNameText.setText(PRO.longName(this));
				}
				else
				{
					planNameText.setText(STANDARD.longName(this));
				}

				// An auto-renewing plan shows a note containing the expiry date. Otherwise the
				// text depends on the type. With PRO and no auto-renew, the expiry date is
				// formatted without time into pro_subscribing_will_extend_your; a STANDARD plan
				// gets pro_subscribing_will_convert_your with that same date.
				if (s.getSubscriptionAutoRenews())
				{
					proExpiryText.setText(
							getResources().getString(R.string.pro_package_note,
									DateUtils.getNoTimeDateFormat().format(s.getSubscriptionExpires())));
				}
				else
				{
					proExpiryText.setText(
							getResources().getString(
									(s.isType(Subscription.SubscriptionType.PRO) ? R.string.pro_subscribing_will_extend_your :
									R.string.pro_subscribing_will_convert_your) , DateUtils.getNoTimeDateFormat().format(s.getSubscriptionExpires())));
				}
				premiumSubscriptionButton.setEnabled(true);

				// Visa premiumsektionen
				premiumSection.setVisibility(View.VISIBLE);
				separatorView.setVisibility(View.VISIBLE);

				optionsContainer.setVisibility(View.VISIBLE);

				contentLayout.setVisibility(View.VISIBLE);

				// Add rows
				ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
				// Same seven rows as the offer layout, but hunters and maps come first.
				addFeatureRow(R.string.Premium_begrep_hunters, R.drawable.hunters, scaleType, R.string.Premium_beskrivande_hunters, true);
				addFeatureRow(R.string.Premium_begrep_maps, R.drawable.maps, scaleType, R.string.Premium_beskrivande_maps, true);
				addFeatureRow(R.string.gamecamera, R.drawable.camera, scaleType, R.string.gamecamera_description, false);
				addFeatureRow(R.string.fox_alarm, R.drawable.fox_alarm, scaleType, R.string.fox_alarm_description, false);
				addFeatureRow(R.string.drones, R.drawable.drones, scaleType, R.string.drones_description, false);
				addFeatureRow(R.string.themes, R.drawable.camera, scaleType, R.string.themes_description, false);
				addFeatureRow(R.string.group_isssuer, R.drawable.group_issuer, ImageView.ScaleType.FIT_CENTER, R.string.group_isssuer_description, false);
			}
		}
		else // Prenumerant
		{
			// Visa inte prenumerationssektionen
			standardCard.setVisibility(View.GONE);
			trialCard.setVisibility(View.GONE);

			subscriptionCard.setVisibility(View.VISIBLE);
			proCard.setVisibility(View.GONE);

			// The title names GPS only for a GPS plan; every other subscriber type gets PREMIUM's
			// long name.
			if (s.isType(GPS))
			{
				planTitleText.setText(GPS.longName(this));
			}
			else
			{
				planTitleText.setText(PREMIUM.longName(this));
			}

			// Same rule as for the pro card: auto-renew shows subscription_note with the expiry
			// date. Otherwise a GPS plan gets subscribing_will_extend_your and any other type gets
			// subscribing_will_convert_your.
			if (s.getSubscriptionAutoRenews())
			{
				subscriptionExpiryText.setText(getResources().getString(R.string.subscription_note,
						DateUtils.getNoTimeDateFormat().format(s.getSubscriptionExpires())));
			}
			else
			{
				subscriptionExpiryText.setText(getResources().getString(
						(s.isType(GPS) ? R.string.subscribing_will_extend_your :
						R.string.subscribing_will_convert_your), DateUtils.getNoTimeDateFormat().format(s.getSubscriptionExpires())));
			}

			// Subscribers get no purchase options, only the plan card and the feature list.
			optionsContainer.setVisibility(View.GONE);

			contentLayout.setVisibility(View.VISIBLE);

			// Add rows
			ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
			addFeatureRow(R.string.Premium_begrep_hunters, R.drawable.hunters, scaleType, R.string.Premium_beskrivande_hunters, true);
			addFeatureRow(R.string.Premium_begrep_maps, R.drawable.maps, scaleType, R.string.Premium_beskrivande_maps, true);
			addFeatureRow(R.string.gamecamera, R.drawable.camera, scaleType, R.string.gamecamera_description, false);
			addFeatureRow(R.string.fox_alarm, R.drawable.fox_alarm, scaleType, R.string.fox_alarm_description, false);
			addFeatureRow(R.string.drones, R.drawable.drones, scaleType, R.string.drones_description, false);
			addFeatureRow(R.string.themes, R.drawable.camera, scaleType, R.string.themes_description, false);
			addFeatureRow(R.string.group_isssuer, R.drawable.group_issuer, ImageView.ScaleType.FIT_CENTER, R.string.group_isssuer_description, false);
		}

		// This check runs after the branches, so it overrides their visibility choices. When
		// billing is not OK or a purchase is in progress, everything but the spinner is hidden and
		// no listeners are set on this pass.
		if ((BillingManager.instance().getBillingStatus() != BillingManager.BillingStatus.BILLING_OK) || SubscriptionManager.instance().isPurchasing())
		{
			optionsContainer.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
			loadingIndicator.setVisibility(View.VISIBLE);
		}
		else
		{
			// setOnClickListener replaces any earlier listener, so setting these again on every
			// redraw does not stack click handlers.
			standardDayButton.setOnClickListener(this::onStandardDayClicked);
			standardSubscriptionButton.setOnClickListener(this::onStandardSubscriptionClicked);
			premiumDayButton.setOnClickListener(this::onPremiumDayClicked);
			premiumSubscriptionButton.setOnClickListener(this::onPremiumSubscriptionClicked);
		}
	}

	/**
	 * Inflates one row, fills its title, icon, description and separator, and appends it to
	 * features_layout, so rows appear in the order they are added. An iconId of 0 hides the icon.
	 * If any step throws, the stack trace is printed, and a failure before addView leaves that row
	 * out.
	 */
	public final void addFeatureRow(int titleId, int iconId, ImageView.ScaleType ct, int descId, boolean addSeparator)
	{
		LinearLayout featuresLayout = findViewById(R.id.features_layout);
		LinearLayout featureRow = (LinearLayout) getLayoutInflater().inflate(R.layout.inflated_feature_row, null);
		try
		{
			((TextView)featureRow.findViewById(R.id.title)).setText(titleId);
			if(iconId == 0)
			{
				featureRow.findViewById(R.id.icon).setVisibility(View.GONE);
			}
			else
			{
				((ImageView)featureRow.findViewById(R.id.icon)).setScaleType(ct);
				((ImageView)featureRow.findViewById(R.id.icon)).setImageResource(iconId);
			}
			((TextView)featureRow.findViewById(R.id.description)).setText(descId);
			featureRow.findViewById(R.id.feature_separator).setVisibility(addSeparator ? View.VISIBLE : View.GONE);
			featuresLayout.addView(featureRow);
			featureRow.setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * applySubscription calls this before adding rows; skipping it would repeat the whole list on
	 * every notification.
	 */
	public final void clearFeatureRows()
	{
		LinearLayout featuresLayout = findViewById(R.id.features_layout);
		featuresLayout.removeAllViews();
	}

	/**
	 * A null product leaves the label as it was, so a failed lookup keeps the layout's text or an
	 * earlier price.
	 */
	public final void showStandardDayPrice(SkuProductWrapper sku)
	{
		if(sku != null)
		{
			standardDayPriceText.setText(getResources().getString(R.string.price_for_1day,
					sku.getPrice()));
		}
	}

	/**
	 * Same null rule; the price is formatted into the 12-month string.
	 */
	public final void showStandardSubscriptionPrice(SkuProductWrapper sku)
	{
		if(sku != null)
		{
			standardSubscriptionPriceText.setText(getResources().getString(R.string.price_for_12months,
					sku.getPrice()));
		}
	}

	/**
	 * Premium counterpart of the standard day label, using the same 1-day string.
	 */
	public final void showPremiumDayPrice(SkuProductWrapper sku)
	{
		if(sku != null)
		{
			premiumDayPriceText.setText(getResources().getString(R.string.price_for_1day,
					sku.getPrice()));
		}
	}

	/**
	 * Premium counterpart of the standard subscription label, using the same 12-month string.
	 */
	public final void showPremiumSubscriptionPrice(SkuProductWrapper sku)
	{
		if(sku != null)
		{
			premiumSubscriptionPriceText.setText(getResources().getString(R.string.price_for_12months,
					sku.getPrice()));
		}
	}

	/**
	 * The SKU is looked up again at click time, not taken from the price request, so it reflects
	 * the manager's current answer for this user.
	 */
	public final void onStandardDayClicked(View view)
	{
		String sku = SubscriptionManager.instance().getStandardDaySkuForUser();
		startPurchase(sku, "inapp");
	}

	public final void onStandardSubscriptionClicked(View view)
	{
		String sku = SubscriptionManager.instance().getStandardSubscriptionSkuForUser();
		startPurchase(sku, "subs");
	}

	public final void onPremiumDayClicked(View view)
	{
		String sku = SubscriptionManager.instance().getPremiumDaySkuForUser();
		startPurchase(sku, "inapp");
	}

	public final void onPremiumSubscriptionClicked(View view)
	{
		String sku = SubscriptionManager.instance().getPremiumSubscriptionSkuForUser();
		startPurchase(sku, "subs");
	}

	/**
	 * Nothing is bought when the registration check returns true. A user who has had a GPS
	 * subscription must confirm in a dialog that back or outside taps cannot dismiss; OK buys the
	 * same sku and skuType, and Cancel only closes the dialog. Other users buy right away.
	 */
	public final void startPurchase(String sku,String skuType)
	{
		if(!WeHuntActivity.displayRegistrationDialogIfUserisAutoGenerated(this))
		{
			if (SubscriptionManager.instance().hasHadGpsSubscription())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.are_you_sure);
				builder.setMessage(R.string.Prenumerera_c_note)
						.setCancelable(false)
						.setPositiveButton(R.string.ok_button, (dialog, id) -> SubscriptionManager.instance().purchaseSubscription(sku, skuType))
						.setNegativeButton(R.string.CancelButton, SubscriptionActivity::cancelDialog);
				Dialog d = builder.create();
				try
				{
					// If the activity's window is gone, show() throws BadTokenException. It is
					// caught here, so no dialog appears and no purchase starts.
					d.show();
				}
				catch (WindowManager.BadTokenException e) {}
			}
			else
			{
				SubscriptionManager.instance().purchaseSubscription(sku, skuType);
			}
		}
	}
}
