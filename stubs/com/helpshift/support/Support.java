/* Stand-in for the Helpshift SDK (com.helpshift.*): the support service cannot be had here. It records what it was asked to show (Support.shown) and who is logged in (Core.user). */
package com.helpshift.support;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Support {
	/** "conversation" or "faqs", and the config a FAQ screen was given (else null). */
	public static final List<Object[]> shown = new CopyOnWriteArrayList<Object[]>();

	public static void showConversation(Activity activity) {
		shown.add(new Object[] { "conversation", null });
	}

	public static void showFAQs(Activity activity) {
		shown.add(new Object[] { "faqs", null });
	}

	public static void showFAQs(Activity activity, ApiConfig config) {
		shown.add(new Object[] { "faqs", config });
	}
}
