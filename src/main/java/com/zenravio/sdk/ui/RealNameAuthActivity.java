/*
 * Full-screen real-name verification screen for the logged-in user. onCreate calls initData, which
 * reads app id, agent, channel and platform id from the "params" Intent extra, asks
 * getRealNameVerifyState whether the current account is already verified, and then shows either a
 * message view or the auth form. For guest accounts the verification state is kept in a local file
 * record, and for other accounts in the login token JSON; saveRealNameVerifyState writes to the
 * same place the getter reads. A full-screen PopupWindow can block input and is dismissed
 * automatically after 10 seconds, and dealError turns server state codes into toasts.
 */
package com.zenravio.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.ng4.g4lib.R;
import com.zenravio.sdk.caui.FileRecord;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.view.NpcMessageView;
import com.zenravio.sdk.view.NpcRealNameAuthView;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameAuthActivity extends Activity {
	private static final String TAG = "SdkInvoker";
    private int baseOri;
    private int lastOri;
    private OrientationEventListener orientationListener;
    NpcMessageView messageView;
	NpcRealNameAuthView npcRealNameAuthView;
	PopupWindow popwindow;
    /**
     * Created when the object is constructed, so it is bound to the looper of the thread that
     * constructs the activity.
     */
    Handler timeHandler = new Handler();
    /**
     * Timeout action scheduled by show_popwindow; it closes the popup only if one still exists.
     */
    Runnable updateTimeThread = new Runnable() {
        @Override
        public void run() {
        	if(popwindow!=null){
            	close_popwindow();
            }
        }
    };
    
	public String appid;//游戏ID
	public String agent;//渠道号
	public String channel;
	public String pid;//用户平台ID
	/**
	 * The whole array is kept and passed on to the auth view, which may read entries beyond the
	 * first four.
	 */
	Object[] allParams;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		setContentView(R.layout.npc_sdk_activity_realname_auth);
		initData();
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            LogUtil.debug("SdkInvoker", "SYSTEM_UI_FLAG_HIDE_NAVIGATION|SYSTEM_UI_FLAG_IMMERSIVE");
        }
        baseOri = getRequestedOrientation();
        lastOri = baseOri;
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (baseOri == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    int oldOri = lastOri;
                    if (orientation > 45 && orientation <= 135) {
                        if (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE != lastOri) {
                            lastOri = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                    } else if (orientation > 225 && orientation <= 315) {
                        if (lastOri != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            lastOri = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                    }
                }
            }
        };
        orientationListener.enable();
	}

	@Override
	protected void onDestroy() {
		orientationListener.disable();
		super.onDestroy();
	}
	
	/**
	 * Requires a "params" Object[] extra whose first four entries are Strings; the views are
	 * looked up here, so setContentView must already have run.
	 */
	public void initData(){
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		allParams = (Object[]) extra.get("params");
		appid = (String) allParams[0];
		agent = (String) allParams[1];
		channel = (String) allParams[2];
		pid = (String) allParams[3];
		boolean isRealNameVerified = getRealNameVerifyState();
		npcRealNameAuthView = (NpcRealNameAuthView) findViewById(R.id.view_realname_auth);
		messageView = (NpcMessageView) findViewById(R.id.view_realname_message);
		
		npcRealNameAuthView.initData(allParams);
		if (isRealNameVerified) {
			messageView.initData("尊敬的玩家，你好:", "你已经完成实名认证，祝你游戏愉快！");
			messageView.setVisibility(View.VISIBLE);
			npcRealNameAuthView.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.GONE);
			npcRealNameAuthView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns false by default, so a missing file entry or a token without the flag both count as
	 * unverified.
	 */
	public boolean getRealNameVerifyState() {
		boolean isRealNameVerified = false;
		NPCSdkManager.LoginedUserData loginedUserData = NPCSdkManager.getInstance().loginedUserData;
		Object[] user = loginedUserData.user;

		// If the token has no "uid", the key becomes the bare "isRealNameVerity", shared by every
		// such account.
		String uid = "";
		try {
			uid = loginedUserData.token.getString("uid");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// An account counts as a guest when the user array is null, its second entry is null, or
		// its fourth entry reads "isGuest" in any letter case.
		if (user == null || user[1] == null || "isGuest".equalsIgnoreCase(user[3] + "")) {//游客
			// The record file is loaded before it is read, so the value on disk is used.
			FileRecord.loadRecord(NPCSdkManager.getInstance().sdkAccDir, "data");
			String s = FileRecord.readFileRecord("isRealNameVerity"+uid);
			boolean v = "true".equalsIgnoreCase(s);
			isRealNameVerified = v;
		} else {
			JSONObject token = loginedUserData.token;
			try {
				// getBoolean throws when the key is absent; that exception is caught, so the
				// result stays false.
				isRealNameVerified = token.getBoolean("isRealNameVerity");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isRealNameVerified;
	}

	/**
	 * Writes to the same store the getter reads: for guests a "true" string under
	 * "isRealNameVerity"+uid in the file record, and for other accounts a boolean in the in-memory
	 * login token.
	 */
	public void saveRealNameVerifyState() {
		NPCSdkManager.LoginedUserData loginedUserData = NPCSdkManager.getInstance().loginedUserData;
		Object[] user = loginedUserData.user;

		String uid = "";
		try {
			uid = loginedUserData.token.getString("uid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unlike the getter, this test does not check for a null user array before indexing it.
		if (user[1] == null || "isGuest".equalsIgnoreCase(user[3] + "")) {// 游客
			FileRecord.loadRecord(NPCSdkManager.getInstance().sdkAccDir, "data");
			FileRecord.saveFileRecord("isRealNameVerity"+uid, "true");
		} else {
			// 保存在账户信息的json中
			try {
				NPCSdkManager.getInstance().loginedUserData.token.put("isRealNameVerity", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void runInThread(Runnable runnable){
		Handler mainHandler = new Handler(getMainLooper());
		mainHandler.post(runnable);
	}
	/**
	 * Runs the runnable on a new background thread each time, unlike runInThread, which posts to
	 * the main looper.
	 */
	public void runInSysThread(Runnable runnable){
		Thread thread = new Thread(runnable);
		thread.start();
				
	}
	public void show_popwindow(View v) {
		try {
			if (popwindow != null && popwindow.isShowing()) {
				return;
			}
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			LayoutInflater miflater = LayoutInflater.from(this);
			View mView = miflater.inflate(R.layout.popwindow_blank, null, false);
			popwindow = new PopupWindow(mView, width, height, true);
			popwindow.setTouchable(true);
			popwindow.showAtLocation(v, Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
		    // Restarts the 10-second auto-close, so only the latest popup's timer is active.
		    timeHandler.removeCallbacks(updateTimeThread);
		    timeHandler.postDelayed(updateTimeThread, 10000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close_popwindow() {
		runInThread(new Runnable() {
			@Override
			public void run() {
				if (popwindow != null) {
					try{
						popwindow.dismiss();
					}catch(Exception e){
						e.printStackTrace();
					}
					popwindow = null;
				}
			}
		});
	}
	
    /**
     * 账号错误提示
     * @param state
     * @return
     */
    public boolean dealError(int state) {
    	String msg = "";
    	switch (state) {
    	case 200:
    		return true;
    		
	    	case 3://密码错误
	    		msg = "密码错误";
	    	break;
	    	case 5://账号不存在
	    			msg = "账号信息不存在";
	    	break;
	    	case -10:
	    		msg = "网络连接错误，请稍后重试";
	    	break;
	    	case -11:
	    		msg = "没有可用的账号信息";
	    	break;
	    	case -20:
	    		msg = "当前没有网络连接，请确保你已经打开网络";
	    	break;
	    	case -1002:
	    		msg = "验证码已经过期";
	    	break;
	    	case 501:
	    	case 502:
	    	case 503:
	    	case 505:
	    	case 507:
	    	case 508:
	    	case 590:
	    	case 591:
	    	case 601:
	    	case 610:
	    	case 611:
	    	case 612:
	    	case 613:
	    	case 614:
	    	case 615:
	    	case 616:
	    	case 617:
	    	case 619:
	    	case 621:
	    	case 624:
	    	case 625:
	    	case 626:
	    	case 630:
    			msg = "连接异常，错误代码:"+state;
    			break;
    		default:
    			msg = "连接异常，错误代码:"+state;
    			break;
    	}
    	// A final copy is made so the posted runnable can capture the chosen message.
    	final String toastMsg = msg;
    	runInThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),toastMsg, Toast.LENGTH_SHORT).show();
			}
		});
    	
    	return false;
    }
    
    /**
     * Posts to the main looper, so it can be called from any thread.
     */
    public void showToast(final String msg){
    	runInThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
			}
		});
    }
}
