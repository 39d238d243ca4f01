/*
 * Confirm action that, once confirmed, answers the invite for the stored hunt group with true,
 * passing the stored activity along.
 */
package se.jalbemex.wehunt.datahandling;

import se.jalbemex.wehunt.AbstractWeHuntActivity;

public final class HuntGroupCallback implements HuntHelper.ConfirmAction {

    public final HuntGroup group;

    public final AbstractWeHuntActivity activity;

    public HuntGroupCallback(HuntGroup group, AbstractWeHuntActivity activity) {
        this.group = group;
        this.activity = activity;
    }

    @Override
    public final void onConfirm() {
        // Passes true to HuntHelper.answerInvite.
        HuntHelper.answerInvite(this.group, true, this.activity);
    }
}
