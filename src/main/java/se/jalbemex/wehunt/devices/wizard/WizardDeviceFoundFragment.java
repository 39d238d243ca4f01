/*
 * Shows a device found during the add-device wizard and lets the user register it. newInstance
 * packs the raw device JSON, the register type name and the register string into arguments.
 * onViewCreated binds the views, then calls parseDeviceJson, which reads the JSON into the fields,
 * builds the subscription message and enables or disables the register button. The vendor, brand
 * and name fields then pick the label, title and image. The register click passes the alias and
 * type to the host wizard activity, and the vendor decides which registration call is used.
 */
package se.jalbemex.wehunt.devices.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.briririx.utils.ImageUtils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.devices.ui.GPSActivity;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;
import se.jalbemex.wehunt.utils.DateUtils;

import timber.log.Timber;

public class WizardDeviceFoundFragment extends Fragment
{

    public MaterialButton register_button;
    public MaterialButton btnTryAgainButton;
    public TextView myTitle;
    public TextView myHeadline;
    public ImageView myImage;
    public TextView myDesc;
    public ImageView warning;

    public WizardScreenSliderPagerActivity wizardActivity = null;
    public String brand;
    public String imei;
    public String model;
    public String name;
    public String vendor;
    /**
     * Message built by parseDeviceJson from the subscription dates and shown in the free_trip
     * view. It stays null if parsing fails before it is assigned.
     */
    public String validSoonString;
    /**
     * Register string from the arguments, passed unchanged to the registration call.
     */
    public String alias;
    public GPSActivity.RegisterType regtype;

