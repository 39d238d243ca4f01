/*
 * Puts a button row in the navigation drawer that opens the documents screen for the active hunt
 * group. The list calls createDataView to inflate the shared button layout, then populateDataView
 * to bind it. The click handler reads the active group from HuntDataManager only when the button
 * is pressed, then passes the group's id to DocumentsActivity.
 */
package se.jalbemex.wehunt.navdrawer;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.documents.DocumentsActivity;

public class HuntAreaDocumentsButton implements UIUtils.BaseDetailsRow {
    public AppCompatActivity activity;

    public HuntAreaDocumentsButton(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing if no activity was given or no group is active. A HuntGroup is identified by
     * its hunt-area group id and any other entity by its own entity id. The chosen id travels in
     * the huntarea_group_id extra.
     */
    private void openDocuments(View v) {
        if (activity != null) {
            HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();

            if (activeGroup != null) {
                String groupId;
                if (activeGroup instanceof HuntGroup) {
                    groupId = ((HuntGroup) activeGroup).getHuntAreaGroupId();
                } else {
                    groupId = activeGroup.getEntityId();
                }

                Intent i = new Intent(activity, DocumentsActivity.class);
                i.putExtra("huntarea_group_id", groupId);

                activity.startActivity(i);
            }
        }
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.nd_button_content, parent, false);
    }

    @Override
    public boolean isCorrectViewType(View v) {
        // A freshly inflated view has no tag, so it fails this check until populateDataView has
        // run. The holder type tells this row's views apart from the handle and print buttons,
        // which inflate the same nd_button_content layout.
        if (v != null && v.getTag() instanceof HuntAreaDocumentsButton.ViewHolder)
            return true;
        return false;
    }

    @Override
    public void populateDataView(View v) {
        // The holder is created once per view and cached in its tag, so later binds skip the
        // findViewById lookup.
        HuntAreaDocumentsButton.ViewHolder holder = (HuntAreaDocumentsButton.ViewHolder) v.getTag();
        if (holder == null) {
            holder = new HuntAreaDocumentsButton.ViewHolder();
            holder.actionButton = (Button) v.findViewById(R.id.actionButton);
            v.setTag(holder);
        }

        holder.actionButton.setText(R.string.documents);
        holder.actionButton.setOnClickListener(l -> openDocuments(l));
    }

    @Override
    public int getViewType() {
        return 17;
    }

    @Override
    public void handleSelection() {
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    public static class ViewHolder {
        public Button actionButton;
    }
}
