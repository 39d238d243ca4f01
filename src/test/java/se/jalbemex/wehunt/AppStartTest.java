/*
 * Follows the app's start from the launcher intent, one activity at a time. It gives each screen a
 * second of main-looper time, lists its visible texts, renders it to a bitmap, and then waits for
 * the next activity the screen starts, building that one from the started intent. The run must end
 * at WeHuntActivity holding the map fragment, after IntroActivity alone.
 */
package se.jalbemex.wehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import se.jalbemex.wehunt.map.WehuntMapFragment;

/** The start from the launcher: follows each activity started, prints each screen's texts and saves a PNG under target/start/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * Caps the walk at six screens so an app that kept starting activities cannot loop forever; a
     * longer chain fails the final check instead.
     */
    static final int MAX_SCREENS = 6;
    /**
     * How long each screen may take to start the next before it counts as the last one.
     */
    static final long WAIT_MS = 8000;

    @Test
    public void startsFromTheLauncherAsGuestToTheMap() throws Exception {
        List<String> reached = new ArrayList<>();
        Activity activity = AppTestSupport.startIntro().get();
        for (int screen = 1; screen <= MAX_SCREENS; screen++) {
            reached.add(activity.getClass().getSimpleName());
            // With a null description and a condition that is never true, waitUntil runs the
            // looper for the full 1000 ms and then returns without failing.
            AppTestSupport.waitUntil(null, 1000, () -> false); // the first second of the screen
            show(screen, activity);
            // Null means no further activity was started within WAIT_MS, so this screen ends the
            // walk.
            Intent intent = AppTestSupport.waitForNextActivity(activity, WAIT_MS);
            if (intent == null) break;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The next screen is built and brought up to resumed with the exact intent the
            // previous one started.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
        }
        // The whole chain must match, so an extra screen or a missing one fails.
        assertEquals("IntroActivity -> WeHuntActivity", String.join(" -> ", reached));
        // The last screen reached must hold the WehuntMapFragment in its map container.
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.wehunt_map_fragment) instanceof WehuntMapFragment);
    }

    static void show(int screen, Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("[start] screen " + screen + ": " + activity.getClass().getName());
        for (String t : texts) System.out.println("    " + t);
        // Before layout the decor can measure 0, and Bitmap.createBitmap rejects a zero size, so
        // 480 by 800 is used instead.
        int w = decor.getWidth() > 0 ? decor.getWidth() : 480, h = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the directory the tests run from; mkdirs leaves an existing directory as it
        // is.
        File dir = new File(System.getProperty("user.dir"), "target/start");
        dir.mkdirs();
        // Screen 1 of IntroActivity gives 01-IntroActivity.png, and the zero padding keeps the
        // files sorted by screen.
        File png = new File(dir, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    (picture: " + png + ")");
    }

    static void collectTexts(View v, List<String> out) {
        // isShown is false for any view inside a hidden parent as well, so whole hidden subtrees
        // are skipped.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Only texts that are not blank are kept, and they are kept trimmed.
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Depth-first, so texts come out in the order of the view tree.
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }
}
