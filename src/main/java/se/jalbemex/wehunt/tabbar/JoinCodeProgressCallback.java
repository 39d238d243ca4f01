/*
 * Hides the join code spinner that TabBar.onCreateJoinCodeClicked shows once a create request
 * ends. On success it asks the owning TabBar to reload the code for its current group and logs the
 * creation.
 */
package se.jalbemex.wehunt.tabbar;

import android.view.View;
import android.widget.ProgressBar;

import org.json.JSONObject;

import se.jalbemex.wehunt.joincode.JoinCodeHandler;
import se.jalbemex.wehunt.logging.EventLogManager;

public class JoinCodeProgressCallback implements JoinCodeHandler.GenerateJoinCodeCallback {
    public final TabBar tabBar;
    public final ProgressBar loadingProgressBar;

    public JoinCodeProgressCallback(TabBar tabBar, ProgressBar loadingProgressBar) {
        this.tabBar = tabBar;
        this.loadingProgressBar = loadingProgressBar;
    }

    @Override
    public void error() {
        loadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void success(JSONObject response) {
        loadingProgressBar.setVisibility(View.GONE);
        // This reload is not forced. If a load for this group is already in flight, so that
        // joinCodeGroupId matches, updateJoinCode returns without loading again.
        tabBar.updateJoinCode(TabBar.getCurrentGroup(tabBar), false, 0);

        try {
            String joinCode = response.getString("code");

            EventLogManager.instance().logCreateJoinCode(tabBar.activity, tabBar.currentGroup.getEntityId());
        } catch (Exception ex) {
        }
    }
}
