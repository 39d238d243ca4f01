/*
 * Forwards each checked-state change to ProfileActivity.onExperimentalToggled with the button and
 * its new state.
 */
package se.jalbemex.wehunt.users;

import android.widget.CompoundButton;

public final class ProfileSecondCheckChangeDelegate implements CompoundButton.OnCheckedChangeListener {
    public ProfileSecondCheckChangeDelegate() {}

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ProfileActivity.onExperimentalToggled(compoundButton, isChecked);
    }

    /**
     * The int argument is ignored; this behaves like the other constructor.
     */
    public ProfileSecondCheckChangeDelegate(int i) {}
}
