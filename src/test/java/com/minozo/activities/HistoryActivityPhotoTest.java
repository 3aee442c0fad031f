/*
 * Robolectric tests of the history screen's photos: each photo goes through the camera stub into a
 * comment dialog, is stored as an image_details row and shown in the gallery, and the zoom dialog
 * then edits or deletes it. Every test starts offline on empty tables, with the MediaScanner stub
 * serving the "media" authority that MediaStore addresses.
 */
package com.minozo.activities;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.minozo.R;
import com.minozo.stubs.CameraFrames;
import com.minozo.stubs.MediaScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.minozo.TestHost.clearDatabase;
import static com.minozo.TestHost.network;
import static com.minozo.UploadTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityPhotoTest {

	private HistoryActivity activity;

	@Before
	public void start() {
		// The database file outlives each test, so rows from earlier tests are removed first.
		clearDatabase();
		network(false);
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
	}

	/** Taps add photo, lets the camera app answer with a picture, and returns the comment dialog. */
	private Dialog takePhoto() throws Exception {
		activity.findViewById(R.id.history_and_details_iv_add_photo).performClick();
		// takePicture returning false means no camera request was pending, which fails here.
		assertTrue("a camera request", CameraFrames.takePicture(activity, "PHOTO"));
		return ShadowDialog.getLatestDialog();
	}

	private Gallery gallery() {
		return (Gallery) activity.findViewById(R.id.gallery_view);
	}

	@Test
	public void addsUpToSevenPhotosWithComments() throws Exception {
		for (int n = 1; n <= 7; n++) {
			Dialog dialog = takePhoto();
			EditText comment = (EditText) dialog.findViewById(R.id.et_comments);
			assertEquals("Photo " + n, comment.getText().toString());
			// The comment box's first filter must be a LengthFilter, capped at 150 characters.
			assertEquals(150, ((InputFilter.LengthFilter) comment.getFilters()[0]).getMax());
			// Only the second photo gets its own comment; the others keep their default "Photo n".
			if (n == 2)
				comment.setText("Door seal");
			dialog.findViewById(R.id.btn_ok).performClick();
			assertEquals(View.VISIBLE, gallery().getVisibility());
			assertEquals(n, gallery().getAdapter().getCount());
		}
		assertEquals("7", value("SELECT count(*) FROM image_details"));
		// With no ORDER BY, the first row not named "Photo 1" is taken in insertion order, which
		// is the second photo's.
		assertEquals("Door seal", value("SELECT _comments FROM image_details WHERE _comments <> 'Photo 1' LIMIT 1"));
		activity.findViewById(R.id.history_and_details_iv_add_photo).performClick();
		// An eighth tap starts no camera activity and shows the add_seal_max_messages alert
		// instead.
		assertNull("no eighth photo", shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(activity.getString(R.string.add_seal_max_messages),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void zoomEditsCommentAndDeletesPhoto() throws Exception {
		takePhoto().findViewById(R.id.btn_ok).performClick();
		// The photo's uid is kept so the edited comment is read back from that same row.
		String uid = value("SELECT _image_uid FROM image_details");

		gallery().performItemClick(null, 0, 0);
		Dialog zoom = ShadowDialog.getLatestDialog();
		TextView comment = (TextView) zoom.findViewById(R.id.tv_comments);
		assertEquals("Photo 1", comment.getText().toString());
		// Tapping the comment text opens the et_edit_comments field used below.
		comment.performClick();
		((EditText) zoom.findViewById(R.id.et_edit_comments)).setText("Broken seal");
		zoom.findViewById(R.id.btn_zoom_ok).performClick();
		assertEquals("Broken seal", value("SELECT _comments FROM image_details WHERE _image_uid = '" + uid + "'"));

		gallery().performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_zoom_delete).performClick();
		// Idling runs the deletion's posted work before the table and views are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", value("SELECT count(*) FROM image_details"));
		assertEquals(View.GONE, gallery().getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_photo).getVisibility());
	}
}
