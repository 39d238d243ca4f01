package se.jalbemex.wehunt.handlehuntarea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.briririx.connect.errorhandling.Error;

import com.briririx.connect.v2.HCFunction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Subscription;
import stubserver.StubServer;

/**
 * Test helper of the hunt-area, hunt and calendar tests: starts the app as IntroActivity does,
 * registers users at the server replacement (as RegisterUserActivity does) and signs one in.
 */
public final class HuntTestSupport {

	public static final String PASSWORD = "secret-pw-1";

	private HuntTestSupport() {}

	/** Starts the app (guest sign-in first, as on a first start), then signs a newly registered user in. */
	public static User startSignedIn(String firstName) throws Exception {
		WeHuntApplication app = (WeHuntApplication) RuntimeEnvironment.getApplication();
		StubServer.ensureStarted();
		app.initializeWeHuntIfNeeded();
		waitUntil(app::isInitialized);
		SecurityManager security = SecurityManager.defaultSecurityManager();
		waitUntil(security::userIsSignedIn);
		String email = register(firstName, "Hunter");
		signIn(email);
		return security.getUser();
	}

	public static void signIn(String email) {
		SecurityManager security = SecurityManager.defaultSecurityManager();
		// the start signs the last user in again first
		waitUntil(() -> !security.signInInProgress());
		security.signIn(email, PASSWORD);
		waitUntil(() -> security.userIsSignedIn() && !security.signInInProgress()
				&& email.equals(security.getUser().getEmail()));
	}

	/** Registers a user and returns the e-mail address. */
	public static String register(String firstName, String lastName) throws Exception {
		User user = new User();
		String email = firstName.toLowerCase() + "." + System.nanoTime() + "@users.example";
		user.setEmail(email);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setPassword(PASSWORD);
		user.setNewPassword(PASSWORD);
		new User.SaveUserRequestHandler(user, null).execute();
		return email;
	}

	/** The groups of the signed-in user with this descriptor name, as the server lists them. */
	public static List<HCGroup> memberGroups(String descriptorName) {
		String descriptor = BriririxConnect.instance().getGroupDescriptorByName(descriptorName).getGroupDescriptorId();
		List<HCGroup> found = new ArrayList<>();
		boolean[] done = {false};
		HCGroup.loadMemberGroupsForUserIdAndGroupDescriptorId(SecurityManager.defaultSecurityManager().getUser().getEntityId(), descriptor,
				EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(userId, groups, loadMore, more) -> {
					found.addAll(groups);
					done[0] = !loadMore;
				},
				(userId, error) -> done[0] = true);
		waitUntil(() -> done[0]);
		return found;
	}

	/** Saves a new hunt area as EditHuntAreaActivity does and waits until the app's hunt data has it. */
	public static HuntAreaGroup createArea(String name) {
		HuntAreaGroup area = HuntAreaGroup.create();
		area.setName(name);
		area.setDirty(true);
		save(area);
		waitUntil(() -> HuntDataManager.sharedInstance().getHuntAreaGroupWithId(area.getEntityId()) != null);
		return HuntDataManager.sharedInstance().getHuntAreaGroupWithId(area.getEntityId());
	}

	/** Saves a new hunt in the area as EditHuntActivity does and waits until the app's hunt data has it. */
	public static HuntGroup createHunt(HuntAreaGroup area, String name, Date start) {
		HuntGroup hunt = HuntGroup.create();
		hunt.setStarted(false);
		hunt.setPaused(false);
		hunt.setFinished(false);
		hunt.setStartDate(start);
		hunt.setEndDate(new Date(start.getTime() + 3600 * 1000));
		hunt.setHuntLeaderUserId(SecurityManager.defaultSecurityManager().getUser().getEntityId());
		hunt.setHuntAreaGroupId(area.getEntityId());
		hunt.setName(name);
		save(hunt);
		waitUntil(() -> HuntDataManager.sharedInstance().getHuntGroupWithId(hunt.getEntityId()) != null);
		return HuntDataManager.sharedInstance().getHuntGroupWithId(hunt.getEntityId());
	}

	static void save(HCEntity entity) {
		boolean[] done = {false};
		Error[] failure = {null};
		entity.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(e, success) -> done[0] = true, (e, error) -> {
					failure[0] = error;
					done[0] = true;
				});
		waitUntil(() -> done[0]);
		if (failure[0] != null) throw new AssertionError("save failed: " + failure[0].getCode());
	}

	/** The meta-data object (hunt or hunt area data) of the group as the server has it now. */
	public static JSONObject serverMetaData(String groupId) throws Exception {
		String[] result = {null};
		boolean[] done = {false};
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("groupIds", new JSONArray().put(groupId).toString());
		HCFunction.executeFunctionWithName("loadgroupobjects2", parameters, new HCFunction.FunctionDelegate() {
			@Override
			public void functionExecutionSuccessful(String functionName, byte[] data) {
				result[0] = new String(data, StandardCharsets.UTF_8);
				done[0] = true;
			}

			@Override
			public void functionExecutionError(Error error) {
				done[0] = true;
			}
		});
		waitUntil(() -> done[0]);
		return new JSONObject(result[0]).getJSONArray("entities").getJSONObject(0);
	}

	/** Gives the signed-in user a running Pro subscription, as the subscription objects of a verified purchase do. */
	public static void grantPro() {
		Subscription pro = new Subscription();
		pro.setSubscriptionType(Subscription.SubscriptionType.PRO.getValue());
		pro.setSubscriptionWeight(Subscription.SubscriptionType.PRO.defaultWeight());
		pro.setSubscriptionExpires(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
		pro.setSubscriptionAutoRenews(false);
		SubscriptionManager.setCurrentSubscriptionOf(SubscriptionManager.instance(), pro);
	}

	public static Date daysFromNow(int days) {
		return new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000);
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

	/** An activity to start screens from, as the screens that call static startActivity helpers are. */
	public static Activity caller() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Answers the activity that `from` started for a result, as that screen would. */
	public static Intent answer(Activity from, int resultCode, Intent data) {
		ShadowActivity shadow = shadowOf(from);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(started.intent, resultCode, data);
		return started.intent;
	}
}
