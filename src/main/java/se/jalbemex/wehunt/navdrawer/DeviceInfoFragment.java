/*
 * Shows the live status of one GPS dog-tracking device: brand icon, last four IMEI digits, brand
 * or vendor label, the linked dog's name, the age of the last fix, distance to the hunter, speed
 * and bark data. initDeviceFragment or setData stores the device and fills the fixed fields.
 * startUpdates then schedules updateRunnable on a WeakHandler, which calls updateViews every 1000
 * ms to recompute the live values from the device location and HunterLocationManager. onResume
 * subscribes to store updates and starts the loop; onPause unsubscribes and stops it. The host
 * activity must implement posPressed for the position and info buttons to work.
 */
package se.jalbemex.wehunt.navdrawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.badoo.mobile.util.WeakHandler;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.card.MaterialCardView;
import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Timer;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.joda.time.DateTime;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.mydogs.SelectDogActivity;
import se.jalbemex.wehunt.utils.FormattingHelper;

import timber.log.Timber;

import static com.briririx.connect.v2.HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND;
import static com.briririx.connect.v2.HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY;

public class DeviceInfoFragment extends Fragment implements GoogleMap.InfoWindowAdapter {
    @Nullable
    TextView dogNameView;
    @Nullable
    ImageView brandIconView;
    @Nullable
    TextView deviceIdView;
    @Nullable
    TextView positionTimeView;
    @Nullable
    TextView distanceLabelView;
    @Nullable
    TextView speedLabelView;
    @Nullable
    TextView dogBarkingView;
    @Nullable
    TextView imeiView;
    @Nullable
    MaterialCardView myPosButton;
    @Nullable
    TextView positionView;
    @Nullable
    LinearLayout infoLayout;
    @Nullable
    MaterialCardView dogDetailsButton;
    @Nullable
    LinearLayout barkLayout;
    @Nullable
    ImageView dogBarkingIcon;
    /**
     * Set by initDeviceFragment and setData and read by updateViews, the click listeners and the
     * delayed icon refresh; it stays null until one of those setters runs.
     */
    private GPSDevice device;
    private DogProfile dogProfile;
    private Timer timer;
    public boolean isFollower = false;
    private boolean isUpdating = false;
    /**
     * Captured in onAttach; used as a fallback in getContextNullSafety and for the colour lookups
     * in updateViews.
     */
    private Context context;
    // bit 8 of the location flags marks a barking dog
    public boolean isBarking(Double flags) {
        // A null flags value counts as 0. For example, flags 12.0 gives 12 & 8 = 8, so barking;
        // 5.0 gives 5 & 8 = 0, so not barking.
        int flagsInteger = (flags != null) ? flags.intValue() : 0;
        return (8 & flagsInteger) > 0;
    }

    public DeviceInfoFragment() {
        super();
    }

    /**
     * Tries each source in turn and returns the first non-null context: the fragment context, the
     * activity, the context saved in onAttach, then the root view's context. The require* calls
     * throw IllegalStateException when nothing is attached instead of returning null.
     */
    public Context getContextNullSafety() {
        if (getContext() != null) {
            return getContext();
        }
        if (getActivity() != null) {
            return getActivity();
        }
        if (context != null) {
            return context;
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

    /**
     * Called when we receive information from ObjectsStore that one or several objects have been updated
     */
    public void handleObjectsStoreUpdated(final NSNotification notification) {
        ObjectsStore.getInstance().cacheObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(),DogProfile.class, EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,HC_ENTITY_HIGH_NETWORK_PRIORITY));
        ObjectsStore.ObjectsStoreNotification objectsStoreNotification = ObjectsStore.getInstance().getObjectsStoreNotificationFor(notification, SecurityManager.defaultSecurityManager().getUser().getEntityId());
        if(objectsStoreNotification != null && device != null &&
                DogProfile.class.getSimpleName().equals(objectsStoreNotification.getObjectType()) &&
                objectsStoreNotification.getObjectId().equals(device.getActiveDogProfileId())){
            initDeviceFragment(device);
        }
    }

