/*
 * Imports Anki packages and CSV files through the main screen's pick flow, then checks the
 * resulting book records, copied media files, rendered card sides and main-list rows. pick does a
 * whole import: it opens the tip dialog, confirms it, answers the chooser with a file URI, and
 * polls until the progress dialog closes, returning the final message. Cards are read back through
 * BookManager so the tests compare rendered front and back HTML. Other tests cover text encodings,
 * the statistics in a book row, and the one-time copy of data from the old storage places into the
 * app directory.
 */
package me.i38.anki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.i38.anki.util.ActivityUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	/**
	 * A cloze model keyed 77 with Text and Extra fields. The question uses a cloze field, an
	 * {{#Extra}} section shown when Extra has text and an {{^Extra}} section shown when it is
	 * empty, plus a sound tag. The answer carries an img tag, so one model tests every rendering
	 * path checked below.
	 */
	private static final String CLOZE_MODEL = "{\"77\":{\"name\":\"Cloze\",\"type\":1,"
			+ "\"flds\":[{\"name\":\"Text\",\"ord\":0},{\"name\":\"Extra\",\"ord\":1}],"
			+ "\"tmpls\":[{\"name\":\"Cloze\",\"ord\":0,"
			+ "\"qfmt\":\"{{cloze:Text}}{{#Extra}}<br>Note: {{Extra}}{{/Extra}}{{^Extra}}<br>No note{{/Extra}}[sound:say.mp3]\","
			+ "\"afmt\":\"{{cloze:Text}}<br><img src=\\\"pic.jpg\\\">\"}]}}";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = TestApp.reset();
	}

	/** Opens the pick dialog (menu item or welcome button), picks the file and waits for the import. */
	private String pick(MainActivity activity, Runnable open, int tip, int request, File file) throws Exception {
		// The opener may only post work, so the looper is idled before the tip dialog is read.
		open.run();
		TestApp.idle();
		AlertDialog dialog = TestApp.dialog();
		assertEquals(app.getString(tip), TestApp.message(dialog));
		TestApp.click(dialog, AlertDialog.BUTTON_POSITIVE);
		// Confirming the tip must start a chooser for ACTION_GET_CONTENT with the request code of
		// this path. The file is then delivered as that chooser's result.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(request, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Polls up to 6000 times at 10 ms (about 60 s) while the progress dialog shows, idling
		// between checks. The assertion after the loop names a timeout, so it is not mistaken for
		// a wrong message.
		for (int i = 0; i < 6000 && activity.downloadDialog.isShowing(); i++) {
			Thread.sleep(10);
			TestApp.idle();
		}
		assertFalse("import did not finish", activity.downloadDialog.isShowing());
		return TestApp.message(TestApp.dialog());
	}

	private String pickMenu(MainActivity activity, int menuId, File file) throws Exception {
		// Anki imports expect request code 1000 and the anki tip; CSV imports expect 1001 and the
		// csv tip. pick checks both.
		boolean anki = menuId == R.id.menu_import_anki;
		return pick(activity, () -> activity.onOptionsItemSelected(new RoboMenuItem(menuId)),
				anki ? R.string.import_anki_tip : R.string.import_csv_tip, anki ? 1000 : 1001, file);
	}

	private static List<Card> cards(String book) {
		// The tests use this call to read every card of a book, as the size checks of 4, 2 and 3
		// show.
		return BookManager.getInstance().getCardsPage(book, 0, 0);
	}

	/**
	 * Picks the first card with the given template ord whose raw fields start with the given text.
	 * If none match, it fails with both keys in the message.
	 */
	private static Card card(String book, int ord, String fieldsStart) {
		for (Card card : cards(book)) {
			if (card.templateOrd == ord && card.fieldValues.startsWith(fieldsStart)) {
				return card;
			}
		}
		throw new AssertionError("no card " + ord + " " + fieldsStart);
	}

	private static File apkg(String name) throws Exception {
		// Insertion order matters: the media are numbered as they are added, so pic.jpg is stored
		// as "0" and say.mp3 as "1".
		Map<String, byte[]> media = new LinkedHashMap<>();
		media.put("pic.jpg", new byte[] {1, 2, 3});
		media.put("say.mp3", new byte[] {4, 5});
		// The second note has an empty Extra, so it renders the {{^Extra}} branch, "No note".
		return TestApp.makeApkg(name, CLOZE_MODEL, 77,
				new String[] {"{{c1::Paris}} is in {{c2::France}}\u001fcapital", "Plain text\u001f"}, 2, media);
	}

	@Test
	public void importAnkiFromWelcomeButtonAddsBookAndRendersItsModels() throws Exception {
		MainActivity activity = TestApp.startMain();
		// Goes in through the welcome screen's import button rather than the menu; this path
		// expects the anki tip and request code 1000.
		String message = pick(activity, () -> activity.findViewById(R.id.main_import).performClick(),
				R.string.import_anki_tip, 1000, apkg("geo.apkg"));
		assertEquals(app.getString(R.string.import_book_success), message);
		String progress = shadowOf(activity.downloadDialog).getMessage().toString();
		// The progress dialog keeps its last message, which starts with the importing string and
		// "...".
		assertTrue(progress, progress.startsWith(app.getString(R.string.importing_android11) + "..."));

		Map<String, Object> book = BookManager.getInstance().findBook("geo");
		Map medias = (Map) book.get("medias");
		assertEquals("0", medias.get("pic.jpg"));
		assertEquals("1", medias.get("say.mp3"));
		File deck = ActivityUtils.getDeckFile("geo");
		// Media files are copied into the deck folder under their numbers, so pic.jpg's bytes are
		// in file "0".
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(deck, "0").toPath()));
		ListView list = activity.findViewById(R.id.main_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(4, cards("geo").size());

		Card first = card("geo", 0, "{{c1");
		// In the card for ord 0, c1 is hidden as [####], c2 shows in plain text and Extra fills
		// the note section. The sound tag is taken out of the text.
		assertEquals("[####] is in France\nNote: capital", first.getFrontHtml());
		assertEquals(first.getFrontHtml(), first.getCurrentHtml());
		// The img tag becomes [img:deck/number], so pic.jpg becomes [img:geo/0].
		assertEquals("Paris is in France\n[img:geo/0]", first.getBackHtml());
		// The question's sound is served as the path of media file "1", which holds say.mp3.
		assertEquals(Uri.parse(new File(deck, "1").getAbsolutePath()), first.nextAudio(true));
		// The card for ord 1 hides c2 and shows c1.
		assertEquals("Paris is in [####]\nNote: capital", card("geo", 1, "{{c1").getFrontHtml());
		assertEquals("Plain text\nNo note", card("geo", 0, "Plain").getFrontHtml());

		// A $ in the deck name stays as it is in the image reference.
		assertEquals(app.getString(R.string.import_book_success), pickMenu(activity, R.id.menu_import_anki, apkg("geo$1.apkg")));
		assertEquals("Paris is in France\n[img:geo$1/0]", card("geo$1", 0, "{{c1").getBackHtml());
	}

	@Test
	public void ankiImportRefusesTakenNamesBadPackagesAndUnreadableFiles() throws Exception {
		MainActivity activity = TestApp.startMain();
		File geo = apkg("geo.apkg");
		// Importing the same package twice is refused by name. A text file named .apkg gives the
		// package error, and a missing file gives the input error; only the first book is left.
		assertEquals(app.getString(R.string.import_book_success), pickMenu(activity, R.id.menu_import_anki, geo));
		assertEquals(app.getString(R.string.import_book_alreay_exist), pickMenu(activity, R.id.menu_import_anki, geo));
		File text = TestApp.writeFile("notes.apkg", "just text".getBytes("UTF-8"));
		assertEquals(app.getString(R.string.anki_file_error), pickMenu(activity, R.id.menu_import_anki, text));
		File missing = new File(app.getCacheDir(), "missing.apkg");
		assertEquals(app.getString(R.string.input_file_error), pickMenu(activity, R.id.menu_import_anki, missing));
		assertEquals(1, BookManager.getInstance().getBooks().size());
		assertNull(BookManager.getInstance().findBook("notes"));
	}

	@Test
	public void importCsvMakesNotesOfFullRowsAndAddsNoDuplicatesOnReimport() throws Exception {
		MainActivity activity = TestApp.startMain();
		// Only rows with two non-empty cells become notes: "only one", ",empty front" and "empty
		// back," are dropped. That leaves hello and the quoted "two\nlines", 2 notes in all.
		String rows = "hello,world\nonly one\n,empty front\nempty back,\n\"two\nlines\",back\n";
		File csv = TestApp.writeFile("words.csv", rows.getBytes("UTF-8"));
		assertEquals(app.getString(R.string.import_book_success), pickMenu(activity, R.id.menu_import_csv, csv));
		assertEquals(2, cards("words").size());
		Card hello = card("words", 0, "hello");
		assertEquals("729", hello.modelId);
		assertEquals("hello\u001fworld", hello.fieldValues);
		assertEquals("hello", hello.getCurrentHtml());
		assertEquals("hello\nworld", hello.getBackHtml());
		// A newline inside a quoted cell is stored as <br>.
		assertEquals("two<br>lines\u001fback", card("words", 0, "two").fieldValues);

		// The same rows plus one new row are imported again into the same book. Only the new note
		// is added: there is still one book, and the notes table holds 3 rows.
		Files.write(csv.toPath(), (rows + "new,card\n").getBytes("UTF-8"));
		assertEquals(app.getString(R.string.import_book_success), pickMenu(activity, R.id.menu_import_csv, csv));
		assertEquals(1, BookManager.getInstance().getBooks().size());
		SQLiteDatabase db = BookManager.getInstance().getDatabases().get("words");
		assertEquals(3, android.database.DatabaseUtils.queryNumEntries(db, "notes"));
		assertEquals(3, cards("words").size());
	}

	@Test
	public void csvTextDecodesUtf8WithAndWithoutBomAndGbk() throws Exception {
		MainActivity activity = TestApp.startMain();
		// The same text is written three ways: plain UTF-8, UTF-8 behind the byte-order mark EF BB
		// BF, and GBK. Each import must decode to the same two fields.
		byte[] utf8 = "你好,世界\n".getBytes("UTF-8");
		byte[] bom = new byte[utf8.length + 3];
		bom[0] = (byte) 0xef;
		bom[1] = (byte) 0xbb;
		bom[2] = (byte) 0xbf;
		System.arraycopy(utf8, 0, bom, 3, utf8.length);
		TestApp.importFile(activity, TestApp.writeFile("plain.csv", utf8), "c");
		TestApp.importFile(activity, TestApp.writeFile("bom.csv", bom), "c");
		TestApp.importFile(activity, TestApp.writeFile("gbk.csv", "你好,世界\n".getBytes("GBK")), "c");
		// Each book takes its name from its file, so the three imports land in three books.
		for (String book : new String[] {"plain", "bom", "gbk"}) {
			assertEquals(book, "你好\u001f世界", cards(book).get(0).fieldValues);
		}
	}

	@Test
	public void bookListShowsCountsPercentDueDateOrPauseAndOpensTheBook() throws Exception {
		MainActivity activity = TestApp.startMain();
		// Eight one-line notes with a daily quota of 3; the first two cards are then answered with
		// different ratings.
		TestApp.importFile(activity, TestApp.writeFile("list.csv", "a,1\nb,2\nc,3\nd,4\ne,5\nf,6\ng,7\nh,8\n".getBytes("UTF-8")), "c");
		BookManager manager = BookManager.getInstance();
		manager.findBook("list").put("new_cards_per_day", "3");
		List<Card> answered = new ArrayList<>(cards("list").subList(0, 2));
		for (int i = 0; i < answered.size(); i++) {
			answered.get(i).prepareIntervals(1);
			manager.answerCard(answered.get(i), i == 0 ? 3 : 0);
		}
		activity.refreshDecks();
		TestApp.idle();
		ListView list = activity.findViewById(R.id.main_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("list", ((TextView) row.findViewById(R.id.book_list_name)).getText().toString());
		// After the two answers, the row summary expects the values 6, 1, 1, 1 and 3 in the
		// book_summary format.
		assertEquals(app.getString(R.string.book_summary, 6, 1, 1, 1, 3),
				((TextView) row.findViewById(R.id.book_list_summary)).getText().toString());
		assertEquals("18.8%", ((TextView) row.findViewById(R.id.book_list_percent)).getText().toString());
		Calendar due = Calendar.getInstance();
		// The finish date shown is 6 / 3 + 15 = 17 days from today: the 6 remaining new cards at 3
		// a day take 2 days, and 15 more days are added.
		due.add(Calendar.DATE, 6 / 3 + 15);
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(due.getTime()),
				((TextView) row.findViewById(R.id.book_list_finish)).getText().toString());

		// Setting state 1 in memory is enough for the row, rebuilt here through the adapter
		// reusing the old view, to show the pause text instead of a date.
		manager.findBook("list").put("state", 1);
		row = list.getAdapter().getView(0, row, list);
		assertEquals(app.getString(R.string.pause), ((TextView) row.findViewById(R.id.book_list_finish)).getText().toString());

		// Clicking the row starts BookActivity with the book name in the "book" extra.
		list.performItemClick(row, 0, 0);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(BookActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("list", started.getStringExtra("book"));
	}

	@Test
	public void legacyDataIsCopiedOnceIntoTheAppDirectoryAndListsAndOpens() throws Exception {
		// Sets up data in the old places: persist.json in the files directory, a collection
		// database named old in the databases folder, and media file "0" in the external files
		// directory.
		String persist = "{\"books\":[{\"name\":\"old\",\"medias\":{\"pic.jpg\":\"0\"}}]}";
		Files.write(new File(app.getFilesDir(), "persist.json").toPath(), persist.getBytes("UTF-8"));
		File oldDb = new File(app.getDatabasePath("any").getParent(), "old");
		oldDb.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(oldDb, null);
		db.execSQL("create table col (id integer primary key, tags text, models text)");
		db.execSQL("create table notes (id integer primary key, mid integer, flds text)");
		db.execSQL("create table cards (id integer primary key, nid integer, type integer, ord integer, odue integer, odid integer)");
		// The template's img points at pic.jpg, which the medias map in persist.json sends to file
		// "0".
		db.execSQL("insert into col values (1, '{}', ?)", new Object[] {"{\"5\":{\"type\":0,\"flds\":[{\"name\":\"F\",\"ord\":0}],"
				+ "\"tmpls\":[{\"ord\":0,\"qfmt\":\"{{F}}<img src='pic.jpg'>\",\"afmt\":\"{{F}}\"}]}}"});
		db.execSQL("insert into notes values (1, 5, 'old word')");
		db.execSQL("insert into cards values (1, 1, 0, 0, 0, 0)");
		db.close();
		File oldMedia = new File(app.getExternalFilesDir(null), "old");
		oldMedia.mkdirs();
		Files.write(new File(oldMedia, "0").toPath(), new byte[] {9});

		MainActivity activity = TestApp.startMain();
		File deck = ActivityUtils.getDeckFile("old");
		// On start, the old data is copied into the app directory: persist.json, the collection as
		// old.anki2 inside the deck folder, and the media file.
		assertTrue(new File(ActivityUtils.getAppDirectory(), "persist.json").isFile());
		assertTrue(new File(deck, "old.anki2").isFile());
		assertArrayEquals(new byte[] {9}, Files.readAllBytes(new File(deck, "0").toPath()));
		ListView list = activity.findViewById(R.id.main_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("old", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.book_list_name)).getText().toString());
		// The front renders the image as [img:old/0], through the copied medias map.
		assertEquals("old word[img:old/0]", cards("old").get(0).getFrontHtml());
		BookActivity book = Robolectric.buildActivity(BookActivity.class,
				new Intent(app, BookActivity.class).putExtra("book", "old")).setup().get();
		assertEquals("old", book.getTitle().toString());

		// A second start does not copy again over what the app directory now holds.
		Files.write(new File(app.getFilesDir(), "persist.json").toPath(), "{\"books\":[]}".getBytes("UTF-8"));
		BookManager.instance = null;
		assertEquals(1, BookManager.getInstance().getBooks().size());
	}
}
