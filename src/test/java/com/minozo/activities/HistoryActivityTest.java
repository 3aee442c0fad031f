/*
 * Robolectric tests of the history screen's scanning, details, history list and delete paths.
 * Helpers put rows and tasks straight into the database through DataSource, drive the barcode
 * dialog and confirmations, and read rows back through ScanHost; the GeocoderAnswer shadow
 * supplies the address lookup and TestHost.network toggles connectivity. Tests check both what the
 * screen shows and what ends up stored, including the task counter, which counts Pending tasks,
 * and the static scan state kept in Constants.
 */
package com.minozo.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.minozo.R;
import com.minozo.TestHost;
import com.minozo.database.DataSource;
import com.minozo.stubs.CameraFrames;
import com.minozo.stubs.GeocoderAnswer;
import com.minozo.utility.Constants;
import com.minozo.vo.Barcode;
import com.minozo.vo.Header;
import com.minozo.vo.TaskDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GeocoderAnswer stands in for the address lookup; two tests set its static answer, to an empty
 * list and to an address with no lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswer.class)
public class HistoryActivityTest {

	@Before
	public void setUp() throws Exception {
		TestHost.backend();
		ScanHost.setUp();
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Expects an ImageView holding a BitmapDrawable; anything else fails with a
	 * ClassCastException.
	 */
	private static Bitmap picture(View view) {
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
	}

	/**
	 * Stores a fetched task with only an id and a status; pending() reads back those whose status
	 * is "Pending".
	 */
	private static void task(int id, String status) {
		TaskDetails task = new TaskDetails();
		task.setTaskId(id);
		task.setTaskStatus(status);
		DataSource dataSource = new DataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		dataSource.insertFetchedTasks(task);
		dataSource.close();
	}

	/** Fills the open barcode dialog's replaced number, remarks and job number, and submits it. */
	private static void submit(HistoryActivity history, String replaced, String remarks, String job) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_barcode_number_edit_old_barcode_number)).setText(replaced);
		((EditText) dialog.findViewById(R.id.dialog_barcode_number_edit_remarks)).setText(remarks);
		// With no job given, the field is left as the dialog filled it.
		if (job != null)
			((EditText) dialog.findViewById(R.id.dialog_barcode_number_edit_job_number)).setText(job);
		dialog.findViewById(R.id.dialog_barcode_number_btn_submit).performClick();
		ScanHost.idle(history);
	}

	/** A stored scan: the container's own row has the number "N/A". */
	private static void row(String unique, String container, String number, String date, boolean synced, int task) {
		Barcode row = new Barcode();
		row.setUniqueId(unique);
		// uniq joins the group id and the number, e.g. "A" and "SEAL0001" give "ASEAL0001", so
		// each row of a group differs.
		row.setUniq(unique + number);
		row.setContainerNumber(container);
		row.setBarcodeNumber(number);
		// A row counts as the container only when its number is "N/A".
		row.setContainer(number.equals("N/A"));
		row.setDate(date);
		row.setSynced(synced);
		row.setTaskId(task);
		row.setAddress("Dock Road, Felixstowe GB");
		DataSource dataSource = new DataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		dataSource.insertScannedResult(row);
		dataSource.close();
	}

	private static List<TaskDetails> pending() {
		DataSource dataSource = new DataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		List<TaskDetails> tasks = dataSource.getTaskDetails(new String[]{"Pending"});
		dataSource.close();
		return tasks;
	}

	/** The list's row at this group and child position, once the list has laid it out. */
	private static View shown(ExpandableListView list, int group, int child) {
		list.expandGroup(group);
		// Idling lets the list lay out the newly expanded rows.
		ShadowLooper.idleMainLooper();
		// Converts the child position to its flat list position and subtracts the first visible
		// one to get the laid-out child; with group 0 collapsed, child (1,1) sits at flat position
		// 3.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	/** Scans with the scan button (a container) or the seal button, and submits the dialog as it comes. */
	private static void scan(HistoryActivity history, int button, String number) throws Exception {
		history.findViewById(button).performClick();
		ScanHost.scan(history, number);
		submit(history, "", "", null);
	}

	/** Answers "yes" (the dialog's negative button) to the latest confirmation. */
	private static String confirm(HistoryActivity history) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the click, which dismisses the dialog.
		String message = shadowOf(dialog).getMessage().toString();
		// On these confirmations the negative button is the yes answer.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		ScanHost.idle(history);
		return message;
	}

	@Test
	public void historyListsEachContainerWithItsRowsAndCountsPendingTasks() throws Exception {
		HistoryActivity empty = ScanHost.startHistory(null);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.ib_top_msg).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.history_and_details_list_view_history).getVisibility());

		// Group A has a synced container for task 501 and an unsynced seal; group B a lone
		// unsynced container.
		row("A", "MSKU1234565", "N/A", "2026-12-01 10:00:00", true, 501);
		row("A", "MSKU1234565", "SEAL0001", "2026-12-01 14:05:00", false, 0);
		row("B", "TGHU7654321", "N/A", "2026-12-02 09:00:00", false, 0);
		// Only 502 and 506 are Pending, so the counter reads 2; the Done task 501 is not counted.
		task(501, "Done");
		task(502, "Pending");
		task(506, "Pending");
		HistoryActivity history = ScanHost.startHistory(null);
		assertEquals("2", text(history.findViewById(R.id.history_and_details_task_counter)));
		assertEquals(View.GONE, history.findViewById(R.id.ib_top_msg).getVisibility());
		ExpandableListView list = history.findViewById(R.id.history_and_details_list_view_history);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// Groups come newest first: B's later date puts TGHU7654321 at position 0 and A at 1.
		assertEquals("TGHU7654321", ((Header) list.getExpandableListAdapter().getGroup(0)).getContainerNumber());

		View container = shown(list, 1, 0), seal = shown(list, 1, 1);
		assertEquals("N/A", text(container.findViewById(R.id.row_scanned_result_tv_barcode_number)));
		assertEquals("SEAL0001", text(seal.findViewById(R.id.row_scanned_result_tv_barcode_number)));
		assertEquals("Dock Road, Felixstowe GB", text(seal.findViewById(R.id.row_scanned_result_tv_location)));
		// The stored yyyy-MM-dd HH:mm:ss time is shown as dd-MM-yyyy hh:mm a, so 14:05 becomes
		// 02:05 PM.
		assertEquals("01-12-2026 02:05 PM", text(seal.findViewById(R.id.row_scanned_result_tv_time)));
		// Synced rows get the green indicator and unsynced ones the red.
		assertEquals(R.drawable.sync_indicator_green, indicator(container));
		assertEquals(R.drawable.red, indicator(seal));
	}

	private static int indicator(View row) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, so indicators
		// compare as ids.
		return shadowOf(((ImageView) row.findViewById(R.id.row_scanned_result_iv_online_status)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void scanButtonScansAContainerIntoTheDialogThenTheDetails() throws Exception {
		HistoryActivity history = ScanHost.startHistory(null);
		history.findViewById(R.id.history_and_details_image_button_scan).performClick();
		assertEquals(ScanActivityNew.class.getName(),
				shadowOf(history).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		ScanHost.scan(history, "MSKU1234565");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(440, picture(dialog.findViewById(R.id.dialog_barcode_number_iv_camera_photo)).getWidth());
		assertEquals("MSKU1234565", text(dialog.findViewById(R.id.dialog_barcode_number_edit_primary_number)));
		// For a container the separate barcode-number field is hidden; the scanned number fills
		// the primary field.
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_barcode_number_edit_barcode_number).getVisibility());
		// A replaced number, remarks and a job number are entered so each shows up in the details
		// below.
		submit(history, "MSKU0000001", "door seal", "JOB-1");

		assertFalse(dialog.isShowing());
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_and_details_scrollview_barcdoe_details).getVisibility());
		assertEquals("MSKU1234565", text(history.findViewById(R.id.history_and_details_tv_primary_number)));
		assertEquals("MSKU0000001", text(history.findViewById(R.id.history_and_details_tv_replace_primary_number)));
		// A container alone has no seal yet, so the seal field reads N/A.
		assertEquals("N/A", text(history.findViewById(R.id.history_and_details_tv_seal_number)));
		assertEquals("door seal", text(history.findViewById(R.id.history_and_details_tv_remarks)));
		assertEquals("JOB-1", text(history.findViewById(R.id.history_and_details_tv_jobNumber)));
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_and_details_btn_seal).getVisibility());
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_and_details_btn_done).getVisibility());

		// a picture taken turned a quarter comes out upright
		history.findViewById(R.id.history_and_details_btn_done).performClick();
		ScanHost.idle(history);
		history.findViewById(R.id.history_and_details_image_button_scan).performClick();
		ShadowActivity.IntentForResult started = shadowOf(history).getNextStartedActivityForResult();
		ScanActivityNew scan = ScanHost.startScanner(started.intent);
		CameraFrames.show(scan, "TGHU7654321");
		// An orientation of a quarter turn is written into the saved scan file's EXIF before the
		// result is handed back.
		ExifInterface exif = new ExifInterface(new File(Environment.getExternalStorageDirectory(), "Mega-App/" + Constants.FILE_NAME).getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// The scanner's result code and intent are delivered to the history screen as if the
		// scanner had finished.
		shadowOf(history).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		Bitmap upright = picture(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_barcode_number_iv_camera_photo));
		// Unrotated, the dialog picture was 440 wide; turned upright it is 330 wide and 440 tall.
		assertEquals(330, upright.getWidth());
		assertEquals(440, upright.getHeight());
	}

	@Test
	public void detailsOfATaskScanAreStoredWithAddressCountryMapAndTask() throws Exception {
		task(501, "Pending");
		// Starting with START_SCAN, a task id and a job number opens the scanner at once, marked
		// with TasksScreen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
				.putExtra("START_SCAN", true).putExtra("taskID", 501).putExtra("jobNumber", "JOB-2041");
		HistoryActivity history = ScanHost.startHistory(intent);
		assertEquals("1", text(history.findViewById(R.id.history_and_details_task_counter)));
		assertTrue(shadowOf(history).peekNextStartedActivityForResult().intent.getBooleanExtra("TasksScreen", false));
		ScanHost.scan(history, "MSKU1234565");
		// The task id from the intent is prefilled in the dialog.
		assertEquals("501", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_barcode_number_edit_task_id)));
		submit(history, "", "", null);

		// The displayed address adds the postcode after a non-breaking space, while the stored
		// address below has neither postcode nor country, which is kept apart.
		assertEquals("Dock Road, Felixstowe GB IP11\u00a03SY", text(history.findViewById(R.id.history_and_details_tv_address)));
		// With a location the map is 320 wide; without one it is 240, as the next test shows.
		assertEquals(320, picture(history.findViewById(R.id.history_and_details_iv_map)).getWidth());
		List<Barcode> rows = ScanHost.rows(null);
		assertEquals(1, rows.size());
		Barcode row = rows.get(0);
		assertTrue(row.isContainer());
		// The row's group id is the scan session's Constants.uniqueId, and its transId is "0".
		assertEquals(Constants.uniqueId, row.getUniqueId());
		assertEquals("0", row.getTransID());
		assertEquals(501, row.getTaskId());
		assertEquals("JOB-2041", row.getJobNumber());
		assertEquals("Dock Road, Felixstowe GB", row.getAddress());
		assertEquals("GB", row.getCountryName());
		assertEquals("51.95", row.getLatitude());
		assertTrue(row.getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertFalse(row.isOnline());
		// Scanning for task 501 takes it out of Pending, so the counter drops from 1 to 0.
		assertEquals("0", text(history.findViewById(R.id.history_and_details_task_counter)));
	}

	@Test
	public void withoutALocationTheDetailsShowNoMapAndStoreNoAddress() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS off and an empty geocoder answer leave no position or address.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		GeocoderAnswer.answer = Collections.emptyList();
		HistoryActivity history = ScanHost.startHistory(null);
		scan(history, R.id.history_and_details_image_button_scan, "MSKU1234565");

		assertEquals(240, picture(history.findViewById(R.id.history_and_details_iv_map)).getWidth());
		Barcode row = ScanHost.rows(null).get(0);
		assertEquals("N/A", row.getAddress());
		assertEquals("0.0", row.getLatitude());
	}

	@Test
	public void anAddressTooShortToHoldACountryIsKeptAsItIs() throws Exception {
		// An Address with no lines; the scan must still store its one row and show the details.
		GeocoderAnswer.answer = Collections.singletonList(new Address(Locale.UK));
		HistoryActivity history = ScanHost.startHistory(null);
		scan(history, R.id.history_and_details_image_button_scan, "MSKU1234565");
		assertEquals("MSKU1234565", text(history.findViewById(R.id.history_and_details_tv_primary_number)));
		assertEquals(1, ScanHost.rows(null).size());
	}

	@Test
	public void aSealJoinsTheOpenContainerAndDoneEndsIt() throws Exception {
		HistoryActivity history = ScanHost.startHistory(null);
		scan(history, R.id.history_and_details_image_button_scan, "MSKU1234565");
		history.findViewById(R.id.history_and_details_btn_seal).performClick();
		// The seal button switches the static scan mode off container.
		assertFalse(Constants.IS_CONTAINER);
		ScanHost.scan(history, "SEAL0001");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The seal dialog shows the open container as primary and the scan as the seal number.
		assertEquals("MSKU1234565", text(dialog.findViewById(R.id.dialog_barcode_number_edit_primary_number)));
		assertEquals("SEAL0001", text(dialog.findViewById(R.id.dialog_barcode_number_edit_barcode_number)));
		// The replaced number becomes the old seal number in the details.
		submit(history, "SEAL0000", "", null);
		assertEquals("SEAL0001", text(history.findViewById(R.id.history_and_details_tv_seal_number)));
		assertEquals("SEAL0000", text(history.findViewById(R.id.history_and_details_tv_old_seal_number)));

		List<Barcode> seals = ScanHost.rows("isContainer = 0");
		assertEquals(1, seals.size());
		assertEquals(Constants.uniqueId, seals.get(0).getUniqueId());
		// Seal and container share one group id.
		assertEquals(ScanHost.rows("isContainer = 1").get(0).getUniqueId(), seals.get(0).getUniqueId());
		assertEquals("MSKU1234565", seals.get(0).getContainerNumber());
		assertEquals("0", seals.get(0).getTransID());
		assertFalse("stored offline", seals.get(0).isOnline());

		// Done runs with the network on; afterwards both rows count as online.
		TestHost.network(true);
		history.findViewById(R.id.history_and_details_btn_done).performClick();
		ScanHost.idle(history);
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_and_details_list_view_history).getVisibility());
		assertEquals(View.GONE, history.findViewById(R.id.history_and_details_btn_seal).getVisibility());
		// Done clears the static scan state in Constants.
		assertEquals("", Constants.uniqueId);
		assertEquals("", Constants.scannedPrimaryNumber);
		assertFalse(Constants.IS_CONTAINER);
		ExpandableListView list = history.findViewById(R.id.history_and_details_list_view_history);
		// Group 0 is the new container with its seal.
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("the container is marked online at Done", 2, ScanHost.rows("is_online = 1").size());
	}

	@Test
	public void deleteThisSealThenAllSealsOfATaskContainer() throws Exception {
		task(501, "Pending");
		// Starting from a task makes the new container that task's; submitting takes 501 out of
		// Pending.
		HistoryActivity history = ScanHost.startHistory(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
				.putExtra("START_SCAN", true).putExtra("taskID", 501));
		ScanHost.scan(history, "MSKU1234565");
		submit(history, "", "", null);
		assertEquals(0, pending().size());
		scan(history, R.id.history_and_details_btn_seal, "SEAL0001");
		scan(history, R.id.history_and_details_btn_seal, "SEAL0002");

		// Delete this removes only the latest seal, SEAL0002, and the details fall back to
		// SEAL0001.
		history.findViewById(R.id.history_and_details_btn_seal_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_this).performClick();
		confirm(history);
		assertEquals("SEAL0001", text(history.findViewById(R.id.history_and_details_tv_seal_number)));
		assertEquals(0, ScanHost.rows("barcode_number = 'SEAL0002'").size());
		assertEquals(2, ScanHost.rows(null).size());

		history.findViewById(R.id.history_and_details_btn_seal_delete).performClick();
		// Delete all removes the container with its seals and puts task 501 back in Pending.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_all).performClick();
		confirm(history);
		assertEquals(0, ScanHost.rows(null).size());
		assertEquals(501, pending().get(0).getTaskId());
		// With nothing left the details close and the top message shows.
		assertEquals(View.GONE, history.findViewById(R.id.history_and_details_scrollview_barcdoe_details).getVisibility());
		assertEquals(View.VISIBLE, history.findViewById(R.id.ib_top_msg).getVisibility());

		// "delete this" on a lone container leaves no unsynced scan to show
		scan(history, R.id.history_and_details_image_button_scan, "TGHU7654321");
		history.findViewById(R.id.history_and_details_btn_seal_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_this).performClick();
		confirm(history);
		assertEquals(0, ScanHost.rows(null).size());
	}

	@Test
	public void deleteFromTheHistoryWarnsOfUnsyncedRowsAndPutsTheContainersTaskBack() throws Exception {
		// Group A, an unsynced container for Done task 502 with its seal, sorts after the synced
		// group B.
		row("A", "MSKU1234565", "N/A", "2026-12-01 10:00:00", false, 502);
		row("A", "MSKU1234565", "SEAL0001", "2026-12-01 10:05:00", false, 0);
		row("B", "TGHU7654321", "N/A", "2026-12-02 09:00:00", true, 0);
		task(502, "Done");
		HistoryActivity history = ScanHost.startHistory(null);
		history.findViewById(R.id.ib_option_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_menu_delete).performClick();
		ExpandableListView list = history.findViewById(R.id.history_and_details_list_view_history);
		// Ticking A's container row also ticks its seal, and the delete button appears.
		shown(list, 1, 0).findViewById(R.id.row_scanned_result_checkbox_delete).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(((CheckBox) shown(list, 1, 1).findViewById(R.id.row_scanned_result_checkbox_delete)).isChecked());
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_and_details_btn_delete).getVisibility());
		history.findViewById(R.id.history_and_details_btn_delete).performClick();

		// Unsynced rows in the selection bring the warning that they will be lost.
		assertEquals(history.getString(R.string.you_have_selected_the_unsynced_items_to_delete_these_items_are_not_present_on_the_server_and_history_will_be_lost_permanently_do_you_confirm_the_delete_action),
				confirm(history));
		List<Barcode> left = ScanHost.rows(null);
		assertEquals(1, left.size());
		assertEquals("B", left.get(0).getUniqueId());
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		// Deleting the container puts its task 502 back in Pending.
		assertEquals(502, pending().get(0).getTaskId());
	}

	@Test
	public void theBarcodePictureAndTheMapOpenLarge() throws Exception {
		HistoryActivity history = ScanHost.startHistory(null);
		scan(history, R.id.history_and_details_image_button_scan, "MSKU1234565");
		for (int id : new int[]{R.id.history_and_details_iv_barcode, R.id.history_and_details_iv_map}) {
			ImageView small = history.findViewById(id);
			small.performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			// The large dialog shows the very same drawable object, set as its image view's
			// background.
			assertSame(small.getDrawable(), dialog.findViewById(R.id.dialog_large_image_iv_large).getBackground());
			dialog.findViewById(R.id.dialog_large_image_btn_cancel).performClick();
			assertFalse(dialog.isShowing());
		}
	}
}
