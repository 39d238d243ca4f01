/*
 * Two tests of the Danish hunting-seasons screen: a signed-in user's WebView loads the seasons
 * page, and after a pause, stop and restart the activity still holds the same WebView instance.
 */
package se.jalbemex.wehunt.dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.jalbemex.wehunt.AppTestSupport;

/** Danish hunting seasons page (no caller in the app: started directly). */
@RunWith(RobolectricTestRunner.class)
public class JagtTabelFullScreenActivityTest {

	@Test
	public void signedInUserSeesTheSeasonTable() {
		AppTestSupport.startSignedIn("Ida");

		JagtTabelFullScreenActivity activity = Robolectric.buildActivity(JagtTabelFullScreenActivity.class).setup().get();

		// The WebView shadow records the last URL given to loadUrl.
		assertEquals("https://www.jaegerforbundet.dk/jagt/regler-og-sikkerhed/jagttider/", shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void theTableIsResumedWhenTheUserComesBack() {
		AppTestSupport.startSignedIn("Ida");
		// The controller is kept so the test can drive the lifecycle afterwards.
		ActivityController<JagtTabelFullScreenActivity> screen = Robolectric.buildActivity(JagtTabelFullScreenActivity.class).setup();
		WebView table = screen.get().webView;

		// onPause pauses the WebView and its timers; coming back must resume that same WebView
		screen.pause().stop().restart().start().resume();
		// assertSame checks it is the very same object, not just an equal one.
		assertSame(table, screen.get().webView);
	}
}
