package se.jalbemex.wehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Payload labels and county matching: rules the notification and hunt screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    @Test
    public void payloadsAreLabelledByTheirKindAndUnknownOnesGetNone() {
        assertEquals(R.string.remote_notification_invited_to_hunt, new RemoteNotificationHandler.InvitedToHuntNotification("h1").getNotificationMessage());
        assertEquals(R.string.remote_notification_hunt_reports_requested, RemoteNotificationHandler.getNotificationMessageIdForPayload("request_hunt_reports:h1:r1"));
        assertEquals(-1, RemoteNotificationHandler.getNotificationMessageIdForPayload("something_else:1"));
        assertEquals(-1, RemoteNotificationHandler.getNotificationMessageIdForPayload(null));
    }

    @Test
    public void countiesAreFoundByIdOrByAFreeTextName() {
        assertEquals("12", County.fuzzySearch("Skåne County").getCountyId());
        assertEquals("14", County.fuzzySearch("Västra Götalands län").getCountyId());
        assertEquals(County.getCountyById("01"), County.fuzzySearch("stockholm"));
        assertNull(County.getCountyById("99"));
        assertNull(County.fuzzySearch("Oslo"));
    }
}
