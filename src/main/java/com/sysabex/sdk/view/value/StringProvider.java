/*
 * Static methods that each return one fixed literal, so every screen and dialog reads its wording
 * from one place; there is no state, and nothing depends on locale.
 */
package com.sysabex.sdk.view.value;

/**
 * The SDK's texts (English). The SDK has no resources of its own.
 */
public final class StringProvider {

	public static String loading() {
		return "Loading...";
	}

	public static String yes() {
		return "Yes";
	}

	public static String no() {
		return "No";
	}

	public static String ok() {
		return "OK";
	}

	public static String back() {
		return "Back";
	}

	public static String save() {
		return "Save";
	}

	public static String edit() {
		return "Edit";
	}

	public static String delete() {
		return "Delete";
	}

	public static String screenshotError() {
		return "The screenshot could not be taken.";
	}

	/**
	 * Followed by the permission's name.
	 */
	public static String addPermission() {
		// The trailing space separates this text from the name appended to it.
		return "Add this permission to the app's manifest: ";
	}

	public static String attachmentNumberWarnMessage(int maxCount) {
		// Example: maxCount 5 yields "You can keep at most 5 attachments. Delete one to take a new
		// screenshot."
		return "You can keep at most " + maxCount + " attachments. Delete one to take a new screenshot.";
	}

	public static String cleanCacheTitle() {
		return "New build";
	}

	public static String cleanCache() {
		return "A new build is installed. Clear the app's cache?";
	}

	public static String deleteAttachmentConfirmation() {
		return "Delete this attachment?";
	}

	/**
	 * Yes keeps the attachment, No deletes it.
	 */
	public static String backAttachmentConfirmation() {
		return "Keep this attachment?";
	}

	public static String connectionError() {
		return "Could not reach the server";
	}

	public static String labelOpen() {
		return "Open";
	}

	public static String labelScreenshot() {
		return "Shot";
	}

	public static String startTitle() {
		return "Testing";
	}

	public static String signedInAs() {
		// Ends in a space, so any text appended to it follows after a space.
		return "Signed in as ";
	}

	public static String build() {
		// Ends in a space, like signedInAs, for the text appended after it.
		return "Build: ";
	}

	public static String notSignedIn() {
		return "Not signed in";
	}

	public static String waitForScreenshot() {
		return "Screenshot: go to the screen and shake";
	}

	public static String attachments() {
		return "Attachments";
	}

	public static String noAttachments() {
		return "No attachments yet.";
	}

	/**
	 * Same text as attachments(); the two are separate methods, so changing one leaves the other
	 * as it is.
	 */
	public static String attachmentsTitle() {
		return "Attachments";
	}

	public static String editImageTitle() {
		return "Draw on the picture";
	}

	public static String appLocked() {
		return "This build can't be used.";
	}

	public static String closeApp() {
		return "Close the app";
	}
}
