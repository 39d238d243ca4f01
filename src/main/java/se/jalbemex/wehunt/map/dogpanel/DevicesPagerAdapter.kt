/*
 * Supplies one DeviceInfoFragment page per device ID for a single dog. The page's item ID is the
 * hash of its device-ID string, and containsItem uses the same hash so that FragmentStateAdapter
 * can tell which fragments to keep after updateIds.
 */
package se.jalbemex.wehunt.map.dogpanel

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class DevicesPagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    val dogId: String,
    var deviceIds: List<String>
) : FragmentStateAdapter(fragmentManager, lifecycle) {
    /**
     * Must match getItemId exactly, or pages for devices still in the list would be destroyed and
     * rebuilt.
     */
    override fun containsItem(itemId: Long): Boolean {
        if (!deviceIds.isEmpty()) {
            return deviceIds.map { it.hashCode().toLong() }.contains(itemId)
        }
        return false
    }

    override fun createFragment(position: Int): Fragment {
        return DeviceInfoFragment.newInstance(dogId, deviceIds[position])
    }

    override fun getItemCount(): Int {
        return deviceIds.size
    }

    override fun getItemId(position: Int): Long {
        if (!deviceIds.isEmpty()) {
            return deviceIds[position].hashCode().toLong()
        }
        // Only reached with an empty list, where getItemCount is 0.
        return -1
    }

    fun updateIds(deviceIds: List<String>) {
        this.deviceIds = deviceIds
        // Lets the adapter compare the new IDs with the old ones and drop fragments for devices
        // that are gone.
        notifyDataSetChanged()
    }
}
