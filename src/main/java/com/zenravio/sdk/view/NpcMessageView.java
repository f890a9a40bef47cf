/*
 * Inflates a titled message layout into itself and lets a caller fill its title and text through
 * initData. Its close icon and OK button share one click handler, which finishes the hosting
 * screen.
 */
package com.zenravio.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ng4.g4lib.R;

/**
 * A message with a title; OK or close finishes the screen.
 */
public class NpcMessageView extends FrameLayout implements View.OnClickListener {
	TextView title;
	TextView content;

	public NpcMessageView(Context context) {
		super(context);
		init();
	}

	public NpcMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_include_message, this);
		title = (TextView) findViewById(R.id.tv_message_title);
		content = (TextView) findViewById(R.id.tv_message_content);
		// Both buttons route to onClick, which does not check which one was pressed.
		findViewById(R.id.iv_message_close).setOnClickListener(this);
		findViewById(R.id.button_message_ok).setOnClickListener(this);
	}

	public void initData(String titleText, String contentText) {
		title.setText(titleText);
		content.setText(contentText);
	}

	@Override
	public void onClick(View v) {
		// Finishes only when the view was built with an Activity context; in any other context a
		// click does nothing.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).finish();
		}
	}
}
