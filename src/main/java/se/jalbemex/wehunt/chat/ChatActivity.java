/*
 * Runs in one of two modes, chosen by whether the intent carries a user id. With no id it rebuilds
 * a list of conversations from the local Realm message store, one row per chat partner. With an id
 * it hides that list and lets ChatHelper drive the chat panel. Both modes listen on the default
 * notification centre for added, deleted and read messages and for loaded public user data. Each
 * handler either rebuilds the whole list or forwards to the helper. Observers are registered in
 * onCreate and all removed in onDestroy, before the helper is torn down.
 */
package se.jalbemex.wehunt.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririx.connect.datalayer.users.User;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONObject;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.firebase.ChatMessage;
import se.jalbemex.wehunt.firebase.ChatThreadObserver;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.firebase.UserChatType;
import se.jalbemex.wehunt.realm.ChatMessageRO;

/**
 * Without the extra "userId": the overview of the signed-in user's one-to-one chats, newest first,
 * each with its last message and unread count; a tap opens that chat. With it: the chat with that
 * user, held by a ChatHelper.
 */
public class ChatActivity extends AbstractWeHuntActivity {
    /**
     * Intent key read in onCreate; its presence switches the screen into single-chat mode.
     */
    public static final String EXTRA_USER_ID = "userId";

    /**
     * Null in list mode; otherwise the chat partner's id, compared with each message's
     * privateChatId.
     */
    public String userId;
    /**
     * Set only in chat mode, so every lifecycle method and handler uses chatHelper == null as the
     * test for list mode.
     */
    public ChatHelper chatHelper;
    public LinearLayout conversationsList;
    /**
     * Shown only when a rebuild finds no conversations.
     */
    public TextView emptyView;

    /**
     * The conversation rows call this too, so tapping a row stacks a chat-mode instance above the
     * list.
     */
    public static void startActivity(Context context, String userId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        userId = getIntent().getStringExtra(EXTRA_USER_ID);
        conversationsList = findViewById(R.id.chat_conversations_list);
        emptyView = findViewById(R.id.chat_conversations_empty);
        View chatPanel = findViewById(R.id.chat_panel);

        if (userId != null) {
            findViewById(R.id.chat_conversations_scroll_view).setVisibility(View.GONE);
            chatPanel.setVisibility(View.VISIBLE);
            chatHelper = new ChatHelper(new UserChatType(userId), this, this, chatPanel);
            chatHelper.updateChat(false);
            // Messages are loaded first and then all marked read, since the user is now looking at
            // them.
            chatHelper.getChatType().markAllAsRead();
        } else {
            chatPanel.setVisibility(View.GONE);
        }
        updateTitle();

        // Handlers are looked up by method name with one NSNotification parameter, so renaming
        // them or changing that signature stops delivery; the null last argument accepts
        // notifications from any sender.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleChatMessageAdded", new Class[]{NSNotification.class}), ChatThreadObserver.FIREBASE_CHATMESSAGE_ADDED, null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleChatMessageDeleted", new Class[]{NSNotification.class}), ChatThreadObserver.FIREBASE_CHATMESSAGE_DELETED, null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleChatMessageRead", new Class[]{NSNotification.class}), ChatHelper.REALM_CHAT_MESSAGE_READ, null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserPublicDataLoaded", new Class[]{NSNotification.class}), "PublicUserDataLoaded", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume refreshes unread badges after the user comes back from a chat
        // opened from a row.
        if (chatHelper == null) {
            updateConversations();
        }
    }

