package com.minozo.service;

/**
 * Icon and texts of the notification shown while an upload runs, after it completes and after it
 * fails.
 */
public class MyUploadNotificationConfig {

	private final int iconResourceID;
	private final String title;
	private final String message;
	private final String completed;
	private final String error;
	private final boolean autoClearOnSuccess;

	/**
	 * Defaults: the platform's upload icon, plain texts, and the notification kept on success.
	 */
	public MyUploadNotificationConfig() {
		this(android.R.drawable.ic_menu_upload, "File Upload", "Uploading in progress",
				"Upload completed successfully", "Error during upload", false);
	}

	/**
	 * @param autoClearOnSuccess when true, the notification is removed on success instead of
	 *                           showing the completed text.
	 */
	public MyUploadNotificationConfig(int iconResourceID, String title, String message,
			String completed, String error, boolean autoClearOnSuccess) {
		this.iconResourceID = iconResourceID;
		this.title = title;
		this.message = message;
		this.completed = completed;
		this.error = error;
		this.autoClearOnSuccess = autoClearOnSuccess;
	}

	public int getIconResourceID() {
		return iconResourceID;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getCompleted() {
		return completed;
	}

	public String getError() {
		return error;
	}

	public boolean isAutoClearOnSuccess() {
		return autoClearOnSuccess;
	}
}
