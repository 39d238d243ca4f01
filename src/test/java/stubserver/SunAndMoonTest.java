package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.time.LocalDate;

import org.junit.Test;

/** The server's sun and moon answers rest on this computation; the weather screens show its times. */
public class SunAndMoonTest {

    @Test
    public void stockholmMidsummerSunriseAndSunsetInUtc() {
        SunAndMoon.Day day = SunAndMoon.compute(59.329, 18.069, LocalDate.of(2024, 6, 21));
        // Published times: 03:30 and 22:08 local summer time (UTC+2).
        assertEquals(1 * 60 + 30, day.sunriseUtcMinutes, 5);
        assertEquals(20 * 60 + 8, day.sunsetUtcMinutes, 5);
        // Full moon on 2024-06-22 01:08 UTC.
        assertEquals(4, day.moonPhase);
    }

    @Test
    public void polarNightHasNoSunrise() {
        SunAndMoon.Day day = SunAndMoon.compute(69.65, 18.96, LocalDate.of(2024, 12, 21));
        assertFalse(day.sunRises);
        assertFalse(day.sunSets);
    }
}
