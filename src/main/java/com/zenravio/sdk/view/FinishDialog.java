/*
 * Shows a modal dialog with a fixed message saying an update needs a restart and one confirm
 * button. Touching outside and the back key cannot close it, and the close icon is hidden. The
 * confirm button is the only way out: it dismisses the dialog, then calls exitListen.
 */
package com.zenravio.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ng4.g4lib.R;

public class FinishDialog extends Dialog {
	private Context mContext;
	private Button mConfirm;
	private Callback callback;
	private TextView textView_content;
	private ImageView close;

	public FinishDialog(Context context, Callback callback) {
		super(context, R.style.ExitDialog);
		mContext = context;
		this.callback = callback;
	}

	public FinishDialog(Context context, int themeResId, Callback callback) {
		super(context, themeResId);
		mContext = context;
		this.callback = callback;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.npc_sdk_include_message);
		setCanceledOnTouchOutside(false);
		// With cancelling disabled as well as outside touches, the back key cannot dismiss the
		// dialog.
		setCancelable(false);
		close = (ImageView) findViewById(R.id.iv_message_close);
		// Hiding the close icon leaves the confirm button as the only exit.
		close.setVisibility(View.GONE);
		textView_content = (TextView) findViewById(R.id.tv_message_content);
		textView_content.setText("        游戏中有重大更新需要重启后才能生效,谢谢你的支持，祝你游戏愉快！");
		mConfirm = (Button) findViewById(R.id.button_message_ok);
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// Runs after dismiss.
				callback.exitListen();
			}
		});
	}

	public interface Callback {
		public void exitListen();
	}
}
