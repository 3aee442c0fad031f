/*
 * Exercises the SDK after authorization, in Slider mode by default, with its requests going to a
 * loopback server that the test runs. Each test hands the SDK an authorization answer through
 * SdkTestHost.authorize and then checks one job: crash capture and resend, state reports, the
 * shake gesture, the kept requirement and authorized broadcast, the build-change cache prompt, and
 * window and activity tracking. setUp starts the SDK and then the server, whose constructor points
 * WebClient at it. tearDown stops the SDK, closes the server, turns ignoring back on and restores
 * the default uncaught-exception handler.
 */
package com.sysabex.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.minozo.TestHost;
import com.minozo.activities.LanguageActivity;
import com.sysabex.sdk.storage.Storage;
import com.sysabex.sdk.tools.FileUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.sysabex.sdk.SdkTestHost.authorize;
import static com.sysabex.sdk.SdkTestHost.find;
import static com.sysabex.sdk.SdkTestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's jobs once authorized: the tests hand it the answer of an authorization (their own AuthPayload). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysabexAuthorizedTest {
	private Application _app;
	private SdkTestHost.Server _server;
	/**
	 * Captured when the test instance is made, before authorization installs the SDK's handler, so
	 * tearDown can restore it and the last test can compare against it.
	 */
	private UncaughtExceptionHandler _handler = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void setUp() throws Exception {
		_app = SdkTestHost.start(ActivationMode.Slider, null);
		_server = new SdkTestHost.Server();
	}

	@After
	public void tearDown() throws Exception {
		SdkTestHost.stop();
		_server.close();
		Sysabex.setIsIgnored(true);
		Thread.setDefaultUncaughtExceptionHandler(_handler);
	}

	private static String auth(String build) {
		// Builds the authorization JSON with a token, a user with id 5 and the given build; only
		// the build differs between calls.
		return "{\"access_token\":\"t1\",\"user\":{\"id\":5,\"full_name\":\"Ada Tester\"},\"revision\":{\"build\":\"" + build + "\"}}";
	}

	private static Intent nextStarted() {
		// Advances the main looper by a second of simulated time so delayed starts are posted,
		// then takes the next started activity, or null if there is none.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private File file(String name) {
		return new File(_app.getApplicationInfo().dataDir, name);
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	private void setForeground(boolean foreground) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = _app.getPackageName();
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		// Robolectric's ActivityManager then reports this single process at the chosen importance,
		// so a look at running processes sees the app in the foreground or background.
		shadowOf((ActivityManager) _app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
	}

	@Test
	public void aCrashIsWrittenSentAndPassedOn() throws Exception {
		final List<Throwable> passedOn = new CopyOnWriteArrayList<Throwable>();
		// The test's own default handler is installed first, so the SDK passing the crash on can
		// be counted.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
		Sysabex.setIsIgnored(false);
		authorize(auth("1"));
		// Waiting for the start's requirements request keeps that request apart from the crash
		// counts below.
		TestHost.waitFor("the start's own work", () -> _server.count("/api/requirements") == 1);
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		// The uncaught-exception handler runs on the dying thread, so after join the file, the
		// request and the pass-on are expected to have happened.
		crashing.join(10000);
		assertTrue(FileUtility.readFileText(file("crashfile.txt")).contains("IllegalStateException: boom"));
		assertEquals(1, _server.count("/api/crash"));
		assertTrue(_server.requests.toString().contains("IllegalStateException: boom"));
		assertEquals("passed on once", 1, passedOn.size());
		assertEquals("boom", passedOn.get(0).getMessage());
	}

	@Test
	public void theNextStartSendsACrashFileUnlessBlankOrMalformed() throws Exception {
		// Four crash files: empty, whitespace only, cut off mid JSON, and a whole one; only the
		// last may be sent.
		String[] files = { "", " \n", "{\"time\":1,\"stack_trace\":", "{\"time\":1,\"stack_trace\":\"java.lang.Error: earlier\"}" };
		for (int i = 0; i < files.length; i++) {
			write(file("crashfile.txt"), files[i]);
			// Each pass starts the SDK again, as the next launch would, so it reads the file
			// written just before.
			SdkTestHost.start(ActivationMode.Slider, null);
			authorize(auth("1"));
			final int starts = i + 1;
			// Each start sends one requirements request, so the count rises by one per pass.
			TestHost.waitFor("requirements", () -> _server.count("/api/requirements") == starts);
		}
		TestHost.waitFor("the crash", () -> _server.count("/api/crash") == 1);
		// The pause gives any second crash request time to arrive before the count is checked
		// again.
		Thread.sleep(300);
		assertEquals(1, _server.count("/api/crash"));
		assertTrue(_server.requests.toString().contains("java.lang.Error: earlier"));
	}

	@Test
	public void stateChangesAreSentUnlessIgnored() throws Exception {
		setForeground(true);
		Sysabex.setIsIgnored(false);
		authorize(auth("1"));
		TestHost.waitFor("resume", () -> _server.count("/api/state") == 1);
		// The first state request carries the state resume.
		assertTrue(_server.requests.toString().matches("(?s).*/api/state \\{[^}]*\"state\":\"resume\".*"));

		Sysabex.setIsIgnored(true);
		setForeground(false);
		// With ignoring on, the app goes to the background for 2.5 seconds before ignoring is
		// turned off again.
		Thread.sleep(2500);
		Sysabex.setIsIgnored(false);
		setForeground(true);
		TestHost.waitFor("resume again", () -> _server.count("/api/state") == 2);
		// After the second resume, no suspend appears in any request, so the background spell was
		// not reported.
		assertFalse(_server.requests.toString().contains("suspend"));
	}

	@Test
	public void aShakeOpensTheStartScreenOrTakesTheScreenshotItWaitsFor() throws Exception {
		SensorManager sensors = (SensorManager) _app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the Shake start so that it already exists when the SDK
		// is started in that mode.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		SdkTestHost.start(ActivationMode.Shake, null);
		// Storing build 1 before authorizing with build 1 keeps a build-update screen from being
		// the next started activity.
		write(file("build.txt"), "1");
		authorize(auth("1"));
		Robolectric.buildActivity(LanguageActivity.class).setup();

		SensorEventBuilder shake = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 30, 0, 0 });
		shadowOf(sensors).sendSensorEventToListeners(shake.build());
		// The first shake starts SysabexScreen with activity_key 8; tapping its screenshot entry
		// finishes that screen.
		Intent start = nextStarted();
		assertEquals(8, start.getIntExtra("activity_key", 0));
		Activity screen = Robolectric.buildActivity(SysabexScreen.class, start).setup().get();
		find(screen.getWindow().getDecorView(), "Screenshot: go to the screen and shake").performClick();
		assertTrue(screen.isFinishing());

		// Both wall-clock time and looper time move on by 1.1 seconds before the second shake is
		// sent.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		shadowOf(sensors).sendSensorEventToListeners(shake.build());
		Intent shot = nextStarted();
		// This time activity_key 1 comes with the path of a screenshot file that already exists.
		assertEquals(1, shot.getIntExtra("activity_key", 0));
		assertTrue(new File(shot.getStringExtra("screenshot_path")).exists());
	}

	@Test
	public void theFirstRequirementIsKeptAndTheAuthorizationBroadcast() throws Exception {
		final Activity appScreen = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		String[] answers = { "{\"requirements\":[{\"id\":7,\"title\":\"Sign in\"},{\"id\":8,\"title\":\"Pay\"}]}",
				"{\"requirements\":[]}", "{\"requirements\":[{\"id\":9}]}", "{\"error\":{\"code\":401,\"message\":\"unauthorized\"}}" };
		// The requirement id expected in storage after each answer: the first of a list, none for
		// an empty list, 9 for a list of one, and none for an error answer.
		Integer[] kept = { 7, null, 9, null };
		for (int i = 0; i < answers.length; i++) {
			_server.answer = answers[i].getBytes();
			authorize(auth("1"));
			final int count = i + 1;
			// Every authorization, even one whose requirements request gets an error answer, sends
			// one broadcast, so the count grows by one per pass.
			TestHost.waitFor("AUTHORIZED", () -> shadowOf(_app).getBroadcastIntents().size() == count);
			Object requirement = get(Storage.class, Storage.instance(), "_requirement");
			assertEquals(kept[i], requirement == null ? null : get(requirement.getClass(), requirement, "_id"));
		}
		assertTrue(Sysabex.isInitialized());
		assertEquals(Sysabex.AUTHORIZED_ACTION, shadowOf(_app).getBroadcastIntents().get(0).getAction());
		// The first request asks for requirements and carries the user id 5 from the
		// authorization.
		assertTrue(_server.requests.get(0).matches("/api/requirements \\{.*") && _server.requests.get(0).contains("\"user_id\":5"));
		// The label appears later than the broadcast, so this polls until it is shown with that
		// background color.
		TestHost.waitFor("the authorized label", () -> {
			View label = appScreen.getWindow().getDecorView().findViewById(10304);
			return label != null && label.isShown() && ((ColorDrawable) ((android.view.ViewGroup) label).getChildAt(0).getBackground())
					.getColor() == Color.rgb(0x2E, 0x7D, 0x32);
		});
	}

	@Test
	public void aNewBuildAsksToClearTheCacheAndBothAnswersStoreIt() throws Exception {
		// Each case is a build and the answer to the prompt: Yes clears the cache file, No keeps
		// it, and null means there is no file and nothing is clicked.
		String[][] cases = { { "1", "Yes" }, { "2", "No" }, { "3", null } };
		for (String[] build : cases) {
			File cached = file("cache/old.tmp");
			if (build[1] != null)
				write(cached, "x");
			else
				cached.delete();
			authorize(auth(build[0]));
			// Each case brings a new build, so SysabexScreen is started and flagged as a build
			// update.
			Intent update = nextStarted();
			assertTrue(update.getBooleanExtra("SYSABEX_BUILD_UPDATE", false));
			Activity screen = Robolectric.buildActivity(SysabexScreen.class, update).setup().get();
			if (build[1] != null)
				((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(
						build[1].equals("Yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			// Idling lets the work behind the answer finish before the file checks.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.isFinishing());
			// The cache file is left only after No.
			assertEquals(build[1] != null && build[1].equals("No"), cached.exists());
			// Yes, No and no answer all store the new build.
			assertEquals(build[0], FileUtility.readFileText(file("build.txt")));
			authorize(auth(build[0]));
			// Authorizing again with the stored build starts nothing.
			assertNull("the same build", nextStarted());
		}
	}

	@Test
	public void theLibraryWorkWrapsWindowsTracksActivitiesAndStopsOnTheNextInitialize() throws Exception {
		authorize(auth("1"));
		assertEquals("Signed in as Ada Tester", ShadowToast.getTextOfLatestToast());
		// Authorization replaced the default uncaught-exception handler.
		assertNotSame(_handler, Thread.getDefaultUncaughtExceptionHandler());

		ActivityController<LanguageActivity> host = Robolectric.buildActivity(LanguageActivity.class).setup();
		// The SDK wraps the host activity's window callback in UTCallBack.
		assertTrue(host.get().getWindow().getCallback() instanceof UTCallBack);
		// String.valueOf keeps the wait from failing if readFileText gives null before the file
		// exists; the trail needs a line ending in the activity's class name.
		TestHost.waitFor("the activity trail", () -> String.valueOf(FileUtility.readFileText(file("activities.txt")))
				.contains(" com.minozo.activities.LanguageActivity\n"));
		Activity screen = Robolectric.buildActivity(SysabexScreen.class, new Intent().putExtra("activity_key", 8)).setup().get();
		// The SDK's own screen is not wrapped: its window callback is the activity itself.
		assertSame(screen, screen.getWindow().getCallback());
		// A back key's down and up go through the wrapper and reach the activity, which finishes.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			host.get().getWindow().getCallback().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		assertTrue("passed on", host.get().isFinishing());
		host.pause().resume(); // a dialog over it, gone again
		host.pause().stop();
		// Once the activity is stopped, it is its own window callback again.
		assertSame(host.get(), host.get().getWindow().getCallback());

		// Starting the SDK again stops the earlier library work, which puts the original handler
		// back.
		SdkTestHost.start(ActivationMode.Slider, null);
		assertSame(_handler, Thread.getDefaultUncaughtExceptionHandler());
	}
}
