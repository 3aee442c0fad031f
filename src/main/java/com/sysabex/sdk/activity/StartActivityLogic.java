package com.sysabex.sdk.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sysabex.sdk.ActivationMode;
import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.SysabexScreen;
import com.sysabex.sdk.tools.AttachmentHelper;
import com.sysabex.sdk.tools.ImageFileHelper;
import com.sysabex.sdk.view.HeaderControl;
import com.sysabex.sdk.view.Size;
import com.sysabex.sdk.view.adapters.AttachmentAdapter;
import com.sysabex.sdk.view.value.StringProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start screen (keys START and SPLASH_SCREEN): who is signed in and the build, where Storage
 * knows them, and the saved attachments; a picture opens the attachments viewer on it. Opened with
 * a new screenshot ("screenshot" and "screenshot_path" extras), it opens the viewer on that
 * screenshot at once, with "can_save_delete" so the tester keeps or deletes it. In Shake mode it
 * also offers to wait for a screenshot: it closes, and the next shake takes one.
 */
public class StartActivityLogic extends ActivityLogic {
	private static final int THUMBNAIL_DP = 96;

	private TextView _info;
	private LinearLayout _attachments;
	private String _screenshotPath;

	protected StartActivityLogic(SysabexScreen activity) {
		super(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (_activity.getIntent().getBooleanExtra("screenshot", false))
			_screenshotPath = _activity.getIntent().getStringExtra("screenshot_path");

		int padding = dp(12);
		LinearLayout root = new LinearLayout(_activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.addView(new HeaderControl(_activity, StringProvider.startTitle()));

		_info = new TextView(_activity);
		_info.setTextColor(Color.BLACK);
		_info.setPadding(padding, padding, padding, padding);
		root.addView(_info);

		if (Sysabex.getActivationMode() == ActivationMode.Shake) {
			Button shot = new Button(_activity);
			shot.setText(StringProvider.waitForScreenshot());
			shot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SysabexScreen.setIsWaitingForScreenshot(true);
					_activity.finish();
				}
			});
			root.addView(shot);
		}

		TextView title = new TextView(_activity);
		title.setText(StringProvider.attachments());
		title.setTextColor(Color.BLACK);
		title.setTextSize(16);
		title.setPadding(padding, padding, padding, 0);
		root.addView(title);

		ScrollView scroll = new ScrollView(_activity);
		_attachments = new LinearLayout(_activity);
		_attachments.setOrientation(LinearLayout.VERTICAL);
		_attachments.setPadding(padding, padding, padding, padding);
		scroll.addView(_attachments);
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		_activity.setContentView(root);

		if (_screenshotPath != null && savedInstanceState == null)
			openAttachment(_screenshotPath, true);
	}

	/**
	 * Refreshed on every resume: a viewer or editor may have changed the attachments, and their
	 * cached pictures may have been freed.
	 */
	@Override
	public void onResume() {
		showInfo();
		showAttachments();
	}

	/**
	 * Leaving the start screen leaves the SDK.
	 */
	@Override
	public void destroy() {
		Sysabex.setIsActive(false);
	}

	private void showInfo() {
		StringBuilder text = new StringBuilder();
		if (_storage.getUser() != null && _storage.getUser().getFullName() != null) {
			text.append(StringProvider.signedInAs()).append(_storage.getUser().getFullName());
		} else {
			text.append(StringProvider.notSignedIn());
			if (_storage.getAuthErrorMessage() != null)
				text.append(": ").append(_storage.getAuthErrorMessage());
		}
		if (_storage.getRevision() != null && _storage.getRevision().getBuild() != null)
			text.append('\n').append(StringProvider.build()).append(_storage.getRevision().getBuild());
		_info.setText(text);
	}

	/**
	 * Screenshots are saved straight into the screenshot folder, so a new one joins the list by
	 * reloading that folder.
	 */
	private void showAttachments() {
		AttachmentHelper helper = AttachmentHelper.getInstance(_activity);
		if (_screenshotPath != null && !helper.getFilePathes().contains(_screenshotPath)
				&& new File(_screenshotPath).exists())
			helper.loadPathsOfSavedScreenShots();

		List<String> paths = new ArrayList<String>(helper.getFilePathes());
		Collections.sort(paths, AttachmentHelper.getPathComparator());

		_attachments.removeAllViews();
		if (paths.isEmpty()) {
			TextView empty = new TextView(_activity);
			empty.setText(StringProvider.noAttachments());
			empty.setTextColor(Color.GRAY);
			_attachments.addView(empty);
			return;
		}

		int thumbnail = dp(THUMBNAIL_DP);
		AttachmentAdapter adapter = new AttachmentAdapter(_activity, paths, new Size(thumbnail, thumbnail));
		for (int i = 0; i < paths.size(); i++) {
			final String path = paths.get(i);
			View item = adapter.getView(i, null, _attachments);
			if (ImageFileHelper.isImage(path)) {
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openAttachment(path, false);
					}
				});
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbnail);
			params.bottomMargin = dp(8);
			_attachments.addView(item, params);
		}
	}

	private void openAttachment(String path, boolean canSaveDelete) {
		Intent intent = new Intent(_activity, SysabexScreen.class);
		intent.putExtra("activity_key", ATTACHMENTS);
		intent.putExtra("com.sysabex.lib.path_key", path);
		intent.putExtra("can_save_delete", canSaveDelete);
		startActivityForResult(intent, ATTACHMENTS);
	}

	private int dp(int value) {
		return (int) (value * _activity.getResources().getDisplayMetrics().density);
	}
}
