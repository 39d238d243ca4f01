/*
 * Robolectric tests of push handling. receive feeds a data message to FCMService and returns the
 * notifications posted. The tests check the channel, title and text, where a position in the text
 * becomes a distance and a nearby PoI's name. They check that a tapped push opens the chat,
 * directly on a running main screen or through the intro's sign-in when signed out. The last test
 * reads OneSignal's static fields by reflection to follow the guest's login, onboarding trigger
 * and registration.
 */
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
import android.os.Bundle;
import android.view.View;

import com.briririx.connect.security.SecurityManager;
import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.chat.ChatActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.pois.TowerPoIType;
import se.jalbemex.wehunt.intro.IntroActivity;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.location.HunterLocationServiceTest;
import se.jalbemex.wehunt.map.WehuntMapFragmentTest;
import se.jalbemex.wehunt.onesignal.OneSignalManager;
import se.jalbemex.wehunt.users.AccountsTest;
import se.jalbemex.wehunt.users.LoginActivity;
import se.jalbemex.wehunt.users.RegisterActivity;

/**
 * Push notifications, a tapped push opens what it is about, voice directions in pushed
 * texts, OneSignal login and onboarding, the guest's registration.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Builds a data message with "message" and "payload" keys and returns every notification the
     * manager has posted, so callers can count them.
     */
    static List<Notification> receive(String message, String payload) {
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("payload", payload);
        FCMService service = Robolectric.setupService(FCMService.class);
        // onMessageReceived is called directly with a RemoteMessage built from the bundle.
        service.onMessageReceived(new RemoteMessage(data));
        return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void chatPushPostsANotificationThatOpensTheHubWithThePayload() {
        ActivityController<WeHuntActivity> controller = AppTestSupport.startMainScreen();
        // The user is at 59.0, 18.0; the push names 59.001, 18.0, about 111 m north, which the
        // text gives as "110 metres to the north".
        HunterLocationManager.instance().locationChanged(HunterLocationServiceTest.fix(59.0, 18.0));
        List<Notification> posted = receive("Anna: boar @59.001,18.0", "user_chat:anna");
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("notificationChannelChat", n.getChannelId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.remote_notification_user_chat),
                shadowOf(n).getContentTitle().toString());
        // The "@lat,lng" part of the message becomes a distance and a direction.
        assertEquals("Anna: boar, 110 metres to the north", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WeHuntActivity.class.getName(), tap.getComponent().getClassName());
        // newIntent hands the tap to the running main screen, which must open the chat for "anna"
        // from the "user_chat:anna" payload.
        controller.newIntent(tap);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("anna", started.getStringExtra("userId"));
    }

    @Test
    public void pushedPositionNamesTheNearbyPoIAsItIsNamed() {
        AppTestSupport.startMainScreen();
        HuntAreaGroup area = AppTestSupport.createActiveHuntArea("North");
        // The "$1" in the tower's name checks that the name is put into the text as written.
        WehuntMapFragmentTest.savedPoI(TowerPoIType.type(), "Tower $1", area, 57.5);
        WehuntMapFragmentTest.reloadedPoIs(area.getEntityId(), 1);
        // The user is 0.001° south of the pushed position at 57.5, 14.25; the text gives the
        // distance and appends the tower close to it.
        HunterLocationManager.instance().locationChanged(HunterLocationServiceTest.fix(57.499, 14.25));
        Notification n = receive("Anna: boar @57.5,14.25", "user_chat:anna").get(0);
        // "Tower Tower $1" is the type label followed by the PoI's own name.
        assertEquals("Anna: boar, 110 metres to the north,  close to Tower Tower $1", shadowOf(n).getContentText().toString());
    }

    @Test
    public void groupChatPushTappedWhileSignedOutOpensTheChatOnceTheIntroHasSignedIn() {
        WeHuntActivity first = AppTestSupport.startMainScreen().get();
        String email = AppTestSupport.register("Eva", "Ek");
        AppTestSupport.signIn(email);
        HuntAreaGroup marsh = AppTestSupport.createArea("Marsh");
        // Forest is made active, so opening the push about Marsh must switch the active group.
        HuntDataManager.sharedInstance().setActiveGroup(AppTestSupport.createArea("Forest"));
        // The payload is "group_chat:" followed by the area's id.
        Intent tap = shadowOf(receive("Bo: Moose in the marsh", "group_chat:" + marsh.getEntityId()).get(0).contentIntent).getSavedIntent();
        SecurityManager.defaultSecurityManager().signOutCurrentUser();
        // Waiting here takes up the intro start caused by signing out, so it is not confused with
        // what follows.
        AppTestSupport.waitForNextActivity(first, AppTestSupport.WAIT_MS); // the main screen goes back to the intro

        // The tap starts the main screen with nobody signed in: it hands the payload to the intro.
        WeHuntActivity cold = Robolectric.buildActivity(WeHuntActivity.class, tap).setup().get();
        // The intro is built from the intent the cold main screen started, so the push payload
        // travels with it.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(cold).getNextStartedActivity()).setup().get();
        intro.findViewById(R.id.sign_in_button).performClick();
        AppTestSupport.type(intro, R.id.email_field, email);
        AppTestSupport.type(intro, R.id.password_field, AppTestSupport.PASSWORD);
        intro.findViewById(R.id.do_sign_in_button).performClick();
        // After sign-in the intro starts the main screen; it is built from that intent.
        WeHuntActivity main = Robolectric.buildActivity(WeHuntActivity.class, AppTestSupport.waitForNextActivity(intro, AppTestSupport.WAIT_MS)).setup().get();
        // The chat panel must be open on Marsh's chat, and Marsh must now be the active group.
        AppTestSupport.waitUntil("the marsh's chat shown", () -> main.tabBar.isTabContainerOpen() && main.tabBar.chatPanel.getVisibility() == View.VISIBLE
                && marsh.getEntityId().equals(main.tabBar.chatHelper.getChatType().getChatId())
                && marsh.getEntityId().equals(HuntDataManager.sharedInstance().getActiveGroup().getEntityId()));
    }

    /** What OneSignal's stand-in holds (external user id, tags, triggers). */
    static Object oneSignal(String name) throws ReflectiveOperationException {
        // Reads a static field of OneSignal by name; get(null) works because the field is static.
        Field field = OneSignal.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void theMainScreenLogsTheGuestInToOneSignalAndMarksItsFirstSession() throws Exception {
        WeHuntActivity main = AppTestSupport.startMainScreen().get();
        String guest = SecurityManager.defaultSecurityManager().getUser().getEntityId();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(OneSignalManager.PREFS_NAME, Context.MODE_PRIVATE);
        // The first-session flag is stored under the guest's id plus "_isFirstSessionSet".
        AppTestSupport.waitUntil("first session marked", () -> prefs.getBoolean(guest + "_isFirstSessionSet", false));
        // The same map object is checked again after registering, so the trigger's removal is seen
        // in place.
        Map<?, ?> triggers = (Map<?, ?>) oneSignal("triggers");
        assertTrue(triggers.containsKey(WeHuntActivity.ONBOARDING_TRIGGER));

        // the guest registers from the drawer's sign-in screen and keeps its account
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, AccountsTest.tapProfileRow(main)).setup().get();
        login.findViewById(R.id.registerButton).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        String email = AppTestSupport.newEmail();
        AppTestSupport.type(register, R.id.first_name, "Anna");
        AppTestSupport.type(register, R.id.last_name, "Skytt");
        AppTestSupport.type(register, R.id.email_address, email);
        AppTestSupport.type(register, R.id.password, "secret1");
        AppTestSupport.type(register, R.id.password_repeat, "secret1");
        register.findViewById(R.id.register_button).performClick();
        AppTestSupport.waitUntil("registered", () -> !SecurityManager.defaultSecurityManager().userIsAutoGenerated());
        // The entity id is unchanged, so the guest's account was upgraded rather than replaced.
        assertEquals(guest, SecurityManager.defaultSecurityManager().getUser().getEntityId());
        assertEquals(email, SecurityManager.defaultSecurityManager().getUser().getEmail());
        AppTestSupport.waitUntil("onboarding trigger removed", () -> !triggers.containsKey(WeHuntActivity.ONBOARDING_TRIGGER));
        assertFalse(((Map<?, ?>) oneSignal("tags")).containsKey("autoGenerated"));
        assertEquals(guest, oneSignal("externalUserId"));
    }
}
