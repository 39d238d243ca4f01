package com.briririx.connect.groups;

import java.io.Serializable;

/**
 * Used to represent the type of group available.
 * What this actually means must be known previously by the client and/or server and 
 * is completely application dependent.
 */
public class GroupDescriptor implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Taken from the id attribute of a groupdescriptor element; null when the attribute is absent.
	 */
	private String mGroupDescriptorId;
	private String mName;
	/**
	 * Defaults to false. The parser sets it true only when the requiresinvite text is "true",
	 * ignoring case.
	 */
	private boolean mRequiresInvite;

	/**
	 * Returns the identifier for the type of group.
	 * @return Group descriptor identifier.
	 */
	public String getGroupDescriptorId() {
		return mGroupDescriptorId;
	}
	

	/**
	 * Sets the identifier for the type of group.
	 * @param groupDescriptorId Group descriptor identifier.
	 */
	public void setGroupDescriptorId(String groupDescriptorId) {
		mGroupDescriptorId = groupDescriptorId;
	}

	
	/**
	 * Returns the name of the group descriptor.
	 * @return Name or null if not set. 
	 */
	public String getName() {
		return mName;
	}

	
	/**
	 * Sets the name of the group descriptor.
	 * @param name Name of group descriptor to set.
	 */
	public void setName(String name) {
		mName = name;
	}
	

	/**
	 * Returns true if an invite from a member of the group is required to join the group.
	 * @return True if you need an invite from a member of the group.
	 */
	public boolean isRequiresInvite() {
		return mRequiresInvite;
	}
	

	/**
	 * Sets if an invite is required from a current member of the group to join.
	 * @param requiresInvite True if an invite is required from a current member of the group to join.
	 */
	public void setRequiresInvite(boolean requiresInvite) {
		mRequiresInvite = requiresInvite;
	}
}
