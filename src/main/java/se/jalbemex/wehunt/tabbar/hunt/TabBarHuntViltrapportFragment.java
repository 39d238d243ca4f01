/*
 * Shows the viltrapport state for the hunt tab: the district choice, species quotas, hunting
 * restrictions and a subscription prompt. The view model is obtained in onCreate, and the views
 * are bound and observed in onViewCreated. Each LiveData value is rendered by one setter here.
 * onResume() and update(), which the hunt tab calls when shown, ask the view model to reload
 * quotas. District choices go back to the view model, and the subscribe button posts a
 * notification.
 */
package se.jalbemex.wehunt.tabbar.hunt;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.huntreports.ui.views.ViltrapportDistrictDropdown;
import se.jalbemex.wehunt.tabbar.hunt.viewmodel.TabBarHuntViltrapportViewModel;
import se.jalbemex.wehunt.viltrapport.District;
import se.jalbemex.wehunt.viltrapport.QuotaSpecies;

public class TabBarHuntViltrapportFragment extends Fragment
{
    public View rootView;
    public TabBarHuntViltrapportViewModel viewModel;
    public ViewGroup quotaSection;
    public ViewGroup quotaList;
    public ViewGroup noQuotasView;
    public ViewGroup loadingOverlay;
    public ViewGroup subscriptionContainer;
    public TextView restrictionsText;
    public ImageView restrictionsToggleIcon;
    public ViltrapportDistrictDropdown districtDropdown;
    public Button subscribeButton;

    public TabBarHuntViltrapportFragment()
    {
        super(R.layout.tab_bar_hunt_viltrapport_fragment);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Observers use the view lifecycle as owner and are registered in onViewCreated, after
        // the views are bound.
        viewModel = new ViewModelProvider(this).get(TabBarHuntViltrapportViewModel.class);
        // The status is requested once per fragment instance, while quotas reload on every resume.
        viewModel.updateStatus();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        viewModel.updateQuotas();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        rootView = view;
        quotaSection = view.findViewById(R.id.tab_bar_hunt_viltrapport_quota_section);
        quotaList = view.findViewById(R.id.tab_bar_hunt_viltrapport_quota_list);
        noQuotasView = view.findViewById(R.id.tab_bar_hunt_viltrapport_no_quotas_view);
        loadingOverlay = view.findViewById(R.id.tab_bar_hunt_viltrapport_loading_overlay_view);
        subscriptionContainer = view.findViewById(R.id.tab_bar_hunt_viltrapport_subscription_container);
        restrictionsText = view.findViewById(R.id.tab_bar_hunt_viltrapport_restrictions_text);
        restrictionsToggleIcon = view.findViewById(R.id.tab_bar_hunt_viltrapport_restrictions_toggle_icon);

        districtDropdown = view.findViewById(R.id.tab_bar_hunt_viltrapport_district_dropdown);
        districtDropdown.setOnDistrictSelectedListener(this::onDistrictSelected);

        subscribeButton = view.findViewById(R.id.tab_bar_hunt_viltrapport_subscribe_button);
        subscribeButton.setOnClickListener(this::onSubscribeClicked);

        MaterialCardView restrictionsContainer = view.findViewById(R.id.tab_bar_hunt_viltrapport_restrictions_container);
        restrictionsContainer.setOnClickListener(this::toggleRestrictions);

        viewModel.isConnected().observe(getViewLifecycleOwner(), this::setConnected);
        viewModel.isLoading().observe(getViewLifecycleOwner(), this::setLoading);
        viewModel.isSubscriptionNeeded().observe(getViewLifecycleOwner(), this::showSubscriptionNeeded);
        viewModel.getDistricts().observe(getViewLifecycleOwner(), this::setDistricts);
        viewModel.getDistrict().observe(getViewLifecycleOwner(), this::setDistrictSelection);
        viewModel.getQuotas().observe(getViewLifecycleOwner(), this::showQuotas);
        viewModel.getRestrictions().observe(getViewLifecycleOwner(), this::showRestrictions);
    }

