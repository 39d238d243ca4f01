/*
 * Wizard screen for linking Garmin hardware. It shows a purchase prompt or the Garmin options
 * depending on the user's subscription features, and it shows connection status for the companion
 * app, the Connect IQ GPS link and the ANT link. onCreateView stores every view in a field, then
 * updateGpsVisibility chooses between the purchase and GPS sections and bindGarminViews paints the
 * status icons. Three notification-center observers are registered in onCreate and removed in
 * onDestroy; they redraw the status or enable the add button when Garmin status, app installation
 * or the device list changes. The GarminConnection, SubscriptionManager and WeHuntPreferences
 * singletons are the shared state that every refresh reads.
 */
package se.jalbemex.wehunt.devices.wizard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dsi.ant.AntSupportChecker;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;
import com.google.android.material.button.MaterialButton;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.LocalGPSDevice;
import se.jalbemex.wehunt.garmin.GarminConnection;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class AddGarminFragment extends Fragment {
    /**
     * Context received in onAttach, kept as one of the fallbacks in getContextNullSafety.
     */
    public Context attachedContext;
    public MaterialButton addDogButton;
    public RelativeLayout connectedOptionsLayout;
    /**
     * Its checked state mirrors the garminConnect preference and decides whether
     * connectedOptionsLayout is shown.
     */
    public Switch garminConnectSwitch;
    public LinearLayout garminSection;
    public Subscription currentSubscription;
    public RelativeLayout gpsOptionsLayout;
    public LinearLayout gpsSection;
    public Switch garminScanSwitch;
    public ImageView garminLockIcon;
    public ImageView scanLockIcon;
    public MaterialButton purchaseButton;
    public TextView statusText;
    /**
     * Inflated root from onCreateView; it stays null until then, and bindGarminViews treats null
     * as nothing to draw yet.
     */
    public ViewGroup rootView;
    /**
     * Set only when the host activity is the wizard; onAddDogClicked calls it without a null
     * check, so this fragment must be hosted by that activity.
     */
    public WizardScreenSliderPagerActivity wizardActivity = null;

    public static AddGarminFragment newInstance() {
        return new AddGarminFragment();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Other hosts leave wizardActivity null, but the context is still stored for
        // getContextNullSafety.
        if(context instanceof WizardScreenSliderPagerActivity){
            this.wizardActivity=(WizardScreenSliderPagerActivity)context;
        }
        this.attachedContext = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.add_device_title);


        // NSSelector finds the handler by name with one NSNotification parameter, so these strings
        // must match the public methods below; renaming either side stops the updates without any
        // error here.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGarminStatusChanged", new Class[]{NSNotification.class}), "GarminStatusChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGarminApplicationInstalledChanged", new Class[]{NSNotification.class}), "GarminApplicationInstalledNotification", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("devicesChanged", new Class[]{NSNotification.class}), "DevicesChanged", null);

    }




    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Inflated without attaching; every findViewById below must run before updateGpsVisibility
        // and bindGarminViews, which dereference these fields.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_garmin, container, false);
        purchaseButton = rootView.findViewById(R.id.garmin_purchase_button);
        statusText = rootView.findViewById(R.id.device_wizard_status_text);
        addDogButton = rootView.findViewById(R.id.wizard_submit_button);
        addDogButton.setOnClickListener(this::onAddDogClicked);
        garminLockIcon = rootView.findViewById(R.id.garmin_lock_icon);
        gpsSection = rootView.findViewById(R.id.garmin_gps_section);
        scanLockIcon = rootView.findViewById(R.id.garmin_scan_lock_icon);

        garminScanSwitch = rootView.findViewById(R.id.garmin_scan_switch);
        garminConnectSwitch = rootView.findViewById(R.id.garmin_connect_switch);
        garminSection = rootView.findViewById(R.id.garmin_section);
        // Hidden up front; bindGarminViews shows it again only while the garminConnect preference
        // is on.
        garminSection.setVisibility(View.GONE);
        gpsOptionsLayout = rootView.findViewById(R.id.garmin_gps_options_layout);
        connectedOptionsLayout = rootView.findViewById(R.id.garmin_connected_options_layout);

        purchaseButton.setOnClickListener(this::onPurchaseClicked);
        // Order matters: updateGpsVisibility loads the switch's checked state from preferences
        // before bindGarminViews reads isChecked to show or hide connectedOptionsLayout.
        updateGpsVisibility();
        bindGarminViews(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks the Connect IQ app on the pending install device each time the screen resumes,
        // for example when the user comes back from the store; exceptions are printed and the
        // screen keeps its current state.
        if(GarminConnection.sharedInstance().getInstallOnDevice()!=null){
            try {
                GarminConnection.sharedInstance().checkForWeHuntIQOnDevice(GarminConnection.sharedInstance().getInstallOnDevice());
            } catch (InvalidStateException e) {
                e.printStackTrace();
            } catch (ServiceUnavailableException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every registration made in onCreate, so notifications stop reaching this
        // fragment after it is destroyed.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    private void onAddDogClicked(View view){
        this.wizardActivity.addDogToGarmin();

    }

    private void onPurchaseClicked(View view) {
        // "subs" is the Play Billing product type for subscriptions; SubscriptionManager chooses
        // the SKU for the current user.
        startPurchase(SubscriptionManager.instance().getPremiumSubscriptionSkuForUser(), "subs");
    }

    private void startPurchase(String sku, String productType) {
        if (WeHuntActivity.displayRegistrationDialogIfUserisAutoGenerated(this.getContext())) {
        } else {
            // A user who held a GPS subscription before first gets a non-cancelable confirmation;
            // only its positive button starts the purchase, and the negative button just cancels
            // the dialog.
            if (SubscriptionManager.instance().hasHadGpsSubscription()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(2131886346);
                builder.setMessage(2131886215).setCancelable(false).setPositiveButton(2131887906, (dialog, which) -> SubscriptionManager.instance().purchaseSubscription(sku, productType)).setNegativeButton(2131886278, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                Dialog alert = builder.create();
                // show() throws BadTokenException when the host window is gone; the dialog is then
                // dropped and no purchase starts.
                try {
                    alert.show();
                } catch (WindowManager.BadTokenException ignored) {
                }
            } else {
                SubscriptionManager.instance().purchaseSubscription(sku, productType);
            }
        }
    }

    /**
     * Shows each Garmin switch when its subscription feature is present, and a lock icon in its
     * place when it is not.
     */
    private void updateFeatureViews() {
        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.garminIntegration)) {
            // The listener is cleared before setChecked, so loading the stored value neither
            // writes it back to preferences nor triggers a rebind.
            garminConnectSwitch.setOnCheckedChangeListener(null);

            garminConnectSwitch.setChecked(WeHuntPreferences.instance().garminConnect());
            bindGarminViews(rootView);
            garminConnectSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                WeHuntPreferences.instance().setGarminConnect(isChecked);
                bindGarminViews(rootView);
            });
            garminConnectSwitch.setVisibility(View.VISIBLE);
            garminLockIcon.setVisibility(View.GONE);
        } else {
            garminConnectSwitch.setVisibility(View.GONE);
            garminLockIcon.setVisibility(View.VISIBLE);
        }

        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.garminRealTimePositions)) {
            garminScanSwitch.setOnCheckedChangeListener(null);

            garminScanSwitch.setChecked(WeHuntPreferences.instance().garminConnectScan());
            garminScanSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                WeHuntPreferences.instance().setGarminConnectScan(isChecked);
                bindGarminViews(rootView);
            });
            garminScanSwitch.setVisibility(View.VISIBLE);
            scanLockIcon.setVisibility(View.GONE);
        } else {
            garminScanSwitch.setVisibility(View.GONE);
            scanLockIcon.setVisibility(View.VISIBLE);
        }
    }


    public final void updateGpsVisibility() {

        // With the useGarminGPS feature the GPS section replaces the purchase prompt; in both
        // branches the add button starts disabled, and only devicesChanged enables it.
        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.useGarminGPS)) {
            purchaseButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            gpsSection.setVisibility(View.VISIBLE);
            garminLockIcon.setVisibility(View.GONE);
            addDogButton.setEnabled(false);
            garminConnectSwitch.setVisibility(View.VISIBLE);
            // On the first call no listener is attached yet, so loading the preference here writes
            // nothing back.
            garminConnectSwitch.setChecked(WeHuntPreferences.instance().garminConnect());

            garminConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling saves the preference, redraws the status views and shows the
                    // connected options only while the switch is on.
                    WeHuntPreferences.instance().setGarminConnect(isChecked);
                    bindGarminViews(rootView);
                    if (isChecked) {
                        connectedOptionsLayout.setVisibility(View.VISIBLE);
                    } else {
                        connectedOptionsLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            gpsSection.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            garminLockIcon.setVisibility(View.VISIBLE);
            addDogButton.setEnabled(false);
            garminConnectSwitch.setVisibility(View.GONE);

        }
    }

    /**
     * Recomputes every Garmin status view from the current singletons. It first makes the icons
     * visible and hides the spinners, disconnect button and status text, then reapplies the state,
     * so repeated calls leave nothing over from an earlier pass.
     */
    public final void bindGarminViews(ViewGroup viewGroup) {

        // Null before onCreateView has run, for example when a notification arrives early; nothing
        // is drawn then.
        if(viewGroup==null){
            return;
        }

        garminSection.setVisibility(WeHuntPreferences.instance().garminConnect() ? View.VISIBLE : View.GONE);
        connectedOptionsLayout.setVisibility(garminConnectSwitch.isChecked() ? View.VISIBLE : View.GONE);

        ImageView app = (ImageView) viewGroup.findViewById(R.id.garmin_app_status_icon);
        ImageView ciq = (ImageView) viewGroup.findViewById(R.id.garmin_ciq_status_icon);
        ImageView ant = (ImageView) viewGroup.findViewById(R.id.garmin_ant_status_icon);
        app.setVisibility(View.VISIBLE);
        ciq.setVisibility(View.VISIBLE);
        ant.setVisibility(View.VISIBLE);
        ant.clearColorFilter();
        ciq.clearColorFilter();

        ProgressBar appProgress = (ProgressBar) viewGroup.findViewById(R.id.garmin_app_status_progress);
        ProgressBar ciqProgress = (ProgressBar) viewGroup.findViewById(R.id.garmin_ciq_status_progress);
        ProgressBar antProgress = (ProgressBar) viewGroup.findViewById(R.id.garmin_ant_status_progress);
        appProgress.setVisibility(View.GONE);
        ciqProgress.setVisibility(View.GONE);
        antProgress.setVisibility(View.GONE);

        Button garminButton = (Button) viewGroup.findViewById(R.id.garmin_disconnect_button);
        garminButton.setVisibility(View.GONE);
        garminButton.setOnClickListener(AddGarminFragment::disconnectAntDevices);

        TextView garminTextView = (TextView) viewGroup.findViewById(R.id.garmin_status_text);
        garminTextView.setVisibility(View.GONE);

        // The app and Connect IQ icons both default to the pending drawable; the branches below
        // replace it with the connected icon or a spinner.
        app.setImageDrawable(ContextCompat.getDrawable(getContextNullSafety(), R.drawable.ic_garmin_link_pending));

        ciq.setImageDrawable(ContextCompat.getDrawable(getContextNullSafety(), R.drawable.ic_garmin_link_pending));

        // Companion app: when connected it gets the tinted connected icon, otherwise the icon is
        // hidden and its spinner shown.
        if (GarminConnection.sharedInstance().appConnected()) {
            app.setImageDrawable(ContextCompat.getDrawable(getContextNullSafety(), R.drawable.ic_garmin_link_connected));
            app.setColorFilter(ContextCompat.getColor(getContextNullSafety(), R.color.garmin_connected_tint));
        } else {
            app.setVisibility(View.GONE);
            appProgress.setVisibility(View.VISIBLE);
        }

        boolean allowsTracking = SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.useGarminGPS);
        // The options show when Garmin connect is on, GPS use is subscribed, and any of the scan
        // preference, an ANT add-on or built-in ANT is present; for example connect on,
        // subscribed, scan off and only built-in ANT still gives VISIBLE.
        gpsOptionsLayout.setVisibility((WeHuntPreferences.instance().garminConnect() && allowsTracking && ((WeHuntPreferences.instance().garminConnectScan() || AntSupportChecker.hasAntAddOn(getContextNullSafety())) || (AntSupportChecker.hasAntFeature(getContextNullSafety())))) ? View.VISIBLE : View.GONE);
        boolean premium = SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.useGarminGPS);
        if (premium) {

            // ciqGPSConnected is a nullable Boolean: null and false both show the spinner, and
            // only true gets the tinted connected icon.
            if (GarminConnection.sharedInstance().ciqGPSConnected() == null || !GarminConnection.sharedInstance().ciqGPSConnected()) {
                ciq.setVisibility(View.GONE);
                ciqProgress.setVisibility(View.VISIBLE);
            } else if (GarminConnection.sharedInstance().ciqGPSConnected()) {
                ciq.setImageDrawable(ContextCompat.getDrawable(getContextNullSafety(), R.drawable.ic_garmin_link_connected));
                ciq.setColorFilter(ContextCompat.getColor(getContextNullSafety(), R.color.garmin_connected_tint));
            }

            // ANT state has three values. Null shows a locked icon plus text saying whether the
            // phone lacks ANT or is just not connected. False hides the icon and shows a spinner
            // only while scanning is enabled. True shows the tinted connected icon and the
            // disconnect button.
            if (WeHuntPreferences.instance().garminConnect()) {
                if (GarminConnection.sharedInstance().antGPSConnected() == null) {
                    ant.setImageDrawable(ContextCompat.getDrawable(getContextNullSafety(), R.drawable.ic_garmin_link_locked));
                    garminTextView.setVisibility(View.VISIBLE);
                    if (!AntSupportChecker.hasAntAddOn(getContextNullSafety()) && !AntSupportChecker.hasAntFeature(getContextNullSafety())) {
                        garminTextView.setText(R.string.garmin_text_no_ant_support);
                    } else {
                        garminTextView.setText(R.string.garmin_text_ant_not_connected);
                    }
                } else if (!GarminConnection.sharedInstance().antGPSConnected()) {
                    ant.setVisibility(View.GONE);
                    antProgress.setVisibility(WeHuntPreferences.instance().garminConnectScan() ? View.VISIBLE : View.GONE);
                } else if (GarminConnection.sharedInstance().antGPSConnected()) {
                    ant.setImageDrawable(ContextCompat.getDrawable(getContextNullSafety(), R.drawable.ic_garmin_link_connected));
                    ant.setColorFilter(ContextCompat.getColor(getContextNullSafety(), R.color.garmin_connected_tint));

                    garminButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Without the GPS feature both GPS links show as locked, and the text differs only by
            // whether the phone has ANT support.
            garminTextView.setVisibility(View.VISIBLE);
            ciq.setImageDrawable(ContextCompat.getDrawable(getContextNullSafety(), R.drawable.ic_garmin_link_locked));
            ant.setImageDrawable(ContextCompat.getDrawable(getContextNullSafety(), R.drawable.ic_garmin_link_locked));
            if (AntSupportChecker.hasAntFeature(getContextNullSafety()) || AntSupportChecker.hasAntAddOn(getContextNullSafety())) {
                garminTextView.setText(R.string.garmin_text_ant_needs_subscription);
            } else {
                garminTextView.setText(R.string.garmin_text_no_ant_no_subscription);
            }
        }

        RelativeLayout installLayout = (RelativeLayout) viewGroup.findViewById(R.id.garmin_install_layout);
        Button appOptionButton = (Button) viewGroup.findViewById(R.id.garmin_install_app_button);
        // Reset first, then shown only when GarminConnection names a device to install on; the
        // button label carries that device's friendly name, and tapping it opens the Connect IQ
        // store.
        installLayout.setVisibility(View.GONE);
        appOptionButton.setOnClickListener(null);

        IQDevice device = GarminConnection.sharedInstance().getInstallOnDevice();
        if (device != null) {
            appOptionButton.setText(this.getResources().getString(R.string.garmin_install_app_on_device, device.getFriendlyName()));
            appOptionButton.setOnClickListener(AddGarminFragment::openConnectIqStore);
            appOptionButton.setVisibility(View.VISIBLE);
            installLayout.setVisibility(View.VISIBLE);
        }

        garminSection.invalidate();
    }

    public static void onCancelClicked(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    public static void openConnectIqStore(View view) {
        GarminConnection.sharedInstance().launchConnectIQStore();
    }

    public void handleGarminStatusChanged(NSNotification notification) {
        // Posted to the main looper so the view changes run on the UI thread, whatever thread
        // posted the status notification.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(() -> bindGarminViews(rootView));
    }

    public void handleGarminApplicationInstalledChanged(NSNotification notification) {
        // Redraws directly on the thread that delivered the notification.
        bindGarminViews(rootView);
    }

    /**
     * Enables the add button and hides the connected options when any local device has no active
     * configuration; if the list is empty or every device is configured, nothing changes and the
     * button stays disabled.
     */
    public void devicesChanged(NSNotification notification) {
        for (LocalGPSDevice device : DevicesManager.instance().getLocalDevices()) {
            if (device.getActiveConfigurationId() == null) {
                addDogButton.setEnabled(true);
                connectedOptionsLayout.setVisibility(View.GONE);
            }

        }

    }

    public static void disconnectAntDevices(View view) {
        GarminConnection.sharedInstance().disconnectAntDevices();
    }

    /**
     * Returns the first available of the fragment context, the host activity, the context kept
     * from onAttach and the view's context; the require* calls after that throw
     * IllegalStateException instead of returning null when nothing is attached.
     */
    public Context getContextNullSafety() {
        if (getContext() != null) {
            return getContext();
        }
        if (getActivity() != null) {
            return getActivity();
        }
        if (attachedContext != null) {
            return attachedContext;
        }
        if (getView() != null && getView().getContext() != null) {
            return getView().getContext();
        }
        if (requireContext() != null) {
            return requireContext();
        }
        if (requireActivity() != null) {
            return requireActivity();
        }
        if (requireView() != null && requireView().getContext() != null) {
            return requireView().getContext();
        }
        return null;
    }

}
