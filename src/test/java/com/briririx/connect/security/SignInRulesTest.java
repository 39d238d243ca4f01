/*
 * Tests SecurityManager sign-in under Robolectric by listening to its notifications. Each test
 * watches the signed-in status notification through handleSignedInStatusChanged. It waits until
 * the notification has arrived before checking the error, the user and the offline flag. The
 * offline test also counts network error notifications raised by the form descriptors loader, to
 * check that a failed load is not tried again at once.
 */
package com.briririx.connect.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import se.jalbemex.wehunt.AppTestSupport;
import com.briririx.connect.BriririxConnect;
import com.briririx.connect.errorhandling.Error;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's sign-in error becomes an error with its text; without the server the last user is signed in offline. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

	/**
	 * The latest signed-in status notification; null until one arrives, which is what the tests
	 * wait on.
	 */
	public NSNotification signInStatus;

	public void handleSignedInStatusChanged(NSNotification notification) {
		signInStatus = notification;
	}

	public int descriptorLoadErrors;

	public void handleRequestError(NSNotification notification) {
		// Only errors whose object is a FormDescriptorsLoader count; other failed requests during
		// the offline start are ignored.
		if (notification.object() instanceof BriririxConnect.FormDescriptorsLoader) descriptorLoadErrors++;
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppTestSupport.configureConnect(context);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSignedInStatusChanged", new Class[] { NSNotification.class }),
				"SecurityManagerSignedInStatusChanged", null);
	}

	@Test
	public void wrongPasswordFailsWithTheSignInError() throws Exception {
		String email = AppTestSupport.register("Wrong", "Password");
		SecurityManager security = SecurityManager.defaultSecurityManager();

		security.signIn(email, "not-the-password");
		AppTestSupport.waitUntil(() -> signInStatus != null);

		// The error travels in the notification's userInfo under the security manager's key.
		Error error = (Error) signInStatus.userInfo().get(SecurityManager.SECURITY_MANAGER_ERROR_USER_INFO_KEY);
		assertEquals(Error.BRIRIRIX_SERVER_ERROR_SIGN_IN_FAILED, error.getCode());
		assertEquals("Wrong email or password.", error.getLocalizedErrorDescription(context));
		assertFalse(security.userIsSignedIn());
		// Both flags false means the failed attempt has ended rather than staying in progress.
		assertFalse(security.signInInProgress());
	}

	@Test
	public void withoutTheServerTheCachedUserIsSignedInOffline() throws Exception {
		String userId = AppTestSupport.signIn(AppTestSupport.register("Offline", "Hunter"), AppTestSupport.PASSWORD).getEntityId();
		// Cleared so the wait below sees only the notification from the auto sign-in.
		signInStatus = null;

		// Next start, and the server cannot be reached.
		SecurityManager.sharedInstance = null;
		// With the shared instance dropped just above, this builds a fresh manager, as on a new
		// start. Its secret is set again before the auto sign-in.
		SecurityManager security = SecurityManager.defaultSecurityManager();
		security.setSecret("test-secret");
		// Registered after the online sign-in, so only errors from the offline start are counted.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleRequestError", new Class[] { NSNotification.class }),
				"NetworkRequestHandlerErrorNotification", null);
		AppTestSupport.serverUnreachable();
		security.performAutoSignIn();
		AppTestSupport.waitUntil(() -> signInStatus != null);

		// The id equals the one from the online sign-in, although the server could not be reached.
		assertEquals(userId, security.getUser().getEntityId());
		assertTrue(security.getOffline());
		// The failed descriptor load is tried again only after a pause.
		AppTestSupport.waitUntil(() -> descriptorLoadErrors > 0);
		// The condition never holds, so this only waits out the pause. A retry within it would
		// raise the count above one.
		AppTestSupport.waitUntil(null, 1000, () -> false);
		assertEquals(1, descriptorLoadErrors);
	}
}
