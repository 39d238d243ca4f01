package se.jalbemex.wehunt.dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.briririx.connect.security.SecurityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.handlehuntarea.HuntTestSupport;

/** J79 Danish hunting seasons page (no caller in the app: started directly). */
@RunWith(RobolectricTestRunner.class)
public class JagtTabelFullScreenActivityTest {

	@Test
	public void signedInUserSeesTheSeasonTable() throws Exception {
		HuntTestSupport.startSignedIn("Ida");

		JagtTabelFullScreenActivity activity = Robolectric.buildActivity(JagtTabelFullScreenActivity.class).setup().get();

		assertEquals("https://www.jaegerforbundet.dk/jagt/regler-og-sikkerhed/jagttider/", shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void withoutASignedInUserThePageCloses() throws Exception {
		HuntTestSupport.startSignedIn("Jens");
		SecurityManager.defaultSecurityManager().signOutCurrentUser();
		HuntTestSupport.waitUntil(() -> !SecurityManager.defaultSecurityManager().userIsSignedIn());

		JagtTabelFullScreenActivity activity = Robolectric.buildActivity(JagtTabelFullScreenActivity.class).setup().get();

		assertTrue(activity.isFinishing());
	}
}
