/*
 * Replacement of wotonomy's net.wotonomy.foundation.NSNotificationCenter for this build: the
 * process-wide notification center. Written from the callers:
 * - addObserver(observer, selector, name, object): a null name means every name, a null object
 *   means every sender; otherwise the sender must be that same object (identity, as in Cocoa).
 *   Adding the same registration twice delivers twice.
 * - postNotification delivers synchronously on the posting thread, in registration order, to each
 *   observer whose registration matches, by calling its selector with the notification. The
 *   observer list is copied before delivery, so posting from any thread is safe and handlers may
 *   add or remove observers; an observer removed while a post is under way gets nothing more.
 * - A selector that names no public method of the observer (renamed, or not public) is skipped
 *   without a word, as the callers' comments describe ("silently stops delivery").
 * - A handler's exception is passed on to the poster (checked ones wrapped in RuntimeException).
 * - Observers are held strongly until removed.
 */
package net.wotonomy.foundation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NSNotificationCenter {

	private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();

	private final List<Registration> registrations = new ArrayList<>();

	protected NSNotificationCenter() {
	}

	public static NSNotificationCenter defaultCenter() {
		return defaultCenter;
	}

	public void addObserver(Object observer, NSSelector selector, String name, Object object) {
		if (observer == null || selector == null) {
			throw new IllegalArgumentException("observer and selector must not be null");
		}
		synchronized (registrations) {
			registrations.add(new Registration(observer, selector, name, object));
		}
	}

	/**
	 * Removes every registration of the observer.
	 */
	public void removeObserver(Object observer) {
		removeObserver(observer, null, null);
	}

	/**
	 * Removes the observer's registrations for that name (null: any name) and that sender (null:
	 * any sender).
	 */
	public void removeObserver(Object observer, String name, Object object) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--) {
				Registration registration = registrations.get(i);
				if (registration.observer == observer
						&& (name == null || name.equals(registration.name))
						&& (object == null || object == registration.object)) {
					registration.removed = true;
					registrations.remove(i);
				}
			}
		}
	}

	public void postNotification(String name, Object object) {
		postNotification(new NSNotification(name, object));
	}

	public void postNotification(String name, Object object, Map<String, ?> userInfo) {
		postNotification(new NSNotification(name, object, userInfo));
	}

	public void postNotification(NSNotification notification) {
		List<Registration> matching = new ArrayList<>();
		synchronized (registrations) {
			for (Registration registration : registrations) {
				if (registration.matches(notification)) {
					matching.add(registration);
				}
			}
		}
		Object[] parameters = new Object[] { notification };
		for (Registration registration : matching) {
			if (registration.removed) {
				continue;
			}
			try {
				registration.selector.invoke(registration.observer, parameters);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			} catch (NoSuchMethodException e) {
				// No such public handler: this observer gets nothing.
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static final class Registration {
		final Object observer;
		final NSSelector selector;
		final String name;
		final Object object;
		volatile boolean removed;

		Registration(Object observer, NSSelector selector, String name, Object object) {
			this.observer = observer;
			this.selector = selector;
			this.name = name;
			this.object = object;
		}

		boolean matches(NSNotification notification) {
			return (name == null || name.equals(notification.name()))
					&& (object == null || object == notification.object());
		}
	}
}
