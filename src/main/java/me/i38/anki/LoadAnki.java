/*
 * Lets the user browse shared decks from two AnkiWeb listing pages, pick one, and return its name
 * and download link to the calling activity. On creation, DeckListTask fetches and parses both
 * listings off the main thread into allDecks. visibleDecks is the filtered, sorted subset that the
 * SimpleAdapter shows, so search and sort change that list in place and then notify the adapter.
 * Tapping a row runs DeckInfoTask, which scrapes a size and a form key from the deck's info page
 * and derives downloadUrl. If the user confirms, it sets RESULT_OK with extras "n" and "d" and
 * finishes.
 */
package me.i38.anki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.github.kevinsawicki.http.HttpRequest;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.CardDataUtils;
import me.i38.anki.util.MapUtils;

public class LoadAnki extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Every parsed deck, as a map with keys "n" (name), "i" (id), "s" (size text) and "l" (the
     * value used by the rate sort). Only DeckListTask fills it, and search rebuilds visibleDecks
     * from it.
     */
    private List<Map> allDecks = new ArrayList<>();
    /**
     * This is the very list object bound to the adapter, so it must be mutated in place and never
     * reassigned, or the list view would keep showing the old list.
     */
    private List<Map> visibleDecks = new ArrayList<>();
    private SimpleAdapter adapter = null;
    /**
     * Kept so the search dialog opens prefilled with the last query.
     */
    private String searchText = "";

    /**
     * sortMode 1 sorts by name with a Chinese collator; any other value sorts by "l" descending.
     * Example: for left l=5 and right l=12 the comparator returns 12-5=7, so the deck with 12
     * comes first.
     */
    private void sortDecks(final int sortMode) {
        Collections.sort(visibleDecks, new Comparator() {
            public int compareDecks(Map left, Map right) {
                if (sortMode == 1) {
                    Collator collator = Collator.getInstance(Locale.CHINESE);
                    return collator.compare(MapUtils.toText(left.get("n")), MapUtils.toText(right.get("n")));
                }
                return (int)(MapUtils.getLong(right.get("l"), 0) - MapUtils.getLong(left.get("l"), 0));
            }

            @Override
            public int compare(Object left, Object right) {
                return compareDecks((Map)left, (Map)right);
            }
        });
        // Sorting only reorders the adapter's backing list, so the view must be told to redraw.
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes the deck id as params[0] and the deck name as params[1]. Network work runs in
     * doInBackground, and the dialogs are touched only in onPreExecute and onPostExecute.
     */
    private class DeckInfoTask extends AsyncTask<String, Void, Void> {

        private String sizeText;
        private String deckId;
        private String deckName;
        private String pageUrl;
        private String downloadUrl;
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(String... params) {
            deckId = params[0];
            deckName = params[1];
            pageUrl = "https://ankiweb.net/shared/info/" + deckId;

            HttpRequest pageRequest = HttpRequest.get(pageUrl);
            String pageBody = pageRequest.body();
            // Deck size and download form key are scraped from the info page
            sizeText = pageBody.replaceAll("[\\s\\S]*<small>.*?([0-9.]+[kKmM])B[\\s\\S]*", "$1");
            // Pulls the value attribute of the element named k in the same whole-string way; it is
            // sent as field "k" with the download request below.
            String k = pageBody.replaceAll("[\\s\\S]*name=\"k\" value=\"(.*?)\"[\\s\\S]*", "$1");

            HttpRequest downloadRequest = HttpRequest.post("https://ankiweb.net/shared/downloadDeck/" + deckId);
            downloadUrl = downloadRequest.form("k", k).followRedirects(false).location();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Any exception from dismissing is ignored so the result handling below still runs.
            try {
                progressDialog.dismiss();
            }
            catch (Exception exc) {
            }

            // No dialog is built on an activity that is already finishing.
            if (LoadAnki.this.isFinishing()) {
                return;
            }

            if (CardDataUtils.isEmptyUrl(downloadUrl)) {
                ActivityUtils.showMessageDialog(LoadAnki.this, R.string.anki_server_error);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoadAnki.this);
                builder.setMessage(LoadAnki.this.getString(R.string.load_anki_confirm, deckName, sizeText));
                builder.setPositiveButton(R.string.load, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        data.putExtra("n", deckName);
                        data.putExtra("d", downloadUrl);
                        LoadAnki.this.setResult(Activity.RESULT_OK, data);
                        LoadAnki.this.finish();
                    }
                });
                // The listener is null here and is attached to the Button after show(). Tapping
                // "more info" then opens the info page without the default dismiss, so the user
                // can still choose to load. getButton returns the button only after show().
                builder.setNegativeButton(R.string.more_info, null);
                AlertDialog dialog = builder.show();
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtils.openUrl(pageUrl);
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ActivityUtils.createProgressDialog(LoadAnki.this, false, R.string.wait);
            progressDialog.show();
        }
    }

    private class DeckListTask extends AsyncTask<Void, Void, Void> {

        private ProgressBar progressBar;

        DeckListTask() {
            // Looked up in the constructor, which runs on the calling thread; the layout must
            // already be set, as onCreate does before creating the task.
            progressBar = (ProgressBar)LoadAnki.this.findViewById(R.id.load_progress);
        }

        /**
         * Cuts from the first "[[" to the first "]]" inclusive and parses that as a JSON array of
         * rows. Row index 0 is the id, 1 the name, 2 "l" and 5 the size. A row is skipped when the
         * Chinese-ness of its name differs from isZh, or when its name is already in duplicated.
         * Any exception, for example substring failing because "[[" is absent, returns the decks
         * gathered so far.
         */
        private List<Map> parseDecks(String html, boolean isZh, Set<String> duplicated) {
            List<Map> decks = new ArrayList<>();
            try {
                String text = html.substring(html.indexOf("[["), html.indexOf("]]") + 2);
                List array = ActivityUtils.parseJsonArray(text, new ArrayList());
                for (Object obj : array) {
                    List row = (List)obj;
                    String name = MapUtils.toText(row.get(1));
                    if (isZh != hasChinese(name) || duplicated.contains(name)) {
                        continue;
                    }
                    duplicated.add(name);

                    Map map = new HashMap();
                    map.put("n", name);
                    map.put("i", MapUtils.toText(row.get(0)));
                    map.put("s", MapUtils.toText(row.get(5)));
                    map.put("l", MapUtils.toText(row.get(2)));
                    decks.add(map);
                }
            }
            catch (Exception exc) {
            }
            return decks;
        }

        private boolean hasChinese(String text) {
            // True if any character lies in the CJK range U+4E00 to U+9FA5.
            return text.matches("[\\s\\S]*[\\u4E00-\\u9FA5]+[\\s\\S]*");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Under a zh locale only decks with Chinese names are kept; otherwise only decks
                // without them.
                boolean isZh = "zh".equalsIgnoreCase(ActivityUtils.getLocale(LoadAnki.this).getLanguage());
                // Shared by both pages, so a deck listed on both appears once, with the first
                // page's entry winning.
                HashSet<String> duplicated = new HashSet<>();
                String html1 = HttpRequest.get("https://ankiweb.net/shared/decks/chinese").body();
                allDecks.addAll(parseDecks(html1, isZh, duplicated));

                String html2 = HttpRequest.get("https://ankiweb.net/shared/decks/english").body();
                allDecks.addAll(parseDecks(html2, isZh, duplicated));
                searchText = "";
            }
            catch (Exception exc) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
            // Filled here on the UI thread, from whatever pages loaded; sortDecks notifies the
            // adapter.
            visibleDecks.addAll(allDecks);
            // An empty list covers both a failed fetch and everything being filtered out.
            if (visibleDecks.size() == 0) {
                ActivityUtils.showMessageDialog(LoadAnki.this, R.string.load_anki_empty);
            }
            else {
                // The initial order is by "l", highest first.
                sortDecks(2);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.setupActivity(this, true, R.string.load_anki, R.layout.load_anki);
        ListView listView = (ListView)this.findViewById(R.id.anki_list);
        adapter = new SimpleAdapter(this, (List) visibleDecks, R.layout.load_anki_item,
                new String[] {"n", "s"}, new int[] {R.id.load_anki_name, R.id.load_anki_size});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Started after the adapter exists, because onPostExecute calls sortDecks, which notifies
        // the adapter.
        new DeckListTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.load_anki, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against clicks whose position is outside the current visible list.
        if (position < 0 || position >= visibleDecks.size()) {
            return;
        }
        Map deck = visibleDecks.get(position);
        new DeckInfoTask().execute(MapUtils.toText(deck.get("i")), MapUtils.toText(deck.get("n")));
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_search:
                final EditText searchInput = new EditText(this);
                searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
                searchInput.setText(this.searchText);
                new AlertDialog.Builder(this).setMessage(R.string.search).setView(searchInput).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Matching is a case-sensitive substring test, so an empty query shows
                        // every deck. The list is rebuilt in allDecks order and any earlier sort
                        // is lost.
                        searchText = searchInput.getText().toString().trim();
                        visibleDecks.clear();
                        for (Map map : allDecks) {
                            if (MapUtils.toText(map.get("n")).indexOf(searchText) != -1) {
                                visibleDecks.add(map);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }).show();
                break;
            case R.id.menu_sort:
                new AlertDialog.Builder(this).setTitle(R.string.sort_tip).setPositiveButton(R.string.name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sortDecks(1);
                    }
                }).setNegativeButton(R.string.rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sortDecks(2);
                    }
                }).show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
