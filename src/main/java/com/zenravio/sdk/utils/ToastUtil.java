/*
 * Shows a toast on the main looper, and runs it directly when the caller is already there.
 */
package com.zenravio.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread: the toast is shown on the main looper.
 */
public class ToastUtil {

	public static void s(Context context, String msg) {
		show(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * resId is turned into text on the calling thread, before any posting.
	 */
	public static void show(Context context, int resId, int duration) {
		show(context, context.getString(resId), duration);
	}

	public static void show(final Context context, final String msg, final int duration) {
		Runnable r = new Runnable() {
			public void run() {
				Toast.makeText(context, msg, duration).show();
			}
		};
		// Off the main thread, a new Handler on the main looper queues the toast, because making a
		// Toast on a thread without a Looper throws.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
