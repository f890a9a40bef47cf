package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A login screen the activity holds but never fills or shows.
 */
public class NpcLoginCodeView extends FrameLayout {

	public NpcLoginCodeView(Context context) {
		super(context);
	}

	public NpcLoginCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
