/*
 * Declares an empty final class that has no members at all.
 */
package se.jalbemex.wehunt.utils;

public final class StaticUtils
{
}
