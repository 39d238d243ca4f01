/*
 * Replacement of wotonomy's net.wotonomy.foundation.NSSelector for this build: names a method by
 * its name and parameter types and invokes it on a target by reflection. NSNotificationCenter uses
 * it to call an observer's public handler method with the NSNotification.
 */
package net.wotonomy.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NSSelector {

	private final String name;
	private final Class<?>[] parameterTypes;

	public NSSelector(String name, Class<?>[] parameterTypes) {
		this.name = name;
		this.parameterTypes = (parameterTypes != null) ? parameterTypes.clone() : new Class<?>[0];
	}

	/**
	 * Finds the public method of that name and parameter types on the target's class (inherited
	 * ones included) and calls it. The method may belong to a class that is not public, such as
	 * an anonymous or nested observer.
	 */
	public Object invoke(Object target, Object[] parameters)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		Method method = target.getClass().getMethod(name, parameterTypes);
		method.setAccessible(true);
		return method.invoke(target, parameters);
	}

	@Override
	public String toString() {
		return "NSSelector[" + name + "]";
	}
}
