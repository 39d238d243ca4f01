package se.jalbemex.wehunt.joincode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.tabbar.TabBar;

/**
 * J23 (create and share): the creator of a hunt area without a join code creates one from the
 * members tab of the tab bar and shares it by SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBarJoinCodeTest {

	@Test
	public void creatorCreatesAJoinCodeInTheMembersTabAndSharesItBySms() {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("North");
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

	/** J23 for a hunter whose password holds an å: the join-code helper takes the credentials as the app sends them. */
	@Test
	public void hunterWithAnAWithRingInThePasswordCreatesAJoinCode() {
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
	}
}
