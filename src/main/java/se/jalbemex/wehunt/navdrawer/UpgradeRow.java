/*
 * Builds a navigation-drawer upgrade row that also holds a pro section and picks one of three
 * visibility states from the current subscription. populateDataView looks up the container, button
 * and pro section once and keeps them in a holder stored as the view's tag. It then hides all
 * three and lets the SubscriptionManager callback reveal what fits. createDataView returns the
 * inflated layout untouched, so visibility is set by populateDataView alone. Clicks and row
 * selection both open SubscriptionActivity through handleSelection.
 */
package se.jalbemex.wehunt.navdrawer;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;

public class UpgradeRow implements UIUtils.BaseDetailsRow {
    public AppCompatActivity activity;

    public UpgradeRow(AppCompatActivity activity) {
        this.activity = activity;
    }

    private void onUpgradeClicked(View view) {
        handleSelection();
    }

    @Override
    public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.upgrade_row, viewGroup, false);
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && (view.getTag() instanceof UpgradeRowHolder);
    }

    @Override
    public void populateDataView(View convertView) {
        // A null tag means a new view; the holder caches the lookups and wires the click listener
        // once, so recycled views are not rewired.
        UpgradeRowHolder viewHolder = (UpgradeRowHolder) convertView.getTag();

        if (viewHolder == null) {
            viewHolder = new UpgradeRowHolder();
            viewHolder.container = convertView.findViewById(R.id.upgrade_button_container);
            viewHolder.button = convertView.findViewById(R.id.upgrade_button);
            viewHolder.proContainer = convertView.findViewById(R.id.upgrade_pro);
            viewHolder.button.setOnClickListener(this::onUpgradeClicked);
            convertView.setTag(viewHolder);
        }

        // All three are hidden first so a recycled view never keeps the state of an earlier
        // subscription; a subscription that is neither missing, trial, PRO nor STANDARD leaves
        // everything hidden.
        viewHolder.button.setVisibility(View.GONE);
        viewHolder.proContainer.setVisibility(View.GONE);
        viewHolder.container.setVisibility(View.GONE);

        final UpgradeRowHolder finalViewHolder = viewHolder;
        SubscriptionManager.instance().getCurrentSubscription(subscription -> {
            // No subscription or a trial shows both the container and the button.
            if (subscription == null || subscription.isType(Subscription.SubscriptionType.TRIAL)) {
                finalViewHolder.container.setVisibility(View.VISIBLE);
                finalViewHolder.button.setVisibility(View.VISIBLE);
                finalViewHolder.proContainer.setVisibility(View.GONE);
            } else
            if (subscription.isType(Subscription.SubscriptionType.PRO)||subscription.isType(Subscription.SubscriptionType.STANDARD)) {
                // PRO or STANDARD keeps the container visible without its button; proContainer is
                // GONE in every branch, so this method never shows it.
                finalViewHolder.container.setVisibility(View.VISIBLE);
                finalViewHolder.button.setVisibility(View.GONE);
                finalViewHolder.proContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public int getViewType() {
        return 35;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void handleSelection() {
        // Starts SubscriptionActivity on top of the stored activity; reached from both the button
        // listener and row selection.
        Intent intent = new Intent(this.activity, SubscriptionActivity.class);
        activity.startActivity(intent);
    }

    public static class UpgradeRowHolder {
        public LinearLayout container;
        public MaterialButton button;
        public RelativeLayout proContainer;
    }
}
