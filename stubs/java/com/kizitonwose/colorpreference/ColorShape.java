/*
 * Replacement of kizitonwose's com.kizitonwose.colorpreference.ColorShape for this build: the shape
 * of the swatches that ColorDialog shows.
 */
package com.kizitonwose.colorpreference;

public enum ColorShape {
    SQUARE,
    CIRCLE
}
