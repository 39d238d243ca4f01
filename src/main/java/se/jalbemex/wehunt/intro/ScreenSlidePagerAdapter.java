/*
 * Supplies the intro pager with one PlaceSlideFragment per entry in imageResIds. Each fragment
 * gets its position, its image id and the activity, which is held weakly. The single entry is the
 * marker colour that makes the fragment load its image from the server.
 */
package se.jalbemex.wehunt.intro;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;

import se.jalbemex.wehunt.R;

/**
 * A simple pager adapter that shows one PlaceSlideFragment per intro image.
 */
public class ScreenSlidePagerAdapter extends FragmentPagerAdapter
{
    public final int[] imageResIds = { R.color.intro_server_image_marker };
    /**
     * Computed once from the array, so getCount and the valid positions for getItem stay equal to
     * the number of image ids.
     */
    public final int count = imageResIds.length;

    public final WeakReference<IntroActivity> activityRef;

    public ScreenSlidePagerAdapter(FragmentManager fm, IntroActivity activity)
    {
        super(fm);

        activityRef = new WeakReference<>(activity);
    }

    @Override
    public int getCount()
    {
        return count;
    }

    @NonNull
    @Override
    public Fragment getItem(int position)
    {
        // FragmentPagerAdapter calls this only when no fragment for the position exists yet under
        // its tag.
        return new PlaceSlideFragment(position, imageResIds[position], activityRef.get());
    }
}
