package io.realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import se.jalbemex.wehunt.calendar.storage.CalendarEventsLoadedRO;
import se.jalbemex.wehunt.realm.ChatMessageRO;

/**
 * The store rules the calendar, hunt report, chat and trail jobs rest on: primary-key upsert,
 * writes seen by other instances, query conditions with sort, deleteAll, rollback on a failed
 * transaction, and collection listeners called after a commit that changes their rows. Runs
 * without a Looper, so listeners are called synchronously on commit.
 */
public class RealmReplacementTest {

    private RealmConfiguration config;

    @Before
    public void openFreshStore() {
        Realm.init(new ContextWrapper(null));
        config = new RealmConfiguration.Builder().name(UUID.randomUUID() + ".realm").build();
    }

    private static ChatMessageRO message(String key, String chatId, long timestamp) {
        ChatMessageRO message = new ChatMessageRO();
        message.set(key, chatId, "sender", null, timestamp, "{}");
        return message;
    }

    private static List<String> keys(List<ChatMessageRO> messages) {
        List<String> keys = new ArrayList<>();
        for (ChatMessageRO message : messages) {
            keys.add(message.getKey());
        }
        return keys;
    }

    @Test
    public void upsertByPrimaryKeyIsSeenFromAnotherThread() throws Exception {
        try (Realm realm = Realm.getInstance(config)) {
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(message("k1", "c", 1)));
            ChatMessageRO read = message("k1", "c", 1);
            read.setRead(true);
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(read));
            try {
                realm.executeTransaction(r -> r.copyToRealm(message("k1", "c", 2)));
                fail("copyToRealm must refuse an existing primary key");
            } catch (IllegalArgumentException expected) {
            }
            // Without a primary key insertOrUpdate adds a row each time.
            realm.executeTransaction(r -> {
                r.insertOrUpdate(new CalendarEventsLoadedRO("g"));
                r.insertOrUpdate(new CalendarEventsLoadedRO("g"));
            });
        }

        long[] counts = new long[3];
        Thread other = new Thread(() -> {
            try (Realm realm = Realm.getInstance(config)) {
                counts[0] = realm.where(ChatMessageRO.class).count();
                counts[1] = realm.where(ChatMessageRO.class).equalTo("read", true).equalTo("timestamp", 1L).count();
                counts[2] = realm.where(CalendarEventsLoadedRO.class).equalTo("huntAreaGroupId", "g").count();
            }
        });
        other.start();
        other.join();
        assertArrayEquals(new long[] { 1, 1, 2 }, counts);
    }

    @Test
    public void conditionsAndSortSelectAndOrderRows() {
        try (Realm realm = Realm.getInstance(config)) {
            realm.executeTransaction(r -> {
                r.copyToRealm(message("a", "c1", 30));
                r.copyToRealm(message("b", "c1", 10));
                r.copyToRealm(message("c", "c2", 20));
                r.copyToRealm(message("d", "c1", 50));
            });
            RealmResults<ChatMessageRO> c1 = realm.where(ChatMessageRO.class).equalTo("chatId", "c1")
                    .greaterThan("timestamp", 5L).lessThan("timestamp", 40L).findAll();
            assertEquals(List.of("a", "b"), keys(c1));
            assertEquals(List.of("b", "a"), keys(c1.sort("timestamp")));
            assertEquals("d", realm.where(ChatMessageRO.class).findAll().sort("timestamp", Sort.DESCENDING).first().getKey());
            assertNull(realm.where(ChatMessageRO.class).equalTo("chatId", "none").findFirst());

            // Results are live: a commit shows at once, and a failed transaction leaves nothing.
            realm.executeTransaction(r -> c1.deleteAllFromRealm());
            assertEquals(0, c1.size());
            try {
                realm.executeTransaction(r -> {
                    r.copyToRealm(message("e", "c1", 20));
                    throw new IllegalStateException("abort");
                });
            } catch (IllegalStateException expected) {
            }
            assertEquals(List.of("c", "d"), keys(realm.where(ChatMessageRO.class).findAll()));
        }
    }

    @Test
    public void deleteAllEmptiesTheStoreAndInvalidatesObjects() {
        try (Realm realm = Realm.getInstance(config)) {
            realm.beginTransaction();
            ChatMessageRO managed = realm.copyToRealm(message("a", "c1", 1));
            realm.createObject(CalendarEventsLoadedRO.class).realmSet$huntAreaGroupId("g");
            realm.commitTransaction();
            assertEquals(1, realm.where(CalendarEventsLoadedRO.class).equalTo("huntAreaGroupId", "g").count());

            realm.executeTransaction(Realm::deleteAll);

            assertEquals(0, realm.where(ChatMessageRO.class).count());
            assertEquals(0, realm.where(CalendarEventsLoadedRO.class).count());
            assertFalse(managed.isValid());
        }
    }

    @Test
    public void listenerGetsInsertionsAfterACommitThatChangesItsRows() {
        try (Realm realm = Realm.getInstance(config)) {
            realm.executeTransaction(r -> r.copyToRealm(message("a", "c1", 1)));
            RealmResults<ChatMessageRO> c1 = realm.where(ChatMessageRO.class).equalTo("chatId", "c1").findAll();
            List<String> calls = new ArrayList<>();
            c1.addChangeListener((results, changeSet) -> {
                StringBuilder call = new StringBuilder();
                for (OrderedCollectionChangeSet.Range range : changeSet.getInsertionRanges()) {
                    call.append(range.startIndex).append('+').append(range.length)
                            .append(keys(results.subList(range.startIndex, range.startIndex + range.length)));
                }
                calls.add(call.toString());
            });

            realm.executeTransaction(r -> r.copyToRealm(message("x", "c2", 2)));
            assertEquals(List.of(), calls);

            realm.executeTransaction(r -> {
                r.copyToRealm(message("b", "c1", 3));
                r.copyToRealm(message("c", "c1", 4));
            });
            ChatMessageRO read = message("a", "c1", 1);
            read.setRead(true);
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(read));
            assertEquals(List.of("1+2[b, c]", ""), calls);
        }
    }
}
