package se.jalbemex.wehunt.joincode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.channels.HCEventsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.intro.IntroActivity;
import se.jalbemex.wehunt.links.DynamicLinkManager;
import se.jalbemex.wehunt.tabbar.TabBar;

/**
 * J23 (create and share): the creator of a hunt area without a join code, whose password holds an
 * å, creates one from the members tab of the tab bar and shares it by SMS. J61 and J23 (claim): the link of a join code
 * brings a second user into the area.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBarJoinCodeTest {

	@Test
	public void creatorCreatesAJoinCodeInTheMembersTabAndSharesItBySms() {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		String email = AppTestSupport.newEmail();
		AppTestSupport.register(email, "Åsa", "Ek", "skåpet-9");
		AppTestSupport.signIn(email, "skåpet-9");
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("Åsen");
		TabBar tabBar = main.tabBar;
		waitUntil("tab bar shows the area", () -> tabBar.currentGroup != null && area.getEntityId().equals(tabBar.currentGroup.getEntityId()));

		tabBar.membersTabButton.performClick();
		waitUntil("create button offered", () -> tabBar.inviteButton.getVisibility() == View.VISIBLE);
		tabBar.inviteButton.performClick();
		TextView code = tabBar.membersPanel.findViewById(R.id.tab_bar_members_joincode_joincode);
		waitUntil("code shown", () -> code.getVisibility() == View.VISIBLE && code.getText().length() > 0);

		ResolveInfo sms = new ResolveInfo();
		sms.activityInfo = new ActivityInfo();
		sms.activityInfo.packageName = "sms.app";
		sms.activityInfo.name = "Compose";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);
		tabBar.joinCodeButton.performClick();
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertTrue(sent.getStringExtra("sms_body").contains(code.getText().toString()));
	}

	/**
	 * J61, J23 (claim): a second user, launched from the link of the creator's join code, joins the
	 * area, which then shows as the active group; the link of an unknown code is rejected.
	 */
	@Test
	public void launchedFromAJoinLinkASecondUserJoinsTheAreaAndSeesItActive() throws Exception {
		AppTestSupport.startSignedIn("Erik");
		HuntAreaGroup area = AppTestSupport.createArea("South");
		JSONObject[] joinCode = {null};
		JoinCodeHandler.createJoinCode(area.getEntityId(), null, new JoinCodeHandler.GenerateJoinCodeCallback() {
			public void success(JSONObject json) { joinCode[0] = json; }
			public void error() { }
		});
		waitUntil("join code created", () -> joinCode[0] != null);
		SecurityManager.defaultSecurityManager().signOutCurrentUser();
		waitUntil("signed out", () -> !SecurityManager.defaultSecurityManager().userIsSignedIn());
		AppTestSupport.signIn(AppTestSupport.register("Bo", "Hunter"));
		waitUntil("Bo's groups loaded", () -> HCEventsManager.sharedInstance().memberGroupsLoaded());

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(joinCode[0].getString("link")));
		ResolveInfo target = AppTestSupport.app().getPackageManager().resolveActivity(link, 0);
		assertEquals(IntroActivity.class.getName(), target.activityInfo.name);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, link.setClassName(AppTestSupport.app(), target.activityInfo.name)).setup().get();
		WeHuntActivity main = Robolectric.buildActivity(WeHuntActivity.class, AppTestSupport.waitForNextActivity(intro, AppTestSupport.WAIT_MS)).setup().get();
		Intent join = AppTestSupport.waitForNextActivity(main, AppTestSupport.WAIT_MS);
		assertEquals(joinCode[0].getString("code"), join.getStringExtra("code"));
		JoinCodeActivity screen = Robolectric.buildActivity(JoinCodeActivity.class, join).setup().get();
		waitUntil("code claimed", screen::isFinishing);
		waitUntil("joined area active", () -> HuntDataManager.sharedInstance().getActiveGroup() != null
				&& area.getEntityId().equals(HuntDataManager.sharedInstance().getActiveGroup().getEntityId()));

		// a link with a code that the server does not know opens the join code screen, which rejects it
		DynamicLinkManager.sharedInstance().registerLink(Uri.parse("https://link.backend.example/join/ZZ9999"));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(JoinCodeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("ZZ9999", started.getStringExtra("code"));
		JoinCodeActivity unknown = Robolectric.buildActivity(JoinCodeActivity.class, started).setup().get();
		String invalid = unknown.getString(R.string.join_code_invalid);
		// JoinCodeHandler shows an androidx AlertDialog, which ShadowAlertDialog does not track
		waitUntil("the unknown code is rejected", 8000, () -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			TextView title = latest == null || !latest.isShowing() ? null : latest.findViewById(androidx.appcompat.R.id.alertTitle);
			return title != null && invalid.equals(title.getText().toString());
		});
	}
}
