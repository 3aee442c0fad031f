package com.sysabex.sdk.activity;

import com.sysabex.sdk.SysabexScreen;

/**
 * Chooses a screen's logic from its "activity_key" extra: START (1) and SPLASH_SCREEN (8) the start
 * screen, EDIT_IMAGE (4) the image editor, LOCK (7) the lock screen, ATTACHMENTS (10) the
 * attachments viewer. A missing or other key gives the start screen.
 */
public final class ActivityLogicFactory {

	public static ActivityLogic getLogic(SysabexScreen activity) {
		int key = activity.getIntent().getIntExtra("activity_key", ActivityLogic.START);
		switch (key) {
		case ActivityLogic.EDIT_IMAGE:
			return new EditImageActivityLogic(activity);
		case ActivityLogic.LOCK:
			return new LockActivityLogic(activity);
		case ActivityLogic.ATTACHMENTS:
			return new AttachmentsActivityLogic(activity);
		default:
			return new StartActivityLogic(activity);
		}
	}
}
