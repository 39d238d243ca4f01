/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package se.jalbemex.wehunt.devices;

public final class EmptyDevicesHolder {}
