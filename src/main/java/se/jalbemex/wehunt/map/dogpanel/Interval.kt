/*
 * Holds an interval value and an updated value that defaults to 0.
 */
package se.jalbemex.wehunt.map.dogpanel

data class Interval(val interval: Int, val updatedInterval: Int = 0)
