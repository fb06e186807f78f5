package me.i38.anki;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.d.b;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import me.i38.anki.components.MsgPreference;
import me.i38.anki.components.SeekBarPreference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = TestApp.reset();
		prefs = MainApplication.getPrefs();
	}

	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Builds the screen the app started last, checking it is the expected one. */
	private <T extends Activity> T openStarted(Class<T> screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private SettingActivity openSettings(MainActivity main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.setting));
		return openStarted(SettingActivity.class);
	}

	private static PreferenceFragment fragment(Activity activity) {
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static void click(PreferenceFragment fragment, String key) {
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		TestApp.idle();
	}

	private static String day(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
	}

	/** Writes a book's daily counts as an earlier install would have left them. */
	private static void writeTags(String book, String json) {
		BookManager.getInstance().getDatabases().get(book).execSQL("update col set tags = ? where id = 1", new Object[] {json});
	}

	private float[][] bars(StatsActivity stats) {
		b set = (b) ((BarChart) stats.findViewById(R.id.stat_chart)).getData().getDataSets().get(0);
		assertArrayEquals(new String[] {app.getString(R.string.new_card), app.getString(R.string.finish),
				app.getString(R.string.review)}, set.getStackLabels());
		float[][] bars = new float[set.getEntries().size()][];
		for (int i = 0; i < bars.length; i++) {
			assertEquals(i, set.getEntries().get(i).getX(), 0f);
			bars[i] = set.getEntries().get(i).getYVals();
		}
		return bars;
	}

	private StatsActivity openBookStats(MainActivity main) {
		((ListView) main.findViewById(R.id.main_list)).performItemClick(null, 0, 0);
		click(fragment(openStarted(BookActivity.class)), "stats");
		return openStarted(StatsActivity.class);
	}

	@Test
	public void bookStatsShowDailyCountsFromItsFirstDayOrCloseWithoutData() throws Exception {
		MainActivity main = TestApp.startMain();
		TestApp.importCsv(main, "words", 3);
		StatsActivity empty = openBookStats(main);
		assertEquals(app.getString(R.string.no_stat_data), ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());

		writeTags("words", "{\"" + day(-2) + "\":[2,1,3]}");
		List<Card> due = BookManager.getInstance().getDueCards();
		Collections.sort(due, (x, y) -> Long.compare(x.cardId, y.cardId));
		BookManager.getInstance().answerCard(due.get(0), 1);
		BookManager.getInstance().answerCard(due.get(1), 3);
		BookManager.getInstance().answerCard(due.get(0), 1);
		StatsActivity stats = openBookStats(main);
		assertFalse(stats.isFinishing());
		assertEquals("words", stats.getTitle().toString());
		float[][] bars = bars(stats);
		assertEquals(3, bars.length);
		assertArrayEquals(new float[] {2, 1, 3}, bars[0], 0f);
		assertArrayEquals(new float[] {0, 0, 0}, bars[1], 0f);
		assertArrayEquals(new float[] {1, 1, 1}, bars[2], 0f);
	}

	@Test
	public void statsFromSettingsSumAllBooks() throws Exception {
		MainActivity main = TestApp.startMain();
		TestApp.importCsv(main, "words", 1);
		TestApp.importCsv(main, "more", 1);
		writeTags("words", "{\"" + day(-3) + "\":[1,0,0],\"" + day(-1) + "\":[1,2,3]}");
		writeTags("more", "{\"" + day(-1) + "\":[10,20,30]}");
		click(fragment(openSettings(main)), "stats");
		StatsActivity stats = openStarted(StatsActivity.class);
		assertEquals(app.getString(R.string.history_stats), stats.getTitle().toString());
		float[][] bars = bars(stats);
		assertEquals(4, bars.length);
		assertArrayEquals(new float[] {1, 0, 0}, bars[0], 0f);
		assertArrayEquals(new float[] {11, 22, 33}, bars[2], 0f);
		assertArrayEquals(new float[] {0, 0, 0}, bars[3], 0f);
	}

	@Test
	public void mainSwitchCancelsOrSchedulesTheJobAndShowsDueCards() throws Exception {
		MainActivity main = TestApp.startMain();
		TestApp.importCsv(main, "words", 2);
		PreferenceFragment settings = fragment(openSettings(main));
		assertTrue(((SwitchPreference) settings.findPreference("main_switch")).isChecked());

		click(settings, "main_switch");
		assertFalse(prefs.getBoolean("main_switch", true));
		assertFalse(MainJob.isJobScheduled());
		assertFalse(FloatCardWindow.getInstance().isShowing());

		click(settings, "main_switch");
		assertTrue(prefs.getBoolean("main_switch", false));
		assertTrue(MainJob.isJobScheduled());
		assertTrue(FloatCardWindow.getInstance().isShowing());
		assertEquals(View.VISIBLE, TestApp.cardWindow().findViewById(R.id.card_main).getVisibility());
	}

	@Test
	public void cardTestShowsDueCardsOrSaysWhyNot() throws Exception {
		MainActivity main = TestApp.startMain();
		PreferenceFragment settings = fragment(openSettings(main));
		click(settings, "card_test");
		assertEquals(app.getString(R.string.card_test_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(FloatCardWindow.getInstance().isShowing());

		TestApp.importCsv(main, "words", 2);
		click(settings, "card_test");
		assertTrue(FloatCardWindow.getInstance().isShowing());
		TestApp.cardWindow().findViewById(R.id.card_close).performClick();
		assertEquals(View.VISIBLE, TestApp.cardWindow().findViewById(R.id.card_zoom).getVisibility());
		click(settings, "card_test");
		assertEquals(View.VISIBLE, TestApp.cardWindow().findViewById(R.id.card_main).getVisibility());
		assertEquals(View.GONE, TestApp.cardWindow().findViewById(R.id.card_zoom).getVisibility());

		click(settings, "main_switch");
		click(settings, "card_test");
		assertEquals(app.getString(R.string.main_switch_off), ShadowToast.getTextOfLatestToast());
		assertFalse(FloatCardWindow.getInstance().isShowing());
	}

	@Test
	public void hideInRecentsExcludesTheTask() throws Exception {
		SettingActivity activity = openSettings(TestApp.startMain());
		ActivityManager.AppTask task = ShadowAppTask.newInstance();
		shadowOf(activity.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
		click(fragment(activity), "hide_in_recents");
		assertTrue(prefs.getBoolean("hide_in_recents", false));
		assertTrue(shadowOf(task).isExcludedFromRecents());
		click(fragment(activity), "hide_in_recents");
		assertFalse(shadowOf(task).isExcludedFromRecents());
	}

	@Test
	public void autoZoomAndZoomIconLookFollowTheSettings() throws Exception {
		MainActivity main = TestApp.startMain();
		TestApp.importCsv(main, "words", 2);
		PreferenceFragment settings = fragment(openSettings(main));
		click(settings, "card_test");
		idleFor(11);
		assertEquals(View.VISIBLE, TestApp.cardWindow().findViewById(R.id.card_main).getVisibility());

		Preference autoZoom = settings.findPreference("auto_zoom");
		assertTrue(autoZoom.getOnPreferenceChangeListener().onPreferenceChange(autoZoom, "out"));
		((ListPreference) autoZoom).setValue("out");
		idleFor(9);
		assertEquals(View.VISIBLE, TestApp.cardWindow().findViewById(R.id.card_main).getVisibility());
		idleFor(2);
		ImageView icon = (ImageView) TestApp.cardWindow().findViewById(R.id.card_zoom);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(View.GONE, TestApp.cardWindow().findViewById(R.id.card_main).getVisibility());

		TestApp.slide((SeekBarPreference) settings.findPreference("zoom_alpha"), 50);
		TestApp.slide((SeekBarPreference) settings.findPreference("zoom_size"), 60);
		assertEquals(50, prefs.getInt("zoom_alpha", 0));
		assertEquals(60, prefs.getInt("zoom_size", 0));
		assertEquals(0.5f, icon.getAlpha(), 0.001f);
		assertEquals(60, icon.getLayoutParams().width);
		assertEquals(60, icon.getLayoutParams().height);
	}

	@Test
	public void zoomIconPicksAnImageAndOffClearsIt() throws Exception {
		SettingActivity activity = openSettings(TestApp.startMain());
		PreferenceFragment settings = fragment(activity);
		SwitchPreference zoomIcon = (SwitchPreference) settings.findPreference("zoom_icon");
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

		click(settings, "zoom_icon");
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1003, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestApp.writeFile("picked.png", image))));
		TestApp.idle();
		assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "zoom_icon").toPath()));
		assertEquals("zoom_icon", prefs.getString("zoom_icon", ""));
		assertTrue(zoomIcon.isChecked());

		click(settings, "zoom_icon");
		assertEquals("", prefs.getString("zoom_icon", null));
		assertFalse(zoomIcon.isChecked());

		click(settings, "zoom_icon");
		chooser = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		TestApp.idle();
		assertFalse(zoomIcon.isChecked());
		assertEquals("", prefs.getString("zoom_icon", null));
	}

	@Test
	public void versionRowShowsTheLicenceAndNotificationRowOpensTheChannel() throws Exception {
		prefs.edit().putLong("install_time", System.currentTimeMillis() - 10 * 86400000L - 3600000L).commit();
		PreferenceFragment settings = fragment(openSettings(TestApp.startMain()));
		assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.version_free) + " "
				+ app.getString(R.string.free_left, 20), settings.findPreference("app_version").getTitle().toString());
		click(settings, "app_version");
		assertEquals(PayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		click(settings, "notif_setting");
		Intent notif = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, notif.getAction());
		assertEquals(app.getPackageName(), notif.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		assertEquals("study", notif.getStringExtra(Settings.EXTRA_CHANNEL_ID));
	}

	@Test
	public void studyHoursShowTheSavedHoursAndKeepAtLeastOne() throws Exception {
		prefs.edit().putString("study_hours", "110000000000000000000001").commit();
		click(fragment(openSettings(TestApp.startMain())), "study_hours");
		PreferenceFragment hours = fragment(openStarted(StudyHoursActivity.class));
		for (int i = 0; i < 24; i++) {
			assertEquals(i < 2 || i == 23, ((SwitchPreference) hours.findPreference("hour" + i)).isChecked());
		}
		click(hours, "hour5");
		assertEquals("110001000000000000000001", prefs.getString("study_hours", null));
		click(hours, "hour0");
		click(hours, "hour1");
		click(hours, "hour23");
		assertEquals("000001000000000000000000", prefs.getString("study_hours", null));
		click(hours, "hour5");
		assertEquals(app.getString(R.string.study_hours_error), ShadowToast.getTextOfLatestToast());
		assertEquals("000001000000000000000000", prefs.getString("study_hours", null));
	}

	@Test
	public void helpListsTheFaqAndOpensTipsOrUrls() throws Exception {
		click(fragment(openSettings(TestApp.startMain())), "help_ack");
		FaqActivity faq = openStarted(FaqActivity.class);
		assertEquals(app.getString(R.string.help_ack), faq.getTitle().toString());
		PreferenceFragment help = fragment(faq);
		ListView list = (ListView) help.getView().findViewById(android.R.id.list);
		int[] titles = {R.string.faq_popup, R.string.faq_background, R.string.faq_csv, R.string.faq_online};
		assertEquals(titles.length, help.getPreferenceScreen().getPreferenceCount());
		for (int i = 0; i < titles.length; i++) {
			Preference entry = help.getPreferenceScreen().getPreference(i);
			assertTrue(entry instanceof MsgPreference);
			assertEquals(app.getString(titles[i]), entry.getTitle().toString());
		}

		help.getPreferenceScreen().getPreference(1).getView(null, list).performClick();
		TestApp.idle();
		AlertDialog tip = TestApp.dialog();
		assertEquals(app.getString(R.string.faq_background_tip), TestApp.message(tip));
		TestApp.click(tip, AlertDialog.BUTTON_POSITIVE);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://docs.example/gesture/help/background.html", open.getDataString());

		help.getPreferenceScreen().getPreference(3).getView(null, list).performClick();
		TestApp.idle();
		open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://docs.example/gesture/help/index.html", open.getDataString());
	}
}
