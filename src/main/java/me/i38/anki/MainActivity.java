/*
 * Main screen that lists stored books, or shows a welcome view when there are none, and feeds
 * three import paths into ProgressListener. A picked file is passed with mode "a", a picked CSV
 * with mode "c", and a deck chosen in LoadAnki is first downloaded through DownloadManager.
 * onResume gates everything behind privacy-policy agreement, then storage permission, then
 * initContent, which may prompt for overlay or background settings, attaches the adapter once and
 * refreshes. Only one download is tracked, through downloadId (-2 when idle). A content observer
 * updates the progress text, and a completion receiver hands the file and pendingName to
 * ProgressListener.
 */
package me.i38.anki;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.MapUtils;

public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Non-cancelable progress dialog shown from enqueueing a download until the matching
     * completion broadcast arrives.
     */
    public ProgressDialog downloadDialog;

    private SharedPreferences prefs;
    private AlertDialog overlayDialog;
    private AlertDialog privacyDialog;
    private ScrollView welcomeView;
    private Button loadButton;
    private Button importButton;
    private ListView deckList;

    private BookListAdapter adapter = null;
    private DownloadManager downloadManager;
    /**
     * -2 means no download is pending. onActivityResult enqueues only when it is -2, and the
     * receiver resets it to -2 when its download completes.
     */
    private long downloadId = -2L;
    /** Set when the storage permission is denied, so that resuming does not ask again. */
    private boolean permissionDenied = false;
    /**
     * Deck name returned by LoadAnki; it is used as the download notification title and passed to
     * ProgressListener when the download finishes.
     */
    private String pendingName;
    private DownloadObserver observer;
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default -1 never equals the idle value -2, so a broadcast without an id is
            // ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId != id) {
                return;
            }
            downloadId = -2L;
            downloadDialog.dismiss();

            // Imports the finished file with mode "a" under the name chosen in LoadAnki.
            new ProgressListener(MainActivity.this).execute(new File(ActivityUtils.getAppDirectory(), "download.apkg").toURI().toString(), "a", pendingName);
        }
    };

    class DownloadObserver extends ContentObserver {

        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                // Runs only while a real download id is pending. A missing row or column throws,
                // and the exception is swallowed, leaving the message unchanged.
                if (downloadId > 0) {
                    try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                        cursor.moveToFirst();
                        int bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        downloadDialog.setMessage(getString(R.string.downloading) + "..." + ActivityUtils.formatFileSize(bytes));
                    }
                }
            }
            catch (Exception exc) {
            }
        }
    }

    private void initContent() {
        // The switch defaults to on when the preference has never been set.
        if (prefs.getBoolean("main_switch", true)) {
            // The overlay prompt takes priority; the background tip is shown only once overlays
            // are allowed. Because this runs on every resume, either prompt can reappear each
            // time.
            if (!MainApplication.canDrawOverlays() && !overlayDialog.isShowing()) {
                overlayDialog.show();
            } else if (!MainJob.isJobScheduled()) {
                new AlertDialog.Builder(this).setMessage(R.string.keep_background_tip).setPositiveButton(R.string.detail_help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityUtils.openUrl("http://docs.example/gesture/help/background.html");
                    }
                }).show();
            }
        }
        // The adapter is created and attached only once, so later calls just refresh.
        if (this.adapter == null) {
            this.adapter = new BookListAdapter(this);
            this.deckList.setAdapter(adapter);
            this.deckList.setOnItemClickListener(this);
        }
        refreshDecks();
    }

    /**
     * Wraps a request for any openable file in a system chooser.
     */
    private Intent buildFileIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(intent, getString(R.string.select_file));
    }

    private void checkStoragePermission() {
        // Runtime permission is needed only from API 23. The result for request code 1002 comes
        // back in onRequestPermissionsResult, which calls initContent on a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initContent();
                return;
            }
            else if (!permissionDenied) {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                requestPermissions(permissions, 1002);
            }
        }
        else {
            initContent();
        }
    }

    private void openDeckWebsite() {
        ActivityUtils.openUrl("https://ankiweb.net/shared/decks/");
    }

    /**
     * Switches between the welcome view and the list by book count and hides the import button on
     * watches. It then reschedules MainJob with the current switch value and asks the widget to
     * refresh.
     */
    public void refreshDecks() {
        this.adapter.notifyDataSetChanged();
        if (BookManager.getInstance().getBooks().size() == 0) {
            this.welcomeView.setVisibility(View.VISIBLE);
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)) {
                this.importButton.setVisibility(View.GONE);
            }
            this.deckList.setVisibility(View.GONE);
        }
        else {
            this.welcomeView.setVisibility(View.GONE);
            this.deckList.setVisibility(View.VISIBLE);
        }
        MainJob.scheduleJob(prefs.getBoolean("main_switch", true));
        WidgetView.sendWidgetRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 and 1001 come from the file choosers for the two import kinds; 1004 comes from
        // LoadAnki with extras "d" and "n".
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                new ProgressListener(this).execute(data.getData().toString(), "a", null);
            }
            else if (requestCode == 1001) {
                new ProgressListener(this).execute(data.getData().toString(), "c", null);
            }
            else if (requestCode == 1004) {

                String downloadUrl = data.getExtras().getString("d");
                pendingName = data.getExtras().getString("n");
                // Requiring downloadId == -2 keeps a second deck from starting while one is still
                // downloading.
                if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(pendingName) && downloadId == -2) {

                    // A null result is treated as a name clash: a toast is shown and no download
                    // starts.
                    if (BookManager.getInstance().resolveUniqueName(pendingName) == null) {
                        Toast.makeText(MainApplication.getContext(), R.string.import_book_alreay_exist, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // Deletes any earlier download.apkg before enqueueing the new download; a
                        // failure here is ignored.
                        new File(ActivityUtils.getAppDirectory(), "download.apkg").delete();
                    }
                    catch (Exception exc) {
                    }
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                    request.setDestinationUri(Uri.fromFile(new File(ActivityUtils.getAppDirectory(), "download.apkg"))).setTitle(pendingName).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    // The id is stored before the dialog is shown, so the receiver and observer
                    // can match it.
                    downloadId = downloadManager.enqueue(request);
                    downloadDialog.show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_load) {
            startActivityForResult(new Intent(this, LoadAnki.class), 1004);
        }
        else if (v.getId() == R.id.main_import) {
            new AlertDialog.Builder(this).setMessage(R.string.import_anki_tip).setPositiveButton(R.string.select_file, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(buildFileIntent(), 1000);
                }
            }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.setupActivity(this, false, R.string.app_name, R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityUtils.setExcludeFromRecents(this, prefs.getBoolean("hide_in_recents", false));

        welcomeView = (ScrollView)findViewById(R.id.main_welcome);
        loadButton = (Button)findViewById(R.id.main_load);
        importButton = (Button)findViewById(R.id.main_import);
        deckList = (ListView)findViewById(R.id.main_list);

        loadButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setCancelable(false);
        downloadDialog.setCanceledOnTouchOutside(false);
        // Built once and reused; initContent checks isShowing so the dialog is not stacked.
        overlayDialog = new AlertDialog.Builder(this).setMessage(R.string.overlay_tip).setPositiveButton(R.string.goto_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainApplication.requestOverlayPermission();
            }
        }).create();

        downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        // Registered in onCreate and removed in onDestroy, so completions are handled for the
        // whole life of the activity, even while it is paused.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        observer = new DownloadObserver(new Handler());
        // Observes the downloads provider and its descendants; onChange filters by downloadId.
        getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, observer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Exceptions are ignored so super.onDestroy always runs. If the receiver unregister
        // throws, the observer is not unregistered.
        try {
            unregisterReceiver(downloadReceiver);
            getContentResolver().unregisterContentObserver(observer);
        }
        catch (Exception exc) {
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens BookActivity with the book's "name" as the "book" extra; a null entry or an empty
        // name does nothing.
        Map book = (Map)BookManager.getInstance().getBooks().get(position);
        if (book == null) {
            return;
        }
        String name = MapUtils.toText(book.get("name"));
        if (TextUtils.isEmpty(name)) {
            return;
        }

        Intent intent = new Intent(MainActivity.this, BookActivity.class);
        intent.putExtra("book", name);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_go_download:
                openDeckWebsite();
                break;
            case R.id.menu_import_anki:
                new AlertDialog.Builder(this).setMessage(R.string.import_anki_tip).setPositiveButton(R.string.select_file, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(buildFileIntent(), 1000);
                    }
                }).show();
                break;
            case R.id.menu_import_csv:
                new AlertDialog.Builder(this).setMessage(R.string.import_csv_tip).setPositiveButton(R.string.select_file, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(buildFileIntent(), 1001);
                    }
                }).show();
                break;
            case R.id.menu_load_anki:
                // Same path as the welcome screen's load button.
                startActivityForResult(new Intent(this, LoadAnki.class), 1004);
                break;
            case R.id.setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1002) {
            // An empty result array, as from a cancelled request, counts as a denial.
            if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                permissionDenied = true;
                Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
            }
            else {
                initContent();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing else starts until the policy has been accepted once.
        boolean agree = MainApplication.getPrefs().getBoolean("policy_agree", false);
        if (!agree) {
            // The dialog is built once; later resumes while it is open do not create another.
            if (privacyDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.privacy);
                builder.setMessage(Html.fromHtml(getString(R.string.app_policy)));
                builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainApplication.getPrefs().edit().putBoolean("policy_agree", true).commit();
                        checkStoragePermission();
                    }
                });
                builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Not cancelable, so the user must either agree or quit.
                builder.setCancelable(false);
                privacyDialog = builder.show();
                TextView msg = (TextView)privacyDialog.findViewById(android.R.id.message);
                // Lets links inside the policy HTML be tapped.
                msg.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        else {
            checkStoragePermission();
        }
    }
}
