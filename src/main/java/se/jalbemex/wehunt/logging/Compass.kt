/*
 * Switch event carrying its own on state, which alone decides data-class equality; SwitchEvent
 * gets null.
 */
package se.jalbemex.wehunt.logging

data class Compass(override val on: Boolean) : SwitchEvent(null)
