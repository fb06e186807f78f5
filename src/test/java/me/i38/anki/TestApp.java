/*
 * Test helper: each Robolectric test gets a new MainApplication, but the app's singletons live in
 * static fields that outlast it, so they are dropped before each test.
 */
package me.i38.anki;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import me.i38.anki.components.SeekBarPreference;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

public class TestApp {
	/** A started app with storage granted, the policy agreed and overlays allowed. */
	public static Application reset() throws Exception {
		BookManager.instance = null;
		ReviewController.instance = null;
		Field window = FloatCardWindow.class.getDeclaredField("instance");
		window.setAccessible(true);
		window.set(null, null);
		WidgetView.clearCards();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowSettings.setCanDrawOverlays(true);
		return app;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** A user's drag of the preference's bar to the value. */
	public static void slide(SeekBarPreference pref, int value) {
		SeekBar bar = pref.getView(null, new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(android.R.id.progress);
		pref.onStartTrackingTouch(bar);
		bar.setProgress(value);
		pref.onStopTrackingTouch(bar);
		idle();
	}

	/** The floating card window's view as it stands on the screen, or null when it is not shown. */
	public static View cardWindow() {
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews()) {
			if (view.findViewById(R.id.card_main) != null) return view;
		}
		return null;
	}

	/** The main screen after a start with the policy agreed. */
	public static MainActivity startMain() {
		MainApplication.getPrefs().edit().putBoolean("policy_agree", true).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Imports a file as the main screen does with a picked file's uri (mode "a" for a package, "c"
	 * for CSV), and waits until the import has finished on the main thread.
	 */
	public static void importFile(MainActivity activity, File file, String mode) throws Exception {
		ProgressListener task = new ProgressListener(activity);
		task.execute(Uri.fromFile(file).toString(), mode, null);
		task.get(30, TimeUnit.SECONDS);
		idle();
	}

	/**
	 * Makes an .apkg as Anki writes it: a zip of collection.anki2 (col, notes and cards tables in
	 * Anki's layout, cards new), a "media" JSON of number to file name and the numbered media
	 * files. Each note is its fields joined by \u001f and gets one card per template ord.
	 */
	public static File makeApkg(String fileName, String modelsJson, long mid, String[] notes, int ords,
			Map<String, byte[]> media) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName + ".d");
		dir.mkdirs();
		File collection = new File(dir, "collection.anki2");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(collection, null);
		db.execSQL("create table col (id integer primary key, crt integer, mod integer, scm integer, ver integer, dty integer, usn integer, ls integer, conf text, models text, decks text, dconf text, tags text)");
		db.execSQL("create table notes (id integer primary key, guid text, mid integer, mod integer, usn integer, tags text, flds text, sfld text, csum integer, flags integer, data text)");
		db.execSQL("create table cards (id integer primary key, nid integer, did integer, ord integer, mod integer, usn integer, type integer, queue integer, due integer, ivl integer, factor integer, reps integer, lapses integer, left integer, odue integer, odid integer, flags integer, data text)");
		db.execSQL("insert into col (id, models, tags) values (1, ?, '{}')", new Object[] {modelsJson});
		for (int n = 0; n < notes.length; n++) {
			db.execSQL("insert into notes (id, mid, flds) values (?, ?, ?)", new Object[] {n + 1, mid, notes[n]});
			for (int ord = 0; ord < ords; ord++) {
				db.execSQL("insert into cards (nid, ord, type, odue, odid) values (?, ?, 0, 0, 0)", new Object[] {n + 1, ord});
			}
		}
		db.close();
		File apkg = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apkg))) {
			zip.putNextEntry(new ZipEntry("collection.anki2"));
			zip.write(Files.readAllBytes(collection.toPath()));
			StringBuilder json = new StringBuilder("{");
			int number = 0;
			for (Map.Entry<String, byte[]> entry : media.entrySet()) {
				json.append(number == 0 ? "" : ",").append('"').append(number).append("\":\"").append(entry.getKey()).append('"');
				zip.putNextEntry(new ZipEntry(String.valueOf(number++)));
				zip.write(entry.getValue());
			}
			zip.putNextEntry(new ZipEntry("media"));
			zip.write(json.append("}").toString().getBytes("UTF-8"));
		}
		return apkg;
	}

	/** Imports a CSV of rows "frontN,backN", N from 0, as the deck of that name. */
	public static void importCsv(MainActivity main, String name, int rows) throws Exception {
		StringBuilder csv = new StringBuilder();
		for (int i = 0; i < rows; i++) csv.append("front").append(i).append(",back").append(i).append('\n');
		importFile(main, writeFile(name + ".csv", csv.toString().getBytes("UTF-8")), "c");
	}

	/** Writes data to a new file in the test's temp folder. */
	public static File writeFile(String name, byte[] data) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), data);
		return file;
	}
}
