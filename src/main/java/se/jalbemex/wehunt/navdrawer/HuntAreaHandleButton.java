/*
 * Adds a drawer button row that opens the hunt-area editor for the active group. Binding goes
 * through createDataView, then populateDataView, which caches a ViewHolder in the view's tag and
 * wires the click to openHuntAreaEditor. When clicked, that method logs a screen event, reads the
 * active group from HuntDataManager and hands the group's id to EditHuntAreaActivity.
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
import se.jalbemex.wehunt.handlehuntarea.EditHuntAreaActivity;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;

public class HuntAreaHandleButton implements UIUtils.BaseDetailsRow {
    public AppCompatActivity activity;

    public HuntAreaHandleButton(AppCompatActivity activity) {
        this.activity = activity;
    }

    private void openHuntAreaEditor(View v) {
        if (activity != null) {
            // The screen event is logged before the active group is checked, so it is recorded
            // even when no group is active and nothing opens.
            EventLoggerManager.getInstance().logScreenShown(ScreenEvent.ManageHuntTeam);
            HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();

            if (activeGroup != null) {
                String groupId;
                // A HuntGroup contributes its hunt-area group id and any other entity its entity
                // id. Either one is sent as the huntarea_group_id extra.
                if (activeGroup instanceof HuntGroup) {
                    groupId = ((HuntGroup) activeGroup).getHuntAreaGroupId();
                } else {
                    groupId = activeGroup.getEntityId();
                }

                Intent i = new Intent(activity, EditHuntAreaActivity.class);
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
        // Only views already bound by this class carry this holder type. The documents and print
        // buttons inflate the same layout but tag it with their own holder classes, so the cast in
        // populateDataView relies on this check passing first.
        if (v != null && v.getTag() instanceof HuntAreaHandleButton.ViewHolder)
            return true;
        return false;
    }

    @Override
    public void populateDataView(View v) {
        HuntAreaHandleButton.ViewHolder holder = (HuntAreaHandleButton.ViewHolder) v.getTag();
        if (holder == null) {
            holder = new HuntAreaHandleButton.ViewHolder();
            holder.actionButton = (Button) v.findViewById(R.id.actionButton);
            v.setTag(holder);
        }

        // The label and the listener are set again on every bind, so a reused view always ends up
        // pointing at this row.
        holder.actionButton.setText(R.string.administrera_jaktlag);
        holder.actionButton.setOnClickListener(l -> openHuntAreaEditor(l));
    }

    @Override
    public int getViewType() {
        return 38;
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
