/*
 * Tests chat against Firebase under Robolectric. In a group chat, a message sent from one tab bar
 * chat panel shows in another panel. In a one-to-one chat, sending writes a copy under the
 * recipient's user node and shows both messages. The overview lists the conversation with its
 * newest message, and unread counts are kept per conversation. A sent message goes to the database
 * and comes back through a chat thread observer into Realm's ChatMessageRO table, which the chat
 * lists are checked against. The last step shows that a newly signed-in account sees its own sent
 * message.
 */
package se.jalbemex.wehunt.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.firebase.ChatThreadObserver;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.firebase.GroupChatType;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.firebase.UserChatType;
import se.jalbemex.wehunt.realm.ChatMessageRO;
import se.jalbemex.wehunt.users.AccountsTest;

/** Group chat (tab bar chat panel) and messages overview and one-to-one chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Reads the path once and waits until the success listener fills the one-element array, which
     * lets the lambda hand the snapshot out. The wait is labelled with the path.
     */
    static DataSnapshot read(String path) {
        DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).get().addOnSuccessListener(s -> result[0] = s);
        waitUntil("read " + path, () -> result[0] != null);
        return result[0];
    }

    /**
     * Counts the messages Realm holds for the chat id. The try-with-resources closes the Realm
     * instance opened here.
     */
    static long stored(String chatId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(ChatMessageRO.class).equalTo("chatId", chatId).count();
        }
    }

    /**
     * Works on any view that holds the message input and send button, both a tab bar panel and a
     * chat screen's panel.
     */
    static void send(View panel, String text) {
        ((EditText) panel.findViewById(R.id.message_input)).setText(text);
        panel.findViewById(R.id.send_message_button).performClick();
    }

    static String bubbleText(LinearLayout chatList, int index) {
        return ((TextView) chatList.getChildAt(index).findViewById(R.id.chat_bubble_text_view)).getText().toString();
    }

    @Test
    public void groupMessageSentFromTheChatPanelShowsInAnotherMembersChat() {
        AppTestSupport.startWithFirebase();
        String groupId = "groupChatTestGroup";
        // as FirebaseConnection.refreshChatThreadObservers does for the user's groups
        new ChatThreadObserver(FirebaseConnection.sharedInstance(), new GroupChatType(groupId));
        ChatActivity host = Robolectric.buildActivity(ChatActivity.class).setup().get();

        // The tab bar's chat panel, as TabBar.updateActiveGroup builds it
        View panel = LayoutInflater.from(host).inflate(R.layout.tab_bar_messages, null).findViewById(R.id.tab_bar_chat);
        // The panel is inflated but never attached to a window. The ChatHelper connects its input
        // and send button to the group chat.
        ChatHelper sender = new ChatHelper(new GroupChatType(groupId), host, host, panel);
        // a blank message is not sent
        send(panel, "   ");
        // Blank text sends nothing, so the button stays enabled. The wait below treats the button
        // being enabled again as the end of the real send.
        assertTrue(panel.findViewById(R.id.send_message_button).isEnabled());
        send(panel, "Moose moving north");
        waitUntil("sent", () -> panel.findViewById(R.id.send_message_button).isEnabled());
        // The sender is destroyed before the read, so the second helper's bubble has to come from
        // the local store.
        sender.destroy();

        waitUntil("synced to the local store", () -> stored(groupId) == 1);
        View otherPanel = LayoutInflater.from(host).inflate(R.layout.tab_bar_messages, null).findViewById(R.id.tab_bar_chat);
        ChatHelper other = new ChatHelper(new GroupChatType(groupId), host, host, otherPanel);
        // updateChat(false) fills the second panel's list, and the one stored message gives one
        // bubble.
        other.updateChat(false);
        waitUntil("bubble", () -> other.chatList.getChildCount() == 1);
        assertEquals("Moose moving north", bubbleText(other.chatList, 0));
    }

    @Test
    public void oneToOneChatWritesBothCopiesAndTheOverviewListsIt() {
        WeHuntActivity main = AppTestSupport.startMainScreen().get();
        String me = AppTestSupport.signedInToFirebase();
        // The partner id is unique per run, so messages left in the database by earlier runs
        // cannot raise the count above one.
        String other = "chatPartner" + System.nanoTime();
        Intent intent = new Intent().putExtra("userId", other);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        send(chat.findViewById(R.id.chat_panel), "Meet at the tower");
        waitUntil("sent", () -> chat.chatHelper.sendButton.isEnabled());
        // The recipient's copy lives under the other user's node, keyed by the sender, with one
        // child per message.
        assertEquals(1, read("users/" + other + "/chatMessages/" + me).getChildrenCount());

        // the own copy comes back through the user's chat thread observer and the local store
        waitUntil("bubble", () -> chat.chatHelper.chatList.getChildCount() == 1);
        assertEquals("Meet at the tower", bubbleText(chat.chatHelper.chatList, 0));
        // A later message reaches the open chat as it is stored; the overview shows the newest.
        send(chat.findViewById(R.id.chat_panel), "Coming");
        waitUntil("second bubble", () -> chat.chatHelper.chatList.getChildCount() == 2);

        // Built without a userId extra, ChatActivity shows the conversation overview.
        ChatActivity overview = Robolectric.buildActivity(ChatActivity.class).setup().get();
        LinearLayout rows = overview.findViewById(R.id.chat_conversations_list);
        // One conversation row, and its last message is the newer of the two sent.
        assertEquals(1, rows.getChildCount());
        TextView last = rows.getChildAt(0).findViewById(R.id.chat_conversation_last_message);
        assertEquals("Coming", last.getText().toString());
        rows.getChildAt(0).performClick();
        Intent opened = org.robolectric.Shadows.shadowOf(overview).getNextStartedActivity();
        assertEquals(other, opened.getStringExtra("userId"));

        // unread counts are per conversation
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                // Three unread rows from two senders, u1 twice and u2 once. Each has a distinct
                // id, so copyToRealmOrUpdate adds each one rather than replacing an earlier one.
                for (String[] m : new String[][]{{"u1", "a"}, {"u1", "b"}, {"u2", "c"}}) {
                    ChatMessageRO message = new ChatMessageRO();
                    message.set("unread-" + m[1], me, m[0], m[0], System.currentTimeMillis(), "{}");
                    r.copyToRealmOrUpdate(message);
                }
            });
        }
        assertEquals(2, new UserChatType("u1").getUnreadMessagesCount());
        // Marking u1 as read clears only its count, which goes from 2 to 0, while u2 stays at 1.
        new UserChatType("u1").markAllAsRead();
        assertEquals(0, new UserChatType("u1").getUnreadMessagesCount());
        assertEquals(1, new UserChatType("u2").getUnreadMessagesCount());

        // after a switch of account in the drawer, the next account's own chat shows what it sends
        AccountsTest.signInFromTheDrawer(main, AppTestSupport.register("Bo", "Ek"));
        // The new account also signs in to Firebase before it opens the chat and sends.
        AppTestSupport.signedInToFirebase();
        ChatActivity next = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("userId", me)).setup().get();
        send(next.findViewById(R.id.chat_panel), "On my way");
        waitUntil("the next account's bubble", () -> next.chatHelper.chatList.getChildCount() == 1);
    }
}