    @Override
    protected void onDestroy() {
        // Observers go first so that no late notification reaches the helper after its destroy().
        NSNotificationCenter.defaultCenter().removeObserver(this);
        if (chatHelper != null) {
            chatHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only chat mode has a helper to take image selection results; list mode ignores them.
        if (chatHelper != null) {
            chatHelper.handleImageSelectionResult(requestCode, resultCode, data);
        }
    }

    public final void updateTitle() {
        if (getSupportActionBar() == null) {
            return;
        }
        // In list mode, or while the partner's public data is not loaded, the generic title is
        // used; handleUserPublicDataLoaded calls this again once the data arrives.
        User user = userId != null ? User.getPublicUserDataForUserId(userId) : null;
        if (user != null) {
            getSupportActionBar().setTitle(user.getFullName(this));
        } else {
            getSupportActionBar().setTitle(R.string.MESSAGES);
        }
    }

    /**
     * One row per other user, ordered by the newest message of each chat.
     */
    public final void updateConversations() {
        // Rows are rebuilt from scratch on each call, so repeated notifications never duplicate
        // them.
        conversationsList.removeAllViews();
        String signedInUserId = FirebaseConnection.sharedInstance().getSignedInUserId();
        List<String> otherUserIds = new ArrayList<>();
        List<ChatMessageRO> lastMessages = new ArrayList<>();

        try (Realm realm = Realm.getDefaultInstance()) {
            // Sorted newest first, so the first message met for each privateChatId is that chat's
            // latest; B at 5, A at 4, B at 3 gives otherUserIds [B, A] and lastMessages [B at 5, A
            // at 4].
            RealmResults<ChatMessageRO> messages = realm.where(ChatMessageRO.class).equalTo("chatId", signedInUserId).findAll().sort("timestamp", Sort.DESCENDING);
            for (ChatMessageRO message : messages) {
                // Messages without a privateChatId are skipped; contains is a linear scan over the
                // partners found so far.
                if (message.privateChatId != null && !otherUserIds.contains(message.privateChatId)) {
                    otherUserIds.add(message.privateChatId);
                    // An unmanaged copy is kept because the Realm closes when the try block ends,
                    // and managed objects can't be read after that.
                    lastMessages.add(realm.copyFromRealm(message));
                }
            }
        } catch (Exception e) {
            // After a failure, rows are still built from the pairs collected before it.
            e.printStackTrace();
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // otherUserIds and lastMessages are parallel lists: index i in both belongs to the same
        // chat.
        for (int i = 0; i < otherUserIds.size(); i++) {
            String otherUserId = otherUserIds.get(i);
            View row = inflater.inflate(R.layout.chat_conversation_row, conversationsList, false);

            // The name stays blank until public data loads; the PublicUserDataLoaded handler then
            // rebuilds the list.
            User user = User.getPublicUserDataForUserId(otherUserId);
            ((TextView) row.findViewById(R.id.chat_conversation_name)).setText(user != null ? user.getFullName(this) : "");
            ((TextView) row.findViewById(R.id.chat_conversation_last_message)).setText(getMessageSummary(lastMessages.get(i)));

            TextView badge = row.findViewById(R.id.chat_conversation_unread_badge);
            // The badge is hidden when the count is zero.
            long unreadMessages = new UserChatType(otherUserId).getUnreadMessagesCount();
            if (unreadMessages > 0) {
                badge.setText(String.valueOf(unreadMessages));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }

            row.setOnClickListener(v -> startActivity(this, otherUserId));
            conversationsList.addView(row);
        }

        emptyView.setVisibility(otherUserIds.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Audio outranks an image, and an image shows its caption when it has one; a message whose
     * JSON fails to parse yields an empty string.
     */
    public final String getMessageSummary(ChatMessageRO chatMessage) {
        try {
            ChatMessage message = new ChatMessage(chatMessage.getKey(), new JSONObject(chatMessage.getJson()));
            if (message.getAudioPath() != null) {
                return getString(R.string.chat_voice_message);
            }
            if (message.getImagePath() != null) {
                return message.getImageCaption() != null ? message.getImageCaption() : getString(R.string.chat_image_message);
            }
            return message.getMessageText();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True only for a message whose chatId is the signed-in user and whose privateChatId is the
     * open partner; a null message, or list mode, gives false.
     */
    public final boolean belongsToThisChat(ChatMessageRO message) {
        return message != null && userId != null && userId.equals(message.privateChatId)
                && message.getChatId() != null && message.getChatId().equals(FirebaseConnection.sharedInstance().getSignedInUserId());
    }

    /**
     * In list mode any new message rebuilds the list; in chat mode only this chat's messages are
     * added, then marked read since they are on screen.
     */
    public void handleChatMessageAdded(NSNotification notification) {
        ChatMessageRO message = (ChatMessageRO) notification.object();
        if (chatHelper == null) {
            updateConversations();
        } else if (belongsToThisChat(message)) {
            chatHelper.processChatMessage(false, message);
            chatHelper.getChatType().markAllAsRead();
        }
    }

    public void handleChatMessageDeleted(NSNotification notification) {
        ChatMessageRO message = (ChatMessageRO) notification.object();
        if (chatHelper == null) {
            updateConversations();
        } else if (message != null) {
            chatHelper.deleteChatBubble(message);
        }
    }

    /**
     * Only list mode reacts, to refresh the unread badges.
     */
    public void handleChatMessageRead(NSNotification notification) {
        if (chatHelper == null) {
            updateConversations();
        }
    }

    public void handleUserPublicDataLoaded(NSNotification notification) {
        // The title goes first, since the partner's name may now be known; list mode also
        // refreshes the row names.
        updateTitle();
        if (chatHelper == null) {
            updateConversations();
        }
    }
}
