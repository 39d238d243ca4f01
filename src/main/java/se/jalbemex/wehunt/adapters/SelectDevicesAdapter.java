/*
 * Lists GPS devices so the user can choose which ones belong to one dog profile, tracking the
 * choice as a set of device entity ids rather than row positions. The constructor pre-checks each
 * device whose active dog profile id equals the dog's entity id, and `setChecked` and `unCheck`
 * edit that set and redraw. `getView` reuses rows through `DeviceViewHolder` and picks the icon
 * and brand label by vendor. "tracker" loads an image by file name, "wehunt" looks up `GPSDetails`
 * in `ObjectsStore` to pick a model, and "garmin" shows the brand or the vendor. Each row also
 * shows own or demo and the last four IMEI characters.
 */
package se.jalbemex.wehunt.adapters;

import AccessChecks.StringUtils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briririx.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.devices.model.GPSDetails;
import se.jalbemex.wehunt.devices.model.GPSDevice;

import timber.log.Timber;

/** Adapter that controlls how the tracker is shown in the ListView. */
public class SelectDevicesAdapter extends BaseAdapter {

  /**
   * Held by reference, so changes the caller makes show after `notifyDataSetChanged`.
   */
  public ArrayList<GPSDevice> devices;
  public Context context;
  /**
   * Keyed by entity id, so the checked state follows a device rather than a row. Devices that
   * share an id share one state.
   */
  public Set<String> checkedEntityIds;
  public DogProfile dogProfile;

  /** Constructor of the adapter. */
  public SelectDevicesAdapter(ArrayList<GPSDevice> devices, Context context, DogProfile dog) {
    this.devices = devices;
    this.context = context;
    this.checkedEntityIds = new HashSet<>();
    this.dogProfile = dog;
    // The dog profile and its entity id must be non-null. A device whose active profile id is null
    // simply stays unchecked.
    for (GPSDevice gpsDevice : this.devices) {
      if (this.dogProfile.getEntityId().equals(gpsDevice.getActiveDogProfileId())) {
        this.checkedEntityIds.add(gpsDevice.getEntityId());
      }
    }
  }

  @Override
  public int getCount() {
    return devices.size();
  }

  @Override
  public GPSDevice getItem(int position) {
    return devices.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    DeviceViewHolder holder = null;

    //To Check if we need to create new or we want to use from memory
    if (view == null) {
      view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.device_item, parent, false);

      holder = new DeviceViewHolder();
      holder.icon = (ImageView) view.findViewById(R.id.icon);
      holder.brandText = (TextView) view.findViewById(R.id.brandText);
      holder.imeiText = (TextView) view.findViewById(R.id.imeiText);
      holder.createdByText = (TextView) view.findViewById(R.id.createdByText);
      holder.checkIcon = (ImageView) view.findViewById(R.id.checkIcon);
      view.setTag(holder); //Setting Tags helps us to recycle views
    } else {
      holder = (DeviceViewHolder) view.getTag();
    }

    //Setting values or images of every item
    GPSDevice device = devices.get(position);
    // Cleared first because a recycled row keeps the previous device's icon and brand, and a
    // vendor outside the three branches sets neither.
    holder.icon.setImageDrawable(null);
    holder.brandText.setText(null);
    // The tracker branch needs a non-null brand. A failed image load is logged and leaves the icon
    // empty, but the brand is still shown.
    if (device.getBrand() != null && device.getVendor() != null && device.getVendor().equals("tracker")) {
      try {
        String filename = device.getImageNameString();
        if (filename != null) {
          holder.icon.setImageDrawable(ImageUtils.GetImage(context, filename));
        }
      }
      catch (Exception ex) {
        Timber.e(Log.getStackTraceString(ex));
      }
      holder.brandText.setText(device.getBrand()); //Set brand name
    }
    //The devices are based on its vendor
    else if(device.getVendor() != null && device.getVendor().equals("wehunt")) {

      // Stays null when no details are found, which leaves the label blank and the icon cleared.
      String name = null;
      // Takes the first stored `GPSDetails` under this IMEI whose own IMEI matches, or null if
      // there is none.
      GPSDetails deviceDetails = ObjectsStore.getInstance().getObjects(device.getImei(), GPSDetails.class).stream()
          .filter(details -> device.getImei().equals(details.getImei())).findFirst().orElse(null);

      if (deviceDetails != null) {
        //If the hardware is minifinder then the version is either II or 1, if its follow it then its always plus
        if (deviceDetails.getBatch() != null && deviceDetails.getBatch() >= 18 && "minifinder".equals(deviceDetails.getVendor())){
          // Vendor "minifinder" with batch 18 or higher selects the II icon. Batch 17, a null
          // batch, or another vendor that is not "followit" falls through to the last branch.
          holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.device_wehuntii));
          name = "WeHunt II";
        }
        else if ("followit".equals(deviceDetails.getVendor())) {
          holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.device_plus));
          name = "Wehunt Plus";
        }
        else {
          holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.device_wehuntone));
          name = "Wehunt";
        }
      }
      holder.brandText.setText(name);
    }
    else if (device.getVendor() != null && device.getVendor().equalsIgnoreCase("garmin")) {
      // Falls back to the vendor text when the brand is null.
      holder.brandText.setText(device.getBrand() != null ? device.getBrand() : device.getVendor());
    }

    // Any non-empty creator marks the device as own; otherwise it is labelled demo.
    holder.createdByText.setText(StringUtils.isNotEmpty(device.getCreatedBy()) ? context.getString(R.string.generic_own) : context.getString(R.string.generic_demo));

    // A null IMEI becomes empty text instead of throwing.
    String imei = device.getImei() != null ? device.getImei() : "";

    // Shows only the last four characters. For example, "123456789" gives "6789", while four or
    // fewer characters are shown whole.
    if (imei.length() > 4) {
      holder.imeiText.setText(imei.substring(imei.length() - 4));
    } else {
      holder.imeiText.setText(imei);
    }

    // The check state comes from the id set, not from the row, so it is correct after recycling.
    if (this.checkedEntityIds.contains(device.getEntityId())) {
      holder.checkIcon.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE keeps the icon's space, so checked and unchecked rows keep the same layout.
      holder.checkIcon.setVisibility(View.INVISIBLE);
    }

    return view;
  }

  /**
   * Looks up the row's device by entity id in the checked set.
   */
  public boolean isChecked(int position) {
    return checkedEntityIds.contains(devices.get(position).getEntityId());
  }

  /**
   * Adds or removes the row's device id, then redraws so the check icon updates.
   */
  public void setChecked(int position, boolean checked) {
    if (checked) {
      checkedEntityIds.add(devices.get(position).getEntityId());
    } else {
      checkedEntityIds.remove(devices.get(position).getEntityId());
    }
    notifyDataSetChanged();
  }

  /**
   * Removes the id if present and redraws in either case.
   */
  public void unCheck(String entityId) {
    if (checkedEntityIds.contains(entityId)) {
      checkedEntityIds.remove(entityId);
    }

    notifyDataSetChanged();

  }

  /** Helper class to reuse the views. */
  public static class DeviceViewHolder {
    /** Icons in the view. */
    public ImageView icon, checkIcon;
    /** Texts of the view. */
    public TextView brandText, imeiText, createdByText;
  }
}
