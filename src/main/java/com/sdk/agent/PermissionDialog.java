package com.sdk.agent;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ng4.g4lib.R;

/**
 * Tells the player that the game needs the storage permission it was refused: "confirm" asks
 * again, the other button quits.
 */
public class PermissionDialog extends Dialog {

	public interface Callback {
		void finishGame();

		void confirm();
	}

	private final Callback callback;

	public PermissionDialog(Activity activity, Callback callback) {
		super(activity, R.style.ExitDialog);
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switcha_dialog);
		setCancelable(false);
		((TextView) findViewById(R.id.dialog_switch_content)).setText("游戏需要存储权限才能运行，请允许访问存储");
		Button confirm = (Button) findViewById(R.id.dialog_confirm);
		Button quit = (Button) findViewById(R.id.dialog_cancel);
		confirm.setText("重新授权");
		quit.setText("退出游戏");
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				callback.confirm();
			}
		});
		quit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				callback.finishGame();
			}
		});
	}
}
