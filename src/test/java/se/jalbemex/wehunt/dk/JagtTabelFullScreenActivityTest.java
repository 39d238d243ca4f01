package se.jalbemex.wehunt.dk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.AppTestSupport;

/** J79 Danish hunting seasons page (no caller in the app: started directly). */
@RunWith(RobolectricTestRunner.class)
public class JagtTabelFullScreenActivityTest {

	@Test
	public void signedInUserSeesTheSeasonTable() {
		AppTestSupport.startSignedIn("Ida");

		JagtTabelFullScreenActivity activity = Robolectric.buildActivity(JagtTabelFullScreenActivity.class).setup().get();

		assertEquals("https://www.jaegerforbundet.dk/jagt/regler-og-sikkerhed/jagttider/", shadowOf(activity.webView).getLastLoadedUrl());
	}
}
