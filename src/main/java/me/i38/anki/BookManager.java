/*
 * Keeps the app's list of study books and their open SQLite databases, and schedules, answers,
 * imports and counts their cards. One lazily created instance reads the book list from
 * persist.json and opens one database per book. The book maps in persistData and the openDatabases
 * map are shared state: most methods look a book up by name in both and do nothing, or return null
 * or false, when either is missing. Card state lives in the cards table, where odue holds the due
 * time and odid the last review. Per-day answer counts are kept as JSON in the tags column of the
 * col row with id 1.
 */
package me.i38.anki;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

import me.i38.anki.components.DatabaseContext;
import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.CardDataUtils;
import me.i38.anki.util.DbUtils;
import me.i38.anki.util.FileUtils;
import me.i38.anki.util.MapUtils;
import me.i38.anki.util.TimeUtils;

public class BookManager {

    /**
     * Default shared preferences, read for study_hours, random_order and new_cards_spread.
     */
    private SharedPreferences prefs;
    /**
     * Databases that are kept open, keyed by book name; only books whose col table yields
     * parseable models are put here.
     */
    private Map<String, SQLiteDatabase> openDatabases;
    /**
     * Parsed persist.json; its "books" entry is the list of book maps that every lookup by name
     * scans.
     */
    private Map<String, Object> persistData;
    /**
     * Singleton slot, set once by getInstance.
     */
    public static BookManager instance = null;

