/*
 * Runs an automatic login from saved account data. It shows a masked account name, then after a 2
 * second delay hands the data to the passport login view's method for that login type.
 * setFastLoginAccountData has to be called before the view is made visible. If no data was set,
 * making the view visible swaps it for the quick login view instead. A tap on the change area
 * before the delayed task starts cancels it and opens the passport login view, and loginCallBack
 * switches to that view when the login reports "1".
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ng4.g4lib.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.Callback;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.LogUtil;

public class NpcFastLoginView extends FrameLayout implements View.OnClickListener {
	public static final String TAG="SdkInvoker";
	private LoginActivity loginActivity;
	private ViewManager manager;
	Handler handler=new Handler();
	String []fastLoginData=null;
	Callback loginCallBack=new Callback(){
		@Override
		public void operate(String what, Object[] parames) {
			// what must be a numeric string; anything else makes parseInt throw
			// NumberFormatException.
			if(Integer.parseInt(what)==1){
				NpcFastLoginView.this.manager.removeView(NpcFastLoginView.this);
				NpcFastLoginView.this.manager.showView(loginActivity.getPassportLoginView());	
			}
			
		}
	};
	public NpcFastLoginView(Context context) {
		super(context);
		init();
	}
	public NpcFastLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		
	}
	public NpcFastLoginView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	View clickarea_change;
	ImageView loadingImage;

	TextView textView_account;

	
	public void init(){
		loginActivity = (LoginActivity) getContext();
		manager=ViewManager.getInstance(loginActivity);
		LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_include_fast_login, this);
		loadingImage = (ImageView) findViewById(R.id.imageView_loading);
		
		clickarea_change = findViewById(R.id.clickarea_f_change);
		
		textView_account = (TextView) findViewById(R.id.textView_f_user);
		
		clickarea_change.setOnClickListener(this);
		showLoading();
	}

	private void showLoading(){
		AnimationDrawable drawable = (AnimationDrawable) loadingImage.getDrawable();
        drawable.start(); 
	}
	
	/**
	 * Expected layout: [0] login type, [1] user name, and for type "third" [2] the third-party
	 * user.
	 */
	public void setFastLoginAccountData(final String []fastLoginData){
		this.fastLoginData=fastLoginData;
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility==View.VISIBLE) {
			if(fastLoginData==null){
				loginActivity.runInThread(new Runnable() {
					
					@Override
					public void run() {
						manager.showView(loginActivity.getQuickLoginView());	
						manager.removeView(NpcFastLoginView.this);
					}
				});
				return;
			}
			String fast_id = fastLoginData[0];
			String user = fastLoginData[1];
			if(fast_id.equalsIgnoreCase("isGuest")){
				if(user.length() >= 6){
					// A guest "abc12345678" is shown as the Guest string followed by "345678".
					// Names shorter than six characters are shown unchanged.
					user = loginActivity.getString(R.string.Guest) + user.substring(user.length() - 6);
				}
			}else if(fast_id.equalsIgnoreCase("third")){
				// For "third" the array needs at least three entries. A third-party user
				// "user987654" is shown as the sdk_name string followed by "987654". A null [2]
				// leaves the user name as it was.
				String app_name_cn = CAConstants.getString(loginActivity, "sdk_name", "string");
				String third_user = fastLoginData[2];
				if(third_user != null){
					if(third_user.length() >= 6){
						third_user = third_user.substring(third_user.length() - 6);
					}
					user = app_name_cn + third_user;
				}
				
			}
			
			textView_account.setText(""+user);
			loginActivity.getPassportLoginView();
			do_login(fastLoginData);	
		}
	}
	

	/**
	 * Set when the delayed task starts and not reset in this class. From then on, taps on the
	 * change area are ignored.
	 */
	boolean isLogin=false;
	public void do_login(final String []data) {
		LogUtil.info(TAG, "falst do_login:"+data[0]);
		// The 2000 ms delay is the window in which the change area can still cancel the login.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				isLogin=true;
				String login_id = data[0];		
				loginActivity.setDataTrackingPoint("fast_"+login_id);
				// The tracking point "fast_" plus the type is recorded first. A type not listed
				// below records only that point and starts no login.
				switch (login_id) {
				case "QQ":
				case "wb":
				case "wx":
				case "fb":
				case "third":
					
					loginActivity.getPassportLoginView().do_passportLogin(null,data,loginCallBack);

					break;
				case "normal":
				case "mobile":
					loginActivity.getPassportLoginView().do_normalLogin(null,data,loginCallBack);
					break;
				case "isGuest":
					loginActivity.getPassportLoginView().do_guestLogin(null,data,loginCallBack);
					break;
				}
			}
		}, 2000);
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == clickarea_change.getId()) {
			if (isLogin) {
				return;
			}
			if (handler!=null) {
				LogUtil.debug(TAG, "onClick change view");
				// Drops the pending delayed login so it cannot fire after the switch.
				handler.removeCallbacksAndMessages(null);
			}
			manager.showView(loginActivity.getPassportLoginView());	
			manager.removeView(NpcFastLoginView.this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LogUtil.debug(TAG, "onDetachedFromWindow:");
		if (handler!=null) {
			LogUtil.debug(TAG, "removeCallbacksAndMessages");
			// Cancels a pending login once the view leaves the window.
			handler.removeCallbacksAndMessages(null);
		}
	}
}
