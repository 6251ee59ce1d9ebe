/*
 * Static helpers that first hide the soft keyboard and then show a simple alert: an error with a
 * single "Ok" button, with or without a caller's listener, or a Yes/No confirmation.
 */
package com.garvitro.aapi.fragement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garvitro.aapi.util.general.CommonUtils;

public class DialogHelper {
	public static void showError(final Context context, String title, String msg) {
		CommonUtils.hideSoftKeyboard(context);
		// In this form "Ok" is the negative button, and pressing it dismisses the dialog.
		DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					break;
				}
			}
		};
		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setNegativeButton("Ok", listner).create();
		alertDialog.show();
	}
	public static void showError(final Context context, String title, String msg, DialogInterface.OnClickListener listner) {
		CommonUtils.hideSoftKeyboard(context);
		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setNegativeButton("Ok", listner).create();
		alertDialog.show();
	}

	/**
	 * Both buttons share one listener, so callers tell them apart by the which argument:
	 * BUTTON_POSITIVE means "Yes" and BUTTON_NEGATIVE means "No".
	 */
	public static void showConfirm(final Context context, String title, String msg, DialogInterface.OnClickListener listner) {
		CommonUtils.hideSoftKeyboard(context);
		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(true)
				.setPositiveButton("Yes", listner).setNegativeButton("No", listner).create();
		alertDialog.show();
	}
}
