/*
 * Robolectric tests that check the app's Firebase sync against a Realtime Database, polling with
 * waitUntil because writes and listeners finish asynchronously. An event pushed under
 * channels/_system_<uid> has to reach an NSNotificationCenter observer and record its created time
 * for that channel. Signing in from the drawer then has to move both the system channel listener
 * and the user chat observer from the guest uid to the account uid. Group chat children are
 * mirrored into Realm and their removal follows, and lines logged through a TimberRemoteTree are
 * read back under logs/<date>/<device>.
 */
package se.jalbemex.wehunt.firebase;

import se.jalbemex.wehunt.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import com.briririx.connect.v2.channels.HCEventsManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.realm.Realm;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.chat.ChatHelper;
import se.jalbemex.wehunt.realm.ChatMessageRO;
import se.jalbemex.wehunt.remoteLog.DeviceDetails;
import se.jalbemex.wehunt.remoteLog.TimberRemoteTree;
import se.jalbemex.wehunt.users.AccountsTest;

import timber.log.Timber;

/** Realtime data sync, chat sync, remote log, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeSyncTest {

    /** Counts the notifications of this name from the sender (any when null); NSNotificationCenter calls public methods by name. */
    public static class Counter {
        /**
         * Atomic so that an increment made on whichever thread posts the notification is seen by
         * the waitUntil check that polls it.
         */
        public final AtomicInteger count = new AtomicInteger();

        public Counter(String name, Object sender) {
            // The selector must name received with exactly one NSNotification parameter; renaming
            // that method or changing its parameter stops delivery without any compile error.
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("received",
                    new Class[]{net.wotonomy.foundation.NSNotification.class}), name, sender);
        }

        public void received(net.wotonomy.foundation.NSNotification notification) {
            count.incrementAndGet();
        }
    }

    /**
     * Builds the child value the chat sync reads, with the timestamp in epoch milliseconds. Map.of
     * rejects nulls, so sender and text must be non-null.
     */
    static Map<String, Object> message(String sender, long timestamp, String text) {
        return Map.of("senderUserId", sender, "timestamp", timestamp, "messageText", text);
    }

    /**
     * Returns a detached copy so the object can still be read after the try-with-resources closes
     * the Realm, or null when no row has this key.
     */
    static ChatMessageRO stored(String key) {
        try (Realm realm = Realm.getDefaultInstance()) {
            ChatMessageRO m = realm.where(ChatMessageRO.class).equalTo("key", key).findFirst();
            return m == null ? null : realm.copyFromRealm(m);
        }
    }

    @Test
    public void realtimeDataAndChatFollowTheAccountSignedInFromTheDrawer() {
        WeHuntActivity guestMain = AppTestSupport.startMainScreen().get();
        String guest = AppTestSupport.signedInToFirebase();
        assertEquals(guest, FirebaseAuth.getInstance().getCurrentUser().getUid());
        FirebaseConnection firebase = FirebaseConnection.sharedInstance();

        Counter counter = new Counter(HCEventsManager.HCEVENTSMANAGER_SUBSCRIPTIONMAPTILESCHANGED_NOTIFICATION, null);
        // The listener map is keyed by the uid with the _system_ prefix, so the guest's key here
        // must match the one checked after the account switch.
        String channelId = "_system_" + guest;
        waitUntil("the guest's channel", () -> firebase.channelListeners.containsKey(channelId));

        long now = System.currentTimeMillis();
        // created is set to now so that the latest created time recorded for the channel can be
        // compared exactly. data is an empty JSON object string.
        Map<String, Object> event = Map.of("created", now, "timestamp", now, "context", "users",
                "action", "subscriptionMapTilesChanged", "data", "{}");
        FirebaseDatabase.getInstance().getReference("channels/" + channelId).push().setValue(event);

        // Waits for exactly one dispatch of the tile-change notification from the pushed event.
        waitUntil("event dispatched", () -> counter.count.get() == 1);
        assertEquals(Long.valueOf(now), firebase.latestCreatedTimes.get(channelId));

        AccountsTest.signInFromTheDrawer(guestMain, AppTestSupport.register("Bo", "Hunter"));
        String userId = AppTestSupport.signedInToFirebase();
        assertEquals(userId, FirebaseAuth.getInstance().getCurrentUser().getUid());
        // After the switch, the new uid's channel has to appear and the guest's must be gone, not
        // merely joined by a second listener.
        waitUntil("the account's channel", () -> firebase.channelListeners.containsKey("_system_" + userId));
        assertFalse(firebase.channelListeners.containsKey("_system_" + guest));
        // contains with freshly built instances works only if GlobalUserChatType equality compares
        // the user id.
        assertTrue(firebase.userChatObservers.contains(new GlobalUserChatType(userId)));
        assertFalse(firebase.userChatObservers.contains(new GlobalUserChatType(guest)));
    }

    @Test
    public void groupChatMessagesAreMirroredIntoRealm() {
        String userId = AppTestSupport.startWithFirebase();
        String groupId = "chatSyncGroup";
        // No reference is kept. The writes below reach Realm only if constructing the observer
        // starts listening on the group's chat.
        new ChatThreadObserver(FirebaseConnection.sharedInstance(), new GroupChatType(groupId));
        DatabaseReference chat = FirebaseDatabase.getInstance().getReference(Chat.chatPath(groupId));
        long now = System.currentTimeMillis();

        // Three children: one from another user, one from the signed-in user a millisecond later,
        // and one older than MAX_MESSAGE_AGE with a 1000 ms margin, so rounding cannot make it
        // count as fresh.
        chat.child("fromOther").setValue(message("otherUser", now, "hello"));
        chat.child("fromMe").setValue(message(userId, now + 1, "hi"));
        chat.child("tooOld").setValue(message("otherUser", now - ChatHelper.MAX_MESSAGE_AGE - 1000, "old"));

        // Waits only for the two messages that should be kept. The old one is checked afterwards
        // and is expected to be absent.
        waitUntil("messages stored", () -> stored("fromOther") != null && stored("fromMe") != null);
        assertEquals(true, stored("fromMe").getRead());
        assertNull(stored("tooOld"));
        // One unread: fromOther is unread, fromMe is stored as read, and tooOld was never stored.
        assertEquals(1, new GroupChatType(groupId).getUnreadMessagesCount());

        chat.child("fromOther").removeValue();
        waitUntil("removal mirrored", () -> stored("fromOther") == null);
    }

    @Test
    public void remoteLogTreeWritesEachLineUnderTheDevice() {
        // The tree's dateString is read after uprooting to build the path where its lines should
        // be.
        TimberRemoteTree tree = new TimberRemoteTree(new DeviceDetails("device1"));
        Timber.plant(tree);
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis()); // both lines in one millisecond
        try {
            Timber.tag("Sync").i("channel slow");
            Timber.tag("Sync").w("channel stalled");
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
            Timber.uproot(tree);
        }
        StringBuilder entries = new StringBuilder();
        // One-element array because the lambda can only capture effectively final locals. -1 means
        // the read has not answered yet.
        int[] lines = {-1};
        FirebaseDatabase.getInstance(OagFunctions.getRdbInstance()).getReference("logs/" + tree.dateString + "/device1")
                .get().addOnSuccessListener(snapshot -> {
                    int count = 0;
                    for (com.google.firebase.database.DataSnapshot child : snapshot.getChildren()) {
                        // Counts only children with a message field, so any other children under
                        // the device do not count as log lines.
                        if (child.hasChild("message")) { entries.append(child.getValue()); count++; }
                    }
                    lines[0] = count;
                });
        waitUntil("log entries", () -> lines[0] >= 0);
        assertEquals(2, lines[0]);
        assertTrue(entries.toString().contains("channel slow"));
        assertTrue(entries.toString().contains("channel stalled"));
        // WARN comes from the level of the w() call.
        assertTrue(entries.toString().contains("WARN"));
    }
}
