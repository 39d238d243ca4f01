package se.jalbemex.wehunt.firebase;

import static org.junit.Assert.assertTrue;

import com.briririx.connect.security.SecurityManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import se.jalbemex.wehunt.WeHuntApplication;

/**
 * Test start for the realtime jobs: the app initialises as IntroActivity makes it (guest user from
 * the server replacement), then FirebaseConnection.init(userId) as IntroActivity does after
 * sign-in, which signs in to Firebase with the backend's custom token.
 */
public final class SignedInSession {
    private SignedInSession() {
    }

    /** Returns the signed-in user id once Firebase has signed in. */
    public static String start() {
        stubserver.StubServer.ensureStarted();
        WeHuntApplication.getInstance().initializeWeHuntIfNeeded();
        waitFor("guest user signed in", () -> SecurityManager.defaultSecurityManager().getUser() != null
                && SecurityManager.defaultSecurityManager().getUser().isAuthorized());
        String userId = SecurityManager.defaultSecurityManager().getUser().getEntityId();
        if (!userId.equals(FirebaseConnection.sharedInstance().getSignedInUserId())
                || !FirebaseConnection.sharedInstance().isSignedInToFirebase()) {
            FirebaseConnection.sharedInstance().init(userId);
        }
        waitFor("signed in to Firebase", () -> FirebaseConnection.sharedInstance().isSignedInToFirebase());
        return userId;
    }

    /** Runs the main looper (real time passes for server answers and background threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
