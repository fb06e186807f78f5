/*
 * Shows a fixed help screen, with its preference fragment loading R.xml.faq into the activity's
 * content area, and finishes when the user navigates up.
 */
package me.i38.anki;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import me.i38.anki.util.ActivityUtils;

public class FaqActivity extends Activity {
	private HelpFragment helpFragment;
	
	public static class HelpFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.faq);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.setupActivity(this, true, R.string.help_ack, -1);
		
		helpFragment = new HelpFragment();
		// replace puts the help fragment in the root content view, so no separate layout is
		// inflated.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, helpFragment).commit();
	}
	
	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}
}
