/*
 * Lists the four dog panel button kinds; getAllTypes returns a new array of them in declaration
 * order.
 */
package se.jalbemex.wehunt.map.dogpanel;

public enum ButtonType {
	COMMAND,
	TRAIL_LENGTH,
	RESET_TRAIL,
	INTERVAL;

	static public ButtonType[] getAllTypes() {
		return new ButtonType[] {COMMAND, TRAIL_LENGTH, RESET_TRAIL, INTERVAL };
	}
}
