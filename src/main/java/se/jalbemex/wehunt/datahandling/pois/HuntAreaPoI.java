package se.jalbemex.wehunt.datahandling.pois;

import AccessChecks.StringUtils;

import com.briririx.connect.v2.channels.HCEventsManager;

public class HuntAreaPoI extends PoI
{
	private static final long serialVersionUID = 1L;
	
	public HuntAreaPoI(HuntAreaPoIType poiType)
	{
		super();
		setPoIType(poiType);
	}

	/***
	 * Override to allow editing/removal of the Poi from map context menu.
	 * A moment may be edited by its creator or by the creator of its group.
	 * Other hunt area Pois may be edited by anyone who is a member of the group.
	 ***/
	@Override
	public boolean signedInUserIsAllowedToEdit()
	{
		if (getPoIType() instanceof MomentPoIType)
		{
			// The group is looked up twice; the null check on the first lookup guards the
			// getCreatedBy call on the second.
			return (StringUtils.isSignedInUser(getCreatedBy()) || ((HCEventsManager.sharedInstance().findMemberGroupWithId(getParentId()) != null) && StringUtils.isSignedInUser(HCEventsManager.sharedInstance().findMemberGroupWithId(getParentId()).getCreatedBy())));
		}
		else
		{
			// Any hunt area PoI other than a moment is editable whenever a member group with the
			// parent id is found; its creator is not checked.
			return HCEventsManager.sharedInstance().findMemberGroupWithId(getParentId()) != null;
		}
	}
}
