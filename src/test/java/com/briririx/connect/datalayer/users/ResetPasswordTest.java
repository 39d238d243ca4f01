/*
 * Runs the password reset request handler under Robolectric against the backend that
 * AppTestSupport configures. Reset acts as its own delegate and records the status and error. The
 * reset helper starts the request and waits for finished, so each test asserts on a completed
 * request.
 */
package com.briririx.connect.datalayer.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import se.jalbemex.wehunt.AppTestSupport;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reset request reaches the server (users/pwdreset); without the server the handler reports an error. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

	/** The handler as the reset screen starts it, keeping the server's status. */
	public static class Reset extends ResetPasswordRequestHandler implements NetworkRequestHandler.NetworkRequestHandlerDelegate {
		public boolean finished;
		public Error error;
		public int status;

		public Reset(String email) {
			// The null delegate is replaced by the object itself just below.
			super(email, null);
			setDelegate(this);
		}

		@Override
		public void doWork() {
			super.doWork();
			// Read after the parent's work, so it holds the server's status for this request.
			status = mResultStatus;
		}

		@Override
		public void doOnProgressUpdate(NetworkRequestHandler handler, Float... progress) {}

		@Override
		public void doOnExecutionFinished(NetworkRequestHandler handler, Error error) {
			this.error = error;
			// Set last, after the error, since the wait in reset ends as soon as this turns true.
			finished = true;
		}
	}

	@Before
	public void setUp() {
		AppTestSupport.configureConnect(RuntimeEnvironment.getApplication());
	}

	private Reset reset(String email) {
		Reset reset = new Reset(email);
		reset.asyncExecute();
		AppTestSupport.waitUntil(() -> reset.finished);
		return reset;
	}

	@Test
	public void resetOfAnAccountsEmailReachesTheServer() throws Exception {
		Reset known = reset(AppTestSupport.register("Reset", "Hunter"));
		assertNull(known.error);
		assertEquals(200, known.status);
	}

	@Test
	public void resetOfAnUnknownEmailReportsAnErrorAndKeepsTheUserSignedIn() throws Exception {
		AppTestSupport.signIn(AppTestSupport.register("Kept", "Hunter"));

		Reset unknown = reset("nobody." + AppTestSupport.newEmail());
		assertNotNull(unknown.error);
		// Gives a sign-out the chance to happen before the assertion below, which fails if one
		// did.
		AppTestSupport.waitUntil(null, 3000, () -> !SecurityManager.defaultSecurityManager().userIsSignedIn());
		assertTrue(SecurityManager.defaultSecurityManager().userIsSignedIn());
	}

	@Test
	public void resetWithoutTheServerReportsAnError() {
		AppTestSupport.serverUnreachable();

		Reset reset = reset("someone@example.com");
		assertNotNull(reset.error);
		// An unreachable server yields the unknown-error code rather than a code sent by the
		// server.
		assertEquals(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR, reset.error.getCode());
	}
}
