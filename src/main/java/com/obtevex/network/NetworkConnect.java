/*
 * Shows a cancelable alert with the given title and message, whose single OK button only dismisses
 * it; ObteVexFrag uses it for the server's message when a request fails.
 */
package com.obtevex.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class NetworkConnect {

	public static void showFailureDialog(Context context, String message,
			String title) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setCancelable(true);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.create().show();
	}
}
