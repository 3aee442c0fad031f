package com.minozo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.minozo.R;
import com.minozo.TestHost;
import com.minozo.database.DataSource;
import com.minozo.servercommunication.APICalls;
import com.minozo.service.TaskService;
import com.minozo.stubs.BackendStandIn;
import com.minozo.utility.Constants;
import com.minozo.vo.TaskDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TasksActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private BackendStandIn backend;
	private String session;

	@Before
	public void setUp() throws Exception {
		backend = TestHost.backend();
		session = signIn(app);
	}

	/** Contractor 11 signed in as LoginActivity stores it; no stored tasks (the database file outlives a test). */
	public static String signIn(Context app) throws Exception {
		TestHost.clearDatabase();
		// Only the session id is taken from the login answer.
		String session = APICalls.login(new JSONObject().put("companyId", "1").put("username", "ravi.kumar@example.com")
				.put("password", "harbour11")).getJSONObject("contractorDeatail").getString("sessionId");
		// Three keys are written here: the session, the contractor id and the logged-in flag.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sessionId", session)
				.putString("contractorId", "11").putBoolean("IsLoggedIn", true).commit();
		return session;
	}

	static void store(Context app, int id, String status, String date) {
		TaskDetails t = new TaskDetails();
		t.setTaskId(id);
		t.setTaskStatus(status);
		t.setTaskTime(date);
		// Address, comment and job number are empty and the primary number is "P" followed by the
		// id, so row 3 shows as "3|P3|N/A|<time>|N/A|N/A" (the screen shows the empty fields as
		// N/A).
		t.setAddress("");
		t.setPrimaryNumber("P" + id);
		t.setComment("");
		t.setJobNumber("");
		DataSource ds = new DataSource(app);
		ds.open();
		// The row is written the way a server fetch would write it.
		ds.insertFetchedTasks(t);
		ds.close();
	}

	/** "id status" of the stored tasks, and "id sent" for those TaskService still has to send. */
	static List<String> stored(Context app) {
		DataSource ds = new DataSource(app);
		ds.open();
		List<String> out = new ArrayList<String>();
		// Statuses are read in this order, so a list gives pending rows first, then done, then
		// rejected, each in the order getTaskDetails returns.
		for (String status : new String[] {"Pending", "Done", "Rejected"})
			for (TaskDetails t : ds.getTaskDetails(new String[] {status}))
				out.add(t.getTaskId() + " " + status);
		// The rows getRejectedList returns are still due to be sent and are tagged "unsent".
		for (TaskDetails t : ds.getRejectedList("Rejected"))
			out.add(t.getTaskId() + " unsent");
		ds.close();
		return out;
	}

	public static int badge(Context app) {
		// The badge library keeps its count in its own preferences file; -1 means no count has
		// been written yet.
		return app.getSharedPreferences("mb_badgelibrary", Context.MODE_PRIVATE).getInt("badge_count", -1);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// getView with no recycled view builds each row afresh, so rows off screen are included
		// too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Six fields joined by "|": task id, barcode number, location, time, comment and job
			// id.
			out.add(text(row, R.id.row_tasks_tv_taskid) + "|" + text(row, R.id.row_tasks_tv_barcode_number) + "|" + text(row, R.id.row_tasks_tv_location)
					+ "|" + text(row, R.id.row_tasks_tv_time) + "|" + text(row, R.id.row_tasks_tv_comment) + "|" + text(row, R.id.row_tasks_tv_jobid));
		}
		return out;
	}

	static ListView pending(Activity tasks) throws Exception {
		final ListView list = (ListView) tasks.findViewById(R.id.fragment_upcoming_tasks_list_view_tasks);
		// The adapter is set only once the first load is done; the idle afterwards runs the UI
		// updates that load posted.
		TestHost.waitFor("the pending tasks", () -> list.getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	static void pull(View layout) {
		long t = SystemClock.uptimeMillis();
		// A drag from y 5 to y 800 at x 50 over 100 ms, all sharing the down time t, which the
		// pull-to-refresh layout takes as a pull.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 800, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 800, 0));
	}

	/** Taps the shown dialog's button (the code puts "yes" on the negative one). */
	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling runs the button's handlers before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void reject(ListView list, int row) {
		// getChildAt uses laid-out children, so row means the visible position and the list must
		// already be laid out.
		list.getChildAt(row).findViewById(R.id.row_tasks_btn_reject).performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void pendingTasksComeFromGetEventsReplacingOnlyStoredPendingOnesAndRefreshOnPull() throws Exception {
		// Stored before the first fetch: the fetched list replaces pending 900, while done 901 and
		// rejected 502 remain.
		store(app, 900, "Pending", "01-12-2026");
		store(app, 901, "Done", "01-12-2026");
		store(app, 502, "Rejected", "16-12-2026");
		Activity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
		ListView list = pending(tasks);
		// Only 501 is listed as pending: 502 is held back because its stored row says Rejected.
		assertEquals(Arrays.asList("501|MSKU1234565|Berth 4, Dock Road, Felixstowe IP11 3SY|14-12-2026|Check the seal before loading.|JOB-2041"), rows(list));
		assertEquals(Arrays.asList("501 Pending", "503 Done", "901 Done", "502 Rejected"), stored(app));
		// The badge counts the one pending task shown.
		assertEquals(1, badge(app));

		// Rejecting 501 directly on the server leaves the server with no pending task for the next
		// refresh.
		APICalls.rejectTask(new JSONObject().put("sessionId", session).put("taskId", 501));
		pull(tasks.findViewById(R.id.fragment_upcoming_tasks_pull_to_refresh));
		// the server's answer empties the list and shows the message, and sets the badge
		TestHost.waitFor("the refresh", () -> tasks.findViewById(R.id.fragment_upcoming_tasks_tv_errorMessage).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
		// The count of 0 reaches the badge as well.
		assertEquals(0, badge(app));
	}

	@Test
	public void aRefreshThatGetsNoAnswerKeepsTheList() throws Exception {
		Activity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
		ListView list = pending(tasks);
		int shown = list.getAdapter().getCount();
		assertTrue(shown > 0);
		backend.stop();
		pull(tasks.findViewById(R.id.fragment_upcoming_tasks_pull_to_refresh));
		TestHost.waitFor("the refusal", () -> APICalls.serverErrorMessage.equals(LoginActivityTest.alert()));
		// After the failure the list keeps the rows it had.
		assertEquals(shown, list.getAdapter().getCount());
	}

	@Test
	public void offlineTheStoredPendingTasksAreListedOldestFirst() throws Exception {
		// Offline, the list comes from the database only.
		TestHost.network(false);
		store(app, 1, "Pending", "05-01-2027");
		store(app, 2, "Pending", "20-12-2026");
		store(app, 3, "Pending", "21-11-2026");
		store(app, 4, "Done", "01-11-2026");
		Activity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
		// Tasks 3, 2 and 1 come out ordered by their task dates, earliest first, not by id or
		// insertion order; the done task 4 is left out.
		assertEquals(Arrays.asList("3|P3|N/A|21-11-2026|N/A|N/A", "2|P2|N/A|20-12-2026|N/A|N/A", "1|P1|N/A|05-01-2027|N/A|N/A"), rows(pending(tasks)));
		// The error message stays hidden while there are rows.
		assertEquals(View.GONE, tasks.findViewById(R.id.fragment_upcoming_tasks_tv_errorMessage).getVisibility());
	}

	@Test
	public void aRejectedTaskLeavesTheListAndTaskServiceSendsItClearingOrDeletingByTheAnswer() throws Exception {
		store(app, 700, "Rejected", "01-12-2026");
		DataSource ds = new DataSource(app);
		ds.open();
		// Flag 1 on task 700 puts it among the rows to send, as stored() later shows with "700
		// unsent".
		ds.changeTaskStatusFlag(1, 700, "Rejected");
		ds.close();
		Activity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
		ListView list = pending(tasks);
		// Row 0 is 501; tapping its reject button and answering yes rejects it.
		reject(list, 0);
		assertEquals(1, list.getChildCount());
		assertEquals("502", rows(list).get(0).split("\\|")[0]);
		// 501 is now rejected and queued beside 700; 502 is pending and the server's 503 is done.
		assertEquals(Arrays.asList("502 Pending", "503 Done", "501 Rejected", "700 Rejected", "501 unsent", "700 unsent"), stored(app));
		assertEquals(1, badge(app));

		// The rejection started TaskService; Robolectric does not run started services, so the
		// test builds one with that intent and delivers the start command itself.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(TaskService.class, service).create().startCommand(0, 1);
		// 501: "Task rejected successfully." clears the flag; 700, which the server does not hold: deleted
		TestHost.waitFor("the answers", () -> stored(app).equals(Arrays.asList("502 Pending", "503 Done", "501 Rejected")));
		assertEquals("Rejected", backend.taskStatus(501));
	}

	@Test
	public void startingATaskScansItsContainerAndTheFinishedScanMarksItDone() throws Exception {
		ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
		history.get().findViewById(R.id.history_and_details_image_button_tasks).performClick();
		// The history's tasks button opens the task screen for a result, so the test builds that
		// screen from the same intent.
		IntentForResult forTasks = shadowOf(history.get()).getNextStartedActivityForResult();
		Activity tasks = Robolectric.buildActivity(TasksActivity.class, forTasks.intent).setup().get();
		pending(tasks).getChildAt(0).findViewById(R.id.row_tasks_btn_start).performClick();
		assertTrue(tasks.isFinishing());
		// Start on the first row (501) finishes the task screen with taskID 501 as its result.
		assertEquals(501, shadowOf(tasks).getResultIntent().getIntExtra("taskID", 0));
		// The result is handed back by hand; the history then opens the scanner with the
		// TasksScreen flag.
		shadowOf(history.get()).receiveResult(forTasks.intent, shadowOf(tasks).getResultCode(), shadowOf(tasks).getResultIntent());
		IntentForResult scan = shadowOf(history.get()).getNextStartedActivityForResult();
		assertEquals(ScanActivityNew.class.getName(), scan.intent.getComponent().getClassName());
		assertTrue(scan.intent.getBooleanExtra("TasksScreen", false));

		// the scanner's result: the container number and its photo
		File dir = new File(Environment.getExternalStorageDirectory(), "Mega-App");
		dir.mkdirs();
		// FILE_NAME is static and names the photo file the history reads, so it is set before a
		// 40×30 PNG is written under that name.
		Constants.FILE_NAME = "task.png";
		FileOutputStream out = new FileOutputStream(new File(dir, Constants.FILE_NAME));
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A successful scan returns the container number with barcode "N/A".
		shadowOf(history.get()).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("PrimaryNumber", "MSKU1234565").putExtra("BarcodeNumber", "N/A"));
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmation dialog carries the task id 501 from Start.
		assertEquals("501", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_barcode_number_edit_task_id));
		ScanHost.idle(history.get()); // the history's own operations first, so the submit's map request is not dropped
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_barcode_number_btn_submit).performClick();
		// Submitting moves 501 from pending to done, giving 502 pending and 501 and 503 done.
		TestHost.waitFor("the task done", () -> stored(app).equals(Arrays.asList("502 Pending", "501 Done", "503 Done")));
		Constants.IS_CONTAINER = false;
		// These static values outlive the test, so they are reset to keep the scan state from
		// reaching later tests.
		Constants.uniqueId = Constants.scannedPrimaryNumber = "";

		// opened from the notification (no caller waiting for a result), Start opens the history's scan
		tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
		pending(tasks).getChildAt(0).findViewById(R.id.row_tasks_btn_start).performClick();
		Intent next = shadowOf(tasks).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
		// The next pending task is now 502, and START_SCAN tells the history screen to begin
		// scanning.
		assertEquals(502, next.getIntExtra("taskID", 0));
		assertTrue(next.getBooleanExtra("START_SCAN", false));
		assertTrue(tasks.isFinishing());
	}

	@Test
	public void taskHistoryListsDoneAndRejectedNewestFirstAndDeletesTheCheckedOnes() throws Exception {
		// Offline, both lists read the database only.
		TestHost.network(false);
		store(app, 1, "Done", "01-12-2026");
		store(app, 2, "Rejected", "02-12-2026");
		store(app, 3, "Pending", "03-12-2026");
		TasksActivity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
		tasks.findViewById(R.id.activity_tasks_btn_taskHistory).performClick();
		ListView list = (ListView) tasks.findViewById(R.id.fragment_history_tasks_list_view_tasks);
		shadowOf(Looper.getMainLooper()).idle();
		// Done and rejected tasks are shown newest first, 2 before 1; the pending task 3 is left
		// out.
		assertEquals(Arrays.asList("2|P2|N/A|02-12-2026|N/A|N/A", "1|P1|N/A|01-12-2026|N/A|N/A"), rows(list));
		TextView rejected = (TextView) list.getChildAt(0).findViewById(R.id.row_tasks_tv_status), done = (TextView) list.getChildAt(1).findViewById(R.id.row_tasks_tv_status);
		assertEquals("Rejected", rejected.getText().toString());
		// The status colour follows the status: rejected and done each use their own colour.
		assertEquals(tasks.getResources().getColor(R.color.rejected_textColor), rejected.getCurrentTextColor());
		assertEquals(tasks.getResources().getColor(R.color.done_textColor), done.getCurrentTextColor());

		View delete = tasks.findViewById(R.id.activity_tasks_ib_delete);
		// Delete stays inactive until a row is ticked.
		assertFalse(delete.isClickable());
		// Row 1 is task 1, the done one.
		list.getChildAt(1).findViewById(R.id.row_tasks_checkbox_delete).performClick();
		assertTrue(delete.isClickable());
		delete.performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
		// Task 1 is removed from the database and the list, leaving pending 3 and rejected 2.
		assertEquals(Arrays.asList("3 Pending", "2 Rejected"), stored(app));
		assertEquals(1, list.getAdapter().getCount());
		// With no ticked rows left, delete is inactive again.
		assertFalse(delete.isClickable());

		store(app, 4, "Done", "04-12-2026");
		// A pull reloads from the database, and task 4, the newest, goes to the top.
		pull(tasks.findViewById(R.id.fragment_history_tasks_pull_to_refresh));
		assertEquals("4", rows(list).get(0).split("\\|")[0]);
	}

	/** Robolectric draws no frames, so the pager's settling scroll is run here as a draw pass would run it. */
	static void settle(ViewPager pager) {
		// Fifty steps of 20 ms advance the clock by one second, and computeScroll moves the
		// scroller on at each step.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pager.computeScroll();
		}
	}

	static void swipe(ViewPager pager, int by) {
		pager.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			// Ten equal moves of by/10 pixels: -300 drags left by 30 each time towards the next
			// page, and 300 drags back.
			pager.fakeDragBy(by / 10f);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		pager.endFakeDrag();
		settle(pager);
	}

	static String state(Activity tasks) {
		View pending = tasks.findViewById(R.id.activity_tasks_btn_pending), history = tasks.findViewById(R.id.activity_tasks_btn_taskHistory);
		// Summarises the current page, which tab is selected and whether delete is visible, so one
		// string compare covers all three.
		return ((ViewPager) tasks.findViewById(R.id.activity_tasks_viewpager)).getCurrentItem() + " pending " + pending.isSelected() + " history "
				+ history.isSelected() + " delete " + (tasks.findViewById(R.id.activity_tasks_ib_delete).getVisibility() == View.VISIBLE);
	}

	@Test
	public void buttonsAndSwipesSwitchPagesAndBackReturnsToHistory() throws Exception {
		TestHost.network(false);
		Activity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
		ViewPager pager = (ViewPager) tasks.findViewById(R.id.activity_tasks_viewpager);
		// Page 0 selects pending and hides delete; page 1 selects history and shows delete.
		String onPending = "0 pending true history false delete false", onHistory = "1 pending false history true delete true";
		assertEquals(onPending, state(tasks));
		tasks.findViewById(R.id.activity_tasks_btn_taskHistory).performClick();
		settle(pager);
		assertEquals(onHistory, state(tasks));
		tasks.findViewById(R.id.activity_tasks_btn_pending).performClick();
		settle(pager);
		assertEquals(onPending, state(tasks));
		swipe(pager, -300);
		assertEquals(onHistory, state(tasks));
		swipe(pager, 300);
		assertEquals(onPending, state(tasks));

		tasks.findViewById(R.id.activity_tasks_ib_back).performClick();
		Intent back = shadowOf(tasks).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), back.getComponent().getClassName());
		// The back intent carries exactly CLEAR_TOP and SINGLE_TOP, so the existing history screen
		// is reused.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
		assertTrue(tasks.isFinishing());
	}

	@Test
	public void theBadgeAndTheHistoryCounterFollowThePendingCount() throws Exception {
		TestHost.network(false);
		store(app, 1, "Pending", "01-12-2026");
		store(app, 2, "Pending", "02-12-2026");
		ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
		TextView counter = (TextView) history.get().findViewById(R.id.history_and_details_task_counter);
		assertEquals("2", counter.getText().toString());
		// Two stored pending tasks give the counter "2" and a badge of 2.
		assertEquals(2, badge(app));
		history.get().findViewById(R.id.history_and_details_image_button_tasks).performClick();
		Intent open = shadowOf(history.get()).getNextStartedActivityForResult().intent;
		// The history is paused and stopped as it would be while the task screen covers it.
		history.pause().stop();
		Activity tasks = Robolectric.buildActivity(TasksActivity.class, open).setup().get();
		reject(pending(tasks), 0);
		// Rejecting one task lowers the badge to 1 at once.
		assertEquals(1, badge(app));
		tasks.onBackPressed();
		// The back intent is delivered to the same history instance, and restarting it refreshes
		// the counter to "1".
		history.newIntent(shadowOf(tasks).getNextStartedActivity()).restart().start().resume();
		assertEquals("1", counter.getText().toString());
	}
}
