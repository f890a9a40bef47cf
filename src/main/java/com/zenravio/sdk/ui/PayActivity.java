/*
 * Full-screen payment screen: it reads order parameters from the launching Intent, shows the
 * amount in NpcPayView, and in do_pay sends an order request (command 3001) through MessageManager
 * while a blocking PopupWindow covers the screen. The reply callback closes that popup and then
 * either hands the returned order string to a handler chosen by pay type or shows a toast; for the
 * fallback type the string is opened as a URL in a WebDialog. Back press asks for confirmation,
 * while payEnd marks the flow finished so the next onResume closes the activity after a short
 * delay. A sensor listener flips between landscape and reverse landscape when the activity starts
 * in landscape.
 */
package com.zenravio.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.ng4.g4lib.R;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.moudles.PayConstants;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.ToastUtil;
import com.zenravio.sdk.view.ConfirmDialog;
import com.zenravio.sdk.view.NpcPayView;
import com.zenravio.sdk.view.WebDialog;

import java.util.Arrays;

import platform.network.MessageCallback;
import platform.network.MessageManager;

public class PayActivity extends Activity {
	private static final String TAG = "SdkInvoker";
	/**
	 * Static, so every instance shares it; each onCreate overwrites it with CAConstants.URL_Pay.
	 */
	public static String[] pay_url;

    private int baseOri;
    private int lastOri;
    private OrientationEventListener orientationListener;
	private NpcPayView npcPayView;
	ImageView imageView_close;
	//充值界面的入口参数
	String appid="14";//游戏ID
	String version="0.0.9";//游戏版本
	String model="release";//游戏模式
	String serverid="9991";//游戏服务器ID
	String jiaosePK="";//角色ID
	String jiaoseName="";//角色名
	
	String title="一档";//充值名称
	String productid="0";//商品ID
	String agent="500";//渠道号
	String channel="1";
	String os="1";//设备类型
	/**
	 * initData multiplies the incoming yuan string by 100, and the display and the order request
	 * divide by 100 again; for example a payParams[11] of "6" is stored as 600.0 and sent as
	 * "6.0".
	 */
	float money=0.10f ;//金额，单位：分
	String basePrice="0.1";
	String num="1";//产品数量
	
	String appkey="";
	String preOrder="";//预订单
	String extra="";//订单扩展信息
	String order="";//订单

	private String alipay_order;

    PopupWindow popwindow;
	/**
	 * Set to true only after the order request comes back with state 200.
	 */
	public boolean isPaying = false;

	WebDialog webDialog;
	
