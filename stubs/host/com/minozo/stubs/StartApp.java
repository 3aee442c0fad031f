package com.minozo.stubs;

/*
 * The start: Robolectric stands in for the Android device that hosts the app. This launcher starts
 * the stand-in servers, grants the manifest's permissions as an install would, lets Robolectric
 * create the app's Application, launches SplashActivity, advances the clock past the splash,
 * follows each activity that the app starts, and prints each screen's visible text (and saves a
 * PNG of it under target/screens). A person's taps can be given as -Dstart.script="tap Done; back",
 * where tap names a view's text, content description or id, and "frame <text>" shows the camera a bar
 * code of text (CameraFrames), "photo <text>" answers the pending camera app request with a picture
 * of that bar code, and "location <latitude> <longitude> <country code> <address>" gives the device
 * a GPS fix and the geocoder its address (GeocoderAnswer). The device's media provider is
 * MediaScanner. A finished activity gives way to the one under it, with its result.
 */

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;



import com.minozo.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GeocoderAnswer.class)
public class StartApp {

	private int screenCount;
	/** The activities under the shown one, and those that were started for a result. */
	private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
	private final Set<Activity> forResult = new HashSet<>();
	private Dialog lastDialog;
	private String lastToast;

	@Test
	public void start() throws Exception {
		startHost();
		lastToast = ShadowToast.getTextOfLatestToast();
		ActivityController<? extends Activity> current = Robolectric.buildActivity(SplashActivity.class).setup();
		show(current.get());
		String script = System.getProperty("start.script", "");
		String[] steps = script.trim().isEmpty() ? new String[0] : script.split(";");
		int step = 0;
		boolean stepped = false;
		while (true) {
			ActivityController<? extends Activity> next = follow(current);
			if (next != null) {
				current = next;
				show(current.get());
				stepped = false;
				continue;
			}
			if (stepped && !dialogShowing()) {
				// the same screen after the step
				show(current.get());
			}
			if (step >= steps.length) {
				break;
			}
			String command = steps[step++].trim();
			System.out.println("> " + command);
			act(current.get(), command);
			settle();
			showChanges(current.get());
			stepped = true;
		}
	}

	/** Starts the stand-in servers and grants what the manifest asks for, as an install would. */
	static void startHost() throws Exception {
		BackendStandIn.start(80);
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) {
			shadowOf(app).grantPermissions(info.requestedPermissions);
		}
		// Robolectric created the Application before these grants: it starts again, as after an install.
		app.onCreate();
	}

	/** Runs the main thread's clock on while background work finishes. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(50);
		}
	}

	private ActivityController<? extends Activity> follow(ActivityController<? extends Activity> current) throws Exception {
		settle();
		Intent intent = shadowOf(current.get()).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (intent == null || intent.getComponent() == null) {
			return current.get().isFinishing() && !below.isEmpty() ? back(current) : null;
		}
		ShadowActivity.IntentForResult asked = shadowOf(current.get()).peekNextStartedActivityForResult();
		boolean resultAsked = asked != null && asked.intent.filterEquals(intent);
		if (resultAsked) {
			shadowOf(current.get()).getNextStartedActivityForResult();
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (current.get().isFinishing()) {
			current.pause().stop().destroy();
		} else {
			current.pause().stop();
			below.push(current);
		}
		ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
		if (resultAsked) {
			forResult.add(next.get());
		}
		// the new screen's own first work (its background tasks, over TLS to the stand-in) ends before it is shown
		settle();
		return next;
	}

	/** A finished activity gives way to the one under it, which gets its result when it asked for one. */
	private ActivityController<? extends Activity> back(ActivityController<? extends Activity> finished) {
		Activity done = finished.get();
		finished.pause().stop().destroy();
		ActivityController<? extends Activity> under = below.pop();
		under.restart();
		if (forResult.remove(done)) {
			shadowOf(under.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		}
		return under.resume();
	}

	private void act(Activity activity, String command) throws Exception {
		String[] parts = command.split("\\s+", 3);
		if (parts[0].equals("back")) {
			activity.onBackPressed();
			return;
		}
		if (parts[0].equals("frame") && parts.length > 1) {
			if (!CameraFrames.show(activity, command.substring(command.indexOf(' ') + 1))) {
				System.out.println("  (no camera open)");
			}
			return;
		}
		if (parts[0].equals("photo") && parts.length > 1) {
			if (!CameraFrames.takePicture(activity, command.substring(command.indexOf(' ') + 1))) {
				System.out.println("  (no camera app request pending)");
			}
			return;
		}
		if (parts[0].equals("location") && parts.length == 3) {
			String[] place = parts[2].split("\\s+", 3);
			if (place.length == 3) {
				GeocoderAnswer.place(Double.parseDouble(parts[1]), Double.parseDouble(place[0]), place[1], place[2]);
				return;
			}
		}
		View root = dialogShowing() ? lastDialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		View view = find(root, parts.length > 1 ? command.substring(command.indexOf(' ') + 1) : "");
		if (parts[0].equals("type") && parts.length == 3) {
			view = find(root, parts[1]);
			if (view instanceof EditText) {
				((EditText) view).setText(parts[2]);
				return;
			}
		}
		if (parts[0].equals("tap") && view != null) {
			view.performClick();
			return;
		}
		System.out.println("  (nothing to " + command + ")");
	}

	private boolean dialogShowing() {
		lastDialog = ShadowDialog.getLatestDialog();
		return lastDialog != null && lastDialog.isShowing();
	}

	private static View find(View view, String name) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (name.equals(String.valueOf(view.getContentDescription())) || name.equals(idName(view))
				|| (view instanceof TextView && name.equals(((TextView) view).getText().toString()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String idName(View view) {
		try {
			return view.getId() == View.NO_ID || (view.getId() >>> 24) == 0 ? "" : view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	private void show(Activity activity) throws Exception {
		System.out.println();
		System.out.println("=== Screen " + (++screenCount) + ": " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		print(root, "  ");
		save(root, screenCount + "-" + activity.getClass().getSimpleName());
		showChanges(activity);
	}

	private void showChanges(Activity activity) throws Exception {
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("  [toast] " + toast);
			lastToast = toast;
		}
		Dialog shown = lastDialog;
		if (dialogShowing() && lastDialog != shown) {
			System.out.println("  [dialog]");
			View root = lastDialog.getWindow().getDecorView();
			print(root, "    ");
			save(root, screenCount + "-" + activity.getClass().getSimpleName() + "-dialog");
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				System.out.println(indent + (view instanceof EditText ? "[" + text + "]" : text));
			} else if (hint != null && hint.length() > 0) {
				System.out.println(indent + "[" + hint + "]");
			}
		} else if (view.getContentDescription() != null && view.isClickable()) {
			System.out.println(indent + "(" + view.getContentDescription() + ")");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}

	private static void save(View root, String name) throws Exception {
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("start.screens", "target/screens"));
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
