/*
 * Forwards every click to ProfileActivity.onDisconnectAntClicked.
 */
package se.jalbemex.wehunt.users;

import android.view.View;

public final class ProfileClickDelegate implements View.OnClickListener {
    public ProfileClickDelegate() {}

    @Override
    public final void onClick(View view) {
        ProfileActivity.onDisconnectAntClicked(view);
    }

    /**
     * The int argument is ignored.
     */
    public ProfileClickDelegate(int i) {}
}
