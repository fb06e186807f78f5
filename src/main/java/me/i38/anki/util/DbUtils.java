/*
 * Query helpers for the decks' SQLite databases. Arguments are bound as strings, since that is
 * what SQLiteDatabase.rawQuery takes; SQLite applies numeric affinity where a column or a LIMIT
 * needs a number.
 */
package me.i38.anki.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbUtils {

	/**
	 * The caller closes the cursor.
	 */
	public static Cursor rawQuery(SQLiteDatabase db, String sql, Object... args) {
		String[] selectionArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			selectionArgs[i] = String.valueOf(args[i]);
		}
		return db.rawQuery(sql, selectionArgs);
	}

	/**
	 * Returns the first column of the first row, or null when there is no row.
	 */
	public static String queryString(SQLiteDatabase db, String sql) {
		try (Cursor cursor = rawQuery(db, sql)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
