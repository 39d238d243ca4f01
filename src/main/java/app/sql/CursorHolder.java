/*
 * Offers a reassignable public Cursor slot that starts null under all three constructors, whose
 * arguments are ignored.
 */
package app.sql;

import android.database.Cursor;

import com.google.android.gms.dynamite.zzm;

// Mutable holder for a cursor
public final class CursorHolder {
	public Cursor cursor;

	public CursorHolder(zzm ignored) {}

	public CursorHolder() {}

	public CursorHolder(int i) {}
}
