/*
 * Logs in as a guest automatically once the view becomes visible. Saved guest credentials are read
 * from NPCSdkManager's stackMap under "guestRecord". After a 2 second delay, the request
 * parameters are set in Http_CA and the request runs through runInSysThread. It is a normal login
 * when both credentials are known, otherwise a new guest login. loginActivity.dealError judges the
 * result, and back through runInThread the view either finishes the login or switches to the login
 * view. isLogin stops the change area from acting while the request is pending.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ng4.g4lib.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.DataTracking;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.LogUtil;

import java.util.Map;

public class NpcGuestFastLoginView extends FrameLayout implements View.OnClickListener {

	public static final String TAG="SdkInvoker";
	ImageView loadingImage;
	View clickarea_change;
	TextView textView_welcome;
	
	private LoginActivity loginActivity;
	private ViewManager manager;
	public boolean isLogin = false;
	
	Handler handler=new Handler();
	
	/**
	 * Filled from the guest record; both stay null when no record with two entries exists.
	 */
	private String guestName = null;
	private String guestPwd = null;
	
	public NpcGuestFastLoginView(Context context) {
		super(context);
		init();
	}
	public NpcGuestFastLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public NpcGuestFastLoginView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void init(){
		loginActivity = (LoginActivity) getContext();
		manager=ViewManager.getInstance(loginActivity);
		
		LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_include_guest_fastlogin, this);

		loadingImage = (ImageView) findViewById(R.id.imageView_gf_loading);
		clickarea_change = findViewById(R.id.clickarea_gf_change);
		textView_welcome = (TextView) findViewById(R.id.textView_gf_welcome);
		
		clickarea_change.setOnClickListener(this);
		String app_name_cn = CAConstants.getString(loginActivity, "app_name_cn", "string");
		String str = CAConstants.getString(loginActivity, "sdk_guest_welcome", "string");
		// String.format inserts the app_name_cn string into the sdk_guest_welcome template.
		str = String.format(str, app_name_cn);
		textView_welcome.setText(str);
		showLoading();
	}

	private void showLoading() {
		// The loading animation is started only on API level 26 (Build.VERSION_CODES.O) and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AnimationDrawable drawable = (AnimationDrawable) loadingImage.getDrawable();
			drawable.start();
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility==View.VISIBLE){
			LogUtil.info(TAG, "guestLogin setVisibility");

			String[] guestRecord = (String[]) NPCSdkManager.getInstance().stackMap.get("guestRecord");
			// Needs at least two entries: [0] is the guest name and [1] the password.
			if(guestRecord != null && guestRecord.length >= 2){
				guestName = guestRecord[0];
				guestPwd = guestRecord[1];
			}
			guestLogin();
		}
	}

	private void guestLogin() {
		LogUtil.info(TAG, "guestLogin...");
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Stays true from the start of the delayed task until the response arrives, which
				// blocks the change area in between.
				isLogin = true;
				String[] args = (String[]) NPCSdkManager.getInstance().stackMap.get("args");
				// Sets the stored args plus the username and password pairs in Http_CA, which may
				// hold nulls when no record was found.
				Http_CA.initparams(args, "username", guestName, "password", guestPwd);
				loginActivity.runInSysThread(new Runnable() {
					
					@Override
					public void run() {
						
						LogUtil.debug(TAG, "http_gusetLogin...");
						final Map<String, String> map;
						// Saved credentials log in to the existing guest account; without them a
						// new guest login is requested.
						if(guestName != null && guestPwd != null){
							map = Http_CA.http_login(getContext());
						}else {
							map = Http_CA.http_gusetLogin(getContext());
						}
						isLogin = false;
						final boolean succ;
						if (map!=null) {
							String ret = map.get("ret");
							// A map without "ret" makes parseInt throw. Otherwise succ is whatever
							// dealError returns for that code.
							succ=loginActivity.dealError(-1, Integer.parseInt(ret), null);
						}else{
							succ=false;
							
							// A null response is treated as failure after dealErrorNull handles
							// it.
							loginActivity.dealErrorNull();
							
						}
						loginActivity.runInThread(new Runnable() {
							
							@Override
							public void run() {
								if(succ){
									//成功
									LogUtil.debug(TAG, "登录成功");
									String username = map.get("username");
									// Records the registration with agent, channel and device id
									// from Http_CA.params and the returned username before passing
									// the map to loginSuccess.
									DataTracking.data_register(loginActivity, Http_CA.params.get("agent"), Http_CA.params.get("channel"), Http_CA.params.get("deviceid"), username);
									loginActivity.loginSuccess(map);
								}else{
									if (handler!=null) {
										LogUtil.debug(TAG, "change view");
										// Clears any queued callbacks before this view is replaced
										// by the login view.
										handler.removeCallbacksAndMessages(null);
									}
									manager.showView(loginActivity.getLoginView());	
									manager.removeView(NpcGuestFastLoginView.this);
								}
							}
						});
					}
				});
				
			}
		}, 2000);
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == clickarea_change.getId()) {
			// Ignored while the request is pending.
			if (isLogin) {
				return;
			}
			if (handler!=null) {
				LogUtil.debug(TAG, "onClick change view");
				handler.removeCallbacksAndMessages(null);
			}
			manager.showView(loginActivity.getLoginView());	
			manager.removeView(NpcGuestFastLoginView.this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LogUtil.debug(TAG, "onDetachedFromWindow:");
		if (handler!=null) {
			LogUtil.debug(TAG, "removeCallbacksAndMessages");
			// Cancels the delayed login if the view leaves the window before it runs.
			handler.removeCallbacksAndMessages(null);
		}
	}

}
