/*
 * Shows a modal two-button confirmation dialog whose message and button labels come from the
 * constructor and are applied when the dialog is first created. The confirm button dismisses the
 * dialog and calls exitListen. The cancel button and an initial back-key press call cannelListen
 * and dismiss it. A static factory keeps one shared dialog, replacing it only when asked for a
 * different Context.
 */
package com.zenravio.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ng4.g4lib.R;

public class ConfirmDialog extends Dialog {
	private Context mContext;
	private Button mConfirm, mCancel;
	/**
	 * Receives the confirm and cancel outcomes; no constructor checks it for null.
	 */
	private Callback mback;
	private String text_content,text_confirm,text_cancel;
	private TextView textView_content;
	/**
	 * Holds the dialog last built by getInstacne, shared across all callers.
	 */
	private static ConfirmDialog instance;
	/**
	 * Leaves the message and both labels null; onCreate still applies them to the views.
	 */
	public ConfirmDialog(Context context, Callback bk) {
		super(context, R.style.ExitDialog);
		mContext = context;
		mback = bk;
	}

	public ConfirmDialog(Context context, int themeResId, Callback bk) {
		super(context, themeResId);
		mContext = context;
		mback = bk;
	}

	public ConfirmDialog(Context context,String content,String confirm,String cancel, Callback bk) {
		super(context, R.style.ExitDialog);
		mContext = context;
		mback = bk;
		text_cancel = cancel;
		text_confirm = confirm;
		text_content = content;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switcha_dialog);
		setCanceledOnTouchOutside(false);
		mConfirm = (Button) findViewById(R.id.dialog_confirm);
		mCancel = (Button) findViewById(R.id.dialog_cancel);
		textView_content = (TextView) findViewById(R.id.dialog_switch_content);
		// The empty-string concatenation makes the message a String even when text_content is
		// null.
		textView_content.setText(""+text_content);
		mConfirm.setText(text_confirm);
		mCancel.setText(text_cancel);
		this.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// Accepting only repeat count zero keeps a held back key from notifying
						// the callback more than once.
						if (event.getRepeatCount() == 0) {
							dismiss();
							mback.cannelListen();
						}
					}
				}
				// Returning false leaves the key event unconsumed, so the dialog's own back
				// handling still runs.
				return false;
			}
		});
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mback.exitListen();
			}
		});
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Here the callback runs before dismiss, the reverse of the confirm button's
				// order.
				mback.cannelListen();
				dismiss();
			}
		});
	}
	/**
	 * Only the first call for a context builds the dialog; later calls with the same context
	 * return that instance and ignore their strings and callback.
	 */
	public static ConfirmDialog getInstacne(Context context,String content,String confirm,String cancel, Callback bk){
		// Contexts are compared by reference, so only the same object reuses the cached dialog.
		if(instance == null || instance.mContext != context){
			instance = new ConfirmDialog(context, content, confirm, cancel, bk);
		}
		return instance;
	}
	
	public interface Callback {
		public void exitListen();
		public void cannelListen();
	}
}
