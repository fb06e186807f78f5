/*
 * Shows and edits the settings of one book, named by the "book" intent extra. The activity looks
 * the book's map up in BookManager, and the nested preference fragment seeds every preference from
 * that map and writes each change back into it before calling savePersistData. Changes that alter
 * how cards look refresh the floating card window, while pausing or deleting the book removes its
 * cards from the window and the widget. The options menu copies chosen settings from this book to
 * every book. Deletion runs on a worker thread and comes back through the main-looper handler to
 * close the progress dialog and finish.
 */
package me.i38.anki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.i38.anki.components.SeekBarPreference;
import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.MapUtils;

public class BookActivity extends Activity {
	private String bookName;
	/**
	 * Book map from findBook; the fragment and propagateSetting write into it, and those edits are
	 * stored only by a later savePersistData call.
	 */
	private Map<String, Object> bookData;
	private SettingsFragment settingsFragment;
	private ProgressDialog progressDialog;
	/**
	 * Bound to the main looper so the delete worker can post dialog and finish calls back to the
	 * UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	public static class SettingsFragment extends PreferenceFragment implements
			Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
		/**
		 * Value of the book's "state": 0 shows the switch as on, and any other value shows it as
		 * off.
		 */
		private int bookState;
		private SwitchPreference bookSwitchPref;
		private SeekBarPreference cardFontSizePref;
		private SeekBarPreference cardTransparencyPref;
		private ListPreference cardThemePref;
		private SwitchPreference ipaFontPref;
		private SwitchPreference reverseCardPref;
		private EditTextPreference newCardsPref;
		private EditTextPreference memoryCurvePref;
		private EditTextPreference renamePref;
		private SwitchPreference roundBgPref;
		private SwitchPreference cardCenterPref;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.book_preferences);
			
			bookSwitchPref = (SwitchPreference)findPreference("book_switch");
			// bookData must already be set and non-null here, which is why the activity fills it
			// in before super.onCreate.
			bookState = MapUtils.getInt(getBookActivity().bookData.get("state"));
			bookSwitchPref.setChecked(bookState == 0);
			bookSwitchPref.setOnPreferenceChangeListener(this);
			
			reverseCardPref = (SwitchPreference)findPreference("reverse_card");
			reverseCardPref.setChecked(MapUtils.getBoolean(getBookActivity().bookData.get("reverse_card"), false));
			reverseCardPref.setOnPreferenceChangeListener(this);
			
			memoryCurvePref = (EditTextPreference) findPreference("memory_curve");
			// The default curve applies when the book has none, and the same string feeds both the
			// edit text and the summary.
			String memoryCurve = MapUtils.getString(getBookActivity().bookData.get("memory_curve"),
					"2m,10m,1d,2d,5d,14d,35d");
			memoryCurvePref.setText(memoryCurve);
			memoryCurvePref.setSummary(memoryCurve);
			memoryCurvePref.setOnPreferenceChangeListener(this);
			
			renamePref = (EditTextPreference) findPreference("rename");
			renamePref.setText(MapUtils.toText(getBookActivity().bookData.get("name")));
			renamePref.setOnPreferenceChangeListener(this);

			newCardsPref = (EditTextPreference) findPreference("new_cards_per_day");
			String newCards = MapUtils.getString(getBookActivity().bookData.get("new_cards_per_day"), "20");
			newCardsPref.setText(newCards);
			newCardsPref.setOnPreferenceChangeListener(this);
			newCardsPref.setSummary(newCards);
			
			cardFontSizePref = (SeekBarPreference) findPreference("card_font_size");
			cardFontSizePref.setValue(MapUtils.getInt(getBookActivity().bookData.get("card_font_size"), 13));
			cardFontSizePref.setOnPreferenceChangeListener(this);
			
			cardTransparencyPref = (SeekBarPreference) findPreference("card_transparency");
			cardTransparencyPref.setValue(MapUtils.getInt(getBookActivity().bookData.get("card_transparency"), 100));
			cardTransparencyPref.setOnPreferenceChangeListener(this);
			
			roundBgPref = (SwitchPreference)findPreference("round_bg");
			roundBgPref.setChecked(MapUtils.getBoolean(getBookActivity().bookData.get("round_bg"), false));
			roundBgPref.setOnPreferenceChangeListener(this);
			
			cardCenterPref = (SwitchPreference)findPreference("card_center");
			cardCenterPref.setChecked(MapUtils.getBoolean(getBookActivity().bookData.get("card_center"), false));
			cardCenterPref.setOnPreferenceChangeListener(this);
			
			ipaFontPref = (SwitchPreference)findPreference("use_ipa_font");
			ipaFontPref.setChecked(MapUtils.getBoolean(getBookActivity().bookData.get("use_ipa_font"), false));
			ipaFontPref.setOnPreferenceChangeListener(this);
			
			cardThemePref = (ListPreference) findPreference("card_theme");
			cardThemePref.setValue(MapUtils.getString(getBookActivity().bookData.get("card_theme"), "theme1"));
			cardThemePref.setOnPreferenceChangeListener(this);
			
			findPreference("templates").setOnPreferenceClickListener(this);
			findPreference("cards").setOnPreferenceClickListener(this);
			findPreference("stats").setOnPreferenceClickListener(this);
			findPreference("delete").setOnPreferenceClickListener(this);
		}
		
		/**
		 * The cast holds only while this fragment is attached to a BookActivity; getActivity() is
		 * null after detach.
		 */
		public BookActivity getBookActivity() {
			return (BookActivity)getActivity();
		}

		/**
		 * Returning true lets the preference keep the new value and returning false rejects it.
		 * Only an invalid memory curve returns false; the switch and rename cases skip the generic
		 * store below.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			
			if (key.equals("book_switch")) {
				// Switch on maps to state 0 and off to 1, the inverse of the read in onCreate.
				getBookActivity().bookData.put("state", ((boolean) newValue) ? 0 : 1);
				if (!((boolean) newValue)) {
					//暂停，同时删除显示此卡片
					FloatCardWindow.getInstance().removeCard(getBookActivity().bookName);
					WidgetView.removeCardsByDeck(getBookActivity().bookName);
				}
				BookManager.getInstance().savePersistData();
			} else if (key.equals("rename")) {
				String bookName = MapUtils.toText(newValue);
				// renameBook gets the old and the new name. On success the activity's name and
				// title change, so later intents carry the new name; on failure only the dialog
				// shows, and the method still returns true.
				if (BookManager.getInstance().renameBook(getBookActivity().bookName, bookName))
					getBookActivity().setBookName(bookName);
				else
					ActivityUtils.showMessageDialog(getActivity(), R.string.book_rename_error);
			} else {
				//检查参数
				if ("memory_curve".equals(key)) {
					// A null from parseIntervals marks an unparsable curve. The method returns
					// before the value is stored, so bookData keeps the old curve.
					if (ActivityUtils.parseIntervals(newValue.toString()) == null) {
						ActivityUtils.showMessageDialog(getActivity(), R.string.memory_curve_error);
						return false;
					}
				}
				
				// newValue is stored as the preference type supplies it, so switches store Boolean
				// and edit and list preferences store String; new_cards_per_day is therefore kept
				// as text.
				getBookActivity().bookData.put(key, newValue);
				BookManager.getInstance().savePersistData();
				
				//刷新显示
				if ("card_font_size".equals(key) || "card_theme".equals(key)
						|| "use_ipa_font".equals(key) || "round_bg".equals(key)
						|| "card_center".equals(key) || "card_transparency".equals(key)) {
					// Only a window that is showing is refreshed, so nothing is redrawn while it
					// is hidden.
					if (FloatCardWindow.getInstance().isShowing())
						FloatCardWindow.getInstance().refreshViews();
				}

				// Only edit-text preferences show their value as the summary, which keeps them in
				// step with the text loaded in onCreate.
				if (preference instanceof EditTextPreference)
					preference.setSummary(newValue.toString());
			}

			return true;
		}

		/**
		 * Each navigation entry passes the current bookName under "book", which reflects any
		 * rename made earlier. The method always returns false.
		 */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			
			if ("templates".equals(key)) {
				Intent intent = new Intent(getActivity(), BookTemplatesActivity.class);
				intent.putExtra("book", getBookActivity().bookName);
				startActivity(intent);
			} else if ("cards".equals(key)) {
				Intent intent = new Intent(getActivity(), BookCardsActivity.class);
				intent.putExtra("book", getBookActivity().bookName);
				startActivity(intent);
			} else if ("stats".equals(key)) {
				Intent intent = new Intent(getActivity(), StatsActivity.class);
				intent.putExtra("book", getBookActivity().bookName);
				startActivity(intent);
			} else if ("delete".equals(key)) {
				//删除笔记本
				new AlertDialog.Builder(getBookActivity())
						.setMessage(R.string.delete_book_confirm)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The dialog is shown before the cards are removed and the
										// background removal starts, so the user waits until
										// finish.
										getBookActivity().progressDialog.show();
										//删除显示卡片
										FloatCardWindow.getInstance().removeCard(getBookActivity().bookName);
										WidgetView.removeCardsByDeck(getBookActivity().bookName);
										//开启线程删除笔记
										ExecutorService executor = Executors.newSingleThreadExecutor();
										executor.execute(() -> {
											BookManager.getInstance().removeBook(getBookActivity().bookName);
											// Cancelling the dialog and finishing touch the UI, so
											// they are posted to the main looper rather than run
											// on the worker.
											getBookActivity().handler.post(() -> {
												getBookActivity().progressDialog.cancel();
												getBookActivity().finish();
											});
										});
										executor.shutdown();
									}
								})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}

			return false;
		}
	}
	
	/**
	 * Copies this book's value for key into every book from getBooks(), this one included; a key
	 * missing here is put as null.
	 */
	private void propagateSetting(String key) {
		for(Map book : BookManager.getInstance().getBooks())
			book.put(key, bookData.get(key));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Name and data are set before super.onCreate because a fragment restored from saved state
		// can run its onCreate during that call and read bookData.
		setBookName(ActivityUtils.getIntentExtras(this).getString("book"));
		bookData = BookManager.getInstance().findBook(bookName);
		
		super.onCreate(savedInstanceState);
		ActivityUtils.setupActivity(this, true, -1, -1);

		// Android 11 (R) and later get a different waiting message than older releases.
		progressDialog = ActivityUtils.createProgressDialog(this, false,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? R.string.delete_android11 : R.string.wait);

		settingsFragment = new SettingsFragment();
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, settingsFragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.book, menu);
		return true;
	}
	
	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.book_copy_setting:
			// Order must match the entries of R.array.book_copy_setting, because checked index i
			// selects settingKeys[i].
			final String[] settingKeys = {
				"new_cards_per_day", "card_font_size", "card_transparency", "card_theme",
				"card_center", "round_bg", "use_ipa_font", "reverse_card", "memory_curve"
			};
			// The dialog updates this array in place as items are toggled, so the empty listener
			// is enough and the OK handler reads the choices from it.
			final boolean[] checked = new boolean[settingKeys.length];
			new AlertDialog.Builder(this)
				.setTitle(R.string.copy_setting_tip)
				.setMultiChoiceItems(R.array.book_copy_setting, checked,
						new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					}})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; i < checked.length; i++) {
							if (checked[i])
								propagateSetting(settingKeys[i]);
						}
						
						//刷新显示卡片和Widget卡片
						FloatCardWindow.getInstance().clear();
						WidgetView.clearCards();
						BookManager.getInstance().savePersistData();
					}})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Keeps the field and the window title in step, both at start and after a rename.
	 */
	public void setBookName(String bookName) {
		this.bookName = bookName;
		setTitle(bookName);
	}
}