    /**
     * Stores the device and fills the fields that do not change between updates. Any exception,
     * including a null dev or views not yet inflated, is logged and swallowed, so some fields may
     * be left as they were.
     */
    public void initDeviceFragment(GPSDevice dev){
        try {

            this.device = dev;

            if(dev != null){
                brandIconView.setImageBitmap(dev.getActiveDeviceConfiguration().getIcon(device));
            }


            // Keeps only the last four characters, so "356938035643809" shows "3809". "123" is
            // kept whole and a null IMEI shows as empty.
            String imei_sub = (dev.getImei() != null) ? dev.getImei() : "";
            if(imei_sub.length()>4)
                imei_sub = imei_sub.substring(imei_sub.length()-4);
            imeiView.setText(imei_sub);

            // With no brand set, the vendor id is shown, except "wehunt", which is shown as
            // "WeHunt".
            if(dev.getBrand() == null){
                if("wehunt".equals(dev.getVendor())){
                    deviceIdView.setText("WeHunt");
                }else{
                    deviceIdView.setText(dev.getVendor());
                }
            }else{
                deviceIdView.setText(dev.getBrand());
            }

            // The current user's entity id keys both the cache request and the profile lookup
            // below.
            ObjectsStore.getInstance().cacheObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(),DogProfile.class, EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,HC_ENTITY_HIGH_NETWORK_PRIORITY));

