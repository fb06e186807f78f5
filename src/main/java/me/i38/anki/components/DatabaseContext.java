/*
 * Points Android's database lookup at a deck directory instead of the app's private database
 * folder. getDatabasePath turns the database name into a directory through
 * ActivityUtils.getDeckFile, creates it, and picks a file inside it. Both openOrCreateDatabase
 * overloads resolve their file through getDatabasePath.
 */
package me.i38.anki.components;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.FileUtils;

public class DatabaseContext extends ContextWrapper {
	public DatabaseContext(Context base) {
		super(base);
	}

	// Uses the first .anki2 file in the directory, otherwise a CSV database file
	@Override
	public File getDatabasePath(String name) {
		File dir = ActivityUtils.getDeckFile(name);
		// Creates the directory first so SQLite can create the fallback file inside it; an
		// existing directory is left as it is.
		dir.mkdirs();
		File[] dbs = FileUtils.findFiles(dir, ".*anki2");
		return dbs.length > 0 ? dbs[0] : new File(dir, "__csvdb__");
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The mode and factory are ignored; SQLite gets a null factory and so uses its default
        // cursors.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		// The error handler is dropped; this overload behaves exactly like the three-argument one.
		return openOrCreateDatabase(name, mode, factory);
	}
}
