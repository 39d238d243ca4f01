/*
 * Forwards every click on its view, with that view, to a static click handler in ProfileActivity.
 */
package se.jalbemex.wehunt.users;

import android.view.View;

public final class ProfileSecondClickDelegate implements View.OnClickListener {
    public ProfileSecondClickDelegate() {}

    @Override
    public final void onClick(View view) {
        ProfileActivity.onGarminStoreClicked(view);
    }

    /**
     * The int argument is ignored; this behaves like the other constructor.
     */
    public ProfileSecondClickDelegate(int i) {}
}
