/*
 * Keeps one shared Toast per application context, so each new hint cancels and replaces the one
 * showing instead of queuing behind it.
 */
package com.altarel.util;

import android.content.Context;
import android.widget.Toast;

public class TipsToastFactory {
	private static Toast toast = null;
	private static Context context = null;

	public static Toast getToast(Context ctx, String hint) {
		if (context == ctx.getApplicationContext()) {
			toast.cancel();
			toast.setText(hint);
		} else {
			context = ctx.getApplicationContext();
			toast = Toast
					.makeText(context, hint, Toast.LENGTH_SHORT);
		}

		return toast;
	}
}
