/*
 * Forwards each checked-state change of a compound button to
 * ProfileActivity.onEnergySavingToggled.
 */
package se.jalbemex.wehunt.users;

import android.widget.CompoundButton;

public final class ProfileCheckChangeDelegate implements CompoundButton.OnCheckedChangeListener {
    public ProfileCheckChangeDelegate() {}

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ProfileActivity.onEnergySavingToggled(compoundButton, isChecked);
    }

    /**
     * The int argument is ignored, so this acts like the no-argument constructor.
     */
    public ProfileCheckChangeDelegate(int i) {}
}
