package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Phone + code login reached from the phone quick login: the same screen as PhoneLoginView.
 */
public class NpcVerficationLoginView extends PhoneLoginView {

	public NpcVerficationLoginView(Context context) {
		super(context);
	}

	public NpcVerficationLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
