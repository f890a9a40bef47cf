package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A screen where a phone number is entered.
 */
public abstract class PhoneView extends FrameLayout {

	public PhoneView(Context context) {
		super(context);
	}

	public PhoneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract String getPhone();
}
