package se.jalbemex.wehunt.tabbar.hunt.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.briririx.connect.v2.HCGroup;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.huntreports.HuntReportManager;
import se.jalbemex.wehunt.huntreports.HuntReportManagerObserver;
import se.jalbemex.wehunt.huntreports.data.HuntReport;

/**
 * Publishes the unread hunt-event count for the active hunt group. It re-subscribes to that
 * group's report manager each time the active group changes.
 */
public class TabBarHuntViewModel extends ViewModel implements HuntReportManagerObserver
{
    public HuntGroup huntGroup;
    public HuntReportManager huntReportManager;
    public final MutableLiveData<Integer> unreadEventsCount = new MutableLiveData<>(0);

    public TabBarHuntViewModel()
    {
        super();

        // The observer is registered before the first update so that later active-group changes
        // are picked up. onCleared removes it.
        registerActiveGroupObserver();
        updateHuntReportManager();
    }

    public LiveData<Integer> getUnreadEventsCount()
    {
        return unreadEventsCount;
    }

    public void clearUnreadEvents()
    {
        // The published count is not reset here. It changes only on the next
        // updateUnreadEventsCount call.
        if (huntGroup != null && huntReportManager != null)
        {
            huntReportManager.clearHuntEventCounter(huntGroup.getEntityId());
        }
    }

    public final HuntGroup getActiveHuntGroup()
    {
        HuntGroup huntGroup = null;

        HCGroup activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
        // Any other kind of active group yields null, which leaves the count at 0.
        if (activeGroup instanceof HuntGroup)
        {
            huntGroup = (HuntGroup) activeGroup;
        }

        return huntGroup;
    }

    public final void registerActiveGroupObserver()
    {
        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("onActiveGroupChanged", new Class[] {NSNotification.class}),
                "HuntDataManagerActiveGroupChanged", null);
    }

    public final void updateHuntReportManager()
    {
        huntGroup = getActiveHuntGroup();

        // The old manager is detached before switching, so reports from the previous hunt area
        // group no longer move this count.
        if (huntReportManager != null)
        {
            huntReportManager.removeObserver(this);
            huntReportManager = null;
        }

        if (huntGroup != null)
        {
            HuntAreaGroup huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntGroup.getHuntAreaGroupId());
            huntReportManager = HuntReportManager.getInstance(huntAreaGroup);
            if (huntReportManager != null)
            {
                huntReportManager.addObserver(this);
            }
        }

        // This runs even with no group or manager, so the count falls back to 0.
        updateUnreadEventsCount();
    }

    public final void updateUnreadEventsCount()
    {
        int eventCount = 0;

        if (huntGroup != null && huntReportManager != null)
        {
            eventCount = huntReportManager.getHuntEventCounter(huntGroup.getEntityId());
        }

        // LiveData.setValue must run on the main thread, so notifications and observer callbacks
        // reaching here must arrive on it.
        unreadEventsCount.setValue(eventCount);
    }

    /* Notification handlers */
    public void onActiveGroupChanged(NSNotification notification)
    {
        updateHuntReportManager();
    }

    /* From HuntReportManagerObserver */
    @Override
    public void onHuntReportAdded(HuntReport report)
    {
        updateUnreadEventsCount();
    }

    @Override
    public void onHuntReportUpdated(HuntReport report)
    {
        updateUnreadEventsCount();
    }

    @Override
    public void onHuntReportRemoved(HuntReport report)
    {

    }

    @Override
    public void onCleared()
    {
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

}
