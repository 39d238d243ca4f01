package com.briririx.connect.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briririx.connect.BriririxConnect;
import se.jalbemex.wehunt.AppTestSupport;
import com.briririx.connect.errorhandling.Error;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules sign-in rests on: the server's error answers become errors with their texts, a wrong
 * password signs nobody in, and without the server the last signed-in user is signed in offline.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

	public NSNotification signInStatus;

	public void handleSignedInStatusChanged(NSNotification notification) {
		signInStatus = notification;
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppTestSupport.configureConnect(context);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSignedInStatusChanged", new Class[] { NSNotification.class }),
				"SecurityManagerSignedInStatusChanged", null);
	}

	@After
	public void tearDown() {
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	private SecurityManager.AutoCreateUserRequestHandler newGuest() throws Exception {
		SecurityManager.AutoCreateUserRequestHandler guest = new SecurityManager.AutoCreateUserRequestHandler("key-" + System.nanoTime(), null);
		guest.execute();
		return guest;
	}

	@Test
	public void wrongPasswordFailsWithTheSignInError() throws Exception {
		String email = newGuest().getUser().getEmail();
		SecurityManager security = SecurityManager.defaultSecurityManager();

		security.signIn(email, "not-the-password");
		AppTestSupport.waitUntil(() -> signInStatus != null);

		Error error = (Error) signInStatus.userInfo().get(SecurityManager.SECURITY_MANAGER_ERROR_USER_INFO_KEY);
		assertNotNull(error);
		assertEquals(Error.BRIRIRIX_SERVER_ERROR_SIGN_IN_FAILED, error.getCode());
		assertEquals("Wrong email or password.", error.getLocalizedErrorDescription(context));
		assertFalse(security.userIsSignedIn());
		assertFalse(security.signInInProgress());
	}

	@Test
	public void withoutTheServerTheCachedUserIsSignedInOffline() throws Exception {
		SecurityManager.AutoCreateUserRequestHandler guest = newGuest();
		SecurityManager.defaultSecurityManager().signIn(guest.getUser().getEmail(), guest.getUser().getPassword());
		AppTestSupport.waitUntil(() -> signInStatus != null);
		signInStatus = null;

		// Next start, and the server cannot be reached.
		SecurityManager.sharedInstance = null;
		SecurityManager security = SecurityManager.defaultSecurityManager();
		security.setSecret("test-secret");
		BriririxConnect.instance().setDevServerHost("localhost:9");
		BriririxConnect.instance().setMode(BriririxConnect.BriririxConnectMode.DevKompazzConnectMode);
		security.performAutoSignIn();
		AppTestSupport.waitUntil(() -> signInStatus != null);

		assertEquals(guest.getUser().getEntityId(), security.getUser().getEntityId());
		assertTrue(security.getOffline());
	}
}
