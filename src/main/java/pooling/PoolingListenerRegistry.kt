package pooling

import androidx.customview.poolingcontainer.PoolingContainerListener

class PoolingListenerRegistry {
    @JvmField
    val listeners: ArrayList<PoolingContainerListener> = ArrayList()

    fun addListener(listener: PoolingContainerListener) {
        // Duplicates are not rejected, so a listener added twice is notified twice.
        listeners += listener
    }

    fun removeListener(listener: PoolingContainerListener) {
        // Removes only the first matching occurrence.
        listeners -= listener
    }

    // Notifies listeners in reverse order of registration.
    fun releaseListeners() {
        for (listenerIndex in (listeners.indices).reversed()) {
            listeners[listenerIndex].onRelease()
        }
    }
}
