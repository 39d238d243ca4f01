package com.google.firebase.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The query, ordering and listener rules that the channel, chat, position and hunt report
 * listeners rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RealtimeDatabaseReplacementTest {

    /** Records child events as "kind key prevKey". */
    private static class Recorder implements ChildEventListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
            events.add("added " + snapshot.getKey() + " " + previousChildName);
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
            events.add("changed " + snapshot.getKey() + " " + previousChildName);
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
            events.add("removed " + snapshot.getKey());
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {
            events.add("moved " + snapshot.getKey() + " " + previousChildName);
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            events.add("cancelled");
        }

        List<String> drain() {
            ShadowLooper.idleMainLooper();
            List<String> drained = new ArrayList<>(events);
            events.clear();
            return drained;
        }
    }

    private static Map<String, Object> stamp(long timestamp) {
        Map<String, Object> value = new HashMap<>();
        value.put("timestamp", timestamp);
        return value;
    }

    @Test
    public void childEventsFollowTheOrderedLimitedWindow() {
        DatabaseReference channel = FirebaseDatabase.getInstance("https://window.firebaseio.com").getReference("channels/c1");
        Map<String, Object> seed = new HashMap<>();
        seed.put("a", stamp(50));
        seed.put("b", stamp(150));
        seed.put("c", stamp(120));
        channel.updateChildren(seed);

        Recorder recorder = new Recorder();
        channel.orderByChild("timestamp").startAt(100).limitToLast(2).addChildEventListener(recorder);
        assertEquals(List.of("added c null", "added b c"), recorder.drain());

        String pushed = channel.push().getKey();
        channel.child(pushed).setValue(stamp(200));
        assertEquals(List.of("removed c", "added " + pushed + " b"), recorder.drain());

        channel.child("b").updateChildren(Map.of("timestamp", 300L));
        assertEquals(List.of("moved b " + pushed, "changed b " + pushed), recorder.drain());

        channel.child(pushed).removeValue();
        assertEquals(List.of("removed " + pushed, "added c null"), recorder.drain());
    }

    @Test
    public void multiPathUpdateDeletesNullsAndResolvesTimestampInOneChange() {
        DatabaseReference report = FirebaseDatabase.getInstance("https://reports.firebaseio.com").getReference("/huntReports/area/r1");
        Map<String, Object> initial = new HashMap<>();
        initial.put("members/m1/name", "Anna");
        initial.put("members/m2/name", "Bo");
        initial.put("state", "draft");
        report.updateChildren(initial);

        List<Object> values = new ArrayList<>();
        report.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                values.add(snapshot.getValue());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();

        long before = System.currentTimeMillis();
        Map<String, Object> update = new HashMap<>();
        update.put("members/m1", null);
        update.put("members/m3/name", "Cai");
        update.put("state", null);
        update.put("updated", ServerValue.TIMESTAMP);
        List<String> completions = new ArrayList<>();
        report.updateChildren(update, (error, ref) -> completions.add(error + " " + ref.getKey() + " after " + values.size()));
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("null r1 after 2"), completions);
        Map<?, ?> value = (Map<?, ?>) values.get(1);
        assertEquals(Map.of("m2", Map.of("name", "Bo"), "m3", Map.of("name", "Cai")), value.get("members"));
        assertNull(value.get("state"));
        assertTrue((Long) value.get("updated") >= before);
    }

    public enum Kind { MOOSE, BOAR }

    public static class Sighting {
        public String comment;
        public Kind kind;
        private long count;
        public float latitude;
        public Long endsAt;
        public List<String> tags;

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }
    }

    @Test
    public void valuesMapToAndFromClassesAndChildrenComeInKeyOrder() {
        DatabaseReference sightings = FirebaseDatabase.getInstance("https://mapping.firebaseio.com").getReference("sightings");
        Sighting written = new Sighting();
        written.comment = "at the pond";
        written.kind = Kind.MOOSE;
        written.setCount(3);
        written.latitude = 59.5f;
        written.tags = List.of("calf", "cow");
        sightings.child("10").setValue(written);
        sightings.child("9").setValue(true);
        sightings.child("a").setValue(2);

        List<DataSnapshot> snapshots = new ArrayList<>();
        sightings.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                snapshots.add(snapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();

        List<String> keys = new ArrayList<>();
        for (DataSnapshot child : snapshots.get(0).getChildren()) {
            keys.add(child.getKey());
        }
        assertEquals(List.of("9", "10", "a"), keys);

        DataSnapshot stored = snapshots.get(0).child("10");
        Map<?, ?> raw = (Map<?, ?>) stored.getValue();
        assertEquals(3L, raw.get("count"));
        assertEquals(59.5, raw.get("latitude"));
        assertEquals("MOOSE", raw.get("kind"));
        assertEquals(List.of("calf", "cow"), raw.get("tags"));
        assertTrue(!raw.containsKey("endsAt"));

        Sighting read = stored.getValue(Sighting.class);
        assertEquals("at the pond", read.comment);
        assertEquals(Kind.MOOSE, read.kind);
        assertEquals(3L, read.getCount());
        assertEquals(59.5f, read.latitude, 0f);
        assertNull(read.endsAt);
        assertEquals(List.of("calf", "cow"), read.tags);
        assertEquals(Long.valueOf(2), snapshots.get(0).child("a").getValue(Long.class));
    }
}
