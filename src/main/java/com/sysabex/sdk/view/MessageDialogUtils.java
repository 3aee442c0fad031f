package com.sysabex.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sysabex.sdk.SysabexScreen;
import com.sysabex.sdk.view.value.StringProvider;

/**
 * Alert dialogs. A dialog needs an activity; when given another context, the SDK screen on top
 * (SysabexScreen.getCurrentActivity) is used, and with none nothing is shown.
 */
public final class MessageDialogUtils {

	/**
	 * A message with an OK button; onOk (may be null) runs when it is pressed.
	 */
	public static void showAlertDialog(Context context, String message, final Runnable onOk) {
		AlertDialog.Builder builder = builder(context);
		if (builder == null)
			return;
		builder.setMessage(message);
		builder.setPositiveButton(StringProvider.ok(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onOk != null)
					onOk.run();
			}
		});
		builder.show();
	}

	/**
	 * A question with Yes and No; the matching Runnable (may be null) runs. It can't be cancelled,
	 * so one of them always runs.
	 */
	public static void showAlertDialog(Context context, String title, String message, final Runnable onYes,
			final Runnable onNo) {
		AlertDialog.Builder builder = builder(context);
		if (builder == null)
			return;
		if (title != null && title.length() != 0)
			builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(StringProvider.yes(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onYes != null)
					onYes.run();
			}
		});
		builder.setNegativeButton(StringProvider.no(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onNo != null)
					onNo.run();
			}
		});
		builder.show();
	}

	private static AlertDialog.Builder builder(Context context) {
		if (!(context instanceof Activity))
			context = SysabexScreen.getCurrentActivity();
		if (context == null || ((Activity) context).isFinishing())
			return null;
		return new AlertDialog.Builder(context);
	}
}
