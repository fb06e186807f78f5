/*
 * The app's start under Robolectric, the Android host here: creates MainApplication from the
 * manifest and MainActivity through the manifest's launcher intent, brings it to resumed and prints
 * what the screen shows. Not part of the default test run; the README gives its command.
 */
package me.i38.anki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		System.out.println("== " + context.getClass().getSimpleName() + " started " + activity.getClass().getSimpleName());
		System.out.println("Title: " + activity.getTitle());
		printTexts(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog title: " + shadowOf((AlertDialog) dialog).getTitle());
			System.out.println("Dialog message: " + shadowOf((AlertDialog) dialog).getMessage());
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					System.out.println("Dialog button: " + button.getText());
				}
			}
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println((view instanceof Button ? "Button: " : "Text: ") + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
