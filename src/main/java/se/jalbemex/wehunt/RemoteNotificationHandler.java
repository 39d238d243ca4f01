package se.jalbemex.wehunt;

import android.content.Context;
import android.content.Intent;

import com.briririx.connect.v2.HCGroup;

import se.jalbemex.wehunt.chat.ChatActivity;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.firebase.Payload;
import se.jalbemex.wehunt.huntreports.ui.HuntReportEventCreatedMessage;
import se.jalbemex.wehunt.huntreports.ui.RequestHuntReportsMessage;

/**
 * Push payloads: the labels of their notifications, what happens when one arrives
 * (handleNotification, from FCMService) and where a tapped one leads (openPayload, from
 * WeHuntActivity). A payload is "prefix:arg..." (see Payload).
 */
public final class RemoteNotificationHandler {
    public static final String GROUP_CHAT_PREFIX = "group_chat";
    public static final String USER_CHAT_PREFIX = "user_chat";
    public static final String HUNT_STATE_CHANGED_PREFIX = "hunt_state_changed";
    public static final String INVITED_TO_HUNT_PREFIX = "invited_to_hunt";
    public static final String GPS_ALERT_PREFIX = "gps_alert";

    private RemoteNotificationHandler() {
    }

    /**
     * A notification about one object (group, user or hunt), whose id is the payload's argument.
     */
    public abstract static class RemoteNotification {
        private final String prefix;
        private final String objectId;

        protected RemoteNotification(String prefix, String objectId) {
            this.prefix = prefix;
            this.objectId = objectId;
        }

        public String getPayload() {
            Payload payload = new Payload();
            payload.setPrefix(prefix);
            payload.addArg(objectId);
            return payload.toString();
        }

        public int getNotificationMessage() {
            return getNotificationMessageIdForPayload(getPayload());
        }
    }

    public static class GroupChatMessageNotification extends RemoteNotification {
        public GroupChatMessageNotification(String groupId) {
            super(GROUP_CHAT_PREFIX, groupId);
        }
    }

    public static class HuntStateChangedNotification extends RemoteNotification {
        public HuntStateChangedNotification(String huntId) {
            super(HUNT_STATE_CHANGED_PREFIX, huntId);
        }
    }

    public static class InvitedToHuntNotification extends RemoteNotification {
        public InvitedToHuntNotification(String huntId) {
            super(INVITED_TO_HUNT_PREFIX, huntId);
        }
    }

    /**
     * The string resource that titles a notification with this payload, -1 when there is none.
     */
    public static int getNotificationMessageIdForPayload(String payload) {
        if (payload == null) return -1;
        switch (Payload.parse(payload).getPrefix()) {
            case GROUP_CHAT_PREFIX:
                return R.string.remote_notification_group_chat;
            case USER_CHAT_PREFIX:
                return R.string.remote_notification_user_chat;
            case HUNT_STATE_CHANGED_PREFIX:
                return R.string.remote_notification_hunt_state_changed;
            case INVITED_TO_HUNT_PREFIX:
                return R.string.remote_notification_invited_to_hunt;
            case RequestHuntReportsMessage.PAYLOAD_PREFIX:
                return R.string.remote_notification_hunt_reports_requested;
            case HuntReportEventCreatedMessage.PAYLOAD_PREFIX:
                return R.string.remote_notification_hunt_report_event;
            case GPS_ALERT_PREFIX:
                return R.string.remote_notification_gps_alert;
            default:
                return -1;
        }
    }

    /**
     * Called when a payload arrives for the signed-in user: a hunt that changed or that the user
     * was invited to is loaded again.
     */
    public static void handleNotification(String payload, Context context) {
        Payload p = Payload.parse(payload);
        String prefix = p.getPrefix();
        if (HUNT_STATE_CHANGED_PREFIX.equals(prefix) || INVITED_TO_HUNT_PREFIX.equals(prefix)) {
            HCGroup group = HuntDataManager.sharedInstance().getHuntGroupWithId(p.getArg(0));
            if (group != null) {
                HuntDataManager.sharedInstance().reloadGroupManagers(group);
            }
        }
    }

    /**
     * Called when the user opens a notification: a user chat opens the chat, a group chat makes
     * the group active and shows its chat in the tab bar (WeHuntActivity.openGroupChat), hunt
     * payloads make the hunt the active group, hunt-report payloads are handled by their message
     * classes.
     */
    public static void openPayload(String payload, Context context) {
        Payload p = Payload.parse(payload);
        String prefix = p.getPrefix();
        if (prefix == null) return;
        switch (prefix) {
            case USER_CHAT_PREFIX: {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("userId", p.getArg(0));
                context.startActivity(intent);
                break;
            }
            case GROUP_CHAT_PREFIX:
                if (context instanceof WeHuntActivity) {
                    ((WeHuntActivity) context).openGroupChat(p.getArg(0));
                }
                break;
            case HUNT_STATE_CHANGED_PREFIX:
            case INVITED_TO_HUNT_PREFIX: {
                HCGroup group = findGroup(p.getArg(0));
                if (group != null) {
                    HuntDataManager.sharedInstance().setActiveGroup(group);
                }
                break;
            }
            case RequestHuntReportsMessage.PAYLOAD_PREFIX:
                RequestHuntReportsMessage.fromPayload(p).handle(context);
                break;
            case HuntReportEventCreatedMessage.PAYLOAD_PREFIX:
                HuntReportEventCreatedMessage.fromPayload(p).handle();
                break;
            default:
                break;
        }
    }

    private static HCGroup findGroup(String groupId) {
        HCGroup group = HuntDataManager.sharedInstance().getHuntGroupWithId(groupId);
        return group != null ? group : HuntDataManager.sharedInstance().getHuntAreaGroupWithId(groupId);
    }
}
