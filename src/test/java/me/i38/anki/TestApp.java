/*
 * Test helper: each Robolectric test gets a new MainApplication, but the app's singletons live in
 * static fields that outlast it, so they are dropped before each test.
 */
package me.i38.anki;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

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
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes text to a new file in the test's temp folder. */
	public static File writeFile(String name, byte[] data) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), data);
		return file;
	}
}
