/*
 * Replacement of wotonomy's net.wotonomy.foundation.NSNotification for this build: a notification
 * with a name, a sender object and an optional user info map, as NSNotificationCenter delivers it.
 * Written from the callers: userInfo() is read as a HashMap and userInfoMap() as a Map.
 */
package net.wotonomy.foundation;

import java.util.HashMap;
import java.util.Map;

public class NSNotification {

	private final String name;
	private final Object object;
	private final HashMap<String, Object> userInfo;

	public NSNotification(String name, Object object) {
		this(name, object, null);
	}

	/**
	 * The user info is copied, so later changes to the caller's map do not reach observers.
	 */
	public NSNotification(String name, Object object, Map<String, ?> userInfo) {
		this.name = name;
		this.object = object;
		this.userInfo = (userInfo != null) ? new HashMap<String, Object>(userInfo) : null;
	}

	public String name() {
		return name;
	}

	public Object object() {
		return object;
	}

	/**
	 * Null when the notification was posted without user info.
	 */
	public HashMap<String, Object> userInfo() {
		return userInfo;
	}

	public Map<String, Object> userInfoMap() {
		return userInfo;
	}

	@Override
	public String toString() {
		return "NSNotification[name=" + name + ", object=" + object + ", userInfo=" + userInfo + "]";
	}
}
