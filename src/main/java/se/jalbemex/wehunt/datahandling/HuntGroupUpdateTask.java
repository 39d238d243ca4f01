/*
 * Confirm callback that, once the user confirms, calls HuntHelper.answerInvite with the group and
 * activity fixed at construction and false as the answer.
 */
package se.jalbemex.wehunt.datahandling;

import se.jalbemex.wehunt.AbstractWeHuntActivity;

public final class HuntGroupUpdateTask implements HuntHelper.ConfirmAction
{
	public final HuntGroup huntGroup;
	public final AbstractWeHuntActivity activity;

	public HuntGroupUpdateTask(HuntGroup huntGroup, AbstractWeHuntActivity activity)
	{
		this.huntGroup = huntGroup;
		this.activity = activity;
	}

	@Override
	public final void onConfirm()
	{
		HuntHelper.answerInvite(huntGroup, false, activity);
	}
}
