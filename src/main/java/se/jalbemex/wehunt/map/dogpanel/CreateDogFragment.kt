/*
 * Shows an add-dog screen whose button hands the first known GPS device to the host activity. The
 * host must implement ShowAddDogListener, which onAttach checks, and the click path runs through
 * the companion helper and forwardAddDog to that listener.
 */
package se.jalbemex.wehunt.map.dogpanel

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import se.jalbemex.wehunt.R
import se.jalbemex.wehunt.devices.DevicesManager
import se.jalbemex.wehunt.devices.model.GPSDevice

class CreateDogFragment : Fragment() {
    private var listener: ShowAddDogListener? = null

    interface ShowAddDogListener {
        fun addDogForDevice(device: GPSDevice?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that lacks the interface throws at once, so a missing implementation
        // shows up before any click.
        listener = context as? ShowAddDogListener
            ?: throw RuntimeException("$context must implement ShowAddDogListener")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_add_new_dog, container, false)
        setupView(view)
        return view
    }

    fun setupView(view: View) {
        view.findViewById<Button>(R.id.add_dog).setOnClickListener {
            addDogForFirstDevice(this, it)
        }
    }

    private fun forwardAddDog(device: GPSDevice) = listener?.addDogForDevice(device)

    companion object {
        // Uses only the first device in DevicesManager's list; when the list is empty, the click
        // does nothing.
        private fun addDogForFirstDevice(fragment: CreateDogFragment, view: View) {
            val optional = DevicesManager.instance().devices.stream().findFirst()
            optional.ifPresent { device -> fragment.forwardAddDog(device) }
        }

        fun newInstance() : CreateDogFragment = CreateDogFragment()
    }
}