    /**
     * Order matters: migration may first create persist.json in the app directory, loading then
     * reads it, and opening databases needs the loaded book list.
     */
    private BookManager() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());
        this.openDatabases = new HashMap();
        migrateLegacyData();
        loadPersistData();
        loadDatabases();
    }

    // Spreads the daily quota over the study hours that have passed so far today.
    private int computeNewCardQuota(int dailyQuota, int needAnswerCount) {
        // study_hours is read as one character per hour of the day, '1' marking a study hour. With
        // the default pattern there are 15 study hours (8 to 22); at 11 o'clock the prefix
        // "000000001111" holds 4 of them, so a quota of 20 gives 4*20/15 = 5 by integer division,
        // less needAnswerCount.
        int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String studyHoursHint = this.prefs.getString("study_hours", "000000001111111111111110");
        int todayHours = studyHoursHint.substring(0, nowHour + 1).replace("0", "").length();
        return ((todayHours * dailyQuota) / studyHoursHint.replace("0", "").length()) - needAnswerCount;
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized BookManager getInstance() {
        if (instance == null) {
            instance = new BookManager();
        }
        return instance;
    }

    /**
     * Reads the column order shared by every card query here: id, mid, ord, flds, odue, odid. Null
     * odue or odid become 0. The last Card argument is computed from the book's reverse_card
     * entry. Any exception, including a book that findBook cannot find, is logged and the row is
     * skipped.
     */
    private void addCardFromCursor(List<Card> list, String bookName, Cursor cursor) {
        try {
            long cardId = cursor.getLong(0);
            String modelId = cursor.getString(1);
            int ord = cursor.getInt(2);
            long dueTime = cursor.isNull(4) ? 0 : cursor.getLong(4);
            long lastReview = cursor.isNull(5) ? 0 : cursor.getLong(5);
            Map book = getInstance().findBook(bookName);
            list.add(new Card(bookName, cardId, modelId, ord, cursor.getString(3), dueTime, lastReview, MapUtils.isEmpty(book.get("reverse_card"))));
        } catch (Exception e) {
            Log.e("ankilog", "pushCardQ", e);
        }
    }

    /**
     * Runs only when the old persist.json exists and the new one does not, so it copies at most
     * once. For each named book it copies the old database file to <book>.anki2 in the book
     * directory and, only if that file existed, the media files named by the values of the book's
     * "medias" map.
     */
    private void migrateLegacyData() {
        File oldPersistFile = new File(MainApplication.getContext().getFilesDir(), "persist.json");
        File newPersistFile = new File(ActivityUtils.getAppDirectory(), "persist.json");
        if (oldPersistFile.isFile() && !newPersistFile.isFile()) {
            ActivityUtils.getAppDirectory().mkdirs();
            FileUtils.copy(oldPersistFile, newPersistFile);
            for (Map map : MapUtils.toList(ActivityUtils.parseJson(FileUtils.readText(oldPersistFile), new HashMap()).get("books"))) {
                String name = MapUtils.toText(map.get("name"));
                if (!TextUtils.isEmpty(name)) {
                    File bookDir = ActivityUtils.getDeckFile(name);
                    File mediaDir = new File(MainApplication.getContext().getExternalFilesDir(null), name);
                    bookDir.mkdirs();
                    File oldDatabase = new File(MainApplication.getContext().getDatabasePath("any").getParent(), name);
                    if (oldDatabase.isFile()) {
                        FileUtils.copy(oldDatabase, new File(bookDir, name + ".anki2"));
                        for (Object media : MapUtils.toMap(map.get("medias")).values()) {
                            FileUtils.copy(new File(mediaDir, media.toString()), new File(bookDir, media.toString()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Each run of CR/LF characters becomes a single <br>, so "a\r\nb" gives "a<br>b".
     */
    private String convertNewlinesToBr(String str) {
        return str.replaceAll("[\\r\\n]+", "<br>");
    }

    private SQLiteDatabase getOpenDatabase(String bookName) {
        return this.openDatabases.get(bookName);
    }

    /**
     * Closes and forgets the handle; a later loadDatabases can reopen the book.
     */
    private void closeDatabase(String bookName) {
        SQLiteDatabase openDatabase = getOpenDatabase(bookName);
        if (openDatabase != null) {
            openDatabase.close();
            this.openDatabases.remove(bookName);
        }
    }

    /**
     * Returns a new handle on each call; the caller owns it, and nothing here adds it to
     * openDatabases.
     */
    public SQLiteDatabase openBookDatabase(Map<String, Object> book) {
        return new DatabaseContext(MainApplication.getContext()).openOrCreateDatabase(MapUtils.toText(book.get("name")), Context.MODE_PRIVATE, null);
    }

    public String formatDay(Date date) {
        return TimeUtils.formatDate(date, "yyyyMMdd");
    }

    /**
     * Returns up to 20 cards starting at offset page*20, so page 2 covers rows 40 to 59. sortByDue
     * above 0 sorts by odue, otherwise by odid, both newest first. An empty list means no open
     * database, no book, or no rows on that page.
     */
    public List<Card> getCardsPage(String bookName, int page, int sortByDue) {
        List<Card> cards = new ArrayList<>();
        SQLiteDatabase database = this.openDatabases.get(bookName);
        Map book = findBook(bookName);
        if (!(database == null || book == null)) {
            String ordFilter;
            String templateFilter = MapUtils.toText(book.get("template_filter"));
            if (CardDataUtils.isEmpty(templateFilter)) {
                ordFilter = "";
            } else {
                // The book's template_filter, when set, limits results to cards with that ord.
                ordFilter = " where cards.ord = " + templateFilter;
            }
            try (Cursor cursor = DbUtils.rawQuery(database, "select cards.id, notes.mid, cards.ord, notes.flds, cards.odue, cards.odid from cards left join notes on cards.nid = notes.id" + ordFilter + " ORDER BY cards." + (sortByDue > 0 ? "odue" : "odid") + " desc limit ?, 20", page * 20)) {
                if (cursor.moveToFirst()) {
                    do {
                        addCardFromCursor(cards, bookName, cursor);
                    } while (cursor.moveToNext());
                }
            }
        }
        return cards;
    }

    /**
     * The tags JSON is used as a map from a yyyyMMdd day to an array of three counters; an
     * unparsable value gives an empty map.
     */
    public Map<String, Object> loadCollectionTags(SQLiteDatabase database) {
        return ActivityUtils.parseJson(DbUtils.queryString(database, "select tags from col where id = 1"), new HashMap());
    }

    public void refreshModels(String bookName) {
        Map book = findBook(bookName);
        SQLiteDatabase openDatabase = getOpenDatabase(bookName);
        if (book != null && openDatabase != null) {
            // If the models JSON does not parse, the book map is left untouched.
            Map models = ActivityUtils.parseJson(DbUtils.queryString(openDatabase, "select models from col limit 1"), null);
            if (models != null) {
                book.put("models", models);
                // The filter is dropped so one chosen against the old models does not carry over
                // to the new ones.
                book.remove("template_filter");
                savePersistData();
            }
        }
    }

    public void deleteCard(Card card) {
        SQLiteDatabase openDatabase = getOpenDatabase(card.deckName);
        if (openDatabase != null) {
            // Only the card row is removed; its note row stays in the notes table.
            openDatabase.execSQL("delete from cards where id = ?", new Object[]{card.cardId});
        }
    }

    public void answerCard(Card card, int rating) {
        // Read before answer() because answering changes the card's state.
        boolean isDueNow = card.isDueNow();
        card.answer(rating, this.prefs.getString("study_hours", "000000001111111111111110"));
        boolean isSkipped = card.isSkipped();
        SQLiteDatabase openDatabase = getOpenDatabase(card.deckName);
        if (openDatabase != null) {
            // Writes the new due time into odue and the last review time into odid, the columns
            // every query here reads them from.
            openDatabase.execSQL("update cards set odue = ?, odid = ? where id = ?", new Object[]{card.dueTime, card.lastReview, card.cardId});
            Map tags = loadCollectionTags(openDatabase);
            String today = formatDay(null);
            // Counters for today: index 0 counts answers to cards that were due, index 1 skipped
            // cards, index 2 other answers. getDueCards subtracts index 0 from the new-card quota.
            int[] counts = MapUtils.toIntArray(tags.get(today), 0, new int[]{0, 0, 0});
            if (isSkipped) {
                counts[1]++;
            } else if (isDueNow) {
                counts[0]++;
            } else {
                counts[2]++;
            }
            tags.put(today, counts);
            openDatabase.execSQL("update col set tags = ? where id = 1", new Object[]{ActivityUtils.toJson(tags, "{}")});
            // Checked after the update so answering the last open card shows the message at once.
            if (isBookFinished(card.deckName)) {
                ActivityUtils.showToast(MainApplication.getContext(), R.string.book_finish_msg, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * If the book has no open database, a new one is created and built by running anki-init.sql
     * one line per statement. Each CSV row with non-empty first and second columns becomes one
     * note and one card with odue 0, which the other queries treat as a new card.
     */
    public boolean importCards(String bookName, Reader reader, ProgressListener progressListener) throws IOException {
        long count = 0;
        SQLiteDatabase openDatabase = getOpenDatabase(bookName);
        boolean created = false;
        if (openDatabase == null) {
            openDatabase = new DatabaseContext(MainApplication.getContext()).openOrCreateDatabase(bookName, Context.MODE_PRIVATE, null);
            created = true;
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(MainApplication.getContext().getAssets().open("anki-init.sql")))) {
                String line;
                while (true) {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    openDatabase.execSQL(line);
                }
            }
        }
        for (CSVRecord row : CSVFormat.DEFAULT.parse(reader)) {
            if (row.size() >= 2 && !TextUtils.isEmpty(row.get(0)) && !TextUtils.isEmpty(row.get(1))) {
                // Note fields are joined with the unit separator character
                String fields = convertNewlinesToBr(row.get(0)) + "\u001f" + convertNewlinesToBr(row.get(1));
                // Rows already in the book, or earlier in the same file, are skipped
                if (DatabaseUtils.queryNumEntries(openDatabase, "notes", "flds = ?", new String[]{fields}) == 0) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("flds", fields);
                    // Every imported note gets model id 729.
                    contentValues.put("mid", 729);
                    // The note's row id returned by insert becomes the card's nid.
                    openDatabase.execSQL("insert into cards (nid, type, ord, odue, odid) values (?, ?, ?, ?, ?)", new Object[]{openDatabase.insert("notes", null, contentValues), 0, 0, 0, 0});
                }
                // Progress is reported before the increment, so the first accepted row publishes
                // "0"; skipped duplicates are counted too.
                progressListener.publishMessage(count + "");
                count++;
            }
        }
        // A database opened here is not kept: addBook opens the book through loadDatabases.
        if (created) {
            openDatabase.close();
        }
        return true;
    }

    public boolean renameBook(String oldName, String newName) {
        // Rejects empty names and names that could leave the book directory: any containing "/",
        // ".", or "..".
        if (!(TextUtils.isEmpty(oldName) || TextUtils.isEmpty(newName) || newName.indexOf("/") != -1 || newName.equals(".") || newName.equals(".."))) {
            for (Map map : getBooks()) {
                // Returns false when the new name is already taken, before anything is closed or
                // moved.
                if (newName.equals(map.get("name"))) {
                    return false;
                }
            }
            for (Map book : getBooks()) {
                if (oldName.equals(book.get("name"))) {
                    // The book is removed from the floating window and widget and its database
                    // closed before its directory is moved.
                    FloatCardWindow.getInstance().removeCard(oldName);
                    WidgetView.removeCardsByDeck(oldName);
                    closeDatabase(oldName);
                    File bookDir = ActivityUtils.getDeckFile(oldName);
                    if (bookDir.isDirectory() && FileUtils.move(bookDir, new File(bookDir.getParent(), newName))) {
                        book.put("name", newName);
                        savePersistData();
                        // Reopens the databases so the book is found under its new name.
                        loadDatabases();
                        return true;
                    }
                    // When the move fails, this reopens the book under its old name.
                    loadDatabases();
                }
            }
        }
        return false;
    }

    /**
     * Returns true without change if the book already exists. Otherwise it stores the inverted
     * medias map, opens the book's database, and returns whether persist.json was written.
     */
    public boolean addBook(String bookName, Map<String, Object> medias) {
        if (TextUtils.isEmpty(bookName)) {
            return false;
        }
        if (findBook(bookName) == null) {
            Map book = new HashMap();
            book.put("name", bookName);
            book.put("medias", ActivityUtils.invertMap(medias));
            getBooks().add(book);
            loadDatabases();
            return savePersistData();
        }
        return true;
    }

    /**
     * Summary index 0 counts new cards, 1 scheduled cards, and 4 is the daily new-card limit. With
     * 100 new cards at 20 a day the date is 100/20 + 15 = 20 days from today.
     */
    public String getDueDateText(String bookName, String prefix) {
        long[] bookSummary = getBookSummary(bookName);
        if (bookSummary == null) {
            return MainApplication.getFormattedString(R.string.book_summary_error);
        }
        if (bookSummary[0] == 0 && bookSummary[1] == 0) {
            return MainApplication.getFormattedString(R.string.finish);
        }
        if (bookSummary[4] == 0) {
            return MainApplication.getFormattedString(R.string.pause);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, ((int) (bookSummary[0] / bookSummary[4])) + 15);
        return prefix + new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTime());
    }

    /**
     * Returns the live map, so changes to it are written by the next savePersistData.
     */
    public Map<String, Object> findBook(String bookName) {
        if (bookName != null) {
            for (Map map : getBooks()) {
                if (bookName.equals(map.get("name"))) {
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Books already open are skipped, so repeated calls only open new or renamed books. The col
     * table's models are stored in the book map; when MapUtils.putValue returns null the handle is
     * closed and the book stays out of openDatabases. A failure for one book is logged and the
     * loop goes on.
     */
    public void loadDatabases() {
        for (Map map : getBooks()) {
            String name = MapUtils.toText(map.get("name"));
            if (!MapUtils.isEmpty(name) && getOpenDatabase(name) == null) {
                try {
                    SQLiteDatabase database = openBookDatabase(map);
                    if (database != null) {
                        if (MapUtils.putValue(map, "models", ActivityUtils.parseJson(DbUtils.queryString(database, "select models from col limit 1"), null)) != null) {
                            this.openDatabases.put(name, database);
                        } else {
                            database.close();
                        }
                    }
                } catch (Exception e) {
                    Log.e("ankilog", "loadDbs", e);
                }
            }
        }
    }

    public void loadPersistData() {
        this.persistData = ActivityUtils.parseJson(FileUtils.readText(new File(ActivityUtils.getAppDirectory(), "persist.json")), new HashMap());
    }

    /**
     * Closes the database before the book directory is deleted, then writes the shorter list to
     * disk.
     */
    public boolean removeBook(String bookName) {
        ListIterator listIterator = getBooks().listIterator();
        while (listIterator.hasNext()) {
            if (bookName.equals(((Map) listIterator.next()).get("name"))) {
                closeDatabase(bookName);
                listIterator.remove();
                deleteBookFiles(bookName);
                savePersistData();
                return true;
            }
        }
        return false;
    }

    /**
     * For an empty name it tries the default name with suffixes 0 to n for n books; n books can
     * occupy at most n of those n+1 names, so this branch always finds one. A non-empty name is
     * returned as given, or null if a book already has it.
     */
    public String resolveUniqueName(String bookName) {
        String defaultName;
        if (TextUtils.isEmpty(bookName)) {
            List books = getBooks();
            defaultName = MainApplication.getFormattedString(R.string.default_book_name);
            for (int i = 0; i < books.size() + 1; i++) {
                if (findBook(defaultName + i) == null) {
                    return defaultName + i;
                }
            }
            return null;
        } else if (findBook(bookName) != null) {
            return null;
        } else {
            return bookName;
        }
    }

    /**
     * Creates the app directory if needed; returns false when writing fails.
     */
    public boolean savePersistData() {
        File file = new File(ActivityUtils.getAppDirectory(), "persist.json");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return FileUtils.writeText(file, ActivityUtils.toJson(this.persistData, ""));
    }

    /**
     * Returns -1 for an unknown book and 0 when no state is stored; getDueCards only studies books
     * in state 0.
     */
    public int getBookState(String bookName) {
        Map book = findBook(bookName);
        if (book == null) {
            return -1;
        }
        return MapUtils.getInt(book.get("state"), 0);
    }

    /**
     * A missing or non-list "books" entry is replaced by an empty list stored in persistData, so
     * adding to the result changes the persisted list.
     */
    public List<Map> getBooks() {
        Object books = this.persistData.get("books");
        if (books instanceof List) {
            return (List) books;
        }
        List list = new ArrayList();
        this.persistData.put("books", list);
        return list;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, SQLiteDatabase> getDatabases() {
        return this.openDatabases;
    }

    public void deleteBookFiles(String bookName) {
        if (!TextUtils.isEmpty(bookName)) {
            File bookDir = ActivityUtils.getDeckFile(bookName);
            if (bookDir.isDirectory()) {
                FileUtils.deleteRecursively(bookDir);
            }
        }
    }

    /**
     * For each book in state 0 with an open database, first collects cards whose odue lies between
     * 0 and now, then adds up to quota new cards with odue 0.
     */
    public List<Card> getDueCards() {
        List<Card> cards = new ArrayList<>();
        boolean randomOrder = this.prefs.getBoolean("random_order", true);
        boolean spreadNewCards = this.prefs.getBoolean("new_cards_spread", false);
        for (Map map : getBooks()) {
            String bookName = (String) map.get("name");
            // Books not in state 0 are skipped.
            if (getBookState(bookName) == 0) {
                SQLiteDatabase database = this.openDatabases.get(bookName);
                if (database != null) {
                    String ordFilter;
                    String templateFilter = MapUtils.toText(map.get("template_filter"));
                    if (CardDataUtils.isEmpty(templateFilter)) {
                        ordFilter = "";
                    } else {
                        ordFilter = " and cards.ord = " + templateFilter;
                    }
                    long now = TimeUtils.currentTimeMillis();
                    try (Cursor cursor = DbUtils.rawQuery(database, "select cards.id, notes.mid, cards.ord, notes.flds, cards.odue, cards.odid from cards left join notes on cards.nid = notes.id where cards.odue > 0 and cards.odue < ?" + ordFilter + " ORDER BY RANDOM()", now)) {
                        if (cursor.moveToFirst()) {
                            do {
                                addCardFromCursor(cards, bookName, cursor);
                            } while (cursor.moveToNext());
                        }
                    }
                    Map tags = loadCollectionTags(database);
                    String today = formatDay(null);
                    int newCardsPerDay = MapUtils.getInt(map.get("new_cards_per_day"), 20);
                    int[] counts = MapUtils.toIntArray(tags.get(today), 0, new int[]{0, 0, 0});
                    int quota;
                    if (spreadNewCards) {
                        // With spreading on, the quota grows through the study hours instead of
                        // being available all at once.
                        quota = computeNewCardQuota(newCardsPerDay, counts[0]);
                    } else {
                        quota = newCardsPerDay - counts[0];
                    }
                    // A quota of zero or less, such as after answering 20 due cards against a
                    // limit of 20, adds no new cards.
                    if (quota > 0) {
                        // New cards are taken at random or in card id order, following
                        // random_order.
                        try (Cursor newCursor = DbUtils.rawQuery(database, "select cards.id, notes.mid, cards.ord, notes.flds, cards.odue, cards.odid from cards left join notes on cards.nid = notes.id where cards.odue = 0" + ordFilter + " ORDER BY " + (randomOrder ? "RANDOM()" : "cards.id") + " limit ?", quota)) {
                            if (newCursor.moveToFirst()) {
                                do {
                                    addCardFromCursor(cards, bookName, newCursor);
                                } while (newCursor.moveToNext());
                            }
                        }
                    }
                }
            }
        }
        if (randomOrder) {
            // Mixes due and new cards from all books into one order.
            Collections.shuffle(cards);
        }
        return cards;
    }

    public Map<String, Object> getBookTags(String bookName) {
        SQLiteDatabase openDatabase = getOpenDatabase(bookName);
        return openDatabase != null ? loadCollectionTags(openDatabase) : null;
    }

    /**
     * A book counts as finished when no card (within the template filter) has an odue other than
     * -1. It is false when the book or database is missing.
     */
    public boolean isBookFinished(String bookName) {
        String ordFilter = "";
        SQLiteDatabase database = this.openDatabases.get(bookName);
        Map book = findBook(bookName);
        if (database == null || book == null) {
            return false;
        }
        String templateFilter = MapUtils.toText(book.get("template_filter"));
        if (!CardDataUtils.isEmpty(templateFilter)) {
            ordFilter = " and ord = " + templateFilter;
        }
        if (DatabaseUtils.queryNumEntries(database, "cards", "odue <> -1" + ordFilter, null) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns counts of new (odue 0), scheduled (odue above 0) and finished (odue -1) cards, then
     * today's index-0 answer count and the daily new-card limit (default 20). Any exception, for
     * example a missing book failing on book.get, is logged and gives null.
     */
    public long[] getBookSummary(String bookName) {
        String ordFilter;
        SQLiteDatabase openDatabase = getOpenDatabase(bookName);
        Map book = findBook(bookName);
        try {
            long todayNewCount = MapUtils.toIntArray(loadCollectionTags(openDatabase).get(formatDay(null)), 0, new int[]{0, 0, 0})[0];
            long newCardsPerDay = MapUtils.getLong(book.get("new_cards_per_day"), 20L);
            String templateFilter = MapUtils.toText(book.get("template_filter"));
            if (CardDataUtils.isEmpty(templateFilter)) {
                ordFilter = "";
            } else {
                ordFilter = " and ord = " + templateFilter;
            }
            return new long[]{DatabaseUtils.queryNumEntries(openDatabase, "cards", "odue = 0" + ordFilter, null), DatabaseUtils.queryNumEntries(openDatabase, "cards", "odue > 0" + ordFilter, null), DatabaseUtils.queryNumEntries(openDatabase, "cards", "odue = -1" + ordFilter, null), todayNewCount, newCardsPerDay};
        } catch (Exception e) {
            Log.d("ankilog", "getBookSummary:", e);
            return null;
        }
    }
}
