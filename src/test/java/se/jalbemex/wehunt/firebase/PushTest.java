package se.jalbemex.wehunt.firebase;

import se.jalbemex.wehunt.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.briririx.connect.security.SecurityManager;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.onesignal.OneSignalManager;

/** J58 push notifications, J82 voice directions in pushed texts, J60 OneSignal login and onboarding. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static List<Notification> receive(String message, String payload) {
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("payload", payload);
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void chatPushPostsANotificationThatOpensTheHubWithThePayload() {
        List<Notification> posted = receive("Anna: hello", "user_chat:anna");
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("notificationChannelChat", n.getChannelId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.remote_notification_user_chat),
                shadowOf(n).getContentTitle().toString());
        assertEquals("Anna: hello", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WeHuntActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("user_chat:anna", tap.getStringExtra("payload"));
    }

    @Test
    public void coordinatesInAPushAreSpokenAsDirectionsFromTheHunter() {
        Location here = new Location("gps");
        here.setLatitude(59.0);
        here.setLongitude(18.0);
        here.setTime(System.currentTimeMillis());
        HunterLocationManager.instance().locationChanged(here);

        List<Notification> posted = receive("Boar at @59.001,18.0", "gps_alert:dog1");
        String text = shadowOf(posted.get(0)).getContentText().toString();
        assertTrue(text, text.contains("110 metres to the north"));
    }

    @Test
    public void theMainScreenLogsTheGuestInToOneSignalAndMarksItsFirstSession() {
        AppTestSupport.startMainScreen();
        String guest = SecurityManager.defaultSecurityManager().getUser().getEntityId();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(OneSignalManager.PREFS_NAME, Context.MODE_PRIVATE);
        AppTestSupport.waitUntil("first session marked", () -> prefs.getBoolean(guest + "_isFirstSessionSet", false));
        assertFalse(OneSignalManager.sharedInstance.firstLogin);
    }
}
