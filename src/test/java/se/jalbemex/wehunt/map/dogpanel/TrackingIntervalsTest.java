/*
 * Checks that the tracking intervals offered for a collar model come back longest first, that the
 * model name matches without regard to case, and that a null model gets its own default list.
 */
package se.jalbemex.wehunt.map.dogpanel;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

/** Dog panel: the report intervals offered per collar model, longest first. */
public class TrackingIntervalsTest {

    static int[] values(String model) {
        // Takes each interval's value field, so whole lists can be compared with
        // assertArrayEquals.
        return Arrays.stream(TrackingIntervalsKt.getTrackingIntervals(model)).mapToInt(c -> c.value).toArray();
    }

    @Test
    public void intervalsFollowTheModelIgnoringCase() {
        assertArrayEquals(new int[] {600, 300, 60, 15, 3}, values("luna"));
        assertArrayEquals(new int[] {360, 180, 60, 15, 3}, values("ARTEMIS"));
        assertArrayEquals(new int[] {60, 30, 10}, values(null));
    }
}
