/*
 * Drives the hunt tab: it inflates the tab layout into the container, picks up the viltrapport
 * fragment declared in that layout, and ties the tab badge to the activity-scoped view model's
 * unread event count. show() and hide() toggle the content view. Showing also clears the unread
 * count and refreshes the fragment.
 */
package se.jalbemex.wehunt.tabbar.hunt;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.tabbar.TabBarItem;
import se.jalbemex.wehunt.tabbar.hunt.viewmodel.TabBarHuntViewModel;

public class TabBarHunt
{
    public final AppCompatActivity activity;
    public final TabBarItem tabBarItem;

    public ViewGroup contentView;
    public TabBarHuntViewModel viewModel;
    public TabBarHuntViltrapportFragment viltrapportFragment;

    public TabBarHunt(ViewGroup container, TabBarItem tabBarItem)
    {
        // The container's context must be an AppCompatActivity, which also owns the view model and
        // the badge observer.
        this.activity = (AppCompatActivity) container.getContext();
        this.tabBarItem = tabBarItem;
        inflateContent(container);
        bindViewModel();
    }

    public final void inflateContent(ViewGroup container)
    {
        LayoutInflater.from(container.getContext()).inflate(R.layout.tab_bar_hunt, container, true);
        viltrapportFragment = (TabBarHuntViltrapportFragment) ((AppCompatActivity) container.getContext()).getSupportFragmentManager().findFragmentById(R.id.tab_bar_hunt_viltrapport_fragment);
        contentView = container.findViewById(R.id.tab_bar_hunt_container_view);
    }

    public final void bindViewModel()
    {
        viewModel = new ViewModelProvider(activity).get(TabBarHuntViewModel.class);
        viewModel.getUnreadEventsCount().observe(activity, this::onUnreadCountChanged);
    }

    public void hide()
    {
        contentView.setVisibility(View.GONE);
    }

    public boolean isHidden()
    {
        // INVISIBLE counts as hidden as well as GONE.
        return contentView.getVisibility() != View.VISIBLE;
    }

    public void show()
    {
        contentView.setVisibility(View.VISIBLE);
        // Runs after the view is made visible, so it takes the visible branch and clears the
        // unread events and the badge.
        onUnreadCountChanged(0);
        refresh();
    }

    public final void refresh()
    {
        updateFragment();
    }

    public final void updateFragment()
    {
        viltrapportFragment.update();
    }

    /**
     * While hidden, the badge shows only for counts above zero, so 3 gives a badge reading 3.
     * While visible, the unread events are cleared instead and the badge is hidden.
     */
    public final void onUnreadCountChanged(Integer unreadCount)
    {
        if (isHidden())
        {
            tabBarItem.setBadgeVisible(unreadCount > 0);
            tabBarItem.setBadgeText(Integer.toString(unreadCount));
        }
        else
        {
            viewModel.clearUnreadEvents();
            tabBarItem.setBadgeVisible(false);
        }
    }
}
