/*
 * Tests the Sysabex facade end to end under Robolectric. The areas covered are initialization and
 * its permission checks, the floating label the SDK injects into the app's own screens (a
 * LanguageActivity here), and how server refusals are handled. Screenshots with their attachment
 * limit, and going inactive once the SDK's screens leave the top, are covered too. Most tests
 * start the SDK through SdkTestHost.start and then watch what it starts, broadcasts or toasts,
 * building the started screens by hand where needed. tearDown stops the host after each test.
 */
package com.sysabex.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minozo.TestHost;
import com.minozo.activities.LanguageActivity;
import com.sysabex.sdk.storage.Storage;
import com.sysabex.sdk.utility.ScreenshotProvider;
import com.sysabex.sdk.view.value.StringProvider;
import com.sysabex.sdk.webaccess.parameters.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static com.sysabex.sdk.SdkTestHost.find;
import static com.sysabex.sdk.SdkTestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysabexTest {

	@After
	public void tearDown() throws Exception {
		SdkTestHost.stop();
	}

	/**
	 * Advances the main looper's clock and runs what was posted for that span; it does not wait in
	 * real time.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Intent nextStarted() {
		// Read from the application rather than an activity, since the SDK's static calls start
		// their screens there; each call takes the next recorded intent, null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static ViewGroup label(Activity activity) {
		// The label is found by its fixed view id, and null means the SDK has not injected it into
		// that activity.
		return (ViewGroup) activity.getWindow().getDecorView().findViewById(10304);
	}

	@Test
	public void initializeWithAPermissionMissingOnlyToastsIt() {
		Application app = RuntimeEnvironment.getApplication();
		Sysabex.initialize(app);
		// The first missing permission is reported in a toast instead of failing.
		assertEquals("Add this permission to the app's manifest: android.permission.ACCESS_NETWORK_STATE", ShadowToast.getTextOfLatestToast());
		// After the first five permissions of the host's list are granted, the report moves on to
		// ACCESS_WIFI_STATE.
		shadowOf(app).grantPermissions(Arrays.copyOf(SdkTestHost.PERMISSIONS, 5));
		Sysabex.initialize(app);
		assertEquals("Add this permission to the app's manifest: android.permission.ACCESS_WIFI_STATE", ShadowToast.getTextOfLatestToast());
		// After a failed initialization, showUtPage starts nothing.
		Sysabex.showUtPage();
		assertNull(nextStarted());
	}

	@Test
	public void initializeShowsTheLabelOnTheAppsScreensInSliderModeOnly() throws Exception {
		SdkTestHost.start(ActivationMode.Shake, null);
		final Activity appScreen = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		// In shake mode no label may appear: the real-time sleep and the short idle give pending
		// work on both clocks a chance before the label is checked to be absent.
		Thread.sleep(700);
		idle(10);
		assertNull(label(appScreen));
		// Starting again in slider mode is enough for the label to appear on the screen already
		// showing.
		SdkTestHost.start(ActivationMode.Slider, null);
		TestHost.waitFor("the label", () -> label(appScreen) != null && label(appScreen).isShown());
		assertEquals("Open", ((TextView) label(appScreen).getChildAt(0)).getText().toString());
		Sysabex.showUtPage();
		// Key 8 is the start screen that SysabexScreenTest clicks through.
		assertEquals(8, nextStarted().getIntExtra("activity_key", 0));
	}

	@Test
	public void aProjectIdIsRefusedAsBuildNotFound() throws Exception {
		TestHost.backend();
		Application app = SdkTestHost.start(ActivationMode.Slider, "test-project");
		// The AUTHORIZED broadcast is sent even though the answer was a refusal, and the refusal
		// text is kept in Storage.
		TestHost.waitFor("AUTHORIZED", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
		assertEquals(Sysabex.AUTHORIZED_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("build not found", Storage.instance().getAuthErrorMessage());
		assertFalse(Sysabex.isInitialized());
		// Unlike the 401 refusal in the next test, "build not found" opens no lock screen.
		assertNull("no lock screen", nextStarted());
	}

	@Test
	public void otherRefusalsOpenTheLockScreen() throws Exception {
		Application app = SdkTestHost.start(ActivationMode.Slider, null);
		// Code 74 with "build not found" opens nothing, while the 401 below opens the lock screen,
		// key 7.
		Sysabex.processResponseIfError(Response.parse(404, "{\"error\":{\"code\":74,\"message\":\"build not found\"}}"));
		assertNull(nextStarted());
		Sysabex.processResponseIfError(Response.parse(401, "{\"error\":{\"code\":401,\"message\":\"unauthorized\"}}"));
		Intent intent = nextStarted();
		assertEquals(7, intent.getIntExtra("activity_key", 0));

		Activity lock = Robolectric.buildActivity(SysabexScreen.class, intent).setup().get();
		assertNotNull(find(lock.getWindow().getDecorView(), "unauthorized"));
		// The lock screen ignores Back; only its button closes it, by finishing, starting the home
		// screen and killing the process.
		lock.onBackPressed();
		assertFalse(lock.isFinishing());
		find(lock.getWindow().getDecorView(), "Close the app").performClick();
		assertTrue(lock.isFinishing());
		assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void theLabelOpensTheSdkAndTakesScreenshots() throws Exception {
		SdkTestHost.start(ActivationMode.Slider, null);
		final Activity appScreen = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		TestHost.waitFor("the label", () -> label(appScreen) != null);
		// Child 0 of the label opens the start screen; child 1 asks for a screenshot.
		label(appScreen).getChildAt(0).performClick();
		Intent start = nextStarted();
		assertEquals(8, start.getIntExtra("activity_key", 0));
		Activity screen = Robolectric.buildActivity(SysabexScreen.class, start).setup().get();
		// hideUtPage finishes a SysabexScreen that is showing.
		Sysabex.hideUtPage();
		assertTrue(screen.isFinishing());

		label(appScreen).getChildAt(1).performClick();
		// The flag is set at once, but the screenshot screen, key 1, is only started after a
		// second of looper time.
		assertTrue(Sysabex.isTakeScreenshotNow());
		idle(1000);
		assertEquals(1, nextStarted().getIntExtra("activity_key", 0));
	}

	@Test
	public void aScreenshotThatCouldNotBeSavedSaysSoAndUnlocksTheLabel() throws Exception {
		SdkTestHost.start(ActivationMode.Slider, null);
		final Activity appScreen = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		TestHost.waitFor("the label", () -> label(appScreen) != null);
		// get reads private fields by reflection: the static _instance, its _labelSupporter, and
		// that object's _isLocked, which ViewInjector declares.
		Sysabex sdk = (Sysabex) get(Sysabex.class, null, "_instance");
		Object label = get(Sysabex.class, sdk, "_labelSupporter");
		Sysabex.setIsLocked(true); // as a screenshot begins
		assertEquals(true, get(ViewInjector.class, label, "_isLocked"));
		// The save is reported with an empty path; after 300 ms of looper time the error toast
		// must show and the label must be unlocked again.
		sdk.onScreenshotSaved("");
		idle(300);
		assertEquals(StringProvider.screenshotError(), ShadowToast.getTextOfLatestToast());
		assertEquals(false, get(ViewInjector.class, label, "_isLocked"));
	}

	@Test
	public void takeScreenshotSavesTheScreenAndOpensItUpToFourAttachments() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "screenshots");
		dir.mkdirs();
		// These three files are not pictures, but they still count towards the limit, so one
		// screenshot makes four.
		for (String name : new String[] { "100_a.txt", "200_b.txt", "300_c.txt" })
			new File(dir, name).createNewFile();
		SdkTestHost.start(ActivationMode.Slider, null);
		// The SDK saves into the same screenshots folder under the app's data directory.
		assertEquals(dir.getPath(), ScreenshotProvider.dirPath());
		final Activity appScreen = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		TestHost.waitFor("the label", () -> label(appScreen) != null);

		Sysabex.takeScreenshot();
		idle(1000);
		Intent start = nextStarted();
		assertEquals(1, start.getIntExtra("activity_key", 0));
		File shot = new File(start.getStringExtra("screenshot_path"));
		assertEquals(dir, shot.getParentFile());
		// The name is a number, then "_screenshot", then ".jpg", which is the
		// number-then-underscore form the attachment list sorts by.
		assertTrue(shot.getName().matches("\\d+_screenshot.*\\.jpg") && shot.length() > 0);
		SysabexScreen screen = Robolectric.buildActivity(SysabexScreen.class, start).setup().get();
		// Building the screenshot screen (key 1) at once starts the viewer (key 10) on the new
		// file, with the save and delete choices turned on.
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(10, viewer.getIntExtra("activity_key", 0));
		assertEquals(shot.getPath(), viewer.getStringExtra("com.sysabex.lib.path_key"));
		assertTrue(viewer.getBooleanExtra("can_save_delete", false));

		Sysabex.takeScreenshot();
		idle(1000);
		// With four files the limit is reached: the toast shows, nothing is started and no fifth
		// file is written.
		assertEquals("You can keep at most 4 attachments. Delete one to take a new screenshot.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		assertEquals(4, dir.list().length);
	}

	@Test
	public void theAppLockerLetsTheSdkGoInactiveWhenItsScreensAreNotOnTop() throws Exception {
		Application app = SdkTestHost.start(ActivationMode.Slider, null);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, SysabexScreen.class);
		// Robolectric's ActivityManager now reports the SDK's screen at the top of the only task,
		// and the test relies on the SDK's app locker reading that.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		Sysabex.showUtPage();
		// About 5.5 s pass on the looper clock and the real clock in step, and the SDK must stay
		// active throughout while its screen is on top.
		for (int i = 0; i < 55; i++) {
			idle(100);
			Thread.sleep(100);
		}
		assertTrue(Sysabex.isLibraryActiveNow());
		// With another activity on top the SDK has to go inactive; waitFor polls until it does.
		task.topActivity = new ComponentName(app, LanguageActivity.class);
		TestHost.waitFor("inactive", () -> !Sysabex.isLibraryActiveNow());
	}
}
