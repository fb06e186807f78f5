/*
 * Runs the scheduled review job and drives the floating card window it shows. The tests check
 * which cards come due, how answers move each card's odue time in the "words" database, how the
 * window looks, moves and resizes, how sounds play, and when the pay screen comes first. setUp
 * resets the app and sets MainApplication's private static lastClickTime to 0 by reflection, so no
 * click time from an earlier test carries over. Tests set up due times straight in SQL and book
 * settings through BookManager. runJob then starts MainJob and idles the looper so the window
 * reflects the job's work.
 */
package me.i38.anki;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReviewWindowTest {
	/**
	 * One minute and one day in milliseconds: 60,000 and 86,400,000.
	 */
	private static final long MIN = 60000L, DAY = 86400000L;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = TestApp.reset();
		// lastClickTime is static, so it outlives the reset; setting it to 0 makes the first
		// clicks of each test start from the same value.
		Field click = MainApplication.class.getDeclaredField("lastClickTime");
		click.setAccessible(true);
		click.set(null, 0L);
	}

	private static SharedPreferences.Editor edit() {
		return MainApplication.getPrefs().edit();
	}

	/** Imports rows "frontN,backN" as the deck "words", the main switch off until it is done. */
	private void importWords(int count) throws Exception {
		edit().putBoolean("main_switch", false).commit();
		StringBuilder csv = new StringBuilder();
		for (int i = 1; i <= count; i++) csv.append("front").append(i).append(",back").append(i).append('\n');
		TestApp.importFile(TestApp.startMain(), TestApp.writeFile("words.csv", csv.toString().getBytes("UTF-8")), "c");
		edit().putBoolean("main_switch", true).commit();
	}

	/** A book setting stored as the book's settings screen stores it. */
	private static void setBook(String book, String key, Object value) {
		// Changes the in-memory book and then writes persist.json, so both BookManager and the
		// file hold the value.
		BookManager.getInstance().findBook(book).put(key, value);
		BookManager.getInstance().savePersistData();
	}

	private static void sql(String sql, Object... args) {
		// Runs SQL directly on the words collection, changing cards behind BookManager's back.
		BookManager.getInstance().getDatabases().get("words").execSQL(sql, args);
	}

	/**
	 * Returns a card's odue. The answer test reads it as the next due time in milliseconds, -1
	 * after finish, and 0 for a card whose answer was not saved. The id is a long joined into the
	 * SQL, so only numbers reach the query.
	 */
	private static long due(long id) {
		try (Cursor c = BookManager.getInstance().getDatabases().get("words").rawQuery("select odue from cards where id = " + id, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	private void runJob() {
		// Calls onStartJob with null parameters on a newly created service, then idles so the work
		// it posts runs before the checks.
		Robolectric.buildService(MainJob.class).create().get().onStartJob(null);
		TestApp.idle();
	}

	private View view(int id) {
		return TestApp.cardWindow().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		// The assertion fails if the view has no click listener; the idle afterwards lets any
		// posted window update run.
		assertTrue(view(id).performClick());
		TestApp.idle();
	}

	private void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now. The event goes straight to the view's touch
		// listener, bypassing normal dispatch, so there is no hit testing and no parent
		// interception.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		shadowOf(view).getOnTouchListener().onTouch(view, event);
	}

	private static int hourOf(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.HOUR_OF_DAY);
	}

	@Test
	public void theJobShowsTheDueCardsInTheWindowWithTheStudyNotification() throws Exception {
		importWords(3);
		// With storage permission denied, the job shows nothing but leaves a pending job with id
		// 0.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		runJob();
		assertFalse(FloatCardWindow.getInstance().isShowing());
		assertEquals(0, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		runJob();
		assertTrue(FloatCardWindow.getInstance().isShowing());
		// The info line reads the state string, the number of cards in brackets, then the book
		// name.
		assertEquals(app.getString(R.string.new_card) + "(3)-words", text(R.id.card_info));
		assertTrue(text(R.id.card_text).matches("front[123]"));
		assertEquals("study", shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).getChannelId());

		// Without the overlay permission the window stays hidden and a tip says why.
		FloatCardWindow.getInstance().clear();
		// Clearing the window and removing overlay permission makes the next run keep it hidden
		// and show the overlay tip as a toast.
		ShadowSettings.setCanDrawOverlays(false);
		runJob();
		assertFalse(FloatCardWindow.getInstance().isShowing());
		assertEquals(app.getString(R.string.overlay_tip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dueCardsAreTheDueOnesThenNewOnesUpToTheDailyQuotaOfActiveBooks() throws Exception {
		importWords(30);
		long now = System.currentTimeMillis();
		// Cards 1 and 2 came due a minute ago. Card 3 falls due tomorrow, so it is left out below.
		sql("update cards set odue = ?, odid = ? where id in (1, 2)", now - MIN, now - DAY);
		sql("update cards set odue = ?, odid = ? where id = 3", now + DAY, now - MIN);
		// Today's tag entry starts with 2. With a quota of 5, the due list is the 2 due cards plus
		// only 3 new ones, front4 to front6, for 5 in all.
		sql("update col set tags = ? where id = 1", "{\"" + BookManager.getInstance().formatDay(null) + "\":[2,0,0]}");
		setBook("words", "new_cards_per_day", "5");
		edit().putBoolean("random_order", false).commit();
		List<String> fronts = new ArrayList<>();
		for (Card card : BookManager.getInstance().getDueCards()) fronts.add(card.getFrontHtml());
		assertEquals(new HashSet<>(List.of("front1", "front2")), new HashSet<>(fronts.subList(0, 2)));
		assertEquals(List.of("front4", "front5", "front6"), fronts.subList(2, 5));
		assertEquals(5, fronts.size());

		// Shuffled when random_order is on.
		setBook("words", "new_cards_per_day", "40");
		edit().putBoolean("random_order", true).commit();
		fronts.clear();
		for (Card card : BookManager.getInstance().getDueCards()) fronts.add(card.getFrontHtml());
		// With the quota raised to 40, every card but card 3 comes due: 29 distinct fronts, in an
		// order that is not numeric.
		assertEquals(29, new HashSet<>(fronts).size());
		List<String> sorted = new ArrayList<>(fronts);
		// Sorts by the number after "front", 5 characters in.
		sorted.sort((a, b) -> Integer.parseInt(a.substring(5)) - Integer.parseInt(b.substring(5)));
		assertNotEquals(sorted, fronts);

		// Spread over the study hours: the hours passed today's share of the quota.
		setBook("words", "new_cards_per_day", "24");
		edit().putBoolean("new_cards_spread", true)
				.putString("study_hours", "111111111111111111111111").commit();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// With 24 study hours and a quota of 24, one new card is added per hour passed, counting
		// the current one, less the 2 taken today. At hour 10 that is 2 + max(0, 11 - 2) = 11
		// cards.
		assertEquals(2 + Math.max(0, hour + 1 - 2), BookManager.getInstance().getDueCards().size());

		// A template filter keeps the cards of that template only; a paused book gives none.
		setBook("words", "template_filter", 1);
		// The CSV cards all use template 0, so a filter of 1 leaves none. A filter of 0 gives the
		// same count as before, since hour - 1 equals hour + 1 - 2.
		assertEquals(0, BookManager.getInstance().getDueCards().size());
		setBook("words", "template_filter", 0);
		assertEquals(2 + Math.max(0, hour - 1), BookManager.getInstance().getDueCards().size());
		setBook("words", "state", 1);
		assertEquals(0, BookManager.getInstance().getDueCards().size());
	}

	@Test
	public void answersSetTheNextDueTimeFromTheCurveAndCountTodaysAnswers() throws Exception {
		importWords(5);
		long now = System.currentTimeMillis();
		// Card 5 came due a minute ago, so it is reviewed first, as an old card.
		sql("update cards set odue = ?, odid = ? where id = 5", now - MIN, now - 120 * MIN);
		setBook("words", "memory_curve", "1m,5m,1d,3d");
		// Only one study hour is on, five hours from now. Intervals of a day or more must land in
		// that hour, which the hourOf checks confirm.
		int onHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 5) % 24;
		StringBuilder hours = new StringBuilder("000000000000000000000000");
		hours.setCharAt(onHour, '1');
		edit().putBoolean("random_order", false).putString("study_hours", hours.toString()).commit();

		long t0 = System.currentTimeMillis();
		runJob();
		assertEquals(app.getString(R.string.old_card) + "(5)-words", text(R.id.card_info));
		assertEquals("front5", text(R.id.card_text));
		// For the old card, the buttons offer remember at 1 day and easy at 3 days, both from the
		// curve "1m,5m,1d,3d".
		assertEquals(app.getString(R.string.remember, app.getString(R.string.days, 1)), text(R.id.card_remember));
		assertEquals(app.getString(R.string.easy, app.getString(R.string.days, 3)), text(R.id.card_easy));
		click(R.id.card_text);
		assertTrue(text(R.id.card_text).contains("back5"));
		long t1 = System.currentTimeMillis();
		click(R.id.card_remember);
		long t2 = System.currentTimeMillis();
		// The time stamps taken around each click bound the due times, since the clock moves
		// during the test. Card 5 must fall due at least one day after t0 and less than two days
		// after t2.
		assertTrue(due(5) >= t0 + DAY && due(5) < t2 + 2 * DAY);
		assertEquals(onHour, hourOf(due(5)));

		assertEquals(app.getString(R.string.new_card) + "(4)-words", text(R.id.card_info));
		assertEquals("front1", text(R.id.card_text));
		// For a new card, forget sets the due time a minute ahead, and remember on the next new
		// card sets it five minutes ahead.
		click(R.id.card_forget);
		long t3 = System.currentTimeMillis();
		assertTrue(due(1) >= t1 + MIN && due(1) <= t3 + MIN);
		click(R.id.card_remember);
		long t4 = System.currentTimeMillis();
		assertTrue(due(2) >= t2 + 5 * MIN && due(2) <= t4 + 5 * MIN);
		assertEquals("front3", text(R.id.card_text));
		// Easy on a new card gives at least a day, placed in the study hour.
		click(R.id.card_easy);
		assertTrue(due(3) >= t3 + DAY && due(3) < t4 + 2 * DAY);
		assertEquals(onHour, hourOf(due(3)));
		assertEquals("front4", text(R.id.card_text));
		// Finish stores odue -1 and shows the finish tip. With no cards left, the window hides and
		// the study notification is removed.
		click(R.id.card_finish);
		assertEquals(-1, due(4));
		assertEquals(app.getString(R.string.card_finish_tip), ShadowToast.getTextOfLatestToast());
		assertEquals("[3, 1, 1]", BookManager.getInstance().getBookTags("words").get(BookManager.getInstance().formatDay(null)).toString());
		assertFalse(FloatCardWindow.getInstance().isShowing());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	@Test
	public void theToolbarCopiesTogglesAutoPlayOpensTheMainScreenAndTheWindowZoomsMovesAndResizes() throws Exception {
		importWords(1);
		runJob();
		assertEquals(View.GONE, view(R.id.card_toolbar).getVisibility());
		// The popup button shows the toolbar and hides the info line.
		click(R.id.card_popup);
		assertEquals(View.VISIBLE, view(R.id.card_toolbar).getVisibility());
		assertEquals(View.GONE, view(R.id.card_info).getVisibility());

		// Auto play is a toggle saved in prefs; turning it on shows the enable toast.
		click(R.id.card_autoplay);
		assertTrue(MainApplication.getPrefs().getBoolean("auto_play", false));
		assertEquals(app.getString(R.string.auto_play_enable), ShadowToast.getTextOfLatestToast());
		click(R.id.card_autoplay);
		assertFalse(MainApplication.getPrefs().getBoolean("auto_play", true));

		click(R.id.card_text);
		String shown = text(R.id.card_text);
		assertTrue(shown.contains("back1"));
		// Copy places exactly the text the window shows, here including the back, on the
		// clipboard.
		click(R.id.card_copy);
		assertEquals(shown, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

		click(R.id.card_more);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Close folds the window down to the zoom view. A down and up at the same point opens it
		// again.
		click(R.id.card_close);
		assertEquals(View.GONE, view(R.id.card_main).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.card_zoom).getVisibility());
		View root = TestApp.cardWindow();
		touch(root, MotionEvent.ACTION_DOWN, 50, 50);
		touch(root, MotionEvent.ACTION_UP, 50, 50);
		TestApp.idle();
		assertEquals(View.VISIBLE, view(R.id.card_main).getVisibility());
		assertEquals(View.GONE, view(R.id.card_zoom).getVisibility());

		int x = ((WindowManager.LayoutParams) root.getLayoutParams()).x, y = ((WindowManager.LayoutParams) root.getLayoutParams()).y;
		// A drag of (+50, +30) moves the window by the same amount and saves the new position as
		// float_x and float_y.
		touch(root, MotionEvent.ACTION_DOWN, 100, 100);
		touch(root, MotionEvent.ACTION_MOVE, 150, 130);
		touch(root, MotionEvent.ACTION_UP, 150, 130);
		assertEquals(x + 50, MainApplication.getPrefs().getInt("float_x", -1));
		assertEquals(y + 30, MainApplication.getPrefs().getInt("float_y", -1));
		assertEquals(x + 50, ((WindowManager.LayoutParams) root.getLayoutParams()).x);

		View main = view(R.id.card_main), resize = view(R.id.card_resize);
		int w = main.getWidth(), h = main.getHeight();
		assertTrue(w > 0 && h > 0);
		// Dragging the resize handle by (+40, +60) grows the main view and saves float_w and
		// float_h. The idle before the up lets the new size be laid out.
		touch(resize, MotionEvent.ACTION_DOWN, 10, 10);
		touch(resize, MotionEvent.ACTION_MOVE, 50, 70);
		TestApp.idle();
		touch(resize, MotionEvent.ACTION_UP, 50, 70);
		assertEquals(w + 40, MainApplication.getPrefs().getInt("float_w", -1));
		assertEquals(h + 60, MainApplication.getPrefs().getInt("float_h", -1));
		assertEquals(w + 40, main.getWidth());
	}

	@Test
	public void theCardFollowsTheBooksLook() throws Exception {
		importWords(1);
		// Pairs of setting key and value, stored one by one through setBook before the job runs.
		Object[] look = {"card_font_size", 20, "card_theme", "theme3", "card_transparency", 50, "round_bg", true,
				"card_center", true, "use_ipa_font", true, "reverse_card", true};
		for (int i = 0; i < look.length; i += 2) setBook("words", (String) look[i], look[i + 1]);
		runJob();
		TextView card = (TextView) view(R.id.card_text);
		assertTrue(card.getText().toString().contains("back1"));
		// Font size 20 is in scaled pixels, so dividing the text size by scaledDensity gives 20
		// back.
		assertEquals(20f, card.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		assertEquals(0xff000000, card.getCurrentTextColor());
		assertEquals(0x7ff67b12, ((ColorDrawable) view(R.id.card_forget).getBackground()).getColor());
		assertEquals(0x7f00bbff, ((ColorDrawable) view(R.id.card_remember).getBackground()).getColor());
		GradientDrawable bg = (GradientDrawable) view(R.id.card_main).getBackground();
		assertEquals(0x7feaf0fc, bg.getColor().getDefaultColor());
		// The rounded background has a radius of 10 dp, converted with densityDpi / 160.
		assertEquals(10f * app.getResources().getDisplayMetrics().densityDpi / 160, bg.getCornerRadius(), 0.01f);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, card.getGravity());
		// use_ipa_font replaces the default typeface.
		assertNotEquals(Typeface.DEFAULT, card.getTypeface());
	}

	@Test
	public void theSoundsOfTheShownSidePlayOneAfterAnother() throws Exception {
		// The question has two sounds and the answer one. Media are numbered in insertion order,
		// so a.mp3, b.mp3 and c.mp3 become files 0, 1 and 2.
		String models = "{\"7\":{\"name\":\"Basic\",\"type\":0,\"flds\":[{\"name\":\"Front\",\"ord\":0},{\"name\":\"Back\",\"ord\":1}],"
				+ "\"tmpls\":[{\"name\":\"Card 1\",\"ord\":0,\"qfmt\":\"{{Front}}[sound:a.mp3][sound:b.mp3]\",\"afmt\":\"{{Back}}[sound:c.mp3]\"}]}}";
		Map<String, byte[]> media = new LinkedHashMap<>();
		for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) media.put(name, name.getBytes());
		edit().putBoolean("main_switch", false).commit();
		TestApp.importFile(TestApp.startMain(), TestApp.makeApkg("sounds.apkg", models, 7, new String[] {"hello\u001fworld", "one\u001ftwo"}, 1, media), "a");
		edit().putBoolean("main_switch", true).putBoolean("random_order", false).commit();
		DataSource[] files = new DataSource[3];
		// Each media path is registered with the shadow player as lasting 1000 ms, so advancing
		// the looper by that much ends a sound.
		for (int i = 0; i < 3; i++) {
			Uri uri = Uri.parse(new File(Environment.getExternalStorageDirectory(), "me.i38.anki/anki/sounds/" + i).getAbsolutePath());
			files[i] = DataSource.toDataSource(app, uri);
			ShadowMediaPlayer.addMediaInfo(files[i], new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		runJob();
		assertEquals("hello", text(R.id.card_text));
		assertEquals(View.VISIBLE, view(R.id.card_play).getVisibility());
		// The player is read from ReviewController's private field. Before play is pressed, it has
		// no data source.
		Field field = ReviewController.class.getDeclaredField("mediaplayer");
		field.setAccessible(true);
		ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(ReviewController.getInstance()));
		assertNull(player.getDataSource());

		// Play starts file 0. Each 1000 ms step moves on to the next sound of the shown side, and
		// after b.mp3 the player is idle.
		click(R.id.card_play);
		assertEquals(files[0], player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(files[1], player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());

		// After flipping to the back, play starts c.mp3, the answer's only sound.
		click(R.id.card_text);
		click(R.id.card_play);
		assertEquals(files[2], player.getDataSource());

		// With auto play on, the next card's sound plays as soon as it shows, without a press.
		edit().putBoolean("auto_play", true).commit();
		// With auto play on, answering shows the next card and starts its first sound without a
		// press.
		click(R.id.card_remember);
		assertEquals("one", text(R.id.card_text));
		assertEquals(View.GONE, view(R.id.card_play).getVisibility());
		assertEquals(files[0], player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void pastTheFreePeriodEvery47thAnswerOpensPayInstead() throws Exception {
		importWords(3);
		// Installed 31 days ago, past the 30 free days, with action_count at 47.
		edit().putBoolean("random_order", false)
				.putLong("install_time", System.currentTimeMillis() - 31 * DAY).putLong("action_count", 47).commit();
		runJob();
		click(R.id.card_remember);
		// The pay screen opens instead of the answer: card 1's odue stays 0 and the card stays
		// shown. The next press answers normally.
		assertEquals(PayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, due(1));
		assertEquals("front1", text(R.id.card_text));
		click(R.id.card_remember);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(due(1) > 0);
		assertEquals("front2", text(R.id.card_text));

		// A date ahead of now is as far from the install as one behind it.
		edit().putLong("install_time", System.currentTimeMillis() + 32 * DAY).putLong("action_count", 94).commit();
		click(R.id.card_remember);
		assertEquals(PayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, due(2));

		// Within the free 30 days it never prompts.
		edit().putLong("install_time", System.currentTimeMillis() - 29 * DAY).putLong("action_count", 141).commit();
		click(R.id.card_remember);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(due(2) > 0);
	}
}
