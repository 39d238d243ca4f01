/*
 * Fragment that only passes its layout to the superclass constructor and has no behavior of its
 * own.
 */
package se.jalbemex.wehunt.tabbar.hunt;

import androidx.fragment.app.Fragment;

import se.jalbemex.wehunt.R;

public class TabBarHuntStatisticsFragment extends Fragment
{
    public TabBarHuntStatisticsFragment()
    {
        super(R.layout.tab_bar_hunt_statistics_fragment);
    }
}
