/*
 * Builds three dialogs once, in the constructor, and lets callers show, hide or test them by int
 * code. PROGRESS_DIALOG is a progress dialog with a message, ALERT_DIALOG a titled message box
 * with an OK button, and ONLY_PROGRESS a custom-themed dialog showing the dialog_progress layout.
 * The same objects are reused, so each new message replaces the one before.
 */
package com.minozo.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.minozo.R;

public class UtilDialog {

	private static final String TAG = "UtilDialog";

	AlertDialog alertDialog;
	ProgressDialog progressDialog;
	Dialog dialog;
	Context context;

	public static final int PROGRESS_DIALOG = 12;
	public static final int ALERT_DIALOG = 13;
	public static final int ONLY_PROGRESS = 14;

	// ****************************************
	// Constructor
	// ****************************************
	public UtilDialog(Context context) {

		this.context = context;

		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(R.string.message);
		// The empty listener still closes the box, since AlertDialog buttons dismiss the dialog
		// after their click.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.okay),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		progressDialog = new ProgressDialog(context);
		// Not cancelable, so the back key can't close it; callers must call dismissDialog with the
		// same code.
		progressDialog.setCancelable(false);


		dialog = new Dialog(context,R.style.ThemeDialogCustomFull);
		dialog.setContentView(R.layout.dialog_progress);
		// Same rule as the progress dialog: only dismissDialog(ONLY_PROGRESS) closes it.
		dialog.setCancelable(false);
	}

	// ****************************************
	// Create dialogs.
	// ****************************************
	public void showDialog(String message, int dialogCode) {
		// An unknown code matches no case, and nothing is shown.
		switch (dialogCode) {
		case PROGRESS_DIALOG:
			progressDialog.setMessage(message);
			progressDialog.show();
			break;
		case ALERT_DIALOG:
			alertDialog.setMessage(message);
			alertDialog.show();
			break;

		case ONLY_PROGRESS:
			dialog.show();
			break;
		}
	}

	// ****************************************
	// Dismiss dialog
	// ****************************************
	public void dismissDialog(int dialogCode) {
		switch (dialogCode) {
		case PROGRESS_DIALOG:
			progressDialog.dismiss();
			break;
		case ALERT_DIALOG:
			alertDialog.dismiss();
			break;

		case ONLY_PROGRESS:
			dialog.dismiss();
			break;
		}
	}

	// ****************************************
	// Check the dialog is showing or not
	// ****************************************
	public boolean isDialogShowing(int dialogCode) {
		// ONLY_PROGRESS has no case here, so it and any unknown code report false even while
		// showing.
		boolean status = false;
		switch (dialogCode) {
		case PROGRESS_DIALOG:
			status = progressDialog.isShowing();
			break;
		case ALERT_DIALOG:
			status = alertDialog.isShowing();
			break;
		}
		return status;
	}

}
