/*
 * Lets the user choose which of the 24 hours are study hours, stored under "study_hours" as a
 * 24-character string where character i is '1' when hour i is on. The activity only hosts the
 * fragment. The fragment loads each "hourN" switch from the string and, after any switch changes,
 * rebuilds the whole string from all 24 switches. An all-off selection is not saved.
 */
package me.i38.anki;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import me.i38.anki.util.ActivityUtils;

public class StudyHoursActivity extends Activity {
	private StudyHoursFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.setupActivity(this, true, R.string.study_hours, -1);
		fragment = new StudyHoursFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	public static class StudyHoursFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
		private SharedPreferences prefs;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.study_hours);
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

			// The default turns on hours 8 through 22, with index 0 standing for midnight; a
			// stored string must have at least 24 characters for charAt below.
			String studyHours = prefs.getString("study_hours", "000000001111111111111110");
			for (int i = 0; i < 24; i++) {
				SwitchPreference pref = (SwitchPreference) findPreference("hour" + i);
				pref.setChecked(studyHours.charAt(i) == '1');
				pref.setTitle(i + ":00");
				pref.setOnPreferenceChangeListener(this);
			}
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The rebuild is posted to run later so it reads the switches after returning true has
			// applied the new checked state; reading them immediately would see the old value.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					String values = "";
					for (int i = 0; i < 24; i++) {
						SwitchPreference pref = (SwitchPreference) findPreference("hour" + i);
						values = values + ((pref.isChecked()) ? "1" : "0");
					}
					// When no hour is on, only a toast appears and the previously stored string
					// stays in prefs.
					if (values.indexOf("1") == -1) {
						Toast.makeText(MainApplication.getContext(), R.string.study_hours_error, Toast.LENGTH_LONG).show();
					} else {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("study_hours", values);
						editor.commit();
					}
				}
			});
			// Returning true lets every switch change take effect in the UI, even the one rejected
			// above.
			return true;
		}
	}
}
