/*
 * Shows one dog's panel. It picks the devices whose active dog profile matches the "dogId"
 * argument. With no such devices it shows the dog's name and an add or select button; otherwise it
 * shows a ViewPager2 of device pages with a tab strip. Each onResume reloads devices and the
 * profile, rebuilds tabs only when the set of device ids has changed, then switches which layout
 * is visible. Button clicks go to the host's PosPressed callbacks, and setInfoViewY forwards slide
 * offsets to the matching child DeviceInfoFragment.
 */
package se.jalbemex.wehunt.map.dogpanel

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import se.jalbemex.wehunt.datahandling.DogProfile
import se.jalbemex.wehunt.devices.DevicesManager
import se.jalbemex.wehunt.devices.model.GPSDevice
import se.jalbemex.wehunt.utils.DogUtils

class DogInfoFragment : Fragment(), TouchPass {
    /**
     * Set only when the host context implements PosPressed; otherwise it stays null and button
     * clicks do nothing.
     */
    private var posPressedListener: DeviceInfoFragment.PosPressed? = null
    private var dogProfile: DogProfile? = null

    private var dogInfoLayout: ConstraintLayout? = null
    private var actionButton: Button? = null
    private var dogNameView: TextView? = null

    private var pagerAdapter: DevicesPagerAdapter? = null
    private var pagerContainer: FrameLayout? = null
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager2? = null
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null
    /**
     * Survives reloads: setDevices only fills it in while it is null.
     */
    var selectedDeviceId: String? = null
    var devices: List<GPSDevice> = emptyList()
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DeviceInfoFragment.PosPressed) {
            this.posPressedListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadDogProfile()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(se.jalbemex.wehunt.R.layout.fragment_dog_info, container, false).also { bindViews(it) }
        return view
    }

    override fun onResume() {
        super.onResume()
        loadDevices()
    }

    override fun passTouch(event: MotionEvent) {
        // Does nothing until bindViews has run, because tabLayout is null before then.
        tabLayout?.dispatchTouchEvent(event)
    }

    private fun loadDevices() {
        // A device matches when its activeDogProfileId equals the dogId argument, or the empty
        // string if that argument is missing.
        setDevices(DevicesManager.instance().devices.filter { it.activeDogProfileId ==  arguments?.getString("dogId") ?: ""} )
        loadDogProfile()
        updateDisplay()
    }

    fun loadDogProfile() {
        val dogs = DogUtils.dogProfilesForDogPanel()
        val profile = dogs.firstOrNull { it.entityId == arguments?.getString("dogId") ?: "" }

        // A missing profile leaves the previous one in place, so the last known name keeps
        // showing.
        if (profile != null) {
            dogProfile = profile
        }
    }

    fun updateDisplay() {
        if(devices.isEmpty()) {
            updateContent()
        } else {
            showPager()
        }
    }

    private fun updateContent() {
        pagerContainer?.visibility = View.GONE
        dogInfoLayout?.visibility = View.VISIBLE
        dogNameView?.text = dogProfile?.name ?: ""
        // This checks every device in the manager, not just this dog's: with no devices at all the
        // button offers to add one, otherwise to assign an existing one.
        if (hasNoDevices()) {
            actionButton?.setText(se.jalbemex.wehunt.R.string.lang_devices_main_add_device)
        } else {
            actionButton?.setText(se.jalbemex.wehunt.R.string.lang_select_device)
        }
    }

    fun showPager() {
        dogInfoLayout?.visibility = View.GONE
        pagerContainer?.visibility = View.VISIBLE
    }

    fun hasNoDevices(): Boolean {
        return DevicesManager.instance().isEmpty
    }

    fun bindViews(view: View) {
        pagerContainer = view.findViewById<FrameLayout>(se.jalbemex.wehunt.R.id.pager_container)
        tabLayout = view.findViewById(se.jalbemex.wehunt.R.id.tabs)
        viewPager = view.findViewById(se.jalbemex.wehunt.R.id.view_pager)

        dogInfoLayout = view.findViewById(se.jalbemex.wehunt.R.id.dog_info_layout)
        dogNameView = view.findViewById(se.jalbemex.wehunt.R.id.dog_select_text)
        actionButton = view.findViewById(se.jalbemex.wehunt.R.id.add_button_dogpanel)
        actionButton?.setOnClickListener { onAddButtonClicked(it) }
    }

    fun onAddButtonClicked(view: View) {
        // Clicks are ignored until a profile has loaded; after a selection the callback reloads
        // devices so the newly linked device appears.
        dogProfile?.let { profile ->
            if (hasNoDevices()) {
                posPressedListener?.addDevice(profile)
            } else {
                posPressedListener?.selectDevice(profile) {
                    loadDevices()
                }
            }
        }
    }


    fun setDevices(devices: List<GPSDevice>) {
        this.devices = devices

        // An existing selection is kept even if that device is no longer listed; with an empty
        // list and no selection it stays null.
        selectedDeviceId = selectedDeviceId ?: devices.firstOrNull()?.entityId
        updateTabs(devices, selectedDeviceId)
    }

    fun updateTabs(devices: List<GPSDevice>, newSelectedId: String?) {
        selectedDeviceId = newSelectedId

        val ids = devices.map { it.entityId }
        // Current tab ids are read back from the tags set when the tabs were built.
        val existingIds = tabLayout?.let {
            (0 until it.tabCount).mapNotNull { i ->
                it.getTabAt(i)?.tag as? String
            }
        } ?: emptyList()
        // The adapter is created once with the ids known at that time; later calls only pass new
        // ids through updateIds.
        if (viewPager?.adapter == null) {
            pagerAdapter = DevicesPagerAdapter(childFragmentManager, lifecycle,  arguments?.getString("dogId") ?: "", ids)
            viewPager?.adapter = pagerAdapter
        }
        pagerAdapter?.updateIds(ids)


        // Compares as sets, so reordering alone does not rebuild. For example, going from [a, b]
        // to [b, a] keeps the old tabs, while [a] to [a, b] rebuilds them.
        if (existingIds.toSet() != ids.toSet()) {
            tabLayout?.removeAllTabs()
            devices.forEach { device ->
                val tab = tabLayout?.newTab()?.apply {
                    text = device.name
                    tag = device.entityId
                }
                if (tab != null) {
                    tabLayout?.addTab(tab)
                }

            }
            // The tab strip is hidden for zero or one device.
            if(devices.size > 1) {
                tabLayout?.visibility = View.VISIBLE
            } else {
                tabLayout?.visibility = View.GONE
            }

            // The previous listener is removed first; without this, every rebuild would add
            // another listener.
            tabSelectedListener?.let { tabLayout?.removeOnTabSelectedListener(it) }
            tabSelectedListener = object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.tag?.let {
                        selectedDeviceId = it as String
                        updateDisplay()
                    }

                    tab?.let {
                        val index = it.position
                        // Tab position is used as the page index, so tabs and pages follow the
                        // same device order.
                        viewPager?.setCurrentItem(index, false)
                    }
                }
                override fun onTabUnselected(tab: TabLayout.Tab?) {}
                override fun onTabReselected(tab: TabLayout.Tab?) {}
            }.also { tabLayout?.addOnTabSelectedListener(it) }

            if (newSelectedId != null) {
                val index = devices.indexOfFirst { it.entityId == newSelectedId }
                tabLayout?.getTabAt(index)?.select()
                viewPager?.setCurrentItem(index, false)
            }
        }
    }

    fun setInfoViewY(f: Float, force: Boolean = false) {
        Log.v("viewpager test", "slideOffset: $f")
        // FragmentStateAdapter tags each page fragment "f" plus its item id, so the current page
        // is found through its item id; fragments of other types are ignored.
        val fragment = childFragmentManager.findFragmentByTag("f" + pagerAdapter?.getItemId(viewPager?.currentItem ?: 0))
        when (fragment) {
            is DeviceInfoFragment -> fragment.setInfoViewY(f, force)
        }
    }

    fun setInfoViewY(index: Int, f: Float, force: Boolean = false) {
        // Here the index itself is used as the item id in the tag.
        val fragment = childFragmentManager.findFragmentByTag("f" + index)
        when (fragment) {
            is DeviceInfoFragment -> fragment.setInfoViewY(f, force)
        }
    }


    fun setInfoViewY(index: Int, force: Boolean = true) {
        val fragment = childFragmentManager.findFragmentByTag("f" + index)
        when (fragment) {
            is DeviceInfoFragment -> fragment.setInfoViewY(force)
        }
    }

    companion object {
        fun newInstance(dogId: String) = DogInfoFragment().apply {
            // Keeping the id in arguments lets the fragment rebuild its state after being
            // recreated.
            arguments = Bundle().apply {
                putString("dogId", dogId)
            }
        }
    }
}
