/*
 * Backs the hunt tab's game-report view with LiveData fields that the view observes. Loading
 * starts in updateStatus, which runs when one of two notifications arrives or when it is called
 * directly. It fetches the Viltrapport for the active hunt-area group and publishes connection,
 * subscription and district values through the handleStatusLoaded callback. Choosing a district
 * goes through setDistrict and updateQuotas. These check the connection asynchronously in
 * handleConnectedChanged and load quotas into handleQuotaStatus, which clears the loading flag.
 * All fields are written with setValue, LiveData's main-thread setter, so the Viltrapport
 * callbacks must arrive on the main thread.
 */
package se.jalbemex.wehunt.tabbar.hunt.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.briririx.connect.v2.HCEntity;

import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.viltrapport.District;
import se.jalbemex.wehunt.viltrapport.QuotaSpecies;
import se.jalbemex.wehunt.viltrapport.QuotaStatus;
import se.jalbemex.wehunt.viltrapport.Viltrapport;

public class TabBarHuntViltrapportViewModel extends ViewModel
{
    public final MutableLiveData<Boolean> connected = new MutableLiveData<>(false);
    public final MutableLiveData<List<District> > districts = new MutableLiveData<>();
    public final MutableLiveData<District> district = new MutableLiveData<>();
    public final MutableLiveData<String> restrictions = new MutableLiveData<>();
    public final MutableLiveData<List<QuotaSpecies> > quotas = new MutableLiveData<>();
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> subscriptionNeeded = new MutableLiveData<>();

    /**
     * Null until updateStatus finds an active hunt-area group. setDistrict calls into it directly,
     * so it needs updateStatus to have succeeded first.
     */
    public Viltrapport viltrapport;

    public TabBarHuntViltrapportViewModel()
    {
        super();
        registerObserver("onActiveGroupChanged", "HuntDataManagerActiveGroupChanged");
        registerObserver("handleSubscriptionStateChanged", "SubscriptionStateChanged");
    }

    /**
     * The notification center looks up the handler by the selector name and an NSNotification
     * parameter. Renaming onActiveGroupChanged or handleSubscriptionStateChanged without changing
     * these strings breaks the lookup.
     */
    private void registerObserver(String selectorName, String name)
    {
        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector(selectorName, new Class[] {NSNotification.class}),
                name, null);
    }

    @Override
    protected void onCleared()
    {
        // Unregisters from the default center so notifications stop calling updateStatus on a
        // cleared view model.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.onCleared();
    }

    public LiveData<District> getDistrict()
    {
        return district;
    }

    public LiveData<List<District>> getDistricts()
    {
        return districts;
    }

    public LiveData<List<QuotaSpecies>> getQuotas()
    {
        return quotas;
    }

    public LiveData<String> getRestrictions()
    {
        return restrictions;
    }

    public void handleSubscriptionStateChanged(NSNotification n)
    {
        updateStatus();
    }

    /**
     * Restrictions and quotas change only on SUCCESS; on any other code the previous values stay
     * visible. Loading is cleared in both cases, ending the spinner started in
     * handleConnectedChanged.
     */
    public final void handleQuotaStatus(Viltrapport.StatusCode statusCode, QuotaStatus quotaStatus)
    {
        if (statusCode == Viltrapport.StatusCode.SUCCESS)
        {
            restrictions.setValue(quotaStatus.getRestrictions());
            quotas.setValue(quotaStatus.getQuotas());
        }

        loading.setValue(false);
    }

    public LiveData<Boolean> isConnected()
    {
        return connected;
    }

    public LiveData<Boolean> isLoading()
    {
        return loading;
    }

    public LiveData<Boolean> isSubscriptionNeeded()
    {
        return subscriptionNeeded;
    }

    public final void handleConnectedChanged(Boolean conn)
    {
        // Quotas are requested only when the connection is reported and the subscription includes
        // the report integration.
        if (conn && SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.viltrapportIntegration))
        {
            loading.setValue(true);
            viltrapport.getQuotaStatus(this::handleQuotaStatus);
        }
    }

    public final void handleStatusLoaded(Viltrapport.StatusCode statusCode, List districtList)
    {
        // Connection comes from the Viltrapport object itself. subscriptionNeeded is true exactly
        // when the feature check fails.
        connected.setValue(viltrapport.isConnected());
        subscriptionNeeded.setValue(!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.viltrapportIntegration));

        // Without the feature, districts keep whatever they held before.
        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.viltrapportIntegration))
        {
            districts.setValue(viltrapport.getDistricts());
            district.setValue(viltrapport.getSelectedDistrict());
        }
    }

    public void onActiveGroupChanged(NSNotification n)
    {
        updateStatus();
    }

    public void setDistrict(District district)
    {
        // Stores the choice in the Viltrapport before publishing it and reloading quotas for it.
        viltrapport.setSelectedDistrict(district);
        this.district.setValue(district);

        updateQuotas();
    }

    public void updateQuotas()
    {
        if (viltrapport == null)
        {
            return;
        }

        // Asynchronous form of isConnected; the answer arrives in handleConnectedChanged.
        viltrapport.isConnected(this::handleConnectedChanged);
    }

    public void updateStatus()
    {
        HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveHuntAreaGroup();
        // With no active hunt-area group nothing changes, and any earlier viltrapport stays in
        // use.
        if (activeGroup != null)
        {
            viltrapport = Viltrapport.getInstance(activeGroup.getEntityId());
            // Marks the view as disconnected until handleStatusLoaded reports the real state.
            connected.setValue(false);

            viltrapport.getStatus(this::handleStatusLoaded);
        }
    }
}
