package com.briririx.connect.groups;

/**
 * It is necessary to know who invited a user to the group and the group they've been invited to.
 */
public class GroupInvite {

	/*
	 * Instance variables.
	 */
	public Group group;
	public String inviterUserId;
	
	/**
	 * Equality uses the group and the inviter id. Both must be non-null or equals and hashCode
	 * throw NullPointerException. hashCode sums the two hashes to stay consistent with equals.
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof GroupInvite)) {
			return false;
		}
		
		GroupInvite invite = (GroupInvite)object;
		return getGroup().equals(invite.getGroup()) && getInviterUserId().equals(invite.getInviterUserId());
	}

	
	public Group getGroup() {
		return group;
	}

	
	public String getInviterUserId() {
		return inviterUserId;
	}

	@Override
	public int hashCode() {
		int hash = getGroup().hashCode();
		hash = hash + getInviterUserId().hashCode();
		return hash;
	}

	
	public void setGroup(Group group) {
		this.group = group;
	}

	
	public void setInviterUserId(String inviterUserId) {
		this.inviterUserId = inviterUserId;
	}
}
