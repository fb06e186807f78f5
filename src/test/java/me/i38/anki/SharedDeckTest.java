/*
 * Drives the shared-deck flow end to end under Robolectric. setUp starts a local file server over
 * a cache folder and installs an HttpRequest connection factory that records every requested URL
 * and points the two remote hosts at that server, so files placed by serve() answer the app's
 * listing, info and download requests. openShared starts LoadAnki from MainActivity and waits for
 * its listing, and tap waits for the per-deck dialog. The download test hands the result back to
 * MainActivity, does the download manager's work itself and broadcasts completion before checking
 * the import. tearDown restores the default factory and stops the server so other tests connect
 * normally.
 */
package me.i38.anki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.i38.anki.util.ActivityUtils;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedDeckTest {
	/**
	 * One note model with id 729, fields Front and Back and a single card template; serve passes
	 * it to TestApp.makeApkg with that same id so each deck holds one note of this model.
	 */
	private static final String MODELS = "{\"729\":{\"id\":729,\"type\":0,\"css\":\"\",\"flds\":[{\"name\":\"Front\",\"ord\":0},"
		+ "{\"name\":\"Back\",\"ord\":1}],\"tmpls\":[{\"name\":\"Card 1\",\"ord\":0,\"qfmt\":\"{{Front}}\",\"afmt\":\"{{Back}}\"}]}}";
	private Application app;
	private File folder;
	private StandInServer server;
	private Intent loadIntent;
	/**
	 * URLs as the app asked for them, before the host rewrite; synchronized because the factory
	 * may run on a request thread while the test thread reads the list.
	 */
	private final List<String> requested = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp() throws Exception {
		app = TestApp.reset();
		folder = new File(app.getCacheDir(), "server");
		folder.mkdirs();
		// Port 0 lets the server pick a free port, which is only known once start() has run, so
		// the base URL is built after it.
		server = new StandInServer(folder, 0);
		server.start();
		final String local = "http://localhost:" + server.getPort();
		HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
			public HttpURLConnection create(URL url) throws java.io.IOException {
				requested.add(url.toString());
				// Only the two remote hosts are swapped; path and query stay, so a request to a
				// path under either host reaches the same path on localhost at the server's port.
				String u = url.toString().replace("https://ankiweb.net", local).replace("https://license.example", local);
				return (HttpURLConnection) new URL(u).openConnection();
			}

			// Proxied connections ignore the proxy and go through the same recording and rewrite.
			public HttpURLConnection create(URL url, Proxy proxy) throws java.io.IOException {
				return create(url);
			}
		});
	}

	@After
	public void tearDown() {
		// The factory is static on HttpRequest, so without this reset it would outlive the server
		// stopped on the next line.
		HttpRequest.setConnectionFactory(HttpRequest.ConnectionFactory.DEFAULT);
		server.stop();
	}

	/** A deck file served by the stand-in; the random media makes its size about kb kilobytes. */
	private File serve(String name, int kb) throws Exception {
		// Random bytes do not compress, so each deck's file size grows with kb and decks served
		// with different kb have clearly different sizes.
		byte[] noise = new byte[kb * 1024];
		new SecureRandom().nextBytes(noise);
		File apkg = TestApp.makeApkg(name + ".apkg", MODELS, 729, new String[] {name + "\u001fback"}, 1,
			Collections.singletonMap("noise.bin", noise));
		// Copied into the served folder under its own file name; REPLACE_EXISTING lets a name be
		// served again in one test.
		File served = new File(folder, apkg.getName());
		Files.copy(apkg.toPath(), served.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return served;
	}

	/**
	 * Polls up to 1000 times, running the main looper and sleeping 20 ms between checks (about 20
	 * s in all), then idles once more so callbacks posted by the last background step run, and
	 * fails the test instead of hanging if the condition never holds.
	 */
	private static void until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/** LoadAnki as the main screen's load button starts it, once its listing has loaded. */
	private LoadAnki openShared(MainActivity main, boolean fromMenu) throws Exception {
		// Both entry points must start the same activity for result, which the checks below
		// confirm.
		if (fromMenu) {
			main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_load_anki));
		}
		else {
			main.findViewById(R.id.main_load).performClick();
		}
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// 1004 is the request code MainActivity uses; the intent is kept in loadIntent so
		// receiveResult can be matched to this request later.
		assertEquals(1004, started.requestCode);
		loadIntent = started.intent;
		Intent intent = loadIntent;
		assertEquals(LoadAnki.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so LoadAnki is built from it here.
		final LoadAnki load = Robolectric.buildActivity(LoadAnki.class, intent).setup().get();
		// The listing loads in the background; the progress view leaving VISIBLE marks its end.
		until(() -> load.findViewById(R.id.load_progress).getVisibility() != android.view.View.VISIBLE);
		return load;
	}

	private static List<String> names(LoadAnki load) {
		ListView list = load.findViewById(R.id.anki_list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is a map with the deck name under "n" and its size text under "s".
			names.add((String) ((Map) list.getItemAtPosition(i)).get("n"));
		}
		return names;
	}

	/** Taps a row and waits for the deck's info and download answer. */
	private static AlertDialog tap(LoadAnki load, int position) throws Exception {
		// Reset so a dialog from an earlier step is not taken as the answer; the wait also skips
		// the ProgressDialog shown while the deck's info loads.
		ShadowAlertDialog.reset();
		ListView list = load.findViewById(R.id.anki_list);
		list.performItemClick(null, position, position);
		until(() -> TestApp.dialog() != null && !(TestApp.dialog() instanceof android.app.ProgressDialog));
		return TestApp.dialog();
	}

	private static String sizeText(File f) {
		// Kilobytes with one decimal; Locale.ROOT keeps a point as separator even under the zh
		// qualifier, e.g. 31334 bytes gives "30.6k".
		return String.format(Locale.ROOT, "%.1fk", f.length() / 1024.0);
	}

	@Test
	public void sharedDeckDownloadsAndImportsUnderItsName() throws Exception {
		File verbs = serve("Verbs", 30);
		serve("Colors", 10);
		MainActivity main = TestApp.startMain();
		LoadAnki load = openShared(main, false);
		assertEquals("Verbs", names(load).get(0));
		ListView list = load.findViewById(R.id.anki_list);
		// The list shows the size followed by "B", while the confirm message below uses it
		// without.
		assertEquals(sizeText(verbs) + "B", ((Map) list.getItemAtPosition(0)).get("s"));
		AlertDialog confirm = tap(load, 0);
		assertEquals(app.getString(R.string.load_anki_confirm, "Verbs", sizeText(verbs)), TestApp.message(confirm));
		TestApp.click(confirm, AlertDialog.BUTTON_POSITIVE);
		// Confirming finishes LoadAnki with RESULT_OK and a result intent carrying the deck name
		// under "n" and its download link under "d".
		assertTrue(load.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(load).getResultCode());
		Intent result = shadowOf(load).getResultIntent();
		assertEquals("Verbs", result.getStringExtra("n"));

		// Returning the result to MainActivity must enqueue exactly one DownloadManager request
		// for the link in "d", saved as download.apkg in the app directory, with a download dialog
		// showing.
		shadowOf(main).receiveResult(loadIntent, Activity.RESULT_OK, result);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		long id;
		try (android.database.Cursor c = dm.query(new DownloadManager.Query())) {
			assertTrue(c.moveToFirst());
			id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		}
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		assertEquals(result.getStringExtra("d"), shadowOf(request).getUri().toString());
		File target = new File(ActivityUtils.getAppDirectory(), "download.apkg");
		assertEquals(target.getAbsolutePath(), shadowOf(request).getDestination().getPath());
		assertTrue(main.downloadDialog.isShowing());

		// The download manager's part: fetch the link to the destination and report completion.
		target.getParentFile().mkdirs();
		// URL.openStream does not go through the HttpRequest factory, so the link is fetched
		// exactly as given.
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(verbs.toPath()), Files.readAllBytes(target.toPath())));
		// "extra_download_id" is the key of DownloadManager.EXTRA_DOWNLOAD_ID; the matching id is
		// what makes MainActivity import the finished file.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra("extra_download_id", id));
		// The import runs off the main thread; the book appearing in BookManager under the deck's
		// name marks its end.
		until(() -> BookManager.getInstance().findBook("Verbs") != null);
		assertEquals(app.getString(R.string.import_book_success), TestApp.message(TestApp.dialog()));
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.main_list).getVisibility());
		assertEquals(1, ((ListView) main.findViewById(R.id.main_list)).getCount());

		// The same deck again: its name is taken, so nothing is downloaded.
		load = openShared(main, true);
		TestApp.click(tap(load, 0), AlertDialog.BUTTON_POSITIVE);
		shadowOf(main).receiveResult(loadIntent, Activity.RESULT_OK,
			shadowOf(load).getResultIntent());
		// The duplicate is refused with a toast and the request count stays at 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.import_book_alreay_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(dm).getRequestCount());
	}

	@Test
	public void listingKeepsEachDeckOnceFiltersByLocaleSearchesAndSorts() throws Exception {
		serve("Colors", 10);
		serve("animals", 20);
		serve("Verbs", 30);
		serve("汉字", 5);
		serve("常用词语", 15);
		MainActivity main = TestApp.startMain();
		// Both listing pages hold every deck: each is kept once, by rate, the Chinese ones left out.
		LoadAnki load = openShared(main, false);
		// Five decks are served, three are listed: under the default locale the Chinese-named
		// decks are left out and each deck appears once.
		assertEquals(java.util.Arrays.asList("Verbs", "animals", "Colors"), names(load));

		load.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
		// The sort dialog's positive button orders by name ignoring case; the negative button
		// below brings back the first order.
		TestApp.click(TestApp.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(java.util.Arrays.asList("animals", "Colors", "Verbs"), names(load));
		load.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
		TestApp.click(TestApp.dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(java.util.Arrays.asList("Verbs", "animals", "Colors"), names(load));

		load.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		AlertDialog search = TestApp.dialog();
		((EditText) shadowOf(search).getView()).setText(" o ");
		TestApp.click(search, AlertDialog.BUTTON_POSITIVE);
		assertEquals(java.util.Arrays.asList("Colors"), names(load));
		load.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		search = TestApp.dialog();
		assertEquals("o", ((EditText) shadowOf(search).getView()).getText().toString());
		((EditText) shadowOf(search).getView()).setText("");
		TestApp.click(search, AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, names(load).size());

		// Under a zh locale only the decks with Chinese names are listed.
		RuntimeEnvironment.setQualifiers("zh");
		load = openShared(main, false);
		assertEquals(java.util.Arrays.asList("常用词语", "汉字"), names(load));
	}

	@Test
	public void emptyListingAndMissingDownloadLinkAreReported() throws Exception {
		MainActivity main = TestApp.startMain();
		// Nothing is served yet, so the listing is empty and an empty-listing dialog is shown.
		LoadAnki load = openShared(main, false);
		assertEquals(0, names(load).size());
		assertEquals(app.getString(R.string.load_anki_empty), TestApp.message(TestApp.dialog()));

		// The deck is gone from the server between the listing and the tap: no download link.
		File gone = serve("Verbs", 1);
		load = openShared(main, false);
		assertEquals(1, names(load).size());
		// Deleted after the listing so only the per-deck request fails: an error dialog shows and
		// LoadAnki stays open.
		assertTrue(gone.delete());
		AlertDialog error = tap(load, 0);
		assertEquals(app.getString(R.string.anki_server_error), TestApp.message(error));
		assertFalse(load.isFinishing());
	}

	@Test
	public void goDownloadOpensTheSharedDecksPage() {
		MainActivity main = TestApp.startMain();
		shadowOf(app).clearNextStartedActivities();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_go_download));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://ankiweb.net/shared/decks/", view.getDataString());
	}

	@Test
	public void licenceScreenShowsTheTrialAndTheServerRefusesKeys() throws Exception {
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
		Preference version = fragment.findPreference("app_version");
		// A fresh install shows 30 days left; install_time is then moved 40 days back (40 × 86 400
		// 000 ms) with 47 actions, and pause/resume refreshes the title to the ended trial.
		assertEquals("Anki Float Free (30 days left)", version.getTitle().toString());
		MainApplication.getPrefs().edit().putLong("install_time", System.currentTimeMillis() - 40 * 86400000L)
			.putLong("action_count", 47).commit();
		settings.pause().resume();
		assertEquals("Anki Float Free (trial ended)", version.getTitle().toString());

		version.getOnPreferenceClickListener().onPreferenceClick(version);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
		assertEquals(ActivityUtils.getDeviceId(app), ((TextView) pay.findViewById(R.id.pay_device_id)).getText().toString());
		// The expired tip is formatted with the 40 days since install_time and the stored action
		// count.
		assertEquals(app.getString(R.string.pay_action_count, 40, 47L),
			((TextView) pay.findViewById(R.id.free_expired_tip)).getText().toString());

		EditText key = pay.findViewById(R.id.pay_key);
		// An empty key is refused before any request: a toast and an empty requested list.
		key.setText("");
		pay.findViewById(R.id.pay_bind).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.pay_error_key), ShadowToast.getTextOfLatestToast());
		assertTrue(requested.isEmpty());

		ShadowToast.reset();
		// A non-empty key is posted to the bind path; the server's answer is not accepted, so -1
		// is stored both in memory and in the prefs and unbind stays hidden.
		key.setText("ABCD-1234-EFGH");
		pay.findViewById(R.id.pay_bind).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.pay_error_response), ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("https://license.example/app/anki/bind"), requested);
		assertEquals(-1, MainApplication.getVerifyResult());
		assertEquals(-1, MainApplication.getPrefs().getInt("verify_result", 0));
		assertEquals(android.view.View.GONE, pay.findViewById(R.id.pay_unbind).getVisibility());

		// Both purchase buttons open the same VIEW link.
		for (int button : new int[] {R.id.pay_alipay, R.id.pay_redeem}) {
			pay.findViewById(button).performClick();
			Intent shop = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, shop.getAction());
			assertEquals("taobao://item.taobao.com/item.htm?&id=123456789012", shop.getDataString());
		}
		// After these clicks the clipboard holds the device id shown on the screen.
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(ActivityUtils.getDeviceId(app), clip.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
