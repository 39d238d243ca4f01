/*
 * Reads the entity id of the default security manager's current user.
 */
package com.briririx.lmmap;

public final class CurrentUserIds {

	public static String currentUserEntityId() {
		return com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser().getEntityId();
	}

}
