/*
 * Draws one drawer row per GPS device: the name and icon of its active configuration, then
 * switches whose meaning depends on the active group. When that group is a HuntGroup, the row
 * shows the device's hunt-active status and, once the device is active, its hunt visibility in
 * that group, with a progress bar while either status is unknown. For any other group, or none, a
 * single switch holds the per-device show preference. Toggling a switch writes straight to the
 * device or to the preferences, and the row is redrawn only when populateDataView runs again.
 */
package se.jalbemex.wehunt.navdrawer;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.briririx.connect.v2.HCGroup;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class ShowDeviceFilterRow implements UIUtils.BaseDetailsRow {
    public final GPSDevice device;
    /**
     * Held through a WeakReference so this row does not by itself keep the activity reachable.
     */
    public final WeakReference<WeHuntActivity> activityRef;

    public ShowDeviceFilterRow(WeHuntActivity activity, GPSDevice device) {
        this.activityRef = new WeakReference<>(activity);
        this.device = device;
    }

    @Override
    public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.navdrawer_device_filter_list_row, viewGroup, false);
    }

    @Override
    public int getViewType() {
        return 16;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void handleSelection() {
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof DeviceFilterHolder;
    }

    @Override
    public void populateDataView(View view) {
        DeviceFilterHolder holder = (DeviceFilterHolder) view.getTag();

        // bind the holder if null
        if (holder == null) {
            holder = new DeviceFilterHolder();
            holder.configIcon = view.findViewById(R.id.device_config_icon);
            holder.configName = view.findViewById(R.id.device_config_name);
            holder.activeSwitch = view.findViewById(R.id.device_active_switch);
            holder.visibilityRow = view.findViewById(R.id.device_visibility_row);
            holder.visibilitySwitch = view.findViewById(R.id.device_visibility_switch);
            holder.progressBar = view.findViewById(R.id.progress_bar);
            view.setTag(holder);
        }

        // Hide the loading progress
        holder.progressBar.setVisibility(View.GONE);

        // The progress bar is hidden before the branch below because bindShowDevice never touches
        // it, so a recycled view that was loading would otherwise keep spinning; bindHuntStatus
        // shows it again when a status is still unknown.
        bindConfiguration(holder);

        HCGroup currentGroup = HuntDataManager.sharedInstance().getActiveGroup();
        // A null group, or a group of any HCGroup type other than HuntGroup, falls through to the
        // per-device show preference.
        if (currentGroup != null && currentGroup instanceof HuntGroup) {
            bindHuntStatus(holder, (HuntGroup) currentGroup);
        } else {
            bindShowDevice(holder, currentGroup);
        }
    }

    /**
     * A missing configuration id and an id with no known configuration end the same way: an empty
     * name and an INVISIBLE icon, which keeps its space so the name does not shift.
     */
    public final void bindConfiguration(DeviceFilterHolder holder) {
        if (device.getActiveConfigurationId() != null) {
            DogProfile config = DevicesManager.instance().getDeviceConfigurationById(device.getActiveConfigurationId());

            if (config != null) {
                holder.configName.setText(config.getName());
                holder.configIcon.setVisibility(View.VISIBLE);
                // The configuration's bitmap for this device is wrapped with the application
                // resources so it is scaled for the screen density.
                holder.configIcon.setBackgroundDrawable(new BitmapDrawable(WeHuntApplication.getContext().getResources(), config.getIcon(device)));
            } else {
                holder.configName.setText("");
                holder.configIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.configName.setText("");
            holder.configIcon.setVisibility(View.INVISIBLE);
        }
    }

    public final void bindHuntStatus(DeviceFilterHolder holder, HuntGroup currentGroup) {
        GPSDevice.HuntActiveStatus activeStatus = device.getHuntActiveStatusForHuntGroup(currentGroup);
        GPSDevice.HuntVisibilityStatus visibilityStatus = device.getHuntVisibilityStatusForHuntGroup(currentGroup);

        if (activeStatus == GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_UNKNOWN
                || visibilityStatus == GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_UNKNOWN) {
            // Device hunt status is still loading
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.activeSwitch.setEnabled(false);
            holder.visibilitySwitch.setEnabled(false);
            holder.visibilityRow.setVisibility(View.GONE);
        } else {
            // Device hunt status is loaded
            holder.progressBar.setVisibility(View.GONE);
            // The visibility row and its switch are offered only while the device is active in the
            // group; an inactive device hides the row and disables the switch.
            boolean active = activeStatus == GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE;
            holder.visibilityRow.setVisibility(active ? View.VISIBLE : View.GONE);

            holder.visibilitySwitch.setEnabled(active);
            holder.activeSwitch.setEnabled(true);
            // Listeners are cleared before setChecked so the programmatic change does not fire a
            // listener left from an earlier bind, which on a recycled view may belong to another
            // device and would write that device's status.
            holder.activeSwitch.setOnCheckedChangeListener(null);
            holder.activeSwitch.setChecked(active);
            boolean visibility = visibilityStatus == GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_VISIBLE;
            holder.visibilitySwitch.setOnCheckedChangeListener(null);
            holder.visibilitySwitch.setChecked(visibility);
        }

        // New listeners are attached after the state is set, in both the loaded and loading
        // branches, and they capture this group so user toggles write the status for it.
        holder.activeSwitch.setOnCheckedChangeListener((buttonView, isChecked)
                -> onActiveChanged(currentGroup, buttonView, isChecked));
        holder.visibilitySwitch.setOnCheckedChangeListener((buttonView, isChecked)
                -> onVisibilityChanged(currentGroup, buttonView, isChecked));
    }

    /**
     * Outside a hunt group only the active switch is used, now meaning show or hide this device,
     * and the visibility row is hidden.
     */
    public final void bindShowDevice(DeviceFilterHolder holder, HCGroup currentGroup) {
        boolean showDevice = WeHuntPreferences.instance().showDevice(device);
        holder.visibilityRow.setVisibility(View.GONE);
        holder.activeSwitch.setEnabled(true);
        holder.activeSwitch.setOnCheckedChangeListener(null);
        holder.activeSwitch.setChecked(showDevice);
        holder.activeSwitch.setOnCheckedChangeListener(this::onShowDeviceChanged);
    }

    /**
     * Checked maps to ACTIVE and unchecked to INACTIVE, so UNKNOWN is never written here; the
     * visibility row does not appear until the row is bound again.
     */
    public final void onActiveChanged(HuntGroup currentGroup, CompoundButton buttonView, boolean isChecked) {
        GPSDevice.HuntActiveStatus status = isChecked
                ? GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE
                : GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_INACTIVE;
        this.device.setHuntActiveStatus(status, currentGroup);
    }

    public GPSDevice getGPSDevice() {
        return device;
    }

    public final void onVisibilityChanged(HuntGroup currentGroup, CompoundButton buttonView, boolean isChecked) {
        GPSDevice.HuntVisibilityStatus status = isChecked
                ? GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_VISIBLE
                : GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_HIDDEN;
        this.device.setHuntVisibilityStatus(status, currentGroup);
    }

    /**
     * Stores the show flag for this row's device in the preferences singleton.
     */
    public final void onShowDeviceChanged(CompoundButton buttonView, boolean isChecked) {
        WeHuntPreferences.instance().setShowDevice(device, isChecked);
    }

    public static class DeviceFilterHolder {
        public ImageView configIcon;
        public TextView configName;
        public Switch activeSwitch;
        public RelativeLayout visibilityRow;
        public Switch visibilitySwitch;
        public ProgressBar progressBar;
    }
}
