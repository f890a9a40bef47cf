/*
 * Runs the SDK's login screen, which hosts a stack of login and registration views and returns the
 * outcome to its caller through setResult. onCreate reads saved account records from the launching
 * Intent, stores them in fields and in NPCSdkManager's shared stackMap, registers the views with a
 * ViewManager and picks the first view from those records. The hosted views call back into this
 * activity: the wx, wb and fb methods send task 2011 through MessageManager and hand a successful
 * reply to loginSuccessSocket. The error helpers turn server codes into toasts, and a blank popup
 * masks input while a request runs.
 */
package com.zenravio.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.ng4.g4lib.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.DataTracking;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.ToastUtil;
import com.zenravio.sdk.view.NpcFastLoginView;
import com.zenravio.sdk.view.NpcGuestFastLoginView;
import com.zenravio.sdk.view.NpcInsideLogin;
import com.zenravio.sdk.view.NpcLoginCodeView;
import com.zenravio.sdk.view.NpcLoginV2View;
import com.zenravio.sdk.view.NpcLoginView;
import com.zenravio.sdk.view.NpcMobileRegisterView;
import com.zenravio.sdk.view.NpcPassportLoginView;
import com.zenravio.sdk.view.NpcPhoneQuickLogin;
import com.zenravio.sdk.view.NpcResetPwdView;
import com.zenravio.sdk.view.NpcUserNameRegisterView;
import com.zenravio.sdk.view.NpcVerficationLoginView;
import com.zenravio.sdk.view.PhoneLoginView;
import com.zenravio.sdk.view.QuickLoginView;
import com.zenravio.sdk.view.SendVerification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.network.GlobalConfig;
import platform.network.MessageCallback;
import platform.network.MessageManager;

