/*
 * Drives the book settings, card list and template screens under Robolectric, and checks each
 * change three ways: against the book record written to persist.json, against BookManager's state,
 * and against the floating review queue. Each test starts from TestApp.reset and a fresh
 * MainActivity, then imports a deck. It opens BookActivity by clicking the first main-list row and
 * reaches child screens by calling preference click listeners directly. Changes go through the
 * same preference listener a user's edit would reach. Dialog helpers act on whatever
 * TestApp.dialog returns, so each one needs the step before it to have opened a dialog.
 */
package me.i38.anki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.*;
import android.view.View;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;

import me.i38.anki.components.SeekBarPreference;
import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.FileUtils;
import me.i38.anki.util.MapUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookScreensTest {
	private Application app;
	private MainActivity main;

	/**
	 * Runs before every test. reset comes before startMain so the main activity is built on the
	 * state reset leaves, and the only books are the ones the test imports.
	 */
	@Before
	public void setUp() throws Exception {
		app = TestApp.reset();
		main = TestApp.startMain();
	}

	private void importTwoTemplates() throws Exception {
		// One model keyed "5" with fields Front and Back and two templates, the second swapping
		// the sides. Two notes then give four cards, as the reset test's count of 4 shows. Single
		// quotes keep the literal readable and are turned into double quotes just below.
		String models = "{'5':{'type':0,'flds':[{'name':'Front','ord':0},{'name':'Back','ord':1}],"
				+ "'tmpls':[{'qfmt':'{{Front}}','afmt':'{{Back}}'},{'qfmt':'{{Back}}','afmt':'{{Front}}'}]}}";
		TestApp.importFile(main, TestApp.makeApkg("two.apkg", models.replace('\'', '"'), 5, new String[] {"cat\u001fchat", "dog\u001fchien"}, 2,
				Collections.<String, byte[]>emptyMap()), "a");
	}

	/**
	 * Always clicks row 0, so with several books the test must know which one sorts first. The
	 * BookActivity is built from the intent the click started; if no activity was started,
	 * getNextStartedActivity gives null and the build fails.
	 */
	private BookActivity openBook() {
		((ListView) main.findViewById(R.id.main_list)).performItemClick(null, 0, 0);
		return Robolectric.buildActivity(BookActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/**
	 * Calls the preference's click listener directly rather than clicking a view, then builds the
	 * activity from the intent it started. The caller must pass the class that listener really
	 * starts.
	 */
	private <T extends Activity> T openFrom(BookActivity book, String key, Class<T> type) {
		Preference entry = pref(book, key);
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		return Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/**
	 * The settings fragment is placed in android.R.id.content. An unknown key makes findPreference
	 * return null, which callers then dereference.
	 */
	private static Preference pref(BookActivity book, String key) {
		return ((PreferenceFragment) book.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
	}

	/** A user's change: the listener decides, and a kept value is set. */
	private static boolean change(Preference p, Object value) {
		// Calling the listener directly skips the framework step that stores an accepted value, so
		// the widget is updated by hand below and only when the listener returns true. A refused
		// value leaves the widget as it was, which the memory curve test checks.
		boolean kept = p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
		// The value must match the preference kind, Boolean for two-state and String for text and
		// list entries, or the cast throws ClassCastException.
		if (kept && p instanceof TwoStatePreference) ((TwoStatePreference) p).setChecked((Boolean) value);
		if (kept && p instanceof EditTextPreference) ((EditTextPreference) p).setText((String) value);
		if (kept && p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
		return kept;
	}

	/**
	 * Returns the message of the dialog TestApp.dialog gives back; callers use it right after a
	 * step that shows an error or confirmation.
	 */
	private static String message() {
		return TestApp.message(TestApp.dialog());
	}

	private static void ok(AlertDialog dialog) {
		TestApp.click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** The book as persist.json holds it. */
	private static Map saved(String name) {
		// Reads the file from disk on each call, so it sees only what the app has written, not
		// unsaved changes in BookManager's maps. A missing name returns null, which the rename and
		// delete tests use.
		String json = FileUtils.readText(new File(ActivityUtils.getAppDirectory(), "persist.json"));
		for (Map book : MapUtils.toList(ActivityUtils.parseJson(json, new HashMap<String, Object>()).get("books")))
			if (name.equals(book.get("name")))
				return book;
		return null;
	}

	private static Map template(Map book, int ord) {
		// Walks models → "5" → tmpls → ord, so it only fits books made by importTwoTemplates.
		return MapUtils.toList(MapUtils.toMap(MapUtils.toMap(book.get("models")).get("5")).get("tmpls")).get(ord);
	}

	private static String text(ListView list, int position, int id) {
		// Builds a fresh row through the adapter with no view to reuse, so it reflects the
		// adapter's data at the time of the call even when the list was never laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Taps a card row and picks an action (-1: none) in the dialog. */
	private static void act(ListView list, int position, int choice) {
		list.performItemClick(null, position, position);
		choose(choice);
	}

	private static void choose(int item) {
		// A negative item checks nothing before the positive button is pressed; the tapping test
		// uses -1 to confirm that such a dialog leaves the card list unchanged.
		if (item >= 0)
			TestApp.dialog().getListView().setItemChecked(item, true);
		ok(TestApp.dialog());
	}

	/**
	 * Robolectric does not lay out a list by itself, so the list is measured and laid out at a
	 * fixed 480×800. Then the list's own scroll listener is fired with SCROLL_STATE_IDLE, read by
	 * reflection from the private field mOnScrollListener. The page-loading assertions depend on
	 * that call.
	 */
	private static void scrollTo(ListView list, int position) {
		list.setSelection(position);
		int exactly = View.MeasureSpec.EXACTLY;
		list.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly));
		list.layout(0, 0, 480, 800);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Each call opens a fresh BookActivity from the main list before moving on to the child
	 * screen.
	 */
	private BookCardsActivity cards() {
		return openFrom(openBook(), "cards", BookCardsActivity.class);
	}

	private ListView templates() {
		return openFrom(openBook(), "templates", BookTemplatesActivity.class).findViewById(R.id.templates_list);
	}

	@Test
	public void pausingTheBookTakesItsCardsAwayAndResumingBringsThemBack() throws Exception {
		// Three cards are enough to make the queue non-empty. ensureCards fills the floating queue
		// first, so that turning the book off has cards to remove.
		TestApp.importCsv(main, "words", 3);
		WidgetView.ensureCards();
		assertFalse(FloatCardWindow.getInstance().isQueueEmpty());
		BookActivity book = openBook();
		assertEquals("words", book.getTitle().toString());
		TwoStatePreference on = (TwoStatePreference) pref(book, "book_switch");
		assertTrue(on.isChecked());

		// Turning the switch off must empty the queue, clear the widget card, store state 1 and
		// show the pause text in the main-list row, all at once.
		assertTrue(change(on, false));
		assertTrue(FloatCardWindow.getInstance().isQueueEmpty());
		assertNull(WidgetView.currentCard());
		assertEquals(1, MapUtils.getInt(saved("words").get("state")));
		ListView books = main.findViewById(R.id.main_list);
		assertEquals(app.getString(R.string.pause), text(books, 0, R.id.book_list_finish));
		// A job run while the book is paused must not refill the queue.
		MainJob.doJobWork();
		assertTrue(FloatCardWindow.getInstance().isQueueEmpty());

		// Turning the switch back on stores state 0 at once, but the queue only fills again on the
		// next job run.
		assertTrue(change(on, true));
		assertEquals(0, MapUtils.getInt(saved("words").get("state")));
		assertFalse(app.getString(R.string.pause).equals(text(books, 0, R.id.book_list_finish)));
		MainJob.doJobWork();
		assertFalse(FloatCardWindow.getInstance().isQueueEmpty());
	}

	@Test
	public void cardSettingsAreKeptInTheBookSavedAndShownAgain() throws Exception {
		TestApp.importCsv(main, "words", 8);
		Card card = BookManager.getInstance().getDueCards().get(0);
		// Before reverse_card is set, a card shows its front first.
		assertEquals(card.getFrontHtml(), card.getCurrentHtml());
		BookActivity book = openBook();
		assertTrue(change(pref(book, "new_cards_per_day"), "5"));
		assertTrue(change(pref(book, "reverse_card"), true));
		assertTrue(change(pref(book, "card_theme"), "theme2"));
		assertTrue(change(pref(book, "round_bg"), true));
		assertTrue(change(pref(book, "card_center"), true));
		assertTrue(change(pref(book, "use_ipa_font"), true));
		TestApp.slide((SeekBarPreference) pref(book, "card_font_size"), 20);
		TestApp.slide((SeekBarPreference) pref(book, "card_transparency"), 60);

		Map saved = saved("words");
		assertEquals("5", saved.get("new_cards_per_day"));
		assertEquals("theme2", saved.get("card_theme"));
		assertEquals(20, MapUtils.getInt(saved.get("card_font_size")));
		assertEquals(60, MapUtils.getInt(saved.get("card_transparency")));
		for (String key : new String[] {"reverse_card", "round_bg", "card_center", "use_ipa_font"})
			assertEquals(key, Boolean.TRUE, saved.get(key));

		// Clearing the singleton makes getInstance reload from disk, so what follows proves the
		// settings were stored, not just held in memory.
		BookManager.instance = null;
		book = openBook();
		assertEquals("5", pref(book, "new_cards_per_day").getSummary());
		assertTrue(((TwoStatePreference) pref(book, "reverse_card")).isChecked());
		assertEquals("theme2", ((ListPreference) pref(book, "card_theme")).getValue());
		assertEquals("20", pref(book, "card_font_size").getSummary());
		List<Card> due = BookManager.getInstance().getDueCards();
		// Eight cards with a daily quota of 5 give 5 due cards.
		assertEquals(5, due.size());
		// With reverse_card on, the back side is the one shown first.
		assertEquals(due.get(0).getBackHtml(), due.get(0).getCurrentHtml());
	}

	@Test
	public void memoryCurveTakesAValidCurveAndRefusesAnInvalidOne() throws Exception {
		TestApp.importCsv(main, "words", 2);
		BookActivity book = openBook();
		Preference curve = pref(book, "memory_curve");
		// A fresh book shows this default curve as its summary.
		assertEquals("2m,10m,1d,2d,5d,14d,35d", curve.getSummary());
		assertTrue(change(curve, "1m,5m,1h"));
		assertEquals("1m,5m,1h", curve.getSummary());

		// A curve that steps down, 5m then 1m, is refused. The error dialog shows, and both the
		// saved value and the widget keep the last accepted curve.
		assertFalse(change(curve, "5m,1m,1d"));
		assertEquals(app.getString(R.string.memory_curve_error), message());
		assertEquals("1m,5m,1h", saved("words").get("memory_curve"));
		assertEquals("1m,5m,1h", ((EditTextPreference) curve).getText());
		Card card = BookManager.getInstance().getDueCards().get(0);
		// With the curve "1m,5m,1h", prepareIntervals(1) yields {1, 5, 60}: 1h becomes 60, so the
		// steps are counted in minutes.
		card.prepareIntervals(1);
		assertArrayEquals(new long[] {1, 5, 60}, card.intervals);
	}

	@Test
	public void renameMovesTheFolderToAFreeNameAndRefusesTakenOrSlashNames() throws Exception {
		TestApp.importCsv(main, "words", 2);
		TestApp.importCsv(main, "other", 2);
		BookActivity book = openBook();
		// A successful rename changes the title, moves the deck folder from words to verbs and
		// replaces the record in persist.json.
		assertTrue(change(pref(book, "rename"), "verbs"));
		assertEquals("verbs", book.getTitle().toString());
		assertFalse(ActivityUtils.getDeckFile("words").exists());
		assertTrue(ActivityUtils.getDeckFile("verbs").isDirectory());
		assertTrue(saved("verbs") != null && saved("words") == null);
		// Index 0 of the summary still counts the two imported cards, so the cards came along with
		// the folder.
		assertEquals(2, BookManager.getInstance().getBookSummary("verbs")[0]);

		// "other" is already taken and "a/b" contains a slash. Both must show the rename error and
		// leave the title, the folders and the book count as they were.
		for (String bad : new String[] {"other", "a/b"}) {
			change(pref(book, "rename"), bad);
			assertEquals(app.getString(R.string.book_rename_error), message());
			// The error dialog is dismissed before the next round so it does not stay open over
			// the next change.
			TestApp.dialog().dismiss();
			assertEquals("verbs", book.getTitle().toString());
		}
		assertTrue(ActivityUtils.getDeckFile("other").isDirectory());
		assertEquals(2, BookManager.getInstance().getBooks().size());
	}

	@Test
	public void menuCopiesTheChosenSettingsToEveryBook() throws Exception {
		TestApp.importCsv(main, "words", 2);
		TestApp.importCsv(main, "other", 2);
		BookActivity book = openBook();
		// Three settings are changed, but only two of them are ticked in the copy dialog below.
		change(pref(book, "new_cards_per_day"), "7");
		change(pref(book, "card_theme"), "theme3");
		change(pref(book, "memory_curve"), "1m,5m,1h");

		book.onOptionsItemSelected(new RoboMenuItem(R.id.book_copy_setting));
		AlertDialog copy = TestApp.dialog();
		// Rows 0 and 3 of the copy list are checked. The assertions show that these carry
		// new_cards_per_day and card_theme, while memory_curve stays unset on the other book.
		copy.getListView().performItemClick(null, 0, 0);
		copy.getListView().performItemClick(null, 3, 3);
		ok(copy);
		Map other = saved("other");
		assertEquals("7", other.get("new_cards_per_day"));
		assertEquals("theme3", other.get("card_theme"));
		assertNull(other.get("memory_curve"));
		// After the copy, the floating queue is empty.
		assertTrue(FloatCardWindow.getInstance().isQueueEmpty());
	}

	@Test
	public void deleteAsksThenRemovesTheBookItsFilesAndCardsAndCloses() throws Exception {
		TestApp.importCsv(main, "words", 3);
		WidgetView.ensureCards();
		BookActivity book = openBook();
		Preference delete = pref(book, "delete");
		delete.getOnPreferenceClickListener().onPreferenceClick(delete);
		assertEquals(app.getString(R.string.delete_book_confirm), message());
		ok(TestApp.dialog());
		// Deletion completes on a later main-looper turn, after work done off the test thread. The
		// loop polls up to 200 times at 20 ms (about 4 s), idling the main looper each time, and
		// stops as soon as the activity is finishing.
		for (int i = 0; i < 200 && !book.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(book.isFinishing());
		assertTrue(BookManager.getInstance().getBooks().isEmpty());
		// The book must be gone from BookManager, from persist.json and from disk, and its cards
		// from both the queue and the widget.
		assertNull(saved("words"));
		assertFalse(ActivityUtils.getDeckFile("words").exists());
		assertTrue(FloatCardWindow.getInstance().isQueueEmpty());
		assertNull(WidgetView.currentCard());
	}

	@Test
	public void cardListShowsTwentyAPageAndLoadsTheNextAtTheEnd() throws Exception {
		TestApp.importCsv(main, "words", 25);
		ListView list = cards().findViewById(R.id.book_cards);
		// Of 25 cards, only the first page of 20 is shown at first.
		assertEquals(20, list.getCount());
		assertTrue(text(list, 0, R.id.cards_list_front).matches("front\\d+"));
		assertTrue(text(list, 0, R.id.cards_list_back).contains("back"));
		// A new card's state text is the new_card string followed by a newline.
		assertEquals(app.getString(R.string.new_card) + "\n", text(list, 0, R.id.card_list_state));

		// At the top nothing more loads. Scrolling to row 19, the last of the first page, loads
		// the other 5, making 25. Row 24 then loads nothing, since every card is already listed.
		scrollTo(list, 0);
		assertEquals(20, list.getCount());
		scrollTo(list, 19);
		assertEquals(25, list.getCount());
		scrollTo(list, 24);
		assertEquals(25, list.getCount());
	}

	@Test
	public void sortMenuOrdersByDueTimeOrByLastReview() throws Exception {
		TestApp.importCsv(main, "words", 3);
		BookCardsActivity cards = cards();
		ListView list = cards.findViewById(R.id.book_cards);
		String first = text(list, 0, R.id.cards_list_front);
		// Action 1 finishes the first card, so it now differs from the others, which makes each
		// sort order visible.
		act(list, 0, 1);

		cards.onOptionsItemSelected(new RoboMenuItem(R.id.book_cards_sort));
		// Sort choice 1 puts the finished card last, with the finish state text.
		choose(1);
		assertEquals(3, list.getCount());
		assertEquals(first, text(list, 2, R.id.cards_list_front));
		assertEquals(app.getString(R.string.finish) + "\n", text(list, 2, R.id.card_list_state));
		cards.onOptionsItemSelected(new RoboMenuItem(R.id.book_cards_sort));
		// Sort choice 0 brings the finished card back to the top; its state text ends with the
		// before string.
		choose(0);
		assertEquals(first, text(list, 0, R.id.cards_list_front));
		assertTrue(text(list, 0, R.id.card_list_state).endsWith(app.getString(R.string.before)));
	}

	@Test
	public void tappingACardResetsFinishesOrDeletesIt() throws Exception {
		TestApp.importCsv(main, "words", 3);
		ListView list = cards().findViewById(R.id.book_cards);
		// Action 1 finishes the card, and index 2 of the book summary counts 1 finished card.
		act(list, 0, 1);
		assertTrue(text(list, 0, R.id.card_list_state).startsWith(app.getString(R.string.finish)));
		assertEquals(1, BookManager.getInstance().getBookSummary("words")[2]);

		// Action 0 resets the card to new, and index 0 counts all 3 cards again.
		act(list, 0, 0);
		assertTrue(text(list, 0, R.id.card_list_state).startsWith(app.getString(R.string.new_card)));
		assertEquals(3, BookManager.getInstance().getBookSummary("words")[0]);

		// Confirming with no action leaves all 3 rows. Action 2 then deletes one, leaving 2 in
		// both the list and the summary.
		act(list, 1, -1);
		assertEquals(3, list.getCount());
		act(list, 1, 2);
		assertEquals(2, list.getCount());
		assertEquals(2, BookManager.getInstance().getBookSummary("words")[0]);
	}

	@Test
	public void templatesListBothSidesAndATapEditsAndSavesOne() throws Exception {
		importTwoTemplates();
		ListView list = templates();
		// Two templates, each with a question side and an answer side, give 4 rows. Row 2 is the
		// question of template 1, and its summary "5-1" is the model id and the template ord.
		assertEquals(4, list.getCount());
		assertEquals(app.getString(R.string.qfmt), text(list, 2, R.id.book_list_name));
		assertEquals(app.getString(R.string.afmt), text(list, 3, R.id.book_list_name));
		assertEquals("5-1", text(list, 2, R.id.book_list_summary));

		// Tapping a row opens an edit dialog whose view is the EditText holding that side's
		// template text.
		list.performItemClick(null, 2, 2);
		AlertDialog edit = TestApp.dialog();
		EditText side = (EditText) shadowOf(edit).getView();
		assertEquals("{{Back}}", side.getText().toString());
		side.setText("Q {{Back}}");
		ok(edit);
		// The edit is saved into the book's template 1, and only the due cards whose templateOrd
		// is 1 render with the new "Q " prefix.
		assertEquals("Q {{Back}}", template(saved("two"), 1).get("qfmt"));
		for (Card card : BookManager.getInstance().getDueCards())
			assertEquals(card.templateOrd == 1, card.getFrontHtml().startsWith("Q "));
	}

	@Test
	public void longPressFiltersDueListedAndCountedCardsToOneTemplate() throws Exception {
		importTwoTemplates();
		ListView list = templates();
		// A long press on row 1, the answer side of template 0, stores template_filter 0. The
		// default of -1 makes a missing key fail the check.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ok(TestApp.dialog());
		assertEquals(0, MapUtils.getInt(saved("two").get("template_filter"), -1));

		// With the filter set, the due list, the book summary and the card list each show only the
		// 2 cards of template 0.
		List<Card> due = BookManager.getInstance().getDueCards();
		assertEquals(2, due.size());
		for (Card card : due)
			assertEquals(0, card.templateOrd);
		assertEquals(2, BookManager.getInstance().getBookSummary("two")[0]);
		assertEquals(2, ((ListView) cards().findViewById(R.id.book_cards)).getCount());
	}

	@Test
	public void resetReloadsTheTemplatesFromTheCollectionAndDropsTheFilter() throws Exception {
		importTwoTemplates();
		// The in-memory book is changed directly: template 1 is edited and the filter is set to 1.
		// The reset must undo both.
		Map book = BookManager.getInstance().findBook("two");
		template(book, 1).put("qfmt", "changed");
		book.put("template_filter", 1);
		BookTemplatesActivity templates = openFrom(openBook(), "templates", BookTemplatesActivity.class);
		// Reset reloads the templates from the deck's collection, so the original "{{Back}}" comes
		// back. It also removes the filter, so all 4 cards count again.
		assertTrue(templates.onOptionsItemSelected(new RoboMenuItem(R.id.templates_reset)));
		Map saved = saved("two");
		assertNull(saved.get("template_filter"));
		assertEquals("{{Back}}", template(saved, 1).get("qfmt"));
		assertEquals(4, BookManager.getInstance().getDueCards().size());
		assertEquals(4, BookManager.getInstance().getBookSummary("two")[0]);
	}
}
