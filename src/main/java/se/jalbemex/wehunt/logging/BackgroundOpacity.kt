package se.jalbemex.wehunt.logging

/**
 * Carries no state: only the change itself is logged.
 */
object BackgroundOpacity : SwitchEvent(null)
