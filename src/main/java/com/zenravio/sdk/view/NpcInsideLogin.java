package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A login screen the activity holds but never fills or shows.
 */
public class NpcInsideLogin extends FrameLayout {

	public NpcInsideLogin(Context context) {
		super(context);
	}

	public NpcInsideLogin(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
