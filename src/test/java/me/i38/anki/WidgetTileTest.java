/*
 * Drives the home-screen widget, its card list service, the floating card window and the
 * quick-settings tile through Robolectric, checking what each shows and what answering does to the
 * book. Each test starts from TestApp.reset and imports a small CSV book "words" through the main
 * screen. It then places a widget with the shadow AppWidgetManager and taps its views, reading
 * texts back from the widget's view tree and from the RemoteViewsFactory that fills its list.
 * Answers are checked through BookManager's summary counts and its page of cards.
 */
package me.i38.anki;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTileTest {
	private Application app;
	/**
	 * Shadow of the app's AppWidgetManager; it creates the widget and returns the views the widget
	 * currently shows.
	 */
	private ShadowAppWidgetManager widgets;
	/**
	 * Set by placeWidget; widget() and widgetText() read this widget's views, so placeWidget must
	 * run before them.
	 */
	private int widgetId;
	/**
	 * Shadow of the most recently created MediaPlayer, stored by the create listener set in setUp.
	 */
	private ShadowMediaPlayer player;

	@Before
	public void setUp() throws Exception {
		app = TestApp.reset();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// toolbarShown is a static field of WidgetView and outlasts a test, so it is set false
		// here for every test to start with the toolbar hidden.
		Field toolbar = WidgetView.class.getDeclaredField("toolbarShown");
		toolbar.setAccessible(true);
		toolbar.set(null, false);
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
	}

	/** Starts the app, imports the CSV as a book "words" (cards in file order). */
	private void importBook(String csv) throws Exception {
		MainActivity main = TestApp.startMain();
		// With random order off the cards keep the file order, so the first due card is the CSV's
		// first row.
		MainApplication.getPrefs().edit().putBoolean("random_order", false).commit();
		TestApp.importFile(main, TestApp.writeFile("words.csv", csv.getBytes("UTF-8")), "c");
	}

	/** Places a widget as the launcher does: the provider's onUpdate fills it. */
	private void placeWidget() {
		widgetId = widgets.createWidget(WidgetView.class, R.layout.widget_view);
		TestApp.idle();
	}

	private View widget(int id) {
		return widgets.getViewFor(widgetId).findViewById(id);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String widgetText(int id) {
		return text(widgets.getViewFor(widgetId), id);
	}

	/** Taps a widget view: the broadcast of its PendingIntent reaches WidgetView. */
	private void tap(int id) {
		widget(id).performClick();
		TestApp.idle();
	}

	/** The card row as the launcher gets it from the widget's RemoteViewsService. */
	private String cardText() {
		// A new service and factory on each call; onDataSetChanged loads the due card before
		// getCount and getViewAt read it, and apply inflates the single row so its text can be
		// read.
		RemoteViewsService service = Robolectric.buildService(WidgetListService.class).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent(app, WidgetListService.class));
		factory.onDataSetChanged();
		assertEquals(1, factory.getCount());
		return text(factory.getViewAt(0).apply(app, null), R.id.widget_text);
	}

	/** [new, scheduled, finished, new answered today] of the book. */
	private long[] summary() {
		// Only the first four counts of getBookSummary are kept, so assertArrayEquals compares
		// just these.
		long[] s = BookManager.getInstance().getBookSummary("words");
		return new long[] {s[0], s[1], s[2], s[3]};
	}

	@Test
	public void placedWidgetShowsTheDueCardAndItsButtonsAnswerIt() throws Exception {
		importBook("apple,pomme\npear,poire\n");
		placeWidget();
		// Two new cards and none answered yet, so the info line reads New(2) followed by the book
		// name.
		assertEquals("New(2)-words", widgetText(R.id.widget_info));
		assertEquals("apple", cardText());
		assertEquals("Again 2 min", widgetText(R.id.widget_forget));
		assertEquals("Good 10 min", widgetText(R.id.widget_remember));
		assertEquals("Easy 1 d", widgetText(R.id.widget_easy));
		assertEquals(View.GONE, widget(R.id.widget_play).getVisibility());

		// Taken before the Easy tap, so a card answered Easy must be due at least one day after
		// it: 1440 min × 60000 ms.
		long start = System.currentTimeMillis();
		tap(R.id.widget_easy);
		assertEquals("New(1)-words", widgetText(R.id.widget_info));
		assertEquals("pear", cardText());
		tap(R.id.widget_forget);
		// After Easy on apple and Again on pear: no new cards left, two scheduled, none finished
		// and two new cards answered today.
		assertArrayEquals(new long[] {0, 2, 0, 2}, summary());
		// The returned list holds both cards, apple first.
		List<Card> byDue = BookManager.getInstance().getCardsPage("words", 0, 1);
		assertEquals("apple\u001fpomme", byDue.get(0).fieldValues);
		assertTrue(byDue.get(0).dueTime >= start + 1440 * 60000L);
		assertEquals("pear\u001fpoire", byDue.get(1).fieldValues);
		// Again on a new card sets its due time 2 minutes after its review, matching the "Again 2
		// min" label.
		assertEquals(2 * 60000L, byDue.get(1).dueTime - byDue.get(1).lastReview);

		// Nothing is due any more: the widget shows the empty card and no card tools.
		assertEquals(" ", widgetText(R.id.widget_info));
		assertEquals(app.getString(R.string.card_empty), cardText());
		assertEquals(View.GONE, widget(R.id.widget_finish).getVisibility());
		assertEquals(View.GONE, widget(R.id.widget_copy).getVisibility());
	}

	@Test
	public void widgetToolsFlipPlayCopyToggleOpenAndFinish() throws Exception {
		importBook("[sound:a.mp3]apple,pomme\npear,poire\n");
		placeWidget();
		Uri sound = Uri.parse("a.mp3");
		// Registers a 1000 ms media info for a.mp3 so the shadow player can load the sound the
		// card names.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertEquals("apple", cardText());
		// The card's [sound:...] tag makes the play button visible, while it stayed gone for the
		// plain card in the first test.
		assertEquals(View.VISIBLE, widget(R.id.widget_play).getVisibility());

		tap(R.id.widget_play);
		assertEquals(DataSource.toDataSource(app, sound), player.getDataSource());

		tap(R.id.widget_list_wrapper);
		assertEquals("apple\npomme", cardText());
		tap(R.id.widget_list_wrapper);
		assertEquals("apple", cardText());

		assertEquals(View.GONE, widget(R.id.widget_toolbar).getVisibility());
		tap(R.id.widget_popup);
		assertEquals(View.VISIBLE, widget(R.id.widget_toolbar).getVisibility());
		assertEquals(View.GONE, widget(R.id.widget_info).getVisibility());

		tap(R.id.widget_copy);
		ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
		assertEquals("apple", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(app.getString(R.string.copy_to_clipboard), ShadowToast.getTextOfLatestToast());

		// Turning auto play on hides the play button; the second tap turns it off again.
		tap(R.id.widget_autoplay);
		assertTrue(MainApplication.getPrefs().getBoolean("auto_play", false));
		assertEquals(app.getString(R.string.auto_play_enable), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, widget(R.id.widget_play).getVisibility());
		tap(R.id.widget_autoplay);
		assertFalse(MainApplication.getPrefs().getBoolean("auto_play", true));
		assertEquals(app.getString(R.string.auto_play_disable), ShadowToast.getTextOfLatestToast());

		// Clears earlier started activities so the next one read is the one the "more" tap starts.
		shadowOf(app).clearNextStartedActivities();
		tap(R.id.widget_more);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

		tap(R.id.widget_finish);
		assertEquals(app.getString(R.string.card_finish_tip), ShadowToast.getTextOfLatestToast());
		// Finish moves apple to finished without an answer: one new, none scheduled, one finished
		// and no new card answered today.
		assertArrayEquals(new long[] {1, 0, 1, 0}, summary());
		assertEquals("New(1)-words", widgetText(R.id.widget_info));
		assertEquals("pear", cardText());

		tap(R.id.widget_popup);
		assertEquals(View.GONE, widget(R.id.widget_toolbar).getVisibility());
		assertEquals(View.VISIBLE, widget(R.id.widget_info).getVisibility());
	}

	@Test
	public void answeringInTheFloatingWindowWhileAWidgetExistsShowsConflict() throws Exception {
		importBook("apple,pomme\npear,poire\n");
		// The import alone shows the floating window with the first due card, before any widget
		// exists.
		View window = TestApp.cardWindow();
		assertNotNull(window);
		assertEquals("New(2)-words", text(window, R.id.card_info));
		placeWidget();

		// With a widget placed, answering in the window is refused with a conflict toast; the same
		// window, its card, the book's counts and the widget all stay as they were.
		window.findViewById(R.id.card_forget).performClick();
		TestApp.idle();
		assertEquals(app.getString(R.string.card_conflict), ShadowToast.getTextOfLatestToast());
		assertSame(window, TestApp.cardWindow());
		assertEquals("New(2)-words", text(window, R.id.card_info));
		assertEquals("apple", text(window, R.id.card_text));
		assertArrayEquals(new long[] {2, 0, 0, 0}, summary());
		assertEquals("New(2)-words", widgetText(R.id.widget_info));
	}

	@Test
	public void quickSwitchTileTurnsTheMainSwitchOffAndOn() throws Exception {
		MainActivity main = TestApp.startMain();
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		QuickSwitch tileService = Robolectric.buildService(QuickSwitch.class).create().get();
		tileService.onStartListening();
		Tile tile = tileService.getQsTile();
		assertEquals(Tile.STATE_ACTIVE, tile.getState());
		// With the main switch on, exactly one job is pending.
		assertEquals(1, scheduler.getAllPendingJobs().size());

		tileService.onClick();
		TestApp.idle();
		assertFalse(MainApplication.getPrefs().getBoolean("main_switch", true));
		assertTrue(scheduler.getAllPendingJobs().isEmpty());
		assertEquals(Tile.STATE_INACTIVE, tile.getState());

		// While off, an imported book's due cards do not pop up.
		TestApp.importFile(main, TestApp.writeFile("words.csv", "apple,pomme\n".getBytes("UTF-8")), "c");
		assertNull(TestApp.cardWindow());
		assertTrue(scheduler.getAllPendingJobs().isEmpty());

		tileService.onClick();
		TestApp.idle();
		assertTrue(MainApplication.getPrefs().getBoolean("main_switch", false));
		// Turning the switch on again schedules the job with id 0 and shows the imported card in
		// the floating window.
		assertEquals(0, scheduler.getAllPendingJobs().get(0).getId());
		assertEquals(Tile.STATE_ACTIVE, tile.getState());
		View window = TestApp.cardWindow();
		assertNotNull(window);
		assertEquals("New(1)-words", text(window, R.id.card_info));
		assertEquals("apple", text(window, R.id.card_text));

		// A third tap turns the switch off again, which removes the shown window as well as the
		// pending job.
		tileService.onClick();
		TestApp.idle();
		assertNull(TestApp.cardWindow());
		assertTrue(scheduler.getAllPendingJobs().isEmpty());
		assertEquals(Tile.STATE_INACTIVE, tile.getState());
	}
}
