/*
 * Settings screen hosting a preference fragment that reacts to changes. Switches and sliders pass
 * their new values to MainJob and the floating card window. The zoom icon switch runs an image
 * picker whose result is copied into app storage. Plain entries open other activities or system
 * settings. The version entry shows the license label from MainApplication and leads to
 * PayActivity.
 */
package me.i38.anki;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;

import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.FileUtils;

public class SettingActivity extends Activity {

    public static class SettingsFragment extends PreferenceFragment
            implements OnPreferenceChangeListener, OnPreferenceClickListener {

        SharedPreferences prefs;
        SwitchPreference zoomIconPref;
        Preference studyHoursPref;
        
        /**
         * Stores the icon file name, or "" for none, then tells the window to reload its icon.
         */
        private void saveZoomIcon(String icon) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("zoom_icon", icon);
            editor.commit();
            FloatCardWindow.getInstance().updateZoomIcon();
        }
        
        /**
         * Request 1003 is the image pick started from the zoom icon switch. The switch was already
         * on when the picker opened, so a cancel or a failed copy turns it back off.
         */
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 1003) {
                if (resultCode == RESULT_OK) {
                    Uri fileUri = data.getData();
                    InputStream is = FileUtils.openUriStream(fileUri);
                    // The picked image is copied to a fixed file named "zoom_icon" in app storage,
                    // so a new pick overwrites the last one.
                    if (is != null && FileUtils.copyStream(is, new File(getActivity().getFilesDir(), "zoom_icon"))) saveZoomIcon("zoom_icon");
                    else zoomIconPref.setChecked(false);
                } else {
                    zoomIconPref.setChecked(false);
                }
            }
        }
        
        @Override public void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            addPreferencesFromResource(R.xml.preferences);
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            findPreference("app_version").setSummary("4.4.1");
            findPreference("app_version").setOnPreferenceClickListener(this);
            findPreference("help_ack").setOnPreferenceClickListener(this);
            findPreference("card_test").setOnPreferenceClickListener(this);
            findPreference("notif_setting").setOnPreferenceClickListener(this);
            findPreference("hide_in_recents").setOnPreferenceChangeListener(this);
            findPreference("auto_zoom").setOnPreferenceChangeListener(this);
            findPreference("zoom_alpha").setOnPreferenceChangeListener(this);
            findPreference("zoom_size").setOnPreferenceChangeListener(this);
            zoomIconPref = (SwitchPreference)findPreference("zoom_icon");
            // The switch state comes from whether an icon name is stored, not from a boolean
            // preference.
            zoomIconPref.setChecked(!TextUtils.isEmpty(prefs.getString("zoom_icon", "")));
            zoomIconPref.setOnPreferenceChangeListener(this);
            studyHoursPref = findPreference("study_hours");
            studyHoursPref.setOnPreferenceClickListener(this);
            findPreference("stats").setOnPreferenceClickListener(this);
            SwitchPreference mainSwitchPref = (SwitchPreference) findPreference("main_switch");
            // Shows whether the job is actually pending rather than the stored preference value.
            mainSwitchPref.setChecked(MainJob.isJobScheduled());
            mainSwitchPref.setOnPreferenceChangeListener(this);
        }
        
        /**
         * Returning true lets the framework save each new value after this method returns.
         */
        @Override public boolean onPreferenceChange(Preference p, Object value) {
            if(p.getKey().equals("hide_in_recents")) {
                ActivityUtils.setExcludeFromRecents(getActivity(), (Boolean) value);
            } else if (p.getKey().equals("main_switch")) {
                // Schedules or cancels the job chain. Turning on with an empty queue also shows
                // due cards at once.
                MainJob.scheduleJob((Boolean) value);
                if ((Boolean)value && FloatCardWindow.getInstance().isQueueEmpty()) {
                	try {
                		MainJob.doJobWork();
                	} catch (Exception e) {
                		// do nothing;
                	}
                }
            } else if (p.getKey().equals("auto_zoom")) {
                // Called on every change of this switch, whatever its new value.
                FloatCardWindow.getInstance().scheduleAutoZoom(true);
            } else if (p.getKey().equals("zoom_icon")) {
                // Turning on opens a picker; onActivityResult handles the chosen file.
                if ((Boolean)value) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(
                            Intent.createChooser(intent, getString(R.string.select_zoom_icon)),
                            1003);
                } else {
                    saveZoomIcon("");
                }
            } else if (p.getKey().equals("zoom_alpha") || p.getKey().equals("zoom_size")) {
                // Posted so the window reads the new value only after it has been saved, which
                // happens once this listener returns.
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        FloatCardWindow.getInstance().updateZoomIcon();
                    }
                });
            }
            return true;
        }
        
        /**
         * Returns false so the default click handling for the preference still runs.
         */
        @Override public boolean onPreferenceClick(Preference p) {
            if ("card_test".equals(p.getKey())) {
                // Checks the stored switch value (default true), unlike the switch display, which
                // follows the job state.
                if (prefs.getBoolean("main_switch", true)) {
                    // Clearing the queue first makes doJobWork load due cards again, so an empty
                    // queue afterwards means nothing is due.
                    FloatCardWindow.getInstance().clear();
                    try {
                    	MainJob.doJobWork();
                    } catch (Exception e) {/* do nothing */}
                    if (FloatCardWindow.getInstance().isQueueEmpty()) {
                        ActivityUtils.showToast(getActivity(), R.string.card_test_empty, Toast.LENGTH_SHORT);
                    } else {
                        FloatCardWindow.getInstance().setZoomed(false);
                    }
                } else {
                    ActivityUtils.showToast(getActivity(), R.string.main_switch_off, Toast.LENGTH_SHORT);
                }
            } else if ("help_ack".equals(p.getKey())) {
                startActivity(new Intent(getActivity(), FaqActivity.class));
            } else if ("study_hours".equals(p.getKey())) {
                startActivity(new Intent(getActivity(), StudyHoursActivity.class));
            } else if ("notif_setting".equals(p.getKey())) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, MainApplication.getContext().getPackageName());
                // The channel extra is added only on Android O and later. A failure to open the
                // settings screen is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.putExtra(Settings.EXTRA_CHANNEL_ID, "study");
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // do nothing;
                }
            } else if ("stats".equals(p.getKey())) {
                startActivity(new Intent(getActivity(), StatsActivity.class));
            } else if ("app_version".equals(p.getKey())) {
                startActivity(new Intent(getActivity(), PayActivity.class));
            }
            return false;
        }
        
        /**
         * Refreshes the version title on each resume, so a bind or unbind done in PayActivity
         * shows on return, along with the free days left.
         */
        @Override public void onResume() {
            super.onResume();
            findPreference("app_version").setTitle(MainApplication.getVersionLabel(true));
        }
    }
    
    private SettingsFragment fragment;
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setupActivity(this, true, R.string.setting, -1);
        fragment = new SettingsFragment();
        // Puts the fragment into the activity's content view.
        getFragmentManager().beginTransaction().replace(
                    android.R.id.content, fragment).commit();
    }
    
    @Override public boolean onNavigateUp() {
        finish();
        return true;
    }
    
    @Override protected void onResume() {
        super.onResume();
    }
    
}
