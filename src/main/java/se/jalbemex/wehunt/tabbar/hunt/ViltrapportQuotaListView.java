/*
 * Renders one quota species as a titled block with one row per quota. Every constructor inflates
 * the same layout into this view and caches the title and row container. bind() then fills the
 * title and rebuilds the rows from the species. A free quota row shows only its no-quota label. A
 * limited one shows animals left and the quota, plus a banner when the quota is filled or
 * exceeded.
 */
package se.jalbemex.wehunt.tabbar.hunt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.viltrapport.Quota;
import se.jalbemex.wehunt.viltrapport.QuotaSpecies;

public class ViltrapportQuotaListView extends LinearLayout
{
    public TextView titleView;
    public LinearLayout quotaRows;

    public ViltrapportQuotaListView(Context context)
    {
        super(context);
        initViews();
    }

    public ViltrapportQuotaListView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public ViltrapportQuotaListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public ViltrapportQuotaListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    public final void initViews()
    {
        // Inflates with this view as the parent, so the layout's children are attached directly to
        // this LinearLayout.
        inflate(getContext(), R.layout.tab_bar_hunt_viltrapport_quota_list_view, this);
        titleView = findViewById(R.id.tab_bar_hunt_viltrapport_quota_list_view_title);
        quotaRows = findViewById(R.id.tab_bar_hunt_viltrapport_quota_list_rows);
    }

    private void setTitle(QuotaSpecies species)
    {
        titleView.setText(species.getName());
    }

    private void setQuotas(QuotaSpecies species)
    {
        // Clearing first lets bind() run again on the same view without duplicating rows. Rows are
        // inflated fresh, so colors set below never carry over from an earlier bind.
        quotaRows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < species.getQuotas().size(); i++)
        {
            Quota quota = (Quota) species.getQuotas().get(i);
            // Inflated without a parent, so addView() below gives the row this container's default
            // layout parameters.
            View quotaRow = inflater.inflate(R.layout.tab_bar_hunt_viltrapport_quota_list_row_content_view, null);
            TextView speciesTitle = quotaRow.findViewById(R.id.tab_bar_hunt_viltrapport_quota_list_species_title);

            TextView leftText = quotaRow.findViewById(R.id.tab_bar_hunt_viltrapport_quota_list_amount_left_text);
            TextView leftValue = quotaRow.findViewById(R.id.tab_bar_hunt_viltrapport_quota_list_amount_left_value_text);

            TextView quotaText = quotaRow.findViewById(R.id.tab_bar_hunt_viltrapport_quota_list_quota_text);
            TextView quotaValue = quotaRow.findViewById(R.id.tab_bar_hunt_viltrapport_quota_list_quota_value_text);

            TextView noQuota = quotaRow.findViewById(R.id.tab_bar_hunt_viltrapport_quota_list_no_quota_view);
            TextView exceededQuota = quotaRow.findViewById(R.id.tab_bar_hunt_viltrapport_quota_list_exceeded_quota_view);

            View divider = quotaRow.findViewById(R.id.tab_bar_hunt_viltrapport_quota_list_row_divider);

            speciesTitle.setText(quota.getName());
            // A divider follows every row except the last; with three quotas, rows 0 and 1 show
            // one.
            divider.setVisibility(i < species.getQuotas().size() - 1 ? View.VISIBLE : View.GONE);

            if (quota.isFree())
            {
                noQuota.setVisibility(View.VISIBLE);

                // INVISIBLE rather than GONE keeps the space of the hidden fields in the row.
                leftText.setVisibility(View.INVISIBLE);
                leftValue.setVisibility(View.INVISIBLE);
                quotaText.setVisibility(View.INVISIBLE);
                quotaValue.setVisibility(View.INVISIBLE);
                exceededQuota.setVisibility(View.INVISIBLE);
            }
            else
            {
                noQuota.setVisibility(View.INVISIBLE);

                leftValue.setText(Integer.toString(quota.getAnimalsLeft()));
                leftValue.setVisibility(View.VISIBLE);
                leftText.setVisibility(View.VISIBLE);

                quotaValue.setText(Integer.toString(quota.getQuota()));
                quotaValue.setVisibility(View.VISIBLE);
                quotaText.setVisibility(View.VISIBLE);

                // The banner appears at zero or below: 2 left hides it, 0 shows the filled
                // warning, and -1 shows the exceeded error and turns the left count red.
                exceededQuota.setVisibility(quota.getAnimalsLeft() > 0 ? View.GONE : View.VISIBLE);

                if (quota.getAnimalsLeft() == 0)
                {
                    exceededQuota.setText(R.string.Viltrapport_quota_filled);
                    exceededQuota.setBackgroundColor(getResources().getColor(R.color.ui_state_warning));
                }
                else if (quota.getAnimalsLeft() < 0)
                {
                    exceededQuota.setText(R.string.Viltrapport_quota_exceeded);
                    exceededQuota.setBackgroundColor(getResources().getColor(R.color.ui_state_error));
                    leftValue.setTextColor(getResources().getColor(R.color.ui_state_error));
                }
            }

            quotaRows.addView(quotaRow);
        }
    }

    public void bind(QuotaSpecies quotaSpecies)
    {
        setTitle(quotaSpecies);
        setQuotas(quotaSpecies);
    }
}
