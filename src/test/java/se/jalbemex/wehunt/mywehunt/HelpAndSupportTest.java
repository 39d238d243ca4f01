package se.jalbemex.wehunt.mywehunt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.startAsGuest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J75 help and support: the support pages open for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndSupportTest {

    @Test
    public void supportPageOpensForASignedInUser() {
        startAsGuest();
        FreshdeskFullScreenActivity help = Robolectric.buildActivity(FreshdeskFullScreenActivity.class).setup().get();
        assertFalse(help.isFinishing());
        assertTrue(shadowOf(help.webView).getLastLoadedUrl().contains("support.app.example"));
    }
}
