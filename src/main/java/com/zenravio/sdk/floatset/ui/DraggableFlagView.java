package com.zenravio.sdk.floatset.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The float's badge view (declared by SettingFloat, never placed).
 */
public class DraggableFlagView extends View {

	public DraggableFlagView(Context context) {
		super(context);
	}

	public DraggableFlagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
