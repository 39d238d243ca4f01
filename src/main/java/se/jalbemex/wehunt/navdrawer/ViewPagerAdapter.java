/*
 * Holds the BottomInfoFragment pages for a ViewPager2 in insertion order, plus a map from key to
 * fragment that keeps out duplicate keys. createFragment returns the stored instance instead of
 * building a new one. addFragment and removeFragment notify the pager of each change. Lookups by
 * key, entity id or IMEI scan the list in order.
 */
package se.jalbemex.wehunt.navdrawer;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import se.jalbemex.wehunt.devices.model.GPSDevice;

import timber.log.Timber;

public class ViewPagerAdapter extends FragmentStateAdapter {

    private final ArrayList<BottomInfoFragment> fragments;
    private GPSDevice device;

    private HashMap<String, BottomInfoFragment> fragmentsByKey;

    public ViewPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        fragments = new ArrayList<>();
        fragmentsByKey = new HashMap<>();
    }

    public BottomInfoFragment getBottomInfoFragment(int position) {
        return fragments.get(position);
    }

    @Override
    @NonNull
    public BottomInfoFragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    /**
     * A key that is already present is ignored, so a device's page is added only once.
     */
    public void addFragment(String key, BottomInfoFragment fragment) {
        if(fragmentsByKey.containsKey(key)) {
            return;
        }

        fragments.add(fragment);
        fragmentsByKey.put(key, fragment);

        notifyDataSetChanged();
    }

    /**
     * The list entry is removed by object equality and the map entry by key, so both arguments
     * must refer to the same page.
     */
    public void removeFragment(String key, BottomInfoFragment fragment) {
        fragments.remove(fragment);
        fragmentsByKey.remove(key);

        notifyDataSetChanged();
    }

    public Set<String> getDeviceList(){
        return fragmentsByKey.keySet();
    }

    /**
     * Matches the fragment's entityId when its device is set. Otherwise it falls back to the
     * "deviceId" string in the fragment's arguments.
     */
    public BottomInfoFragment getFragment(String key) {
        if (fragments == null || fragments.isEmpty()) {
            return null;
        }

        for (BottomInfoFragment fragment: fragments) {

            if (fragment.getDevice() != null && fragment.entityId != null && fragment.entityId.equals(key)) {
                return fragment;
            }

            if (fragment.getArguments().getString("deviceId").equals(key)) {
                return fragment;
            }
        }

        return null;
    }

    public void clearFragments() {
        if (fragments != null) {
            fragments.clear();
            fragmentsByKey.clear();
        }
    }

    /**
     * A page counts as present if it has the device's entity id or the device's IMEI.
     */
    public boolean containsFragment(GPSDevice device) {

        if (device == null || device.getEntityId() == null) {
            return false;
        }

        for (BottomInfoFragment fragment: fragments) {


            if (device.getEntityId().equals(fragment.entityId)) {
                return true;
            }

            if (fragment.imei != null && fragment.imei.equals(device.getImei())) {
                return true;
            }

        }

        return false;
    }

    /**
     * Returns 0 when no page matches, which selects the first page.
     */
    public int getCurrentItemPosition(GPSDevice device) {
        for (BottomInfoFragment fragment: fragments) {
            if (fragment.getDevice() != null && fragment.getDevice().getImei().equals(device.getImei())) {
                return fragments.indexOf(fragment);
            }

        }

        return 0;
    }

    /**
     * An out-of-range index is logged and yields null.
     */
    public GPSDevice getDevice(int currentItem) {

        try {
            return fragments.get(currentItem).getDevice();
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }
        return null;
    }

}
