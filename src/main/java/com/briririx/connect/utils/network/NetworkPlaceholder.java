/*
 * Declares an empty final class with no fields or methods.
 */
package com.briririx.connect.utils.network;

public final class NetworkPlaceholder {}
