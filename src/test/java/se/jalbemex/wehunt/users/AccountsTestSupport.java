package se.jalbemex.wehunt.users;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.utils.network.NetworkStatus;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.BillingManager;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import stubserver.StubServer;

/**
 * Test helper of the accounts tests: starts the app as IntroActivity does (initializeWeHuntIfNeeded
 * against the server replacement), which signs a first-time user in as a guest.
 */
public final class AccountsTestSupport {

    private AccountsTestSupport() {}

    static int counter;

    /** A fresh email address on the server replacement. */
    public static String newEmail() {
        return "p10-" + System.nanoTime() + "-" + (counter++) + "@example.com";
    }

    /** Starts the app's initialisation and waits until the automatic guest user is signed in. */
    public static WeHuntApplication startAsGuest() {
        StubServer.ensureStarted();
        // Each test has a new Application and new preferences; the singletons of an earlier test go.
        BriririxConnect.sInstance = null;
        SecurityManager.sharedInstance = null;
        NetworkStatus.sharedInstance = null;
        NetworkRequestQueue.sharedInstance = null;
        NetworkRequestHandler.PendingRequestQueue.instance = null;
        SubscriptionManager.sInstance = null;
        BillingManager.sharedInstance = null;
        ObjectsStore.instance = null;
        ProfileManager.sharedInstance = null;
        WeHuntApplication app = (WeHuntApplication) RuntimeEnvironment.getApplication();
        app.initializeWeHuntIfNeeded();
        waitUntil(() -> app.isInitialized() && SecurityManager.defaultSecurityManager().userIsSignedIn());
        return app;
    }

    /** Creates an account on the server (as RegisterUserActivity does) and signs in with it. */
    public static User startAsRegisteredUser(String email, String password) {
        startAsGuest();
        User user = new User();
        user.setEmail(email);
        user.setFirstName("Erik");
        user.setLastName("Jägare");
        user.setPassword(password);
        user.setNewPassword(password);
        user.save();
        waitUntil(() -> user.getEntityId() != null);
        SecurityManager.defaultSecurityManager().signIn(email, password);
        waitUntil(() -> SecurityManager.defaultSecurityManager().userIsSignedIn()
                && email.equals(SecurityManager.defaultSecurityManager().getUser().getEmail()));
        return SecurityManager.defaultSecurityManager().getUser();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper (real time passes for the server's answers) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met within 20 s", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
