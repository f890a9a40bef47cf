/*
 * Loads a URL in a title-less dialog holding a JavaScript-enabled WebView. The static margins and
 * cancel flag are shared by every dialog. The flag is read when a dialog is built, and the margins
 * when it is shown.
 */
package com.zenravio.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a URL in a WebView dialog. setDimensions0({url, marginX, marginY, "true"}) sets the next
 * dialog's margins, in percent of the screen, and whether it can be cancelled.
 */
public class WebDialog extends Dialog {
	static int marginX = 10;
	static int marginY = 10;
	static boolean cancelable = true;

	private final String url;
	WebView webView;

	public WebDialog(Context context, String url) {
		super(context);
		this.url = url;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(cancelable);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
	}

	public static void setDimensions0(Object[] args) {
		try {
			// args[0] is not read here; fewer than four entries, or a number that fails to parse,
			// resets all three values to their defaults.
			marginX = Integer.parseInt(String.valueOf(args[1]).trim());
			marginY = Integer.parseInt(String.valueOf(args[2]).trim());
			cancelable = Boolean.parseBoolean(String.valueOf(args[3]).trim());
		} catch (Exception e) {
			marginX = 10;
			marginY = 10;
			cancelable = true;
		}
	}

	public String getUrl() {
		return url;
	}

	@Override
	public void show() {
		super.show();
		Window window = getWindow();
		if (window != null) {
			int w = getContext().getResources().getDisplayMetrics().widthPixels;
			int h = getContext().getResources().getDisplayMetrics().heightPixels;
			WindowManager.LayoutParams lp = window.getAttributes();
			// Each margin is taken off both sides: width 1080 with marginX 10 gives 1080*80/100 =
			// 864. A margin above 50 gives a negative size, which Math.max turns into
			// WRAP_CONTENT.
			lp.width = Math.max(ViewGroup.LayoutParams.WRAP_CONTENT, w * (100 - 2 * marginX) / 100);
			lp.height = Math.max(ViewGroup.LayoutParams.WRAP_CONTENT, h * (100 - 2 * marginY) / 100);
			window.setAttributes(lp);
		}
		// Loading happens here, so each show reloads the URL.
		webView.loadUrl(url);
	}
}
