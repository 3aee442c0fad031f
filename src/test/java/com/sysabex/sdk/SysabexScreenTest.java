/*
 * Drives the SDK's attachment viewer and image editor through SysabexScreen under Robolectric,
 * with native graphics so pictures really encode, decode and draw. Each test starts from three
 * white 600x400 JPEGs in the app's screenshots folder and a host started in slider mode. The
 * viewer is reached either by clicking an entry on the start screen (key 8) or by an intent with
 * key 10. Results pass back through the activities' result intents, and the tests check their path
 * and is-deleted extras together with the files on disk and AttachmentHelper's list.
 */
package com.sysabex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.sysabex.sdk.tools.AttachmentHelper;
import com.sysabex.sdk.tools.ImageFileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static com.sysabex.sdk.SdkTestHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The attachments viewer (key 10) and the image editor (key 4), opened as the start screen opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysabexScreenTest {
	private File _dir;

	@Before
	public void setUp() throws Exception {
		// The folder the SDK keeps attachments in; SysabexTest checks that
		// ScreenshotProvider.dirPath gives this same path.
		_dir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "screenshots");
		_dir.mkdirs();
		Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		// The names are written out of numeric order, yet the tests find 100_a at index 0 and
		// 300_c after 200_b, so they rely on the list being sorted by the number before the
		// underscore, as AttachmentHelperTest checks.
		for (String name : new String[] { "300_c.jpg", "100_a.jpg", "200_b.jpg" }) {
			FileOutputStream out = new FileOutputStream(new File(_dir, name));
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		// The host must be running before any SysabexScreen is built; tearDown stops it after each
		// test.
		SdkTestHost.start(ActivationMode.Slider, null);
	}

	@After
	public void tearDown() throws Exception {
		SdkTestHost.stop();
	}

	private static Activity open(Intent intent) {
		// setup() runs create, start and resume, and the 100 ms of looper time then lets anything
		// the screen posted on the main looper run before the test looks at it.
		Activity activity = Robolectric.buildActivity(SysabexScreen.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	/** The viewer that the start screen opens for its attachment at index. */
	private static Activity viewerFromStartScreen(int index) {
		Activity start = open(new Intent().putExtra("activity_key", 8));
		// The first ScrollView's content holds one child per attachment in list order, so index
		// picks the attachment.
		ScrollView scroll = (ScrollView) find(start.getWindow().getDecorView(), ScrollView.class);
		((ViewGroup) scroll.getChildAt(0)).getChildAt(index).performClick();
		// The start screen opens the viewer for a result, and Robolectric does not launch started
		// activities by itself, so the recorded intent is built into its own activity here.
		return open(shadowOf(start).getNextStartedActivityForResult().intent);
	}

	private static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Idling runs what the button's handler posted, so the assertions that follow see its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String path(String name) {
		return new File(_dir, name).getPath();
	}

	@Test
	public void theViewerSwipesAndDeletesWithConfirmation() {
		// Index 1 is 200_b.jpg, the middle picture, so the viewer has a page on each side and
		// opens scrolled exactly one page width in.
		Activity viewer = viewerFromStartScreen(1);
		HorizontalScrollView pages = (HorizontalScrollView) find(viewer.getWindow().getDecorView(), HorizontalScrollView.class);
		assertEquals("opened on its picture", pages.getWidth(), pages.getScrollX());
		long now = SystemClock.uptimeMillis();
		// Each row is an action and an x position: the finger moves left from 250 to 60, 190 px in
		// 300 ms, which pages towards the next picture, 300_c.jpg.
		int[][] swipe = { { MotionEvent.ACTION_DOWN, 250 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_MOVE, 60 },
				{ MotionEvent.ACTION_UP, 60 } };
		for (int[] touch : swipe)
			pages.dispatchTouchEvent(MotionEvent.obtain(now, now += 100, touch[0], touch[1], 100, 0));
		assertTrue("swiped past half the next picture", pages.getScrollX() > pages.getWidth() * 3 / 2);

		// Declining keeps the viewer open and the file in place; only the second, confirmed delete
		// finishes the viewer.
		find(viewer.getWindow().getDecorView(), "Delete").performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(viewer.isFinishing());
		find(viewer.getWindow().getDecorView(), "Delete").performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		// The deleted path is that of the picture swiped to, not 200_b.jpg, which the viewer
		// opened on.
		assertEquals(path("300_c.jpg"), shadowOf(viewer).getResultIntent().getStringExtra("com.sysabex.lib.path_key"));
		assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra("com.sysabex.lib.is_deleted_key", false));
		assertFalse(new File(_dir, "300_c.jpg").exists());
		// The delete reaches the disk and AttachmentHelper's list, not only the result intent.
		assertFalse(AttachmentHelper.getInstance(viewer).getFilePathes().contains(path("300_c.jpg")));
	}

	@Test
	public void editingDrawsOnThePictureAndSavesIt() {
		Activity viewer = viewerFromStartScreen(0);
		find(viewer.getWindow().getDecorView(), "Edit").performClick();
		Intent edit = shadowOf(viewer).getNextStartedActivityForResult().intent;
		// Key 4 is the image editor, and it is given the path of the picture on show: 100_a.jpg,
		// at index 0.
		assertEquals(4, edit.getIntExtra("activity_key", 0));
		assertEquals(path("100_a.jpg"), edit.getStringExtra("com.sysabex.lib.path_key"));
		// Loaded before editing, so the test can later see that saving recycled this cached copy.
		Bitmap cached = ImageFileHelper.getBitmap(path("100_a.jpg"));

		Activity editor = open(edit);
		// The test depends on the editor's layout putting the drawing view second in its root
		// view.
		View drawing = ((ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		// A 60 px horizontal stroke through the centre of the drawing view; the pixel check below
		// expects it to land on the centre (300, 200) of the 600x400 picture.
		float x = drawing.getWidth() / 2f, y = drawing.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - 30, y, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + 30, y, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + 30, y, 0));
		find(editor.getWindow().getDecorView(), "Save").performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertTrue("the cached copy is dropped", cached.isRecycled());
		// A fresh getBitmap after the cache was dropped; on the white picture, red above 200 with
		// green below 100 shows the stroke was written into the file.
		int pixel = ImageFileHelper.getBitmap(path("100_a.jpg")).getPixel(300, 200);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 100);

		// Robolectric does not pass the editor's result back by itself, so it is delivered by
		// hand, and the viewer then finishes with the edited path.
		shadowOf(viewer).receiveResult(edit, Activity.RESULT_OK, null);
		assertTrue(viewer.isFinishing());
		assertEquals(path("100_a.jpg"), shadowOf(viewer).getResultIntent().getStringExtra("com.sysabex.lib.path_key"));
		// The default given here is true, so the check proves the viewer sets the extra to false
		// instead of leaving it out.
		assertFalse(shadowOf(viewer).getResultIntent().getBooleanExtra("com.sysabex.lib.is_deleted_key", true));
	}

	@Test
	public void aNewScreenshotIsSavedOrKeptOrDeletedOnBack() {
		// Opened the way the screenshot screen opens a new shot: can_save_delete turns on the
		// save, keep and delete choices for 300_c.jpg.
		Intent intent = new Intent().putExtra("activity_key", 10).putExtra("can_save_delete", true)
				.putExtra("com.sysabex.lib.path_key", path("300_c.jpg"));
		Activity viewer = open(intent);
		// Save keeps the file and reports no path.
		find(viewer.getWindow().getDecorView(), "Save").performClick();
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertFalse(shadowOf(viewer).getResultIntent().hasExtra("com.sysabex.lib.path_key"));

		viewer = open(intent);
		// Back asks first instead of finishing, and the positive answer keeps the file, as Save
		// does.
		viewer.onBackPressed();
		assertFalse(viewer.isFinishing());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(viewer.isFinishing());
		assertFalse(shadowOf(viewer).getResultIntent().hasExtra("com.sysabex.lib.path_key"));
		assertTrue(new File(_dir, "300_c.jpg").exists());

		viewer = open(intent);
		// The on-screen Back button asks the same question; the negative answer deletes the file
		// and reports it deleted.
		find(viewer.getWindow().getDecorView(), "Back").performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(viewer.isFinishing());
		assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra("com.sysabex.lib.is_deleted_key", false));
		assertFalse(new File(_dir, "300_c.jpg").exists());

		// with no picture left to show, declining deletes nothing and closes
		for (String name : new String[] { "100_a.jpg", "200_b.jpg" })
			AttachmentHelper.getInstance(viewer).deleteAttachment(path(name));
		viewer = open(intent);
		viewer.onBackPressed();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(viewer.isFinishing());
	}
}
