/*
 * Empty view model that holds no state and only calls the base constructor.
 */
package se.jalbemex.wehunt.tabbar.hunt.viewmodel;

import androidx.lifecycle.ViewModel;

public class TabBarHuntStatisticsViewModel extends ViewModel
{
    public TabBarHuntStatisticsViewModel()
    {
        super();
    }
}
