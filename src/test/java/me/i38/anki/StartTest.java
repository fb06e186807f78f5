/*
 * Checks MainActivity's first-start steps, each test starting from TestApp.reset. Without a stored
 * agreement the privacy dialog comes first; agreeing shows the keep-in-background tip and the
 * welcome views and schedules job 0. A denied storage permission is requested once, and the
 * content starts on a later resume once it is granted. With overlays not allowed, the overlay tip
 * leads to the system settings screen.
 */
package me.i38.anki;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = TestApp.reset();
	}

	@Test
	public void firstStartAsksPolicyThenShowsWelcomeAndSchedulesTheJob() {
		// setup() runs create, start and resume; no policy_agree pref is stored yet, so the
		// privacy dialog is the latest one shown.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		AlertDialog policy = TestApp.dialog();
		assertEquals(app.getString(R.string.privacy), shadowOf(policy).getTitle().toString());
		assertEquals(app.getString(R.string.agree), policy.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(app.getString(R.string.quit), policy.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		TestApp.click(policy, AlertDialog.BUTTON_POSITIVE);
		AlertDialog tip = TestApp.dialog();
		assertEquals(app.getString(R.string.keep_background_tip), shadowOf(tip).getMessage().toString());
		assertTrue(tip.isShowing());
		// No books exist yet, so the welcome and its load and import buttons show and the book
		// list is hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_welcome).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_load).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_import).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main_list).getVisibility());
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		assertEquals(0, scheduler.getAllPendingJobs().get(0).getId());

		tip.dismiss();
		controller.pause().resume();
		// The latest dialog is still the dismissed tip, so a resume does not show the tip again.
		assertSame(tip, TestApp.dialog());
	}

	@Test
	public void aDeniedStoragePermissionIsNotAskedAgainOnResume() {
		// Storing the agreement skips the privacy dialog so the permission request is the first
		// step.
		MainApplication.getPrefs().edit().putBoolean("policy_agree", true).commit();
		shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
		assertEquals(1002, asked.requestCode);
		// -1 is PackageManager.PERMISSION_DENIED; the refusal is reported with a toast.
		controller.get().onRequestPermissionsResult(1002, asked.requestedPermissions, new int[] {-1});
		assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
		controller.pause().resume();
		// The same request object means resuming asked nothing new, and no job is scheduled while
		// the permission is missing.
		assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
		assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

		// Granted later in the system settings: the next resume starts the content.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the permission granted outside the app, this resume starts the content and
		// schedules one job.
		controller.pause().resume();
		assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
	}

	@Test
	public void withoutOverlayPermissionTheOverlayTipOpensTheSettings() {
		MainApplication.getPrefs().edit().putBoolean("policy_agree", true).commit();
		ShadowSettings.setCanDrawOverlays(false);
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog overlay = TestApp.dialog();
		assertEquals(app.getString(R.string.overlay_tip), shadowOf(overlay).getMessage().toString());

		// The tip's positive button opens the system screen for granting the overlay permission.
		TestApp.click(overlay, AlertDialog.BUTTON_POSITIVE);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", started.getAction());
	}
}
