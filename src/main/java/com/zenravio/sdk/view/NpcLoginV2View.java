package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A login screen the activity holds but never fills or shows.
 */
public class NpcLoginV2View extends FrameLayout {

	public NpcLoginV2View(Context context) {
		super(context);
	}

	public NpcLoginV2View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
