/*
 * Declares an empty final class with no members or behavior.
 */
package se.jalbemex.wehunt.devices;

public final class EmptyDevicesHolder2 {}
