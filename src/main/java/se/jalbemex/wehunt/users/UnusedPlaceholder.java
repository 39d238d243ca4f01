/*
 * Final class with no members, so it holds no state and does nothing.
 */
package se.jalbemex.wehunt.users;

public final class UnusedPlaceholder
{
}
