package se.jalbemex.wehunt.navdrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririx.connect.datalayer.Entity;
import com.briririx.utils.UIUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.firebase.GroupChatType;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;

/**
 * Drawer row for one hunt area group. It shows either a hunt group tied to the area (started or
 * planned) or the area itself, and the badge, chat and map selection follow whichever one was
 * matched.
 */
public class SimpleHuntAreaRow implements UIUtils.BaseDetailsRow {

    public final HuntAreaGroup huntAreaGroup;
    public PropertyChangeListener nameListener;

    public HuntGroup matchedGroup;
    public GroupChatType chatType;

    public SimpleHuntAreaRow(HuntAreaGroup huntAreaGroup) {
        this.huntAreaGroup = huntAreaGroup;
    }

    @Override
    public View createDataView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.hunt_group_row, viewGroup, false);
    }

    @Override
    public boolean isCorrectViewType(View view) {
        return view != null && view.getTag() instanceof SimpleHuntAreaRowHolder;
    }

    @Override
    public void populateDataView(View convertView) {
        SimpleHuntAreaRowHolder viewHolder = (SimpleHuntAreaRowHolder) convertView.getTag();

        // Cleared on every bind so a match from an earlier bind never carries over; chatType, the
        // listener choice and callShowOnMap all depend on it.
        matchedGroup = null;

        if (viewHolder == null) {
            viewHolder = new SimpleHuntAreaRowHolder();
            viewHolder.nameView = ((TextView) convertView.findViewById(R.id.hunt_group_name_view));
            viewHolder.badgeView = convertView.findViewById(R.id.hunt_group_not_read_messages);
            convertView.setTag(viewHolder);
        }

        ImageView levelIconView = convertView.findViewById(R.id.group_icon_imageview);

        // hunter
        for (HuntGroup huntGroup : HuntDataManager.sharedInstance().getMyStartedHuntGroups()) {

            String huntGroupHuntAreaGroupId = huntGroup.getHuntAreaGroupId();
            String huntAreaGroupId = huntAreaGroup.getEntityId();
            // Both ids are null-checked, so a started group with no area id is skipped rather than
            // matched.
            if (huntGroupHuntAreaGroupId != null && huntAreaGroupId != null && huntGroupHuntAreaGroupId.equals(huntAreaGroupId)) {
                levelIconView.setBackgroundResource(R.mipmap.hunt_area_active_group_big);
                matchedGroup = huntGroup;
                break;
            }
        }

        // Planned groups are checked only when no started group matched and the user is not a
        // member of the area, so a started group always takes precedence.
        if (matchedGroup == null && !huntAreaGroup.isMember()) {
            for (HuntGroup huntGroup : HuntDataManager.sharedInstance().getMyPlannedHuntGroups()) {
                if (huntGroup.getHuntAreaGroupId().equals(huntAreaGroup.getEntityId())) {
                    levelIconView.setBackgroundResource(R.mipmap.hunt_area_planned_group_big);
                    matchedGroup = huntGroup;
                    break;
                }
            }
        }

        if (matchedGroup != null) {
            // Chat for the matched hunt group
            chatType = new GroupChatType(matchedGroup.getEntityId());
            final SimpleHuntAreaRowHolder finalViewHolder = viewHolder;
            // The listener captures the holder used in this bind and rewrites its name view
            // whenever the area's "name" property changes.
            nameListener = event -> onGroupNameChanged(finalViewHolder, event);
            huntAreaGroup.addPropertyChangeListener("name", nameListener);
            viewHolder.nameView.setText(huntAreaGroup.getName(WeHuntApplication.getContext()));
        } else {
            // hunt area owner etc
            Entity currentUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
            if (currentUser != null && huntAreaGroup != null && huntAreaGroup.getCreatedBy() != null && huntAreaGroup.getCreatedBy().equals(currentUser.getEntityId())) {
                // Icon for an area created by the current user
                levelIconView.setBackgroundResource(R.drawable.hunt_area_own_group_big);
            } else {
                levelIconView.setBackgroundResource(R.mipmap.hunt_area_planned_group_big);
            }
            
            // Chat for the hunt area group itself
            chatType = new GroupChatType(huntAreaGroup.getEntityId());
            final SimpleHuntAreaRowHolder finalViewHolder = viewHolder;
            nameListener = event -> onUserNameChanged(finalViewHolder, event);
            huntAreaGroup.addPropertyChangeListener("name", nameListener);
            viewHolder.nameView.setText(huntAreaGroup.getName(WeHuntApplication.getContext()));
        }

        // Update unread badge
        updateUnreadBadge(viewHolder);
    }

    @Override
    public int getViewType() {
        // Constant view type that keeps this layout apart from other rows; UpgradeButtonRow uses
        // 19 and UpgradeRow uses 35.
        return 10;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void handleSelection() {
        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.ViewCustomArea);
        callShowOnMap();
    }

    private void onGroupNameChanged(final SimpleHuntAreaRowHolder row, PropertyChangeEvent evt) {
        row.nameView.setText(huntAreaGroup.getName(WeHuntApplication.getContext()));
    }

    private void onUserNameChanged(final SimpleHuntAreaRowHolder row, PropertyChangeEvent evt) {
        row.nameView.setText(huntAreaGroup.getName(WeHuntApplication.getContext()));
    }

    /**
     * Count is the chat's unread messages plus one per pending invite for this area. For example,
     * 3 unread messages and 2 matching invites show "5"; a total of 0 hides the badge.
     */
    private void updateUnreadBadge(SimpleHuntAreaRowHolder viewHolder) {
        // Get unread messages from chatType
        long unreadCount = chatType.getUnreadMessagesCount();

        // Check if there are pending group invites for this huntAreaGroup
        for (HuntGroup group : HuntDataManager.sharedInstance().getHuntGroupInvites()) {
            if (group.getHuntAreaGroupId().equals(huntAreaGroup.getEntityId())) {
                unreadCount++;
            }
        }

        if (unreadCount > 0) {
            viewHolder.badgeView.setText(String.valueOf(unreadCount));
            viewHolder.badgeView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Activates the matched hunt group if the last bind found one, otherwise the area group
     * itself. Before the first bind matchedGroup is null, so the area is used.
     */
    public void callShowOnMap() {
        if (matchedGroup != null) {
            HuntDataManager.sharedInstance().setActiveGroup(matchedGroup);
        } else {
            HuntDataManager.sharedInstance().setActiveGroup(huntAreaGroup);
        }
    }

    public static class SimpleHuntAreaRowHolder {
        public TextView nameView;
        public TextView badgeView;
    }
}
