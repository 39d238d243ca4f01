/*
 * Stateless View listener that passes the clicked view to a static ProfileActivity method, so
 * every instance acts alike.
 */
package se.jalbemex.wehunt.users;

import android.view.View;

// Forwards view clicks to ProfileActivity.
public final class ProfileClickListener implements View.OnClickListener {
    public ProfileClickListener() {}

    @Override
    public final void onClick(View view) {
        ProfileActivity.onOneSignalSetupClicked(view);
    }

    public ProfileClickListener(int i) {}
}
