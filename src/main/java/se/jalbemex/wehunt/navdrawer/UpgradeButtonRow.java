/*
 * Builds a navigation-drawer row with an upgrade button that appears only when there is no current
 * subscription or it is a trial. createDataView inflates the layout with the button and its
 * container hidden. populateDataView caches both views in a holder kept as the view's tag, hides
 * them again, and asks SubscriptionManager for the subscription so its callback can reveal them.
 * Tapping the button and selecting the row both go through handleSelection, which starts
 * SubscriptionActivity from the stored activity.
 */
package se.jalbemex.wehunt.navdrawer;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;

public class UpgradeButtonRow implements UIUtils.BaseDetailsRow {
    /**
     * Serves as the Context for the Intent and as the activity that launches it in
     * handleSelection.
     */
    public AppCompatActivity activity;

    public UpgradeButtonRow(AppCompatActivity activity) {
        this.activity = activity;
    }

    private void onUpgradeClicked(View view) {
        handleSelection();
    }

    @Override
    public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.upgrade_row, viewGroup, false);
        // Starts hidden so the row shows nothing until populateDataView's subscription check
        // decides.
        view.findViewById(R.id.upgrade_button_container).setVisibility(View.GONE);
        view.findViewById(R.id.upgrade_button).setVisibility(View.GONE);

        return view;
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && (view.getTag() instanceof UpgradeButtonRowHolder);
    }

    @Override
    public void populateDataView(View convertView) {
        // A freshly inflated view has no tag, so the holder is built once here and reused when the
        // view is recycled; isCorrectViewType depends on this tag type.
        UpgradeButtonRowHolder viewHolder = (UpgradeButtonRowHolder) convertView.getTag();

        if (viewHolder == null) {
            viewHolder = new UpgradeButtonRowHolder();
            viewHolder.container = convertView.findViewById(R.id.upgrade_button_container);
            viewHolder.button = convertView.findViewById(R.id.upgrade_button);
            viewHolder.button.setOnClickListener(this::onUpgradeClicked);
            convertView.setTag(viewHolder);
        }

        // Reset before the lookup because a recycled view may still show the button from an
        // earlier populate; any non-null, non-trial subscription leaves both hidden.
        viewHolder.container.setVisibility(View.GONE);
        viewHolder.button.setVisibility(View.GONE);

        final UpgradeButtonRowHolder finalViewHolder = viewHolder;
        SubscriptionManager.instance().getCurrentSubscription(subscription -> {
            if (subscription == null || subscription.isType(Subscription.SubscriptionType.TRIAL)) {
                finalViewHolder.container.setVisibility(View.VISIBLE);
                finalViewHolder.button.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public int getViewType() {
        return 19;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void handleSelection() {
        // Shared by the button click and row selection, so both open the same screen.
        Intent intent = new Intent(this.activity, SubscriptionActivity.class);
        activity.startActivity(intent);
    }

    public static class UpgradeButtonRowHolder {
        public LinearLayout container;
        public MaterialButton button;
    }
}
