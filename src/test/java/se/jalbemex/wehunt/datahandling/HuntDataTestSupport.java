package se.jalbemex.wehunt.datahandling;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;

import java.util.EnumSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import se.jalbemex.wehunt.WeHuntApplication;
import stubserver.StubServer;

/**
 * Test helper for the hunt-data tests: starts the app as IntroActivity does (initialisation, then a
 * guest user signs in through the server replacement) and makes a hunt area through the app's own
 * save, as the hunt-area screen does.
 */
public final class HuntDataTestSupport {

	private HuntDataTestSupport() {}

	/** Initialises the app and signs a new guest in; returns once HuntDataManager exists. */
	public static void startSignedIn() {
		StubServer.ensureStarted();
		WeHuntApplication.getContext().initializeWeHuntIfNeeded();
		waitUntil(() -> WeHuntApplication.getContext().isInitialized());
		if (!SecurityManager.defaultSecurityManager().userIsSignedIn()) {
			SecurityManager.defaultSecurityManager().autoCreateUser(UUID.randomUUID().toString());
		}
		waitUntil(() -> SecurityManager.defaultSecurityManager().userIsSignedIn());
	}

	/** Saves a new hunt area named name and makes it the active group, as picking it in the drawer does. */
	public static HuntAreaGroup createActiveHuntArea(String name) {
		HuntAreaGroup group = HuntAreaGroup.create();
		group.setName(name);
		group.setDirty(true);
		final boolean[] saved = {false};
		group.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(entity, success) -> saved[0] = true,
				(entity, error) -> { throw new AssertionError("hunt area not saved: " + error); });
		waitUntil(() -> saved[0]);
		HuntDataManager.sharedInstance().setActiveGroup(group);
		return group;
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within 20 s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
