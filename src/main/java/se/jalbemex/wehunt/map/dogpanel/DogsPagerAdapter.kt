/*
 * Supplies ViewPager2 pages for the dog panel: one DogInfoFragment per dog id, or a single
 * CreateDogFragment page when showCreateDog is set. Item ids come from the id strings' hash codes,
 * so after updateDogIds replaces the list, pages for ids still present can be matched to their
 * existing fragments.
 */
package se.jalbemex.wehunt.map.dogpanel

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class DogsPagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    var dogIds: List<String>,
    var showCreateDog: Boolean
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int {
        // showCreateDog forces exactly one page, whatever dogIds holds.
        return if (showCreateDog) 1 else dogIds.size
    }

    override fun getItemId(position: Int): Long {
        return if (dogIds.isNotEmpty()) {
            // -1 marks the create-dog page used when the list is empty.
            dogIds[position].hashCode().toLong()
        } else {
            -1L
        }
    }

    override fun containsItem(itemId: Long): Boolean {
        return if(dogIds.isNotEmpty()) {
            // This must agree with getItemId so that fragments whose ids are still present are
            // kept and the rest are dropped.
            dogIds.map { it.hashCode().toLong() }.contains(itemId)
        } else {
            showCreateDog && itemId == -1L
        }
    }

    override fun createFragment(position: Int): Fragment {
        return if (dogIds.isNotEmpty()) {
            DogInfoFragment.newInstance(dogIds[position])
        } else if (showCreateDog) {
            CreateDogFragment.newInstance()
        } else {
            throw RuntimeException("No dogIds or showCreateDog")
        }
    }

    fun updateDogIds(newDogIds: List<String>, newShowCreateDog: Boolean) {
        dogIds = newDogIds
        showCreateDog = newShowCreateDog
        notifyDataSetChanged()
    }
}