    /**
     * Stores the three strings under the argument keys that onViewCreated reads back. type must be
     * the name of a GPSActivity.RegisterType constant.
     */
    public static WizardDeviceFoundFragment newInstance(String jsonString, String type, String regstring)
    {
        WizardDeviceFoundFragment pf = new WizardDeviceFoundFragment();
        Bundle b = new Bundle();
        b.putString("registerString", regstring);
        b.putString("registerType", type);
        b.putString("jsonString", jsonString);
        pf.setArguments(b);
        return pf;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_wizard_new_device_found, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        register_button = (MaterialButton) view.findViewById(R.id.register_button);
        myTitle = (TextView) view.findViewById(R.id.filter);
        myHeadline = (TextView) view.findViewById(R.id.textViewIMEI);
        myImage = (ImageView) view.findViewById(R.id.factory_image);
        myDesc = (TextView) view.findViewById(R.id.filter);
        warning = (ImageView) view.findViewById(R.id.warning);
        alias = getArguments().getString("registerString");


        // valueOf needs the exact constant name: any other string throws IllegalArgumentException,
        // and a missing argument throws NullPointerException.
        regtype = GPSActivity.RegisterType.valueOf(getArguments().getString("registerType"));

        btnTryAgainButton = (MaterialButton) view.findViewById(R.id.try_again_button);
        btnTryAgainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // parseDeviceJson makes this button visible when the subscription ends within 14
                // days, is missing or has an unrecognised type.
                Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                startActivity(intent);
            }
        });

        String jsonString = getArguments().getString("jsonString");

        // Must run after register_button, warning and btnTryAgainButton are bound above, because
        // parsing changes their state.
        parseDeviceJson(jsonString);

        ((TextView) view.findViewById(R.id.free_trip)).setText(validSoonString);

        if (vendor != null)
        {
            String vendorShort = null;
            // Matching is case-sensitive, and unknown vendors fall back to "Device". For example,
            // "garmin" shows "Garmin", while "Garmin" or "other" shows "Device".
            switch (vendor)
            {
                case ("tracker"):
                    vendorShort = "Tracker";
                    break;
                case ("garmin"):
                    vendorShort = "Garmin";
                    break;
                case ("wehunt"):
                    vendorShort = "WeHunt";
                    break;
            }
            myDesc.setText(vendorShort != null ? vendorShort : "Device");
        }

        if (brand != null && "tracker".equals(vendor))
        {
            try
            {
                // wizardActivity is set only in onAttach when the host is WizardScreenSliderPagerActivity. A
                // failed image lookup is logged and keeps the layout image.
                myImage.setImageDrawable(ImageUtils.GetImage(wizardActivity, getImageNameString()));
            }
            catch (Exception e)
            {
                Timber.e(Log.getStackTraceString(e));
            }
        }
        else if ("wehunt".equals(vendor))
        {
            try
            {
                // Only these three exact names pick an icon; any other WeHunt name keeps the
                // layout image.
                if (name.equals("WeHunt II"))
                {
                    myImage.setImageDrawable(ContextCompat.getDrawable(wizardActivity, (R.drawable.icon)));
                }
                else if (name.equals("WeHunt Plus"))
                {
                    myImage.setImageDrawable(ContextCompat.getDrawable(wizardActivity, (R.drawable.icon_premium)));
                }
                else if (name.equals("WeHunt"))
                {
                    myImage.setImageDrawable(ContextCompat.getDrawable(wizardActivity, (R.drawable.icon_free)));
                }
            }
            catch (Exception e)
            {
                Timber.e(Log.getStackTraceString(e));
            }
        }
        // With no vendor the image is hidden, though a brand below still sets its drawable.
        if (vendor == null)
        {
            myImage.setVisibility(View.GONE);
        }
        if (brand != null)
        {
            myTitle.setText(brand);
            try
            {
                // Runs after the vendor-based choice, so for any device with a brand the image is
                // set again from the lowercased brand. For example, "R10 Hybrid" is looked up as
                // "r10 hybrid", not as the mapped "r10hybrid".
                myImage.setImageDrawable(ImageUtils.GetImage(this.getActivity(), brand.toLowerCase()));
            }
            catch (Exception e)
            {
                Timber.e(Log.getStackTraceString(e));
            }
        }
        if (imei != null)
        {
            myHeadline.setText("IMEI: " + imei);
        }

        register_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the vendor "tracker" goes to registerTrackerDevice; any other value, null
                // included, goes to registerWeHuntDevice.
                if ("tracker".equals(vendor))
                {
                    wizardActivity.registerTrackerDevice(alias, regtype);
                }
                else
                {
                    wizardActivity.registerWeHuntDevice(alias, regtype);
                }
            }
        });
    }

    /**
     * Reads gpsDevice and subscriptionStatus from the JSON. brand is optional, but imei, name and
     * vendor must be present. A missing one throws JSONException, which is logged; fields read
     * before it stay set and the rest of the method is skipped.
     */
    public final void parseDeviceJson(String jsonString)
    {
        try
        {
            JSONObject obj = new JSONObject(jsonString);
            JSONObject obj_gps = obj.getJSONObject("gpsDevice");
            this.brand = obj_gps.has("brand") ? obj_gps.getString("brand") : null;
            this.imei = obj_gps.getString("imei");
            this.name = obj_gps.getString("name");
            this.vendor = obj_gps.getString("vendor");
            this.getActivity().setTitle(this.name);

            boolean wholesale = false;
            JSONObject obj_status = obj.getJSONObject("subscriptionStatus");
            JSONObject obj_activesub = null;
            if (obj_status.has("activeSubscription"))
            {
                obj_activesub = obj_status.getJSONObject("activeSubscription");
                // An active subscription counts as wholesale when it has no type, or its type is
                // not trial or premium and does not start with "gps". For example, a type "gpsA"
                // passes, while "other" counts as wholesale.
                if (!obj_activesub.has("type") || !(obj_activesub.getString("type").equals("trial") || obj_activesub.getString("type").equals("premium") || obj_activesub.getString("type").startsWith("gps")))
                    wholesale = true;
            }
            JSONObject obj_activedevice = null;
            if (obj_status.has("gpsSubscriptionState"))
            {
                obj_activedevice = obj_status.getJSONObject("gpsSubscriptionState");
            }

            String validUntil = (obj_activesub != null && obj_activesub.has("validUntil")) ? obj_activesub.getString("validUntil") : null;
            // DateTime.parse reads ISO 8601 text. Unparsable text throws IllegalArgumentException,
            // which is not a JSONException, so the catch below does not handle it.
            DateTime activeSubValidUntil = validUntil != null ? DateTime.parse(validUntil) : null;

            String trialExpiresAt = (obj_activedevice != null && obj_activedevice.has("deviceTrialExpiresAt")) ? obj_activedevice.getString("deviceTrialExpiresAt") : null;
            DateTime activeTrialValidUntil = trialExpiresAt != null ? DateTime.parse(trialExpiresAt) : null;

            // When both dates exist, the later one decides. Equal dates take the trial branch,
            // because isAfter is false for them.
            if (activeSubValidUntil != null && activeTrialValidUntil != null)
            {
                if (activeSubValidUntil.isAfter(activeTrialValidUntil))
                {
                    Date expiringDate = activeSubValidUntil.toDate();
                    // A date before now plus 14 days counts as ending soon. A date 10 days ahead
                    // shows the warning icon and the try-again button; a date 20 days ahead only
                    // shows the longer-validity message. Registration stays enabled in both cases.
                    if (activeSubValidUntil.isBefore(Instant.now().plus(Duration.standardDays(14))))
                    {
                        validSoonString = getString(R.string.valid_date, DateUtils.getDateFormat().format(expiringDate));
                        register_button.setEnabled(true);
                        warning.setImageDrawable(getContext().getDrawable(R.drawable.error_outline));
                        btnTryAgainButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        validSoonString = getString(R.string.valid_date_islong, DateUtils.getDateFormat().format(expiringDate));
                        register_button.setEnabled(true);
                    }
                }
                else
                {
                    Date expiringDate = activeTrialValidUntil.toDate();
                    if (activeTrialValidUntil.isBefore(Instant.now().plus(Duration.standardDays(14))))
                    {
                        validSoonString = getString(R.string.valid_date, DateUtils.getDateFormat().format(expiringDate));
                        register_button.setEnabled(true);
                        warning.setImageDrawable(getContext().getDrawable(R.drawable.error_outline));
                        btnTryAgainButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // The later trial date uses valid_date_ext, while a later subscription
                        // date uses valid_date_islong.
                        validSoonString = getString(R.string.valid_date_ext, DateUtils.getDateFormat().format(expiringDate));
                        register_button.setEnabled(true);
                    }
                }
            }
            else if (activeSubValidUntil == null && activeTrialValidUntil != null)
            {
                Date expiringDate = activeTrialValidUntil.toDate();
                if (activeTrialValidUntil.isBefore(Instant.now().plus(Duration.standardDays(14))))
                {
                    validSoonString = getString(R.string.valid_date, DateUtils.getDateFormat().format(expiringDate));
                    register_button.setEnabled(true);
                    warning.setImageDrawable(getContext().getDrawable(R.drawable.error_outline));
                    btnTryAgainButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    // With only a trial date, the long case uses valid_date_islong.
                    validSoonString = getString(R.string.valid_date_islong, DateUtils.getDateFormat().format(expiringDate));
                    register_button.setEnabled(true);
                }
            }
            else if (activeSubValidUntil != null)
            {
                Date expiringDate = activeSubValidUntil.toDate();
                if (activeSubValidUntil.isBefore(Instant.now().plus(Duration.standardDays(14))))
                {
                    validSoonString = getString(R.string.valid_date, DateUtils.getDateFormat().format(expiringDate));
                    register_button.setEnabled(true);
                    warning.setImageDrawable(getContext().getDrawable(R.drawable.error_outline));
                    btnTryAgainButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    // With only a subscription date, the long case uses valid_date_ext.
                    validSoonString = getString(R.string.valid_date_ext, DateUtils.getDateFormat().format(expiringDate));
                    register_button.setEnabled(true);
                }
            }
            else
            {
                // With neither date present, the button is disabled, so the device cannot be
                // registered from this screen.
                validSoonString = getString(R.string.no_active_sub);
                register_button.setEnabled(false);
                warning.setImageDrawable(getContext().getDrawable(R.drawable.error_outline));
                btnTryAgainButton.setVisibility(View.VISIBLE);
            }
            // Checked last, so it overrides whatever message and button state the dates produced.
            if (wholesale)
            {
                validSoonString = getString(R.string.no_active_sub);
                register_button.setEnabled(false);
                warning.setImageDrawable(getContext().getDrawable(R.drawable.error_outline));
                btnTryAgainButton.setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e)
        {
            Timber.e(Log.getStackTraceString(e));
        }

    }

    /**
     * Returns -1 when the brand has no mapped image name. Otherwise it returns the id from
     * getIdentifier, which is 0 when no drawable of that name exists. brand must be non-null,
     * because getImageNameString switches on it.
     */
    public int getIconId(Context context)
    {
        int iconId = -1;
        String imageName = getImageNameString();
        if (imageName != null)
        {
            iconId = context.getResources().getIdentifier(imageName.toLowerCase(),
                    "drawable", context.getPackageName());
        }
        return iconId;
    }

    public String getImageNameString()
    {
        // brand must be non-null, because a switch on a null String throws NullPointerException;
        // the tracker branch in onViewCreated checks this first. Several models share an image:
        // "R10 MC55i" and "R10 BGS12" both give "r10", and unlisted brands give null.
        switch (brand)
        {
            case "R10 Hybrid":
            case "R10i Hybrid":
            case "R10 Hybrid 256":
                return "r10hybrid";
            case "R10i":
                return "r10i";
            case "R10 BGS12":
            case "R10 MC55i":
                return "r10";
            case "Avius":
                return "avius";
            case "G1000":
                return "g1000";
            case "Luna":
                return "luna";
            case "Supra":
                return "supra";
            case "G10i":
                return "g10i";
            case "Bark":
            case "ActiveOld":
                return "bark";
            case "Active":
                return "active";
            case "Artemis":
                return "artemis";
            case "G500FI 2013":
            case "G400FI 2013":
                return "g500";
        }
        return null;
    }


    /**
     * If the host is any other activity, wizardActivity stays null, and the image lookups and the register
     * click depend on it.
     */
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        if (context instanceof WizardScreenSliderPagerActivity)
        {
            wizardActivity = (WizardScreenSliderPagerActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
