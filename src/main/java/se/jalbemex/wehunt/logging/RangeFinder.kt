/*
 * Carries an on/off value overriding SwitchEvent's on, with null passed to its constructor.
 */
package se.jalbemex.wehunt.logging

data class RangeFinder(override val on: Boolean) : SwitchEvent(null)
