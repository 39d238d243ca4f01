package se.jalbemex.wehunt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.startup.InitializationProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app from its launcher activity (IntroActivity, through WeHuntApplication as the
 * manifest declares it) with the server replacement running, follows each activity that a screen starts,
 * prints the visible texts of each screen and saves a PNG of it under target/start/.
 * While the app's own start classes are out of the build it reports how far it got.
 */
@RunWith(AppStartTest.StartRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    static final String APPLICATION = "se.jalbemex.wehunt.WeHuntApplication";
    static final String LAUNCHER = "se.jalbemex.wehunt.intro.IntroActivity";
    static final int MAX_SCREENS = 6;
    static final long WAIT_MS = 8000;

    /** Runs the start with the manifest's application class when it is in the build, else with a plain one. */
    public static class StartRunner extends RobolectricTestRunner {
        public StartRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected List<FrameworkMethod> computeTestMethods() {
            List<FrameworkMethod> out = new ArrayList<>();
            for (FrameworkMethod m : super.computeTestMethods())
                if (m.getName().equals(inBuild(APPLICATION) ? "startsFromTheLauncher" : "startsWithoutTheAppClass")) out.add(m);
            return out;
        }
    }

    /** Stands for the app's application class while that is out of the build. */
    public static class PlainApplication extends Application {
    }

    static boolean inBuild(String name) {
        try {
            Class.forName(name, false, AppStartTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Test
    public void startsFromTheLauncher() throws Exception {
        start();
    }

    @Test
    @Config(application = PlainApplication.class)
    public void startsWithoutTheAppClass() throws Exception {
        start();
    }

    void start() throws Exception {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());
        // Robolectric creates no content providers: androidx.startup's (ProcessLifecycleOwner) as the manifest has it
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        if (!inBuild(APPLICATION) || !inBuild(LAUNCHER)) {
            System.out.println("[start] stopped before the launcher: " + (inBuild(APPLICATION) ? "" : APPLICATION + " ")
                    + (inBuild(LAUNCHER) ? "" : LAUNCHER + " ") + "not in the build yet");
            return;
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertTrue("the manifest names a launcher activity", intent != null);
        List<String> reached = new ArrayList<>();
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            reached.add(cls.getSimpleName());
            intent = waitForNextActivity(activity);
            show(screen, activity);
        }
        System.out.println("[start] screens reached: " + String.join(" -> ", reached));
        assertTrue(reached.get(0).equals("IntroActivity"));
    }

    /** Lets the main looper run (real time passes for the server's answers) until the activity starts another. */
    static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    static void startServer() {
        try {
            Class.forName("stubserver.StubServer").getMethod("ensureStarted").invoke(null);
            System.out.println("[start] server replacement started");
        } catch (ClassNotFoundException e) {
            System.out.println("[start] no server replacement in the build yet");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void show(int screen, Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("[start] screen " + screen + ": " + activity.getClass().getName());
        for (String t : texts) System.out.println("    " + t);
        int w = decor.getWidth() > 0 ? decor.getWidth() : 480, h = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("user.dir"), "target/start");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    (picture: " + png + ")");
    }

    static void collectTexts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }
}
