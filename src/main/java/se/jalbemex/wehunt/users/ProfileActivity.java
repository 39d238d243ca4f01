/*
 * Builds the user profile screen. onCreate binds views, fills them from preferences, subscription
 * features, profile paperwork and map tile state, and registers notification-center observers
 * whose selectors name public methods of this class by string. Those observers drive later
 * refreshes of the avatar form, subscription features, Garmin status, tile download progress and
 * sign-in status, and onDestroy removes them all. Each switch is initialised with its listener
 * detached, so setting the stored value does not write it back. Tiles still downloading are
 * tracked in tilesToDownload, rebuilt by collectTilesToDownload and summarised by
 * updateDownloadStatus.
 */
package se.jalbemex.wehunt.users;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dsi.ant.AntSupportChecker;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.forms.FormField;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.ui.EditAccountActivity;
import com.briririx.connect.utils.SerializedBitmap;
import com.briririx.lmmap.MapTile;
import com.briririx.lmmap.MapTileDataManager;
import com.briririx.lmmap.MapTileManager;
import com.briririx.lmmap.buyui.PurchasedMapTilesFetcher;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONObject;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.garmin.GarminConnection;
import se.jalbemex.wehunt.huntdiary.CalendarSynchronizer;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;
import se.jalbemex.wehunt.onesignal.OneSignalManager;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;
import se.jalbemex.wehunt.uicomponents.AppRating;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.utils.Permissions;
import se.jalbemex.wehunt.utils.PostJSONAsyncTask;
import se.jalbemex.wehunt.utils.RadarProgressDialog;

/**
 * Shows various information about the user and allows for change of some preferences and to start other activities like showing information about
 * 1. the user's hunting credential 2. the user's insurance 3. the user's weapon licenses 4. subscriptions
 *
 */
public class ProfileActivity extends AbstractWeHuntActivity implements PurchasedMapTilesFetcher.IPurchaseMapTilesFetcherDelegate {

    /**
     * View fields are assigned in onCreate, so methods that read them, such as
     * refreshProfileDetails and updateDownloadStatus, must not run before their views are found.
     */
    public ImageView avatarImage;
    public ProgressBar avatarProgressBar;

    public TextView fullNameText;
    public TextView emailText;
    public TextView huntingCardExpiryText;
    public TextView insuranceExpiryText;
    public TextView weaponLicenseCountText;

    public ProgressBar huntingCardProgressBar;
    public ProgressBar insuranceProgressBar;
    public ProgressBar weaponLicenseProgressBar;

    public ImageView huntingCardIcon;
    public ImageView insuranceIcon;
    public ImageView weaponLicenseIcon;

    public Switch calendarSwitch;
    public Switch garminConnectSwitch;
    public ImageView garminConnectLockIcon;

    public RelativeLayout garminScanLayout;
    public Switch garminScanSwitch;
    public ImageView garminScanLockIcon;
    public LinearLayout garminLayout;

    /**
     * Option views for the default trail length; refreshTrailLengthButtons decides which stored
     * value highlights which view.
     */
    public TextView trailLength1hLabel;
    public TextView trailLength1hOptionText;
    public TextView trailLength6hText;

    /**
     * updateDownloadStatus switches these views between a progress bar with a maps-left label and
     * the plain status text, and the purchase fetch flow toggles the button and the purchase
     * spinner.
     */
    public TextView downloadStatusText;
    public Button fetchPurchasesButton;
    public ProgressBar downloadProgressBar;
    public TextView downloadStatusLabel;
    public ProgressBar purchaseProgressBar;
    public TextView recruitCodeText;
    public TextView recruitCodeLabel;

    public Switch experimentalSwitch;
    public ImageView experimentalLockIcon;

    public RelativeLayout avatarLayout;

    /**
     * Map tiles whose data has not been completely downloaded yet
     */
    public final ArrayList<MapTile> tilesToDownload = new ArrayList<>();

    /**
     * Progress dialog shown while signing out
     */
    private RadarProgressDialog signOutProgressDialog;

