/*
 * Static helpers that build and immediately show simple alert dialogs on the given activity. The
 * caller's listener goes on the single affirmative button; the "No" button has a null listener, so
 * it only closes the dialog.
 */
package com.solravex.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public abstract class DialogHelper {

	public static void showConfirmDialog(Activity activity, String message,
			DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("Confirm");
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("Yes", positiveListener);
		alertDialog.setNegativeButton("No", null);
		alertDialog.create().show();
	}

	public static void showAlertDialog(Activity activity, String title,
			String message, int icon, DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// An icon id of 0, which LoginActivity passes, shows the dialog with no icon.
		alertDialog.setIcon(icon);
		alertDialog.setNeutralButton("OK", positiveListener);
		alertDialog.create().show();
	}

}