    public void update()
    {
        viewModel.updateQuotas();
    }

    public final void setConnected(Boolean connected)
    {
        // Hides the whole fragment view, not only its content, while disconnected.
        rootView.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    public final void onDistrictSelected(District district)
    {
        viewModel.setDistrict(district);
    }

    public final void toggleRestrictions(View view)
    {
        Resources r = getResources();
        // Switches between one line and unlimited lines. The icon is then picked from the new
        // state: collapsed shows the expand-more arrow and expanded shows the expand-less arrow.
        restrictionsText.setMaxLines(restrictionsText.getMaxLines() == 1 ? Integer.MAX_VALUE : 1);
        restrictionsToggleIcon.setImageDrawable(r.getDrawable(restrictionsText.getMaxLines() == 1 ? R.drawable.ic_expand_more_24dp : R.drawable.ic_expand_less_24dp));
    }

    public final void onSubscribeClicked(View view)
    {
        // Subscription message is shown by whoever observes this notification
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        nc.postNotification("GenericSubscriptionMessageNotification", Integer.valueOf(R.string.Subscription_Type_profile));
    }

    /**
     * Preselects the first district and shows the dropdown only when there is a real choice. An
     * empty list gives a null selection and a hidden dropdown; one district gives a hidden
     * dropdown with that district chosen.
     */
    private void setDistricts(List<District> districts)
    {
        districtDropdown.setDistricts(districts);

        District selectedDistrict = districts.size() > 0 ? districts.get(0) : null;
        districtDropdown.setDistrict(selectedDistrict);
        districtDropdown.setVisibility(districts.size() > 1 ? View.VISIBLE : View.GONE);
    }

    public final void setDistrictSelection(District district)
    {
        districtDropdown.setDistrict(district);
    }

    private void setLoading(Boolean loading)
    {
        // Loading only dims the overlay to half opacity; this method never hides it.
        loadingOverlay.setAlpha(loading ? 0.5f : 1f);
    }

    public final void showSubscriptionNeeded(Boolean subscriptionNeeded)
    {
        subscriptionContainer.setVisibility(subscriptionNeeded ? View.VISIBLE : View.GONE);
    }

    /**
     * Old rows are removed before rebuilding, so repeated updates do not stack duplicates. An
     * empty list hides the quota section and shows the no-quotas view.
     */
    public final void showQuotas(List<QuotaSpecies> quotaSpecies)
    {
        if (quotaSpecies.size() > 0)
        {
            noQuotasView.setVisibility(View.GONE);
            quotaSection.setVisibility(View.VISIBLE);
            quotaList.setVisibility(View.VISIBLE);
            quotaList.removeAllViews();
            for (QuotaSpecies species : quotaSpecies)
            {
                ViltrapportQuotaListView quotaListView = new ViltrapportQuotaListView(getContext());
                quotaListView.bind(species);
                quotaList.addView(quotaListView);
            }
        }
        else
        {
            noQuotasView.setVisibility(View.VISIBLE);
            quotaList.setVisibility(View.GONE);
            quotaSection.setVisibility(View.GONE);
        }
    }

    public final void showRestrictions(String restrictions)
    {
        // A null string means there are no restrictions. The fixed message is shown in the lighter
        // color, and the expand icon is hidden because there is nothing to expand.
        if (restrictions != null)
        {
            restrictionsText.setText(restrictions);
            restrictionsText.setTextColor(getResources().getColor(R.color.ui_copy));
            restrictionsToggleIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            restrictionsText.setText(R.string.Viltrapport_no_restrictions);
            restrictionsText.setTextColor(getResources().getColor(R.color.ui_copy_light));
            restrictionsToggleIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Callback with a single method that signals an update has finished.
     */
    public interface OnUpdateCompleteCallback
    {
        void onUpdateComplete();
    }
}