    /**
     * Refresh the image showing the avatar image of the user
     */
    private void refreshProfilePicture() {
        // The avatar comes from the user's user_information forms, and only the first form's
        // picture field is read.
        Entity.FormList forms = SecurityManager.defaultSecurityManager().getUser().getFormsOfType("user_information");
        // Once the list is loaded, the load observers added in the else branch below are dropped
        // so later loads do not trigger another refresh.
        if (forms.isCompletelyLoaded()) {
            NSNotificationCenter.defaultCenter().removeObserver(this, "FormListFormsLoadedNotification", forms);
            NSNotificationCenter.defaultCenter().removeObserver(this, "FormListFormsLoadFailed", forms);

            if (forms.nrOfForms() <= 0) {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.circleCrop();

                Glide.with(ProfileActivity.this).load(R.drawable.ic_profile_person).apply(requestOptions).into(avatarImage);
                avatarProgressBar.setVisibility(View.GONE);
                return;
            }
            else {
                // Three outcomes follow. A stored bitmap is drawn, while a field without data or a
                // missing field falls back to the placeholder drawable, and every image is
                // circle-cropped.
                FormField pictureField = forms.getFormAtIndex(0).getFieldWithName("picture");
                if (pictureField != null) {
                    if (pictureField.getData() != null) {
                        SerializedBitmap bitmap = (SerializedBitmap) pictureField.getData();
                        if (bitmap != null) {
                            RequestOptions requestOptions = new RequestOptions();
                            requestOptions.circleCrop();

                            Glide.with(ProfileActivity.this).load(bitmap.getBitmap()).apply(requestOptions).into(avatarImage);
                        }
                    }
                    else {
                        RequestOptions requestOptions = new RequestOptions();
                        requestOptions.circleCrop();

                        Glide.with(ProfileActivity.this).load(R.drawable.ic_profile_person).apply(requestOptions).into(avatarImage);
                    }
                }
                else {
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.circleCrop();

                    Glide.with(ProfileActivity.this).load(R.drawable.ic_profile_person).apply(requestOptions).into(avatarImage);
                }

                // A field whose data is still loading gets an observer, and
                // handleFormFieldDataChangedNotification calls this method again when the data
                // changes, with the spinner left visible below. A loaded or absent field ends the
                // cycle: its observer is dropped and the spinner hidden.
                if (pictureField != null && !pictureField.isLoaded()) {
                    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFormFieldDataChangedNotification", new Class[]{NSNotification.class}), "FormFieldDataChanged", pictureField);
                }
                else {
                    NSNotificationCenter.defaultCenter().removeObserver(this, "FormFieldDataChanged", pictureField);
                    avatarProgressBar.setVisibility(View.GONE);
                    return;
                }
            }
        }
        else {
            // When the forms are not yet loaded, both the success and the failure notification
            // re-enter this method. loadMore is started only when no load is running, so a call
            // during a running load only adds observers.
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFormsLoadedNotification", new Class[]{NSNotification.class}), "FormListFormsLoadedNotification", forms);
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFormsLoadFailedNotification", new Class[]{NSNotification.class}), "FormListFormsLoadFailed", forms);

            if (!forms.isLoadingMoreData()) {
                forms.loadMore();
            }
        }

        // Reached only while the forms or the picture data are still loading, because every
        // finished path above returns after hiding the spinner.
        avatarProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * User tapped with finger on the subscription button, open the subscription activity
     */
    private void openSubscription(View view) {
        Intent subScriptionIntent = new Intent(ProfileActivity.this, SubscriptionActivity.class);
        startActivity(subScriptionIntent);
    }

    /**
     * Reflect current state of available Garmin devices
     */
    private void refreshGarminSection() {
        // Each call rebuilds the section from scratch, resetting every icon, spinner and button
        // below before the present connection state is applied, so repeated calls leave no stale
        // state.
        garminLayout.setVisibility(WeHuntPreferences.instance().garminConnect() ? View.VISIBLE : View.GONE);

        ImageView appIcon = findViewById(R.id.connectApp);
        ImageView ciqIcon = findViewById(R.id.connectIQ);
        ImageView antIcon = findViewById(R.id.connectAnt);
        appIcon.setVisibility(View.VISIBLE);
        ciqIcon.setVisibility(View.VISIBLE);
        antIcon.setVisibility(View.VISIBLE);

        ProgressBar appProgress = findViewById(R.id.connectAppProgress);
        ProgressBar ciqProgress = findViewById(R.id.connectIQProgress);
        ProgressBar antProgress = findViewById(R.id.connectAntProgress);
        appProgress.setVisibility(View.GONE);
        ciqProgress.setVisibility(View.GONE);
        antProgress.setVisibility(View.GONE);

        // This button is shown only while an ANT device is connected, and its listener disconnects
        // all ANT devices.
        Button reconnectAntButton = findViewById(R.id.disconnectAntButton);
        reconnectAntButton.setVisibility(View.GONE);
        reconnectAntButton.setOnClickListener(ProfileActivity::onDisconnectAntClicked);

        TextView connectAntText = findViewById(R.id.connectAntText);
        connectAntText.setVisibility(View.GONE);

        // Each icon starts from a neutral image. The checks below swap in a check mark or a not-ok
        // icon, or hide the icon in favour of a spinner.
        appIcon.setImageDrawable(getDrawable(R.drawable.ic_baseline_baby_changing_station_24));
        ciqIcon.setImageDrawable(getDrawable(R.drawable.ic_baseline_baby_changing_station_24));
        antIcon.setImageDrawable(getDrawable(R.drawable.ic_baseline_baby_changing_station_24));

        // An app that is not connected is shown as a spinner rather than as an error icon.
        if (GarminConnection.sharedInstance().appConnected()) {
            appIcon.setImageDrawable(getDrawable(R.drawable.ic_white_check_mark_small));
        }
        else {
            appIcon.setVisibility(View.GONE);
            appProgress.setVisibility(View.VISIBLE);
        }

        // The scan row needs the garminConnect preference, the useGarminGPS feature, and either
        // the scan preference or ANT support through an add-on or a built-in feature. For example,
        // a device without ANT and with scanning off hides the row.
        garminScanLayout.setVisibility(WeHuntPreferences.instance().garminConnect() &&
          SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.useGarminGPS) &&
          (WeHuntPreferences.instance().garminConnectScan() || AntSupportChecker.hasAntAddOn(this) || AntSupportChecker.hasAntFeature(this)) ? View.VISIBLE : View.GONE);

        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.useGarminGPS)) {
            // ciqGPSConnected returns a Boolean that may be null. Null and false both show the
            // spinner, and the null test comes first so a null is never unboxed.
            if (GarminConnection.sharedInstance().ciqGPSConnected() == null || !GarminConnection.sharedInstance().ciqGPSConnected()) {
                ciqIcon.setVisibility(View.GONE);
                ciqProgress.setVisibility(View.VISIBLE);
            }
            else {
                if (GarminConnection.sharedInstance().ciqGPSConnected()) {
                    ciqIcon.setImageDrawable(getDrawable(R.drawable.ic_white_check_mark_small));
                }
            }

            if (WeHuntPreferences.instance().garminConnect()) {
                // antGPSConnected has three states. Null shows the not-ok icon with a text that
                // depends on ANT support, false shows a spinner only while scanning is enabled,
                // and true shows a check mark and the disconnect button.
                if (GarminConnection.sharedInstance().antGPSConnected() == null) {
                    antIcon.setImageDrawable(getDrawable(R.drawable.ic_not_ok));
                    connectAntText.setVisibility(View.VISIBLE);
                    if (!AntSupportChecker.hasAntAddOn(this) && !AntSupportChecker.hasAntFeature(this)) {
                        connectAntText.setText(R.string.pg_settings_garmin_ant_is_not_supported);
                    }
                    else {
                        connectAntText.setText(R.string.pg_settings_garmin_ant_is_not_connected);
                    }
                }
                else if (!GarminConnection.sharedInstance().antGPSConnected()) {
                    antIcon.setVisibility(View.GONE);
                    antProgress.setVisibility(WeHuntPreferences.instance().garminConnectScan() ? View.VISIBLE : View.GONE);
                }
                else if (GarminConnection.sharedInstance().antGPSConnected()) {
                    antIcon.setImageDrawable(getDrawable(R.drawable.ic_white_check_mark_small));
                    reconnectAntButton.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // Without useGarminGPS, both GPS links are marked not-ok and the text names the
            // missing feature, with a different wording when the device also lacks ANT.
            connectAntText.setVisibility(View.VISIBLE);
            ciqIcon.setImageDrawable(getDrawable(R.drawable.ic_not_ok));
            antIcon.setImageDrawable(getDrawable(R.drawable.ic_not_ok));

            if (!AntSupportChecker.hasAntFeature(this) && !AntSupportChecker.hasAntAddOn(this)) {
                connectAntText.setText(R.string.pg_settings_feature_and_antfs_is_not_supported);
            }
            else {
                connectAntText.setText(R.string.pg_settings_feature_not_supported);
            }
        }

        // The install row is hidden and its listener cleared on every pass. It is restored only
        // when GarminConnection reports a device to install on, and the button label then includes
        // that device's friendly name.
        RelativeLayout installWeHuntIQLayout = findViewById(R.id.installWeHuntIQLayout);
        Button installIQButton = findViewById(R.id.installIQButton);
        installWeHuntIQLayout.setVisibility(View.GONE);
        installIQButton.setOnClickListener(null);

        IQDevice device = GarminConnection.sharedInstance().getInstallOnDevice();
        if (device != null) {
            installIQButton.setText(getResources().getString(R.string.pg_settings_install_weHuntIQ, device.getFriendlyName()));
            installIQButton.setOnClickListener(ProfileActivity::onGarminStoreClicked);
            installIQButton.setVisibility(View.VISIBLE);
            installWeHuntIQLayout.setVisibility(View.VISIBLE);
        }

        garminLayout.invalidate();
    }

    /**
     * Reflect the current trail length user preference in the buttons
     */
    private void refreshTrailLengthButtons() {
        // All three options get the plain background first, then one is highlighted. 21600000 ms
        // (6 h) selects trailLength6hText and 3600000 ms (1 h) selects trailLength1hOptionText.
        // Any other stored value, including the 600000 ms set from trailLength1hLabel, highlights
        // trailLength1hLabel.
        trailLength1hLabel.setBackgroundResource(R.drawable.rounded_background_trail_length);
        trailLength1hOptionText.setBackgroundResource(R.drawable.rounded_background_trail_length);
        trailLength6hText.setBackgroundResource(R.drawable.rounded_background_trail_length);

        if (WeHuntPreferences.instance().getDefaultTrailLengthPreference() == 21600000L) {
            trailLength6hText.setBackgroundResource(R.drawable.rounded_background_trail_length_selected);
        }
        else if (WeHuntPreferences.instance().getDefaultTrailLengthPreference() == 3600000L) {
            trailLength1hOptionText.setBackgroundResource(R.drawable.rounded_background_trail_length_selected);
        }
        else {
            trailLength1hLabel.setBackgroundResource(R.drawable.rounded_background_trail_length_selected);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning result refreshes the details, whatever its request or result code, so
        // edits made in EditAccountActivity appear here.
        refreshProfileDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.profilemenuitem_title);

        avatarImage = findViewById(R.id.avatarImage);
        avatarProgressBar = findViewById(R.id.avatarProgress);

        fullNameText = findViewById(R.id.name_text);
        emailText = findViewById(R.id.email_text);
        huntingCardExpiryText = findViewById(R.id.hunting_card_expiry_text);
        insuranceExpiryText = findViewById(R.id.insurance_expiry_text);
        weaponLicenseCountText = findViewById(R.id.weapon_license_count_text);

        huntingCardProgressBar = findViewById(R.id.hunting_card_progress_bar);
        insuranceProgressBar = findViewById(R.id.insurance_progress_bar);
        weaponLicenseProgressBar = findViewById(R.id.weapon_license_progress_bar);

        huntingCardIcon = findViewById(R.id.hunting_card_icon);
        insuranceIcon = findViewById(R.id.insurance_icon);
        weaponLicenseIcon = findViewById(R.id.weapon_license_icon);

        ImageView subscriptionIcon = findViewById(R.id.subscription_icon);
        subscriptionIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_card_membership_24));
        // The multiply filter tints the membership drawable with the app's red colour.
        subscriptionIcon.setColorFilter(ContextCompat.getColor(this, R.color.wh_red), PorterDuff.Mode.MULTIPLY);
        subscriptionIcon.setVisibility(View.VISIBLE);

        RelativeLayout subscriptionLayout = findViewById(R.id.subscriptionLayout);
        subscriptionLayout.setOnClickListener(this::openSubscription);

        calendarSwitch = findViewById(R.id.calendarSyncSwitch);

        garminConnectSwitch = findViewById(R.id.garminConnectSwitch);
        garminConnectLockIcon = findViewById(R.id.garminConnectLockIcon);

        garminScanLayout = findViewById(R.id.realTimePositionLayout);
        garminScanSwitch = findViewById(R.id.realtimeTrackingSwitch);
        garminScanLockIcon = findViewById(R.id.realtimeTrackingLockIcon);
        garminLayout = findViewById(R.id.garminLayout);
        // Kept hidden until refreshGarminSection shows it according to the garminConnect
        // preference.
        garminLayout.setVisibility(View.GONE);

        trailLength1hLabel = findViewById(R.id.trailLength1hLabel);
        trailLength1hOptionText = findViewById(R.id.trailLength1hOptionText);
        trailLength6hText = findViewById(R.id.trailLength6hText);
        // trailLength1hLabel is wired to the 10 minute handler, trailLength1hOptionText to 1 h and
        // trailLength6hText to 6 h, matching the mapping refreshTrailLengthButtons uses for
        // highlighting.
        trailLength1hLabel.setOnClickListener((view) -> onTrailLength10minClicked(ProfileActivity.this, view));
        trailLength1hOptionText.setOnClickListener((view) -> onTrailLength1hClicked(ProfileActivity.this, view));
        trailLength6hText.setOnClickListener((view) -> onTrailLength6hClicked(ProfileActivity.this, view));
        trailLength1hLabel.setClickable(true);
        trailLength1hOptionText.setClickable(true);
        trailLength6hText.setClickable(true);

        experimentalLockIcon = findViewById(R.id.experimentalLockImage);
        experimentalSwitch = findViewById(R.id.experimentalSwitch);

        // Must run after the trail views above are found.
        refreshTrailLengthButtons();
        // Needs the name, paperwork and avatar views bound above.
        refreshProfileDetails();

        TextView editAccount = findViewById(R.id.edit_account_text);
        // Started for a result so onActivityResult can refresh the details when the user comes
        // back.
        editAccount.setOnClickListener((view) -> startActivityForResult(new Intent(ProfileActivity.this, EditAccountActivity.class), 0));

        RelativeLayout huntingCardLayout = findViewById(R.id.hunting_card_layout);
        huntingCardLayout.setOnClickListener((view) -> {
            // A tap does nothing while ProfileManager reports that it is loading. The insurance
            // and weapon license rows below use the same guard.
            if (!ProfileManager.instance().isLoading()) {
                startActivity(new Intent(ProfileActivity.this, HuntingCardActivity.class));
            }
        });

        RelativeLayout insuranceLayout = findViewById(R.id.insurance_layout);
        insuranceLayout.setOnClickListener((view) -> {
            if (!ProfileManager.instance().isLoading()) {
                startActivity(new Intent(ProfileActivity.this, InsuranceActivity.class));
            }
        });

        RelativeLayout weaponLicenseLayout = findViewById(R.id.weapon_license_layout);
        weaponLicenseLayout.setOnClickListener((view) -> {
            if (!ProfileManager.instance().isLoading()) {
                startActivity(new Intent(ProfileActivity.this, WeaponLicensesActivity.class));
            }
        });

        Switch energySavingSwitch = findViewById(R.id.energySavingSwitch);
        //noinspection ConstantConditions
        energySavingSwitch.setOnCheckedChangeListener(null);
        // The listener is detached before the stored value is set, so initialising the switch does
        // not call onEnergySavingToggled.
        energySavingSwitch.setChecked(WeHuntPreferences.instance().isEnergySaving());
        //noinspection ConstantConditions
        energySavingSwitch.setOnCheckedChangeListener(ProfileActivity::onEnergySavingToggled);

        //noinspection ConstantConditions
        calendarSwitch.setOnCheckedChangeListener(null);
        calendarSwitch.setChecked(WeHuntPreferences.instance().calendarSync());
        //noinspection ConstantConditions
        calendarSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            // The preference is saved before any permission check. Turning sync off deletes the
            // calendar. Turning it on syncs at once when both calendar permissions are held, and
            // otherwise asks for them and continues in onRequestPermissionsResult.
            WeHuntPreferences.instance().setCalendarSync(b);
            if (!b) {
                CalendarSynchronizer.instance().deleteCalendar();
            }
            else {
                if (Permissions.checkPermission(ProfileActivity.this, Manifest.permission.READ_CALENDAR) && Permissions.checkPermission(ProfileActivity.this, Manifest.permission.WRITE_CALENDAR)) {
                    CalendarSynchronizer.instance().synchCalendar();
                }
                else {
                    // The request code PERMISSION_CALENDAR must match the case in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{
                      Manifest.permission.READ_CALENDAR,
                      Manifest.permission.WRITE_CALENDAR
                    }, Permissions.PERMISSION_CALENDAR);
                }
            }
        });

        // Needs the Garmin and experimental switches and lock icons bound above.
        refreshSubscriptionFeatures();

        // Selectors are resolved by method name with a single NSNotification parameter, so each
        // named method must stay public with that signature. A null object means the notification
        // is observed from any sender.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSubscriptionStateChanged", new Class[]{NSNotification.class}), "SubscriptionStateChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("mapTilesChanged", new Class[]{NSNotification.class}), "MapTileManagerTilesChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("downloadProgressChanged", new Class[]{NSNotification.class}), "MapTileDataManagerDownloadProgressChanged", null);

        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSignedInChanged", new Class[]{NSNotification.class}), "SecurityManagerSignedInStatusChanged", null);

        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGarminStatusChanged", new Class[]{NSNotification.class}), "GarminStatusChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGarminApplicationInstalledChanged", new Class[]{NSNotification.class}), "GarminApplicationInstalledNotification", null);

        // These views are bound before collectTilesToDownload runs, because updateDownloadStatus
        // sets the text of downloadStatusText.
        downloadStatusText = findViewById(R.id.downloadStatusText);
        fetchPurchasesButton = findViewById(R.id.fetchPreviousPurchasesButton);
        downloadProgressBar = findViewById(R.id.downloadProgressBar);
        downloadStatusLabel = findViewById(R.id.downloadStatusLabel);
        purchaseProgressBar = findViewById(R.id.purchasesProgressBar);

        fetchPurchasesButton.setOnClickListener((view) -> fetchPreviousPurchasesButtonTapped());

        // Evaluated once here from the current tile count, so the row stays hidden when there are
        // no map tiles.
        if (MapTileManager.instance().noOfMapTiles() > 0) {
            //noinspection ConstantConditions
            findViewById(R.id.downloadTilesLayout).setVisibility(View.VISIBLE);
        }
        else {
            //noinspection ConstantConditions
            findViewById(R.id.downloadTilesLayout).setVisibility(View.GONE);
        }

        recruitCodeLabel = findViewById(R.id.recruitCodeLabel);
        recruitCodeText = findViewById(R.id.recruitCodeText);
        collectTilesToDownload();
        // Called after the SubscriptionStateChanged observer is registered, so any resulting state
        // change reaches handleSubscriptionStateChanged.
        SubscriptionManager.instance().updateState();

        // The recruit code stays hidden until showRecruitCode receives a non-empty code.
        recruitCodeLabel.setVisibility(View.GONE);
        recruitCodeText.setVisibility(View.GONE);

        //noinspection ConstantConditions
        Button button = findViewById(R.id.baby_steps_button);
        //noinspection ConstantConditions
        button.setOnClickListener(ProfileActivity::onOneSignalSetupClicked);

        button = findViewById(R.id.rate_app_button);
        //noinspection ConstantConditions
        button.setOnClickListener((view) -> AppRating.showRateAppDialog(ProfileActivity.this, true));

        button = findViewById(R.id.delete_account_button);
        //noinspection ConstantConditions
        button.setOnClickListener((view) -> confirmDeleteAccount(view));

        fetchRecruitCode();

        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.UserProfile);
    }

    public final void fetchRecruitCode() {
        // Only users with the recruitCode feature request a code, and the response is handed to
        // showRecruitCode. This also runs again on every subscription state change.
        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.recruitCode)) {
            PostJSONAsyncTask fetchRecruitCodeTask = new PostJSONAsyncTask((json, responseCode) -> showRecruitCode(json, responseCode));
            fetchRecruitCodeTask.execute("https://rpc.company.example/joincode/recruit.php");
        }
    }

    public final void showRecruitCode(JSONObject json, Integer responseCode) {
        // A null response leaves the views as they are. A missing code key makes getString throw,
        // which is caught and printed, and the response code is not consulted.
        if (json != null) {
            try {
                String recruitCode = json.getString("code");

                // An empty code hides both the label and the text.
                if (!recruitCode.isEmpty()) {
                    recruitCodeText.setText(recruitCode);
                    recruitCodeText.setVisibility(View.VISIBLE);
                    recruitCodeLabel.setVisibility(View.VISIBLE);
                }
                else {
                    recruitCodeLabel.setVisibility(View.GONE);
                    recruitCodeText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void onGarminStoreClicked(View view) {
        GarminConnection.sharedInstance().launchConnectIQStore();
    }

    public static void setOnboardingTrigger(OneSignalManager oneSignal) {
        // Sets the onboarding trigger to 1 on the manager that OneSignalManager.instance passes
        // in.
        oneSignal.setTrigger("onboarding", 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The sign-out dialog is dismissed before destruction so it does not outlive the activity
        // window. The field is cleared so it is not dismissed twice.
        if (signOutProgressDialog != null) {
            signOutProgressDialog.dismiss();
            signOutProgressDialog = null;
        }
        super.onDestroy();

        // Removes every registration for this activity, including the form observers added by
        // refreshProfilePicture, so no notification calls into a destroyed activity.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    public static void onEnergySavingToggled(CompoundButton compoundButton, boolean b) {
        WeHuntPreferences.instance().setEnergySaving(b);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation returns RESULT_OK to the caller. The method reports every item as handled,
        // including items not matched here.
        if (id == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        else if (id == R.id.logout_menu_item) {
            signOutUser();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        switch (requestCode) {
            case Permissions.PERMISSION_CALENDAR: {
                // One denial is enough to turn sync off. Unchecking the switch fires its listener,
                // which stores false and deletes the calendar, and the preference is also stored
                // directly for when the switch is null. Only when no result is a denial, which
                // includes an empty result array, does the sync start.
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        if (calendarSwitch != null) {
                            //noinspection ConstantConditions
                            calendarSwitch.setChecked(false);
                        }

                        WeHuntPreferences.instance().setCalendarSync(false);
                        return;
                    }
                }

                CalendarSynchronizer.instance().synchCalendar();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the device chosen for installation is checked again each time
        // the screen comes back. Both exceptions are only printed.
        if (GarminConnection.sharedInstance().getInstallOnDevice() != null) {
            try {
                GarminConnection.sharedInstance().checkForWeHuntIQOnDevice(GarminConnection.sharedInstance().getInstallOnDevice());
            } catch (InvalidStateException e) {
                e.printStackTrace();
            } catch (ServiceUnavailableException e) {
                e.printStackTrace();
            }
        }
    }

    public static void onOneSignalSetupClicked(View view) {
        // OneSignalManager.instance is given a callback that receives the manager; here the
        // callback sets the onboarding trigger.
        OneSignalManager.instance(ProfileActivity::setOnboardingTrigger);
    }

    public static void onExperimentalToggled(CompoundButton compoundButton, boolean b) {
        WeHuntPreferences.instance().setExperimentalFeatures(b);
    }

    public static void cancelDialog(DialogInterface dialogInterface, int i) {
        try {
            // A failure to cancel is recorded in Crashlytics instead of escaping the dialog click
            // handler.
            dialogInterface.cancel();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public final void refreshGarminState() {
        // Every Garmin refresh on this screen goes through this method.
        refreshGarminSection();
    }

    public static void onDisconnectAntClicked(View view) {
        GarminConnection.sharedInstance().disconnectAntDevices();
    }

    public final void onTrailLength10minClicked(Activity profileActivity, View view) {
        // 600000 ms is 10 × 60 × 1000, ten minutes.
        setTrailLengthPreference(profileActivity, 600000L);
    }

    public final void onRestorePurchasesClicked(View view) {
        fetchPreviousPurchasesButtonTapped();
    }

    public final void onRateAppClicked(View view) {
        AppRating.showRateAppDialog(this, true);
    }

    public final void deleteUserAccount(DialogInterface di, int i) {
        try {
            // The dialog is not kept in a field. DeleteUserCallback dismisses it when the request
            // finishes, then signs out on success or shows a message on failure.
            final RadarProgressDialog progressDialog = new RadarProgressDialog(this);
            progressDialog.show();

            SecurityManager.DeleteUserRequestHandler deleteUserRequestHandler = new SecurityManager.DeleteUserRequestHandler(new DeleteUserCallback(ProfileActivity.this, progressDialog));
            deleteUserRequestHandler.asyncExecute();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public final void confirmDeleteAccount(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.profile_delete_account);
        // Only the positive button deletes the account; the negative button cancels through
        // cancelDialog.
        builder.setMessage(R.string.are_you_sure_you_want_to_remove_yourself_from_the_app).setPositiveButton(R.string.profile_delete_account, (dialogInterface, i) -> {
            deleteUserAccount(dialogInterface, i);
        }).setNegativeButton(R.string.alert_NO_caption, ProfileActivity::cancelDialog);
        builder.create().show();
    }

    public final void onTrailLength1hClicked(Activity activity, View view) {
        // 3600000 ms is 60 × 60 × 1000, one hour.
        setTrailLengthPreference(activity, 3600000L);
    }

    public final void onTrailLength6hClicked(Activity activity, View view) {
        // 21600000 ms is 6 × 3600000, six hours.
        setTrailLengthPreference(activity, 21600000L);
    }

    public final void onGarminConnectToggled(CompoundButton compoundButton, boolean b) {
        // Both branches store the new value and refresh the Garmin section, which shows or hides
        // garminLayout from that preference.
        if (!b) {
            WeHuntPreferences.instance().setGarminConnect(false);
            refreshGarminState();
        }
        else {
            WeHuntPreferences.instance().setGarminConnect(true);
            refreshGarminState();
        }
    }

    public void downloadProgressChanged(NSNotification notification) {
        // Each progress notification recomputes the totals from tilesToDownload.
        updateDownloadStatus();
    }

    public final void onGarminScanToggled(CompoundButton compoundButton, boolean b) {
        WeHuntPreferences.instance().setGarminConnectScan(b);
        refreshGarminState();
    }

    public void fetchPreviousPurchasesButtonTapped() {
        // Shows the purchase spinner and hides the status text until the fetcher reports back to
        // purchasedMapTiles or purchasedMapTilesFailed, which both reverse this. Purchases are
        // also queried from SubscriptionManager.
        purchaseProgressBar.setVisibility(View.VISIBLE);

        if (downloadStatusText != null) {
            downloadStatusText.setVisibility(View.GONE);
        }

        PurchasedMapTilesFetcher purchasedMapTilesFetcher = new PurchasedMapTilesFetcher(this);
        purchasedMapTilesFetcher.start();
        SubscriptionManager.instance().queryPurchases(false);
    }

    public final void signOutUser() {
        RadarProgressDialog progressDialog = new RadarProgressDialog(this);
        // Kept in signOutProgressDialog so onDestroy can dismiss it. The screen closes through
        // handleSignedInChanged once a sign-in status change leaves no authorized user.
        signOutProgressDialog = progressDialog;
        progressDialog.show();

        // The OneSignal logout is requested before the security manager signs the user out.
        OneSignalManager.instance(ProfileActivity::logOutOneSignal);

        SecurityManager.defaultSecurityManager().signOutCurrentUser();
    }

    public static void logOutOneSignal(OneSignalManager oneSignal) {
        oneSignal.handleLogOut();
        oneSignal.destroy();
    }

    public final void setTrailLengthPreference(Activity activity, long timeInMillis) {
        // Without the defaultTrailLength feature, the preference is left as it was and the
        // purchase screen opens instead, so the highlighted option does not change.
        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.defaultTrailLength)) {
            WeHuntPreferences.instance().setDefaultTrailLengthPreference(timeInMillis);
            refreshTrailLengthButtons();
        }
        else {
            SubscriptionManager.instance().launchPurchaseSubscriptionActivity(activity);
        }
    }

    public void handleFormFieldDataChangedNotification(NSNotification notification) {
        // Each of the three form handlers re-runs refreshProfilePicture, which decides from the
        // current form state whether to keep observing.
        refreshProfilePicture();
    }

    public void handleFormsLoadFailedNotification(NSNotification notification) {
        refreshProfilePicture();
    }

    public void handleFormsLoadedNotification(NSNotification notification) {
        refreshProfilePicture();
    }

    public void handleGarminApplicationInstalledChanged(NSNotification notification) {
        refreshGarminState();
    }

    public void handleGarminStatusChanged(NSNotification notification) {
        // Posted to the main looper so the view updates run on the main thread, whichever thread
        // posts the notification.
        new Handler(Looper.getMainLooper()).post(() -> refreshGarminState());
    }

    public void handleSignedInChanged(NSNotification notification) {
        // A missing or unauthorized user closes this screen, which is how sign-out and account
        // deletion end it.
        if (SecurityManager.defaultSecurityManager().getUser() == null || !SecurityManager.defaultSecurityManager().getUser().isAuthorized()) {
            finish();
        }
    }

    public void handleSubscriptionStateChanged(NSNotification notification) {
        // Feature changes can lock or unlock the switches and enable the recruit code, so both are
        // refreshed.
        refreshSubscriptionFeatures();
        fetchRecruitCode();
    }

    public final void refreshSubscriptionFeatures() {
        // For each of the three features, either the switch is shown with its stored value and the
        // lock icon hidden, or the switch is hidden and the lock shown. Listeners are detached
        // while the value is set, so no toggle handler runs.
        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.garminIntegration)) {
            garminConnectSwitch.setOnCheckedChangeListener(null);
            garminConnectSwitch.setChecked(WeHuntPreferences.instance().garminConnect());
            refreshGarminState();
            garminConnectSwitch.setOnCheckedChangeListener(this::onGarminConnectToggled);
            garminConnectSwitch.setVisibility(View.VISIBLE);
            garminConnectLockIcon.setVisibility(View.GONE);
        }
        else {
            garminConnectSwitch.setVisibility(View.GONE);
            garminConnectLockIcon.setVisibility(View.VISIBLE);
        }

        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.garminRealTimePositions)) {
            garminScanSwitch.setOnCheckedChangeListener(null);
            garminScanSwitch.setChecked(WeHuntPreferences.instance().garminConnectScan());
            garminScanSwitch.setOnCheckedChangeListener(this::onGarminScanToggled);
            garminScanSwitch.setVisibility(View.VISIBLE);
            garminScanLockIcon.setVisibility(View.GONE);
        }
        else {
            garminScanSwitch.setVisibility(View.GONE);
            garminScanLockIcon.setVisibility(View.VISIBLE);
        }

        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.experimental)) {
            experimentalLockIcon.setVisibility(View.GONE);
            experimentalSwitch.setOnCheckedChangeListener(null);
            experimentalSwitch.setChecked(WeHuntPreferences.instance().getExperimentalFeatures());
            experimentalSwitch.setOnCheckedChangeListener(ProfileActivity::onExperimentalToggled);
            experimentalSwitch.setVisibility(View.VISIBLE);
        }
        else {
            experimentalSwitch.setVisibility(View.GONE);
            experimentalLockIcon.setVisibility(View.VISIBLE);
        }
    }

    public final void updateDownloadStatus() {
        // A finished tile adds 1 to totalProgress, while an unfinished one adds its reported
        // download progress and counts as remaining. For example, three pending tiles, one
        // finished and two at 0.5, give totalProgress 2.0 with 2 remaining, against a bar max of 3
        // set by collectTilesToDownload.
        float totalProgress = 0.0f;
        int tilesRemainingToDownload = 0;

        for (MapTile tile : tilesToDownload) {
            if (MapTileDataManager.instance().isDownloadCompleteForMapTile(tile, this)) {
                totalProgress++;
            }
            else {
                tilesRemainingToDownload++;
                totalProgress += MapTileDataManager.instance().downloadProgressForMapTile(tile, this);
            }
        }

        // The completed count is all known tiles minus the unfinished ones, so 10 tiles with 2
        // remaining show 8.
        int nofCompletedTiles = MapTileManager.instance().noOfMapTiles() - tilesRemainingToDownload;
        downloadStatusText.setText(getResources().getString(R.string.pg_settings_downloaded_maps, nofCompletedTiles, nofCompletedTiles * 100));

        // The in-progress branch needs 0 < totalProgress < list size; for example, 2.0 of 3
        // disables the fetch button and sets the bar to 2. With no progress yet (0.0 with tiles
        // pending), neither branch runs and the views keep their state.
        if (totalProgress < tilesToDownload.size() && totalProgress > 0) {
            if (fetchPurchasesButton != null) {
                fetchPurchasesButton.setEnabled(false);
            }

            if (downloadProgressBar != null) {
                downloadProgressBar.setVisibility(View.VISIBLE);
            }

            if (downloadStatusLabel != null) {
                downloadStatusLabel.setVisibility(View.VISIBLE);
            }

            if (downloadStatusText != null) {
                downloadStatusText.setVisibility(View.GONE);
            }

            if (downloadProgressBar != null) {
                downloadProgressBar.setProgress((int) totalProgress);
            }

            if (downloadStatusLabel != null) {
                downloadStatusLabel.setText(String.format(getResources().getString(R.string.pg_settings_maps_left), tilesRemainingToDownload));
            }
        }
        else if (totalProgress >= tilesToDownload.size()) {
            // Reached when every listed tile is finished, and at once for an empty list since 0 >=
            // 0. The list is then cleared, so later progress notifications land here as well.
            if (fetchPurchasesButton != null) {
                fetchPurchasesButton.setEnabled(true);
            }

            if (downloadProgressBar != null) {
                downloadProgressBar.setVisibility(View.GONE);
            }

            if (downloadStatusLabel != null) {
                downloadStatusLabel.setVisibility(View.GONE);
            }

            if (downloadStatusText != null) {
                downloadStatusText.setVisibility(View.VISIBLE);
            }

            tilesToDownload.clear();
        }
    }

    public final void refreshProfileDetails() {
        // With no signed-in user, every view is left unchanged, the avatar included.
        User user = SecurityManager.defaultSecurityManager().getUser();
        if (user == null) {
            return;
        }

        fullNameText.setText(user.getFullName(ProfileActivity.this));
        emailText.setText(user.getEmail());

        ProfileManager profileManager = ProfileManager.instance();

        // The hunting card, insurance and weapon license rows follow one pattern. A null form
        // shows the spinner with the icon INVISIBLE so the row keeps its layout. A present form
        // shows its value and an icon for OK, for Warning or for any other status.
        if (profileManager.getHuntingCardForm() != null) {
            huntingCardExpiryText.setVisibility(View.VISIBLE);
            huntingCardProgressBar.setVisibility(View.GONE);

            ProfileManager.PaperworkStatus status = profileManager.getHuntingCardStatus();

            if (status == ProfileManager.PaperworkStatus.OK) {
                huntingCardIcon.setImageResource(R.drawable.ic_white_check_mark_small);
                huntingCardIcon.setVisibility(View.VISIBLE);
            }
            else if (status == ProfileManager.PaperworkStatus.Warning) {
                huntingCardIcon.setImageResource(R.drawable.ic_warning_24px);
                huntingCardIcon.setVisibility(View.VISIBLE);
            }
            else {
                huntingCardIcon.setImageResource(R.drawable.ic_not_ok);
                huntingCardIcon.setVisibility(View.VISIBLE);
            }

            // The expirationdate field is cast to Date, and a missing value shows an empty text.
            Date expirationDate = (Date) ProfileManager.instance().getHuntingCardForm().getFieldDataForFieldWithName("expirationdate");

            if (expirationDate != null) {
                huntingCardExpiryText.setText(DateUtils.getNoTimeDateFormat().format(expirationDate));
            }
            else {
                huntingCardExpiryText.setText("");
            }
        }
        else {
            huntingCardExpiryText.setVisibility(View.GONE);
            huntingCardProgressBar.setVisibility(View.VISIBLE);
            huntingCardIcon.setVisibility(View.INVISIBLE);
        }

        if (profileManager.getInsuranceForm() != null) {
            insuranceExpiryText.setVisibility(View.VISIBLE);
            insuranceProgressBar.setVisibility(View.GONE);

            ProfileManager.PaperworkStatus status = profileManager.getInsuranceStatus();

            if (status == ProfileManager.PaperworkStatus.OK) {
                insuranceIcon.setImageResource(R.drawable.ic_white_check_mark_small);
                insuranceIcon.setVisibility(View.VISIBLE);
            }
            else if (status == ProfileManager.PaperworkStatus.Warning) {
                insuranceIcon.setImageResource(R.drawable.ic_warning_24px);
                insuranceIcon.setVisibility(View.VISIBLE);
            }
            else {
                insuranceIcon.setImageResource(R.drawable.ic_not_ok);
                insuranceIcon.setVisibility(View.VISIBLE);
            }

            Date expirationDate = (Date) ProfileManager.instance().getInsuranceForm().getFieldDataForFieldWithName("expirationdate");

            // With free insurance, a later subscription expiration date replaces the insurance expiration date
            if (SecurityManager.defaultSecurityManager().getUser() != null && SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.freeInsurance)) {
                Date expirationDateFromSubscription = SubscriptionManager.instance().getCurrentSubscriptionExpirationDate();
                // For example, an insurance form expiring before the subscription shows the
                // subscription date, and a null form date is replaced by any non-null subscription
                // date.
                if (expirationDateFromSubscription != null && (expirationDate == null || expirationDateFromSubscription.after(expirationDate))) {
                    expirationDate = expirationDateFromSubscription;
                }
            }

            if (expirationDate != null) {
                insuranceExpiryText.setText(DateUtils.getNoTimeDateFormat().format(expirationDate));
            }
            else {
                insuranceExpiryText.setText("");
            }
        }
        else {
            insuranceExpiryText.setVisibility(View.GONE);
            insuranceProgressBar.setVisibility(View.VISIBLE);
            insuranceIcon.setVisibility(View.INVISIBLE);
        }

        // With free insurance, the insurance is always shown as valid
        if (SecurityManager.defaultSecurityManager().getUser() != null && SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.freeInsurance)) {
            // Applied after the branch above, so it also replaces the INVISIBLE icon that is set
            // while the insurance form is still loading.
            insuranceIcon.setImageResource(R.drawable.ic_white_check_mark_small);
            insuranceIcon.setVisibility(View.VISIBLE);
        }

        if (profileManager.getWeaponLicenseForms() != null) {
            weaponLicenseCountText.setVisibility(View.VISIBLE);
            weaponLicenseProgressBar.setVisibility(View.GONE);

            ProfileManager.PaperworkStatus status = profileManager.getWeaponLiceneStatus();

            if (status == ProfileManager.PaperworkStatus.OK) {
                weaponLicenseIcon.setImageResource(R.drawable.ic_white_check_mark_small);
                weaponLicenseIcon.setVisibility(View.VISIBLE);
            }
            else if (status == ProfileManager.PaperworkStatus.Warning) {
                weaponLicenseIcon.setImageResource(R.drawable.ic_warning_24px);
                weaponLicenseIcon.setVisibility(View.VISIBLE);
            }
            else {
                weaponLicenseIcon.setImageResource(R.drawable.ic_not_ok);
                weaponLicenseIcon.setVisibility(View.VISIBLE);
            }

            // Shows the number of weapon license forms, formatted with %d in the default locale.
            weaponLicenseCountText.setText(String.format("%d", profileManager.getWeaponLicenseForms().nrOfForms()));
        }
        else {
            weaponLicenseCountText.setVisibility(View.GONE);
            weaponLicenseProgressBar.setVisibility(View.VISIBLE);
            weaponLicenseIcon.setVisibility(View.INVISIBLE);
        }

        // Also reached from onActivityResult, so a picture changed in EditAccountActivity is
        // redrawn.
        refreshProfilePicture();
    }

    public void mapTilesChanged(NSNotification notification) {
        // A change in the tile set rebuilds the pending list and resets the progress bar.
        collectTilesToDownload();
    }

    public final void collectTilesToDownload() {
        // Rebuilt from scratch: only tiles not yet fully downloaded are kept, and the bar restarts
        // at 0 with a max equal to their count. updateDownloadStatus then applies the current
        // progress.
        tilesToDownload.clear();
        for (MapTile tile : MapTileManager.instance().getAllMapTiles()) {
            if (!MapTileDataManager.instance().isDownloadCompleteForMapTile(tile, this)) {
                tilesToDownload.add(tile);
            }
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setProgress(0);
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(tilesToDownload.size());
        }

        updateDownloadStatus();
    }

    @Override
    public void purchasedMapTiles(PurchasedMapTilesFetcher fetcher, Set<MapTile> mapTiles) {
        // Success and failure both hide the spinner and restore the status text and fetch button
        // that fetchPreviousPurchasesButtonTapped changed.
        purchaseProgressBar.setVisibility(View.GONE);

        if (downloadStatusText != null) {
            downloadStatusText.setVisibility(View.VISIBLE);
        }

        if (fetchPurchasesButton != null) {
            fetchPurchasesButton.setEnabled(true);
        }

        // The purchased tiles are added and downloads started for all tiles. The pending list is
        // rebuilt afterwards so the bar's max includes the new tiles.
        MapTileManager.instance().addMapTiles(mapTiles);
        MapTileDataManager.instance().startDownloadOfDataForAllMapTiles(ProfileActivity.this);
        collectTilesToDownload();
    }

    @Override
    public void purchasedMapTilesFailed(PurchasedMapTilesFetcher fetcher, com.briririx.connect.errorhandling.Error error) {
        purchaseProgressBar.setVisibility(View.GONE);

        if (downloadStatusText != null) {
            downloadStatusText.setVisibility(View.VISIBLE);
        }

        if (fetchPurchasesButton != null) {
            fetchPurchasesButton.setEnabled(true);
        }

        // On failure the existing tile list is kept and only the status is redrawn.
        UIUtils.showMessage(R.string.mapdownload_fetch_purchases_failed_message, ProfileActivity.this);
        updateDownloadStatus();
    }
}