public class LoginActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null outside that window.
	 */
	public static LoginActivity _this;

	public static String TAG = "SdkInvoker";

	/**
	 * The orientation requested when the activity was created. The sensor listener acts only when
	 * it is 0, which is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
	 */
	private int baseOri;
	/**
	 * The last orientation the listener requested, kept so the same orientation is not requested
	 * again on every sensor event.
	 */
	private int lastOri;

	private OrientationEventListener orientationEventListener;

	private boolean finished;

	public String tokens;
	public String extra;
	// 存放SDK凭证的列表
	// accountName,forgetTime,accountName,forgetTime,……
	public String[] record = new String[0];
	/**
	 * The comma-split "guestRecord" extra, or empty when that extra is absent.
	 */
	public String[] guestRecord = new String[0];
	/**
	 * Read in groups of four by getPassportAccount: accountType, accountName, openId, forgetTime.
	 */
	public String[] passportRecord = new String[0];
	public boolean isFirstLogin = true;
	/**
	 * Used only when it has exactly three entries: index 0 is the map key and openId, 1 the
	 * forgetTime, 2 the account name.
	 */
	public String[] verifyRcode = new String[0];
	/**
	 * Account names taken from the even indexes of record after filerRecord has filtered it.
	 */
	public List<String> recordNames;
	/**
	 * The value "isVerifyLogin" makes show open the phone quick-login view first.
	 */
	public String preLoginType = null;
	/**
	 * 按钮配置
	 * ---------------------------------------------------
	 * |用户自己的注册方式|微信登录|QQ登录|微博登录|游客登录|预注册账号
	 *   0-------------------------------------------------1
	 *   <=>0表示不启用,1表示启用
	 * */
	public static final int LOGIN_SUCCESS = 1008;// 登录成功
	/**
	 * Result codes passed to setResult by loginSuccess and loginSuccessSocket.
	 */
	public static final int LOGIN_SUCCESS_SOCKET = 1009;// 登录成功

	/**
	 * Bit positions within loginConfig, tested by getConfigState.
	 */
	public static final int LoginConfig_reg = 0;// 用户自己的注册方式
	public static final int LoginConfig_wx = 1;// 微信登陆
	public static final int LoginConfig_qq = 2;// QQ登陆
	public static final int LoginConfig_wb = 3;// 微博登陆
	public static final int LoginConfig_guset = 4;// 游客登录
	public static final int LoginConfig_preuser = 5;// 预注册账号

	/**
	 * Copied from GlobalConfig.loginConfig in initData; it stays 0 when the Intent has no extras.
	 */
	int loginConfig = 0;

	/**
	 * Created in initData and fed every onActivityResult, so the library's login flow receives its
	 * activity results.
	 */
	public CallbackManager callbackManager;

	public static String WX_APP_ID = "YOUR_WX_APP_ID";

	/**
	 * QQ_Appid and WB_AppKey are overwritten from CAConstants at the end of onCreate.
	 */
	String QQ_Appid = "YOUR_QQ_APP_ID";

	String WB_AppKey = "YOUR_WB_APP_KEY";

	/**
	 * Holds every view registered in init and switches among them with showView, popView and
	 * clear.
	 */
	ViewManager manager;

	NpcMobileRegisterView mobileRegisterView;
	NpcLoginV2View npcLoginV2View;
	NpcVerficationLoginView verficationLoginView;
	NpcPhoneQuickLogin npcPhoneQuickLogin;
	NpcLoginCodeView npcLoginCodeView;
	NpcResetPwdView resetPwdView;
	NpcUserNameRegisterView userNameRegisterView;
	NpcLoginView loginView;
	PhoneLoginView phoneLoginView;
	NpcInsideLogin npcInsideLogin;
	NpcPassportLoginView npcPassportLoginView;
	NpcInsideLogin npcPassPortLogin;
	SendVerification sendVerification;
	QuickLoginView quickLoginView;
	NpcFastLoginView fastLoginView;
	NpcGuestFastLoginView guestFastLoginView;

	public Map<String, String[]> passportMap = null; // openId => {accountType, accountName, openId, forgetTime}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		_this = this;
		// Must run before init, because init and show read record, isFirstLogin, preLoginType and
		// verifyRcode.
		initData();
		setContentView(R.layout.npc_sdk_activity_huo_login);


		// Immersive sticky mode exists only from API 19, so older devices keep only the fullscreen
		// flag.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			);
			LogUtil.debug(TAG, "SYSTEM_UI_FLAG_HIDE_NAVIGATION|SYSTEM_UI_FLAG_IMMERSIVE");
		}

		baseOri = getRequestedOrientation();
		lastOri = baseOri;
		orientationEventListener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Activities that did not start in landscape keep their orientation; only a
				// landscape start follows the sensor between its two landscape sides.
				if (baseOri != 0) return;
				int tmpOri = lastOri;
				// Degrees from the sensor: 90 selects reverse landscape and 270 selects landscape.
				// Portrait ranges and the unknown value -1 fall through, so the current landscape
				// side stays.
				if (orientation > 45 && orientation <= 135) {
					if (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE != lastOri) {
						lastOri = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						LogUtil.debug(TAG, "set Ori SCREEN_ORIENTATION_REVERSE_LANDSCAPE 2");
						LoginActivity.this.setRequestedOrientation(lastOri);
					}
				} else if (orientation > 225 && orientation <= 315) {
					if (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE != lastOri) {
						lastOri = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						LogUtil.debug(TAG, "set Ori SCREEN_ORIENTATION_LANDSCAPE 2");
						LoginActivity.this.setRequestedOrientation(lastOri);
					}
				}
			}
		};
		// Disabled in onDestroy so the listener stops with the activity.
		orientationEventListener.enable();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Runs after setContentView because init looks up the hosted views by id.
		init();

		LogUtil.info(TAG, "DataTracking.data_common: sdkopen");
		// The agent, channel and deviceid values come from caParamsMap, which initData builds from
		// the "args" extra.
		DataTracking.data_common(this, false, "sdkopen", caParamsMap.get("agent"), caParamsMap.get("channel"),
				caParamsMap.get("deviceid"), null);

		QQ_Appid = CAConstants.getString(this, "QQ_Appid", "string");
		WB_AppKey = CAConstants.getString(this, "WB_AppKey", "string");


	}

	/**
	 * Parses the Intent extras into the record fields. Each comma-joined string becomes an array,
	 * and an absent extra leaves the field's default.
	 */
	private void initData() {

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String recordStr = bundle.getString("record");
			Log.i(TAG, "recordStr:" + (recordStr == null));
			if (bundle.getString("guestRecord") != null)
				guestRecord = bundle.getString("guestRecord").split(",");
			if (bundle.getString("passportRecord") != null)
				passportRecord = bundle.getString("passportRecord").split(",");
			String[] args = bundle.getStringArray("args");
			// Bundle.getBoolean returns false when the key is missing, so a bundle without this
			// key turns isFirstLogin off.
			isFirstLogin = bundle.getBoolean("isFirstLogin");
			if (bundle.getString("verifyRcode") != null)
				verifyRcode = bundle.getString("verifyRcode").split(",");
			// The literal text "null" is treated the same as a missing record.
			if (recordStr != null && !recordStr.equals("null")) {
				filerRecord(recordStr);
			}
			preLoginType = bundle.getString("preLoginType");
			if (args != null) {
				caParams = args;
			}
			recordNames = getRecordNameData();
			// Stores the parsed data in NPCSdkManager's stackMap. The login methods here read
			// "args" back from it for Http_CA.initparams.
			Map<String, Object> stack = NPCSdkManager.getInstance().stackMap;
			stack.put("record", record);
			stack.put("guestRecord", guestRecord);
			stack.put("args", args);
			stack.put("recordNames", recordNames);

			LogUtil.debug(TAG, "初始化record size:" + record.length);
			// caParams holds key and value pairs, for example {"agent","a1","channel","c1"} gives
			// agent→a1 and channel→c1.
			caParamsMap = new HashMap<>();
			if (caParams != null)
				for (int i = 0; i < caParams.length; i += 2) {
					caParamsMap.put(caParams[i], caParams[i + 1]);
				}


			loginConfig = GlobalConfig.loginConfig;
		}

		// Created whether or not extras exist, so onActivityResult always has a CallbackManager to
		// forward to.
		callbackManager = CallbackManager.Factory.create();
	}

	public String[] caParams;
	public Map<String, String> caParamsMap;

	/**
	 * The user array of the last loginSuccessSocket call.
	 */
	public Object[] successArgs;

	/**
	 * 获取已记录的账号（验证码、普通、护照账号），键 sort 保存账号的排序
	 */
	public Map<String, String[]> getPassportAccount() {
		// Returns passportMap when it is non-null. This method never assigns it, so otherwise a
		// new map is built on each call.
		if (passportMap != null) {
			return passportMap;
		}
		Map<String, String[]> reMap = new HashMap<>();
		List<String> sortList = new ArrayList<>();
		// The phone-verified account is stored under its openId with type "mobile".
		if (verifyRcode.length == 3) {
			reMap.put(verifyRcode[0], new String[] { "mobile", verifyRcode[2], verifyRcode[0], verifyRcode[1] });
		}
		//正常账号
		for (int i = 0; i < record.length; ) {
			if ((i + 1) >= record.length) {
				break;
			}
			String accountName = record[i++];
			reMap.put(accountName, new String[]{"normal", accountName, accountName, record[i++]});
		}
		//护照账号
		for (int i = 0; i < passportRecord.length; ) {
			// Stops when fewer than four entries remain. A length of 8 reads i=0 and i=4; a length
			// of 7 reads only i=0 and drops the last three.
			if ((i + 3) >= passportRecord.length){
				break;
			}
			String accountType = passportRecord[i++];
			String accountName = passportRecord[i++];
			String openId = passportRecord[i++];
			String forgetTime = passportRecord[i++];
			// Passport openIds go first in the sort order, in record order.
			if (!sortList.contains(openId)) {
				sortList.add(openId);
			}
			reMap.put(openId, new String[]{accountType, accountName, openId, forgetTime});
		}
		// Keys not yet in the list, the verified and normal accounts, are then appended in HashMap
		// iteration order, which is unspecified.
		for (String key : reMap.keySet()) {
			if (!sortList.contains(key)) {
				sortList.add(key);
			}
		}
		String[] sorts = new String[sortList.size()];
		sortList.toArray(sorts);
		// The order is stored under the key "sort" in the same map, so callers must skip that key
		// when they go through the accounts.
		reMap.put("sort", sorts);

		LogUtil.info(TAG, "passport:" + Arrays.toString(sorts));
		return reMap;
	}


	public boolean passportAccountContain(String accountName) {
		Map<String, String[]> passportAccount = getPassportAccount();
		// Matches against the map keys: openIds for passport accounts, names for normal accounts
		// and verifyRcode[0] for the verified account.
		if (passportAccount.containsKey(accountName))
			return true;
		return false;
	}

	public boolean passportHasGuest() {
		Map<String, String[]> account = getPassportAccount();
		String[] sorts = account.get("sort");
		for (int i = 0; i < sorts.length; i++) {
			// Index 0 of each entry is the account type, compared with "isGuest" without regard to
			// case.
			if ("isGuest".equalsIgnoreCase(account.get(sorts[i])[0])) {
				return true;
			}
		}
		return false;
	}

	public boolean getConfigState(int optType) {
		// Isolates one bit of loginConfig. With loginConfig 22 (binary 10110), optType 2 gives (22
		// & 4) >> 2 = 1, so true; optType 0 gives 0, so false.
		return ((loginConfig & (0x1 << optType)) >> optType) == 1;
	}

	private void init() {
		finished = false;
		// The views are looked up from the layout and registered with the manager before show, so
		// showView can switch to any of them.
		manager = ViewManager.getInstance(this);
		int param = 0;
		if (record.length <= 1) {
			param = 1;
		}
		if (!isFirstLogin) {
			param = 2;
		}
		fastLoginView = (NpcFastLoginView) findViewById(R.id.view_fastLogin);
		loginView = (NpcLoginView) findViewById(R.id.view_login);

		phoneLoginView = (PhoneLoginView) findViewById(R.id.phone_login_view);
		npcPassPortLogin = (NpcInsideLogin) findViewById(R.id.view_passport_old_login);

		userNameRegisterView = (NpcUserNameRegisterView) findViewById(R.id.view_userNameRegister);
		quickLoginView = (QuickLoginView) findViewById(R.id.view_login_quick);
		npcPassportLoginView = (NpcPassportLoginView) findViewById(R.id.view_passport_login);

		sendVerification = (SendVerification) findViewById(R.id.view_send_verification_login);
		npcInsideLogin = (NpcInsideLogin) findViewById(R.id.view_inside_login);
		manager.addView(fastLoginView);
		manager.addView(loginView);
		manager.addView(npcInsideLogin);
		manager.addView(phoneLoginView);
		manager.addView(quickLoginView);
		manager.addView(userNameRegisterView);
		manager.addView(sendVerification);
		manager.addView(npcPassportLoginView);
		mobileRegisterView = (NpcMobileRegisterView) findViewById(R.id.view_mobile_register);
		npcPhoneQuickLogin = (NpcPhoneQuickLogin) findViewById(R.id.view_phone_quick_login);
		verficationLoginView = (NpcVerficationLoginView) findViewById(R.id.view_verification_login);
		resetPwdView = (NpcResetPwdView) findViewById(R.id.view_reset_pwd);
		manager.addView(mobileRegisterView);
		manager.addView(npcPhoneQuickLogin);
		manager.addView(verficationLoginView);
		manager.addView(resetPwdView);
		show(param);
	}


	/**
	 * 根据已记录的账号显示快速登录、护照登录或快捷登录界面
	 */
	public void show(int loginType) {
		LogUtil.info(TAG, "preLoginType:" + preLoginType);
		// A verified login needs at least two verifyRcode entries; with fewer, preLoginType is
		// cleared and the account-based choice runs.
		if ("isVerifyLogin".equalsIgnoreCase(preLoginType)&&verifyRcode.length<2){
			preLoginType="";
		}
		// the last login's way comes back first: the verified phone
		if ("isVerifyLogin".equalsIgnoreCase(preLoginType)) {
			manager.showView(npcPhoneQuickLogin);
			return;
		}
		LogUtil.info(TAG, "isFirstLogin:" + isFirstLogin + " preLoginType:" + preLoginType);
		// With a usable account, a first login shows fastLoginView filled with that account, and a
		// later login shows the passport login view. With no usable account, or with none stored,
		// the quick-login view is shown.
		Map<String, String[]> account = getPassportAccount();
		String[] sorts = account.get("sort");
		//记住密码的登录方式类型
		if (isFirstLogin) {// 首次登录
			if (sorts.length > 0) { //存在账号
				String[] fastAccountData = getFastLoginAccount(sorts, account);
				if (fastAccountData == null) {
					manager.showView(quickLoginView);
				} else {
					fastLoginView.setFastLoginAccountData(fastAccountData);
					manager.showView(fastLoginView);
				}
			} else { //不存在
				manager.showView(quickLoginView);
			}
		} else {// 非首次登录
			if (sorts.length > 0) { //存在账号
				String[] fastAccountData = getFastLoginAccount(sorts, account);
				if (fastAccountData == null) {
					manager.showView(quickLoginView);
				} else {
					manager.showView(npcPassportLoginView);
				}
			} else {
				manager.showView(quickLoginView);
			}
		}
	}

	/**
	 * 返回第一个非第三方账号或本地渠道的第三方账号，没有则返回 null
	 *
	 * @param sorts
	 * @param account
	 * @return
	 */
	public String[] getFastLoginAccount(String[] sorts, Map<String, String[]> account) {
		String[] re = null;
		for (int i = 0; i < sorts.length; i++) {
			String[] accountArr = account.get(sorts[i]);
			// Third-party entries are skipped unless their account name equals
			// GlobalConfig.natvieAgent. With sorts [o1,o2], o1 of type "third" with another name
			// and o2 of type "normal", o2 is returned.
			if (!accountArr[0].equalsIgnoreCase("third") || accountArr[1].equalsIgnoreCase(GlobalConfig.natvieAgent)) {
				re = accountArr;
				break;
			}
		}
		return re;
	}

	/**
	 * Takes indexes 0, 2, 4 and so on; {"alice","t1","bob","t2"} gives [alice, bob].
	 */
	private List<String> getRecordNameData() {
		List<String> reList = new ArrayList<>();
		for (int i = 0; i < record.length;) {
			reList.add(record[i++]);
			i++;
		}
		return reList;
	}

	/**
	 * Rebuilds record from a comma-joined list of name and forgetTime pairs and drops any pair
	 * whose name starts with "agent". For example "agent1,t0,alice,t1" gives {"alice","t1"}.
	 */
	public void filerRecord(String recordStr) {
		LogUtil.debug(TAG, "filerRecord");
		String[] accountStatus = recordStr.split(",");
		StringBuffer sb = new StringBuffer();
		int index = 0;
		// A string with one value or none produces no pairs.
		if (accountStatus.length > 1) {
			for (int i = 0; i < accountStatus.length; i += 2) {
				String accountName = accountStatus[i];
				String forgetTime = accountStatus[i + 1];
				if (accountName.startsWith("agent"))
					continue;
				if (index != 0) {
					sb.append(",");
				}
				sb.append(accountName);
				sb.append(",");
				sb.append(forgetTime);

				index++;
			}
		}
		// When every pair is filtered out, splitting the empty buffer gives a one-element array,
		// and the pair loops skip it because they need two entries.
		record = sb.toString().split(",");
		LogUtil.debug(TAG, "record size:" + record.length);
	}

	@Override
	public void onBackPressed() {
		View view = manager.getActivatedView();
		LogUtil.debug(TAG, "onBackPressed:" + view);
		// Back does nothing on the fast-login views, and super is never called, so Back alone
		// cannot close the activity.
		if (!(view instanceof NpcFastLoginView) && !(view instanceof NpcGuestFastLoginView)) {
			manager.popView();
		}
	}

	public NpcUserNameRegisterView getUserNameRegisterView() {
		return userNameRegisterView;
	}

	public NpcInsideLogin getNpcInsideLogin() {
		return npcInsideLogin;
	}

	public NpcFastLoginView getFastLoginView() {
		return fastLoginView;
	}

	public NpcMobileRegisterView getPhoneRegisterView() {
		return mobileRegisterView;
	}

	public NpcVerficationLoginView getPhoneCodeLoginView() {
		return verficationLoginView;
	}

	public NpcPhoneQuickLogin getPhoneQuickLoginView() {
		return npcPhoneQuickLogin;
	}

	public NpcResetPwdView getResetPasswordView() {
		return resetPwdView;
	}

	public NpcLoginView getLoginView() {
		return loginView;
	}

	public PhoneLoginView getPhoneView() {
		return phoneLoginView;
	}

	public NpcInsideLogin getNpcPassPortLoginView() {
		return npcPassPortLogin;
	}

	public SendVerification getSendVerification() {
		return sendVerification;
	}

	public NpcPassportLoginView getPassportLoginView() {
		return npcPassportLoginView;
	}

	public QuickLoginView getQuickLoginView() {
		return quickLoginView;
	}

	public NpcLoginCodeView getLoginCodeView() {
		return npcLoginCodeView;
	}

	public NpcLoginV2View getNpcLoginV2View() {
		return npcLoginV2View;
	}

	@Override
	protected void onDestroy() {
		_this = null;
		if (orientationEventListener != null)
			orientationEventListener.disable();
		LogUtil.info(TAG, "loginActiivity destory");
		super.onDestroy();
	}

	public void doFinish() {
		finished = true;
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Turns off the transition animation when the activity pauses.
		overridePendingTransition(0, 0);
	}

	/**
	 * Launches the activity with the transition animation turned off when the caller is an
	 * Activity, and passes the type as the "type" extra.
	 */
	public static void show(Context context, int type) {
		Intent intent = new Intent(context, LoginActivity.class);
		if (context instanceof Activity)
			((Activity) context).overridePendingTransition(0, 0);

		intent.putExtra("type", type);

		context.startActivity(intent);
	}

	/**
	 * Flattens loginMap into "key,value,key,value" in the map's iteration order, so {uid=7}
	 * becomes "uid,7". It returns the string under "result" with LOGIN_SUCCESS.
	 */
	public void loginSuccess(
			final Map<String, String> loginMap) {
		Intent intent = new Intent();

		Iterator<Map.Entry<String, String>> it = loginMap.entrySet().iterator();
		StringBuffer stringBuffer = new StringBuffer();
		int index = 0;
		while (it.hasNext()) {
			if (index != 0) {
				stringBuffer.append(",");
			}
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			stringBuffer.append(key + ",");
			stringBuffer.append(value);
			index++;
		}
		intent.putExtra("result", stringBuffer.toString());
		// Clears the view stack before the activity closes.
		manager.clear();
		setResult(LOGIN_SUCCESS, intent);
		finish();
	}

	public void loginSuccessSocket(final Object[] args, String result) {
		try {
			successArgs = args;
			// Reads "extra" and the "tokens" array. A missing key throws a JSONException, which is
			// only printed, so no result is set.
			JSONObject json = new JSONObject(result);
			extra = json.getString("extra");

			JSONArray array = json.getJSONArray("tokens");
			tokens = array.toString();
			if (array.length() == 0) {
				// Code -11 makes dealError show no toast. The view switch is posted to the main
				// thread because this can run on the network callback's thread.
				dealError(-1, -11, null);
				runInThread(new Runnable() {
					@Override
					public void run() {
						manager.removeView(fastLoginView);
						manager.showView(quickLoginView);
					}
				});

			} else if (array.length() >= 1) {
				// The tokens array is passed as its JSON text, together with the caller's user
				// array.
				Intent intent = new Intent();
				intent.putExtra("token", tokens);
				intent.putExtra("extra", extra);
				intent.putExtra("user", args);
				manager.clear();
				setResult(LOGIN_SUCCESS_SOCKET, intent);
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a specific toast for tasks 2010 to 2015 when the server message parses, and returns
	 * true then.
	 */
	public boolean dealErrorMsg(int task, String msgStr) {
		if (msgStr == null)
			return false;
		// Unescapes a msg that was sent as a quoted JSON string, so {"code":3,"msg":"{\"ret\":1}"}
		// becomes {"code":3,"msg":{"ret":1}}.
		msgStr = msgStr.replace("\"{", "{").replace("}\"", "}").replace("\\\"", "\"");
		try {
			JSONObject json = new JSONObject(msgStr);

			int code = json.getInt("code");
			JSONObject msgJson = json.getJSONObject("msg");

			// Parsing fails, and false is returned, unless msg is an object with an integer ret.
			msgJson.getInt("ret");
			if (task >= 2010 && task <= 2015) {
				String msg = "登录失败";
				if (task == 2010) {
					if (code == 3)
						msg = "账号异常";
				} else if (task == 2011) {
					if (code == 3)
						msg = "账号异常";
				} else if (task == 2012) {
					if (code == 6)
						msg = "账号异常";
				} else if (task == 2013) {
					msg = "注册失败";
					if (code == 3)
						msg = "账号已存在";
				} else if (task == 2014) {
					msg = "登录失败";
					if (code == 5)
						msg = "账号不存在";
					else if (code == 3)
						msg = "密码错误";
					else if (code == 4)
						msg = "账号异常";
				} else if (task == 2015) {
					msg = "登录失败";
					if (code == 5)
						msg = "密码错误";
					else if (code == 3)
						msg = "账号异常";
					else if (code == 6)
						msg = "账号不存在";
				}
				toast(msg + "");

				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * @param task
	 * @param code
	 * @return
	 * @Description:notice 返回 true 表示成功或错误信息已提示，false 表示有错误
	 */
	public boolean dealError(int task, int code, String msgStr) {
		String msg = "";

		// A server message handled by dealErrorMsg takes priority over the numeric code.
		if (dealErrorMsg(task, msgStr))
			return true;

		// Codes -1002, -20, 3, 5, -11 and -10 show no toast. 200 returns true. The listed 5xx and
		// 6xx codes show a connection error, so 612 gives "连接异常，错误代码:612"; any other code shows an
		// operation error.
		if (code == -1002 || code == -20 || code == 3 || code == 5) {
			// 连接状态码，不生成提示
		} else if (code == 200) {
			return true;
		} else if (code == 505 || code == 601 || code == 619 || code == 621 || code == 630) {
			msg = "连接异常，错误代码:" + code;
		} else if (code == -11 || code == -10) {
			// 不处理
		} else if (code == 507 || code == 508 || code == 590 || code == 591) {
			msg = "连接异常，错误代码:" + code;
		} else if (code == 501 || code == 502 || code == 503) {
			msg = "连接异常，错误代码:" + code;
		} else if (code >= 610 && code <= 617) {
			msg = "连接异常，错误代码:" + code;
		} else if (code == 624 || code == 625 || code == 626) {
			msg = "连接异常，错误代码:" + code;
		} else {
			msg = "操作异常，错误代码:" + code;
		}

		if (msg.length() > 0) {
			toast(msg);
		}

		return false;
	}

	public void toastError(String msg) {
		final String toastMsg = msg;
		runInThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * Always shows a toast: the given msg, or the network-error string when code is null. Returns
	 * true only when code is "0".
	 */
	public boolean dealCodeError(String code, String msg) {
		LogUtil.info(TAG, "dealCodeError:" + code + "  " + msg);
		String toastStr = msg;
		if (code == null) {
			toastStr = getString(R.string.sdk_phonecode_netError);
		}
		boolean isCodeSuccess = "0".equalsIgnoreCase(code);
		final String toastMsg = toastStr;
		runInThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT)
						.show();
			}
		});
		return isCodeSuccess;
	}

	/**
	 * Shows the generic sdk_ca_error string and always returns false.
	 */
	public boolean dealErrorNull() {
		final String toastMsg = CAConstants.getString(this, "sdk_ca_error", "string");
		runInThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT)
						.show();
			}
		});

		return false;
	}

	public void runInThread(Runnable runnable) {
		Handler handler;
		// Always posts to the main looper, so even a call from the main thread runs the task
		// later, not inline.
		handler = new Handler(getMainLooper());
		handler.post(runnable);
	}

	public void runInSysThread(Runnable runnable) {
		// Starts a new background thread on each call.
		new Thread(runnable).start();
	}

	/**
	 * Created with the activity, so it is bound to the looper of the thread that constructs it.
	 */
	Handler timeHandler = new Handler();
	/**
	 * The timeout task that removes the input mask if it is still shown.
	 */
	Runnable updateTimeThread = new Runnable() {
		@Override
		public void run() {
			if (popwindow != null)
				close_popwindow();
		}
	};

	/**
	 * Shows a full-screen, focusable blank popup over view to block input while a request runs. A
	 * second call while it is showing does nothing.
	 */
	public void show_popwindow(View view) {
		try {
			if (popwindow != null && popwindow.isShowing()) {
				return;
			}
			View contentView = LayoutInflater.from(this).inflate(
					R.layout.popwindow_blank, null, false);
			popwindow = new PopupWindow(contentView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			popwindow.setTouchable(true);
			popwindow.showAtLocation(view, Gravity.CENTER, 0, 0);
			// 10 秒后自动关闭遮罩
			timeHandler.removeCallbacks(updateTimeThread);
			timeHandler.postDelayed(updateTimeThread, 10000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses the mask on the main thread and nulls it, so the next show_popwindow creates a new
	 * one.
	 */
	public void close_popwindow() {
		runInThread(new Runnable() {

			@Override
			public void run() {
				if (popwindow != null) {
					try {
						popwindow.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}

					popwindow = null;
				}
			}
		});

	}

	PopupWindow popwindow;

	public void toast(final String str) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				ToastUtil.s(LoginActivity.this, str);
			}
		});

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to the library's CallbackManager so its login flow completes.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends a wx login with url as the code. isWxLgoin blocks a second request until the callback
	 * resets it.
	 */
	public void OnWxLoginReplay(String url) {
		LogUtil.info(TAG, "OnWxLoginReplay....");
		if (url == null)
			return;
		try {
			if (isWxLgoin) {
				return;
			}
			isWxLgoin = true;
			final LoginActivity activity = this;
			Map<String, Object> stack = NPCSdkManager.getInstance().stackMap;
			String[] args = (String[]) stack.get("args");
			// Loads appid, agent and channel from the "args" that initData stored in stackMap.
			Http_CA.initparams(args);// 请求json数据

			final String appId = Http_CA.params.get("appid");
			final String agent = Http_CA.params.get("agent");
			final String channel = Http_CA.params.get("channel");
			String codeStr = "";
			String code = url;
			String os = "android";
			String wxLogin = "wx";

			// Request layout: appid, agent, channel, an empty code string, the code, os and the
			// login type.
			String[] objects = new String[7];
			objects[0] = appId;
			objects[1] = agent;
			objects[2] = channel;
			objects[3] = codeStr;
			objects[4] = code;
			objects[5] = os;
			objects[6] = wxLogin;

			// Returned as the "user" extra on success; index 3 names the login type.
			final Object[] args1 = new Object[]{true, null, null, "wx"};
			final int allTimeOut = 10000;
			// Task 2011 waits up to 10000 ms. Code 200 passes the reply to loginSuccessSocket; -20
			// restarts the socket and reports a disconnect; any other code is shown in a toast.
			MessageManager.getInstance(null).waitMessage(2011, objects, new MessageCallback() {

				@Override
				public void operate(int task, int code, Object oobj) {
					isWxLgoin = false;

					if (code == 200) {
						String result = (String) oobj;
						loginSuccessSocket(args1, result);
					} else {
						if (code == -20) {
							MessageManager.getInstance(null).restatSocket();
							ToastUtil.show(activity, getString(R.string.error_netdisconnect), Toast.LENGTH_SHORT);
						} else
							ToastUtil.show(activity, getString(R.string.error_ca_error_code) + code, Toast.LENGTH_SHORT);
					}
				}
			}, allTimeOut);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Same request as the wx login, with uid and accessToken in slots 3 and 4, but with no
	 * in-flight guard.
	 */
	public void OnWBLogin(final String uid, final String accessToken) {
		try {
			final LoginActivity activity = this;
			Map<String, Object> stack = NPCSdkManager.getInstance().stackMap;
			String[] args = (String[]) stack.get("args");
			Http_CA.initparams(args);// 请求json数据

			final String appId = Http_CA.params.get("appid");
			final String agent = Http_CA.params.get("agent");
			final String channel = Http_CA.params.get("channel");
			String os = "android";
			String wbLogin = "wb";

			String[] objects = new String[7];
			objects[0] = appId;
			objects[1] = agent;
			objects[2] = channel;
			objects[3] = uid;
			objects[4] = accessToken;
			objects[5] = os;
			objects[6] = wbLogin;

			final Object[] args1 = new Object[]{true, null, null, "wb"};
			final int allTimeOut = 10000;
			MessageManager.getInstance(null).waitMessage(2011, objects, new MessageCallback() {

				@Override
				public void operate(int task, int code, Object oobj) {

					if (code == 200) {
						String result = (String) oobj;
						loginSuccessSocket(args1, result);
					} else {
						if (code == -20) {
							MessageManager.getInstance(null).restatSocket();
							ToastUtil.show(activity, getString(R.string.error_netdisconnect), Toast.LENGTH_SHORT);
						} else
							ToastUtil.show(activity, getString(R.string.error_ca_error_code) + code, Toast.LENGTH_SHORT);
					}
				}
			}, allTimeOut);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same request as the wb login, with nick appended as a fifth element of the user array
	 * returned on success.
	 */
	public void OnFBLogin(final String userId, final String accessToken, final String nick) {
		try {
			final LoginActivity activity = this;
			Map<String, Object> stack = NPCSdkManager.getInstance().stackMap;
			String[] args = (String[]) stack.get("args");
			Http_CA.initparams(args);// 请求json数据

			final String appId = Http_CA.params.get("appid");
			final String agent = Http_CA.params.get("agent");
			final String channel = Http_CA.params.get("channel");
			String os = "android";
			String fbLogin = "fb";

			String[] objects = new String[7];
			objects[0] = appId;
			objects[1] = agent;
			objects[2] = channel;
			objects[3] = userId;
			objects[4] = accessToken;
			objects[5] = os;
			objects[6] = fbLogin;

			final Object[] args1 = new Object[]{true, null, null, "fb", nick};
			final int allTimeOut = 10000;
			MessageManager.getInstance(null).waitMessage(2011, objects, new MessageCallback() {

				@Override
				public void operate(int task, int code, Object oobj) {

					if (code == 200) {
						String result = (String) oobj;
						loginSuccessSocket(args1, result);
					} else {
						if (code == -20) {
							MessageManager.getInstance(null).restatSocket();
							ToastUtil.show(activity, R.string.error_netdisconnect, Toast.LENGTH_SHORT);
						} else
							ToastUtil.show(activity, getString(R.string.error_ca_error_code) + code, Toast.LENGTH_SHORT);
					}
				}
			}, allTimeOut);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The in-flight flag for OnWxLoginReplay.
	 */
	boolean isWxLgoin = false;

	/**
	 * Drops each name and forgetTime pair whose name matches account without regard to case. With
	 * {"Alice","t1","bob","t2"} and "alice", the result is "bob,t2". It then updates record and
	 * NPCSdkManager's record and saves the list under "sql_sdk_account".
	 */
	public void removeNormalAccount(String account) {
		StringBuffer sb = new StringBuffer();
		int index = 0;
		for (int i = 0; i < record.length; ) {
			if ((i + 1) >= record.length)
				break;
			String accountName = record[i++];
			String forgetTime = record[i++];
			if (accountName.equalsIgnoreCase(account))
				continue;
			if (index != 0) {
				sb.append(",");
			}
			sb.append(accountName + "," + forgetTime);
			index++;
		}
		record = sb.toString().split(",");
		NPCSdkManager.getInstance().accountRecord = sb.toString();
		NPCSdkManager.getInstance().saveFileRecord("sql_sdk_account", sb.toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.info(TAG, "check game alive");
		// Closes the login screen when the host activity is finishing, or destroyed on API 17 and
		// later, where isDestroyed exists.
		Activity game = (Activity) NPCSdkManager.getInstance().context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1&& game.isDestroyed()) {
			finish();
		}
		if (game.isFinishing()) {
			finish();
		}

	}

	public void showRecommendGuestLoginTip() {
	}


	/**
	 * Sends an "sdk" tracking event whose extra data is the pair "point" and the given point, with
	 * agent and channel taken from the shared args.
	 */
	public void setDataTrackingPoint(String point) {
		Map<String, Object> stack = NPCSdkManager.getInstance().stackMap;
		String[] common_args = (String[]) stack.get("args");
		Http_CA.initparams(common_args);// 请求json数据
		Object[] arg2 = new Object[2];
		arg2[0] = "point";
		arg2[1] = point;
		DataTracking.data_common(this, false, "sdk", Http_CA.params.get("agent"),
				Http_CA.params.get("channel"), NPCSdkManager.getInstance().getDeviceid(this), arg2);
	}
}
