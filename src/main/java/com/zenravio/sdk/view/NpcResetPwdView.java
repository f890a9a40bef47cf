package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A login screen the activity holds but never fills or shows.
 */
public class NpcResetPwdView extends FrameLayout {

	public NpcResetPwdView(Context context) {
		super(context);
	}

	public NpcResetPwdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
