/*
 * Shows a titled web page in its own activity with JavaScript on, and brings the signed-in user's
 * floating button back as the page closes. intentActivity packs the title and url as extras, and
 * onCreate reads them back. The close image only calls finish, so the float is restored whichever
 * way the page is left.
 */
package com.zenravio.sdk.floatset.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ng4.g4lib.R;
import com.zenravio.sdk.floatset.bisTrue;
import com.zenravio.sdk.manage.NPCSdkManager;

/**
 * A titled web page opened from the floating button (user centre, real-name page).
 */
public class FloatWebActivity extends Activity {

	public static void intentActivity(Context context, String title, String url) {
		Intent intent = new Intent(context, FloatWebActivity.class);
		// NEW_TASK lets a context that is not an activity start this screen without a runtime
		// error.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.npc_sdk_activity_float_web);
		((TextView) findViewById(R.id.text_float_web_title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.image_float_web_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		WebView web = (WebView) findViewById(R.id.webview_float);
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links that are followed loading inside this WebView instead
		// of passing them to a browser.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra("url"));
	}

	/** The float was removed before this page opened: the signed-in user's float comes back as it closes. */
	@Override
	public void finish() {
		super.finish();
		bisTrue.getInstance(NPCSdkManager.getInstance().context).show();
	}
}
