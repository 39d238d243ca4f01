/*
 * Runs the user search screen. The static launcher stores shared selection state in
 * FindUsersState, then starts the activity with the title and search options as extras. The caller
 * later reads the chosen users from the entity cache. The activity itself only sets its title.
 * FindUsersFragment reads the disableSearch extra and the same shared state to do the search.
 */
package se.jalbemex.wehunt.users;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.briririx.connect.v2.HCUser;

import java.util.List;

import javax.annotation.Nullable;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.utils.HCEntityCache;

/**
 * An activity for starting the user search.
 * 
 */
public class FindUsersActivity extends AbstractWeHuntActivity {

	public static void startActivityForResult(Activity activityToStartFor, String title, int requestCode, boolean disableSearch, @Nullable String invitationUrl, @Nullable List<HCUser> existingUsers, @Nullable HuntAreaGroup huntAreaGroup) {
		// Non-null lists and groups are stored in static FindUsersState before the intent is sent,
		// because the fragment reads them from there. A null argument leaves any value stored by
		// an earlier launch in place.
		if (existingUsers != null) {
			FindUsersFragment.FindUsersState.setExistingUsers(existingUsers);
		}
		if (huntAreaGroup != null) {
			FindUsersFragment.FindUsersState.setHuntAreaGroup(huntAreaGroup);
		}
		Intent intent = new Intent(activityToStartFor, FindUsersActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("disableSearch", disableSearch);
		intent.putExtra("inviteUrl", invitationUrl);
		activityToStartFor.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing after the default back handling means a caller that returns via back finds no
		// cached selection under the shared key.
		HCEntityCache.instance().clearCacheByKey(FindUsersFragment.CACHE_KEY_FINDUSERS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_single_fragment);
		Intent i = getIntent();
		if (i != null) {
			// A missing intent or a missing title extra falls back to the default find-users
			// title.
			if (i.getStringExtra("title") != null) {

				getSupportActionBar().setTitle(i.getStringExtra("title"));
			} else {
				getSupportActionBar().setTitle(R.string.title_find_users);
			}
		} else {
			getSupportActionBar().setTitle(R.string.title_find_users);
		}
	}
}