            // The result is copied into a new list before streaming. The first profile whose
            // entity id matches the device's active dog profile wins.
            Optional<DogProfile> matchingProfile = new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class))
                    .stream()
                    .filter(profile -> isProfileOfDevice(device, profile))
                    .findFirst();

            dogProfile = matchingProfile.orElse(null);
            // If no profile matches, dogProfile becomes null and the name view keeps its previous
            // text.
            if (dogProfile != null) {
                dogNameView.setText(dogProfile.getName());
            }
            if(this.timer == null){
                startUpdates();
            }

        }catch (Exception e){
            Timber.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Creates the handler lazily. The first updateViews call runs 1000 ms later.
     */
    private void startUpdates() {
        if (handler == null) {
            handler = new WeakHandler();
        }
        handler.postDelayed(updateRunnable, 1000);
    }

    /**
     * Nulling the handler matters as well as removing callbacks: updateRunnable checks handler !=
     * null before posting itself again, so a run already under way ends the chain.
     */
    private void stopUpdates() {
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
            handler = null;
        }
    }

    private static boolean isProfileOfDevice(GPSDevice device, DogProfile profile) {
        return profile.getEntityId().equals(device.getActiveDogProfileId());
    }

    /**
     * When both adapter methods return null, GoogleMap falls back to its default info window.
     */
    @Override
    public View getInfoWindow(@NonNull final Marker marker) {
        return null;
    }

    @Nullable
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Callbacks the host activity provides. panToDevice receives either the device's entity id or
     * the current user's entity id.
     */
    public interface posPressed {
        void panToDevice(String deviceId);
        void openInfoView();
    }

    private posPressed listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // If the host does not implement posPressed, the cast fails, the exception is logged
            // and listener stays null.
            listener = (posPressed) context;
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every @Nullable view field is assigned only here, so the views are null until the view
        // is created.
        View view = inflater.inflate(R.layout.data_info_fragment, container, false);

        brandIconView = view.findViewById(R.id.brand_icon_field);
        dogNameView = view.findViewById(R.id.dog_name_field);
        deviceIdView = view.findViewById(R.id.device_id_field);
        positionTimeView = view.findViewById(R.id.position_time_field);
        distanceLabelView = view.findViewById(R.id.distance_label_field);
        speedLabelView = view.findViewById(R.id.speed_label_field);
        dogBarkingView = view.findViewById(R.id.dog_barking_field);
        imeiView = view.findViewById(R.id.imei_field);
        myPosButton = view.findViewById(R.id.my_pos_btn);
        positionView = view.findViewById(R.id.pos_field);
        infoLayout = view.findViewById(R.id.info_layout);
        dogDetailsButton = view.findViewById(R.id.dog_details_button);
        barkLayout = view.findViewById(R.id.bark_layout);
        dogBarkingIcon = view.findViewById(R.id.dog_barking);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        NSNotificationCenter.defaultCenter().removeObserver(this);
        stopUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selector must name a method taking one NSNotification. A null object argument means
        // notifications from any sender are delivered.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated",
                        new Class[]{NSNotification.class}),
                "objectsStoreUpdatedNotification", null);
        startUpdates();

        if (device != null) {
            // Reloads the brand icon one second after resuming. The device and its configuration
            // are checked again inside the runnable because they may change during the delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (device!= null && device.getActiveDeviceConfiguration() != null) {
                        brandIconView.setImageBitmap(device.getActiveDeviceConfiguration().getIcon(device));
                    }
                }
            }, 1000);

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The label doubles as toggle state. While it shows the center-on-dog title, a press pans
        // to the device and switches the label to center-on-self; the next press pans to the user
        // and switches it back.
        positionView.setText(R.string.device_center_on_dog_button_title);

        dogDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SelectDogActivity.class);
                // SelectDogActivity receives the device's entity id under the "deviceID" key.
                intent.putExtra("deviceID", device.getEntityId());
                startActivity(intent);

            }
        });

        myPosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(positionView.getText().toString().equals(getString(R.string.device_center_on_self_button_title))){
                    listener.panToDevice(SecurityManager.defaultSecurityManager().getUser().getEntityId());
                    positionView.setText(R.string.device_center_on_dog_button_title);

                }else{
                    listener.panToDevice(device.getEntityId());
                    positionView.setText(R.string.device_center_on_self_button_title);

                }
            }
        });

        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openInfoView();
            }
        });
    }

    /**
     * Same job as initDeviceFragment, but the icon is set only for the vendors "tracker", "wehunt"
     * and "garmin", and the bark row is hidden for "wehunt" and "garmin". A null vendor with no
     * brand makes the equals call throw; the exception is caught and logged.
     */
    public void setData(GPSDevice dev){
        try {
            this.device = dev;

            if(device != null && device.getVendor()  != null && device.getVendor().equals("tracker")){
                brandIconView.setImageBitmap(device.getActiveDeviceConfiguration().getIcon(device));
            }else if(device != null && device.getVendor()  != null && device.getVendor().equals("wehunt")){
                brandIconView.setImageBitmap(device.getActiveDeviceConfiguration().getIcon(device));
                barkLayout.setVisibility(View.GONE);
            }else if(device != null && device.getVendor()  != null && device.getVendor().equals("garmin")){
                brandIconView.setImageBitmap(device.getActiveDeviceConfiguration().getIcon(device));
                barkLayout.setVisibility(View.GONE);
            }

            String imei_sub = (device.getImei() != null) ? device.getImei() : "";
            if(imei_sub.length()>4)
                imei_sub = imei_sub.substring(imei_sub.length()-4);
            imeiView.setText(imei_sub);

            if(device.getBrand() == null){
                if(device.getVendor().equals("wehunt")){
                    deviceIdView.setText("WeHunt");
                }else{
                    deviceIdView.setText(device.getVendor());
                }
            }else{
                deviceIdView.setText(device.getBrand());
            }

            ObjectsStore.getInstance().cacheObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(),DogProfile.class, EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,HC_ENTITY_HIGH_NETWORK_PRIORITY));

            // Matches through isActiveDogProfile, which reads the device field set above.
            dogProfile =
                    new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class))
                            .stream()
                            .filter(profile -> isActiveDogProfile(profile))
                            .findFirst()
                            .orElse(null);
            if(dogProfile != null){
                dogNameView.setText(dogProfile.getName());
            }

            if(this.timer == null){
                startUpdates();
            }
        }catch (Exception e){
            Timber.e(Log.getStackTraceString(e));
        }
    }

    private boolean isActiveDogProfile(DogProfile profile) {
        return profile.getEntityId().equals(device.getActiveDogProfileId());
    }

    public void setFollower(boolean isFollower){
        this.isFollower = isFollower;
    }

    private WeakHandler handler;
    /**
     * Recomputes the live values and posts them to the UI. Nothing changes when there is no device
     * or the device has no location yet.
     */
    public void updateViews(){
        if(device == null){
            return;
        }

        Location lastGpsLocation = device.getLocation();

        Location lastHunterLocation = HunterLocationManager.instance().getMostRecentHunterLocation();


        if (lastGpsLocation == null){
            return;
        }

        DateTime now = new DateTime();
        DateTime trackpointTimestamp = new DateTime(lastGpsLocation.getTime());
        // Clamps a fix time that lies in the future to now, so the relative time never points
        // forward.
        if (trackpointTimestamp.isAfter(now)) {
            trackpointTimestamp = now;
        }


        // Distance stays 0 while no hunter location is known.
        float distanceInMeters = 0;
        if(lastHunterLocation != null) {
            distanceInMeters = lastGpsLocation.distanceTo(lastHunterLocation);
        }

        // Rounds to the nearest metre, so 742.6 gives "743 m". Above 1000 m the text switches to
        // kilometres with two decimals and a period separator, so 1534.2 gives "1.53 km". Exactly
        // 1000 stays "1000 m".
        String distanceText = (int) (0.5 + distanceInMeters) + " m";

        if(distanceInMeters > 1000){
            double distanceInKm = distanceInMeters/1000.0;
            distanceText = String.format(Locale.US, "%.02f", distanceInKm) + " km";
        }

        String speedText = (lastGpsLocation.getSpeed()) + " km/h";

        Bundle extras = lastGpsLocation.getExtras();
        String barkingText = "";
        if(extras !=null){
            // Only "Bark" trackers get a barking/not barking text derived from the flags. Other
            // devices show the bark duration and count from "brk" and "brkis".
            if (device.getVendor() != null && device.getVendor().equals("tracker") && device.getBrand() != null && device.getBrand().equals("Bark")) {
                if(extras.containsKey("flags")){
                    barkingText = getString((isBarking(extras.getDouble("flags"))) ? R.string.device_barking : R.string.device_not_barking);

                    if(isBarking(extras.getDouble("flags"))) {
                        // When barking, the icon tint and the text colour are both red; otherwise
                        // both are white.
                        dogBarkingIcon.setColorFilter(ContextCompat.getColor(context, R.color.wehunt_red), PorterDuff.Mode.SRC_IN);
                        dogBarkingView.setTextColor(context.getColor(R.color.wehunt_red));
                    }else{
                        dogBarkingIcon.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
                        dogBarkingView.setTextColor(context.getColor(R.color.white));
                    }
                }
            }
            else {
                if(extras.containsKey("brk") && extras.containsKey("brkis")){
                    double brk = Math.round(extras.getDouble("brk"));
                    double brkis = Math.round(extras.getDouble("brkis"));
                    // brkis stays a double, so the count prints with a decimal: brk 125.4 and
                    // brkis 2.6 give getTimeFromSeconds(125) followed by "(3.0)".
                    barkingText = FormattingHelper.getTimeFromSeconds((int) brk) + "(" + brkis + ")";
                }

                if(extras.containsKey("flags")){
                    if(isBarking(extras.getDouble("flags"))) {
                        dogBarkingIcon.setColorFilter(ContextCompat.getColor(context, R.color.wehunt_red), PorterDuff.Mode.SRC_IN);
                        dogBarkingView.setTextColor(context.getColor(R.color.wehunt_red));
                    }else{
                        dogBarkingIcon.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
                        dogBarkingView.setTextColor(context.getColor(R.color.white));
                    }
                }
            }
        }

        // Once the fragment is detached there is no activity to post the UI work to, so the update
        // stops here.
        if (getActivity() == null) {
            return;
        }

        try {
            final DateTime timestamp = trackpointTimestamp;
            final String distance = distanceText;
            // An empty bark text is shown as "0(0)".
            final String barking = "".equals(barkingText) ? "0(0)" : barkingText;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The relative time is abbreviated with a minimum resolution of 0 ms. The
                    // substrings "sen" and "För" are then removed from the result.
                    CharSequence timeSpanString = DateUtils.getRelativeTimeSpanString( timestamp.getMillis(), now.getMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE);
                    timeSpanString = timeSpanString.toString().replace("sen","");
                    timeSpanString = timeSpanString.toString().replace("För","");

                    positionTimeView.setText(timeSpanString);

                    distanceLabelView.setText(distance);
                    speedLabelView.setText(speedText);
                    dogBarkingView.setText(barking);
                }
            });
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Posts itself again every 1000 ms while the handler exists and the fragment is added. After
     * stopUpdates or detachment, the next run does nothing and the loop ends.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if(handler != null && isAdded()) {
                updateViews();
                handler.postDelayed(this, 1000);
                isUpdating = true;
            }
        }
    };
}
