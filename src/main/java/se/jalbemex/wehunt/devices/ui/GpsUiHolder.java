/*
 * An empty final class with no fields, methods or state.
 */
package se.jalbemex.wehunt.devices.ui;

public final class GpsUiHolder {
}