	/**
	 * Cleared again in both dialog callbacks, so repeated back presses cannot stack several
	 * confirm dialogs.
	 */
	boolean isShowConfirm = false;//false表示未显示
    /**
     * Captured once when the activity object is constructed, not per order.
     */
    String timestamp = ""+System.currentTimeMillis();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		setContentView(R.layout.activity_pay);
		// Must run before initMoney below so that the Intent values replace the field defaults.
		initData(savedInstanceState);
		npcPayView = (NpcPayView) findViewById(R.id.npc_pay);
		imageView_close = (ImageView) findViewById(R.id.imageView_pay_close);
		imageView_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LogUtil.info(TAG,"PayActivity onCreate");
		npcPayView.initMoney(""+(money/100f));
		pay_url = CAConstants.URL_Pay;
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            LogUtil.debug("SdkInvoker", "SYSTEM_UI_FLAG_HIDE_NAVIGATION|SYSTEM_UI_FLAG_IMMERSIVE");
        }
        // Captured once; the listener only acts when the activity was started as
        // SCREEN_ORIENTATION_LANDSCAPE.
        baseOri = getRequestedOrientation();
        lastOri = baseOri;
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (baseOri == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    int oldOri = lastOri;
                    // Sensor angles from 46 to 135 degrees request reverse landscape and from 226
                    // to 315 request landscape. Readings near 0 or 180, and the unknown value -1
                    // reported when the device lies flat, match neither range, so the current
                    // orientation is kept. lastOri stops setRequestedOrientation from being called
                    // again on every reading within the same range.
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
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * Shows the cancel-payment dialog at most once at a time; only the exit choice finishes the
	 * activity, and the other choice just closes the dialog.
	 */
	public void exitPayConfirm(){
		if(isShowConfirm)
			return;
		isShowConfirm = true;
		new ConfirmDialog(this, "支付尚未完成,你确定要放弃此次支付吗", "取消支付", "继续支付", new ConfirmDialog.Callback() {
			@Override
			public void exitListen() {
				isShowConfirm = false;
				finish();
			}

			@Override
			public void cannelListen() {
				isShowConfirm = false;
			}
		}).show();
	}
	
	/**
	 * When extras exist, "payParams" must be an Object[] of at least 18 String entries in this
	 * exact order; with no extras at all, the field defaults stay in place.
	 */
	private void initData(Bundle bundle){
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		if(extra != null){
			Object[] payParams = (Object[]) extra.get("payParams");
			LogUtil.debug(TAG,"init payParams:"+Arrays.toString(payParams));
			appid = (String) payParams[0];
			version = (String) payParams[1];
			model = (String) payParams[2];
			serverid = (String) payParams[3];
			jiaosePK = (String) payParams[4];
			jiaoseName = (String) payParams[5];
			title = (String) payParams[6];
			productid = (String) payParams[7];
			agent = (String) payParams[8];
			channel = (String) payParams[9];
			os = (String) payParams[10];
			// Float.parseFloat throws NumberFormatException for a non-numeric amount, which aborts
			// onCreate.
			money = Float.parseFloat((String) payParams[11])*100;//转化为分为单位的人民币
			basePrice = (String) payParams[12];
			num = (String) payParams[13];
			appkey = (String) payParams[14];
			preOrder = (String) payParams[15];
			this.extra = (String) payParams[16];
			order = (String) payParams[17];
		}
	}
	
	/**
	 * 执行充值逻辑，拉起订单
	 * @param btn
	 * @param payType
	 */
	public void do_pay(View btn,final int payType){
		LogUtil.info(TAG,"do_pay："+payType);
		// The server channel code is "2" or "4" for the two known pay types and "1" for any other
		// value.
		String payChannel = "1";
		if(payType == PayConstants.PAY_TYPE_ALIPAY){
			payChannel = "2";
		} else if(payType == PayConstants.PAY_TYPE_WEIXIN){
			payChannel = "4";
		}
		// The overlay is shown before the request so the user cannot tap again while waiting; the
		// callback closes it first, whatever the state.
		this.show_popwindow(btn);
		
		// The argument order is positional for command 3001, and the amount is sent in yuan by
		// dividing the stored value by 100.
		String[] makeOrderParams = new String[]{appid,model,agent,channel,preOrder,""+(money/100f),extra,payChannel};
		MessageManager.getInstance().waitMessage(3001, makeOrderParams, new MessageCallback() {
			@Override
			public void operate(int cmd, int state, Object message) {
				close_popwindow();// 关闭
				if(state==200){
					isPaying = true;
					String orderStr = (String) message;
					LogUtil.info(TAG,"payType:"+payType + "   "+PayConstants.PAY_TYPE_WEIXIN);
					if(payType == PayConstants.PAY_TYPE_WEIXIN){
						doPay_wechat(orderStr);
					} else if(payType == PayConstants.PAY_TYPE_ALIPAY){
						doPay_alipay_direct(orderStr);
					} else {
						Log.i(TAG,"orderStr:"+orderStr);
						// The order string is used as the URL, and the remaining three strings are
						// passed to WebDialog.setDimensions0 as they stand.
						ShowUrlView(null,new Object[]{orderStr,""+35,""+30,"true"});
					}
				} else if(state==-20){
					// Toasts are posted through runOnUiThread so they show whichever thread
					// delivers the callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(PayActivity.this,"拉起订单超时，请稍后再试",Toast.LENGTH_SHORT);
							
						}
					});
					MessageManager.getInstance().restatSocket();
				}else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.show(PayActivity.this,"拉起订单失败",Toast.LENGTH_SHORT);
						}
					});
				}
			}
		});
	}
	
	/**
	 * 微信支付
	 * @param orderStr
	 */
	private void doPay_wechat(String orderStr){
	}

    private void ShowUrlView(String defaultURL, Object[] payUrlReturn) {
		close_popwindow();

    	final String url = (String) payUrlReturn[0];
		// Dimensions are set statically before the dialog is built, because the dialog is only
		// created later on the main looper.
		WebDialog.setDimensions0(payUrlReturn);

    	new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
                LogUtil.debug("SdkInvoker", url + "111");
                webDialog = new WebDialog(PayActivity.this, url);
                LogUtil.debug("SdkInvoker", url + " end");
                webDialog.show();
			}
		});
    }
    
    /**
	 * 支付宝支付
	 * @param orderStr
	 */
	private void doPay_alipay_direct(String orderStr){
	}
	
	/**
	 * Despite its name, this always posts to the main looper, so the runnable runs later even when
	 * the caller is already on the main thread.
	 */
	public void runInThread(Runnable runnable){
		Handler mainHandler = new Handler(getMainLooper());
		mainHandler.post(runnable);
	}
	
	/**
	 * If a popup is already showing, this returns without doing anything; otherwise it builds a
	 * full-screen focusable popup anchored on v. Any failure is only printed.
	 */
	public void show_popwindow(View v) {
		try {
			if (popwindow != null && popwindow.isShowing()) {
				return;
			}
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			LayoutInflater miflater = LayoutInflater.from(this);
			View mView = miflater.inflate(R.layout.popwindow_blank2, null, false);
			popwindow = new PopupWindow(mView, width, height, true);
			popwindow.setTouchable(true);
			popwindow.showAtLocation(v, Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismissal runs on the main looper, and the field is nulled so the next show_popwindow builds
	 * a fresh popup.
	 */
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
    
    @Override
    protected void onResume() {
    	super.onResume();
    	LogUtil.debug(TAG,"pay Resume");
        // Removes any waiting overlay left from before the activity was paused.
        close_popwindow();
        
        // Set by payEnd; the activity closes only on the first resume after that call.
        if(isEndPay){
	        cancelPay();
        }
        
    }
    
    @Override
    public void onBackPressed() {
        // Back press never finishes directly and always goes through the confirmation dialog.
        exitPayConfirm();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	LogUtil.debug(TAG,"pay Pause");
    }

    @Override
    protected void onDestroy() {
    	if (orientationListener != null) {
    		// Disabled so sensor callbacks stop once the activity is destroyed.
    		orientationListener.disable();
    	}
    	super.onDestroy();
    }
    //充值回调全部处理接口
    private interface PayCallback{
		/*结果回调*/
		void successful(String msg);
		void fail();
	}
    
    boolean isEndPay = false;
    /**
     * Only sets the flag; the actual close happens in onResume through cancelPay.
     */
    public void payEnd(){
    	Log.d(TAG, "payEnd");
    	isEndPay = true;
    }
    
    private void cancelPay(){
    	//延迟300毫秒后关闭充值界面
    	Handler mainHandler = new Handler(getMainLooper());
    	// finish runs about 300 ms after the resume, not right away.
    	mainHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				LogUtil.info(TAG, "finish PayActivity");
				finish();
			}
    	}, 300);
    }
}
