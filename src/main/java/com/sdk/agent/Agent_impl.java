/*
 * Connects the game's platform bridge to several Android SDKs. Login, logout and pay calls from
 * the base class go to NPCSdkManager and a Google Play billing helper, and the registered
 * listeners answer by filling platform.result and setting the platform state. Named string actions
 * from the game come in through doAction and doAction_cover, which pass them to handlers for patch
 * download, Adjust tracking, Helpshift screens, trust lists and device data. Most handlers call
 * setStateDoing, do the work (often on another thread), then set a result and call setStateSuccess
 * or setStateFail. gameBaseDir is set only in onCreate and is read by the patch download path, and
 * loginRet is filled by the login listener and read by HttpLoginJL.
 */
package com.sdk.agent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.net.retrofit.DownLoadPatch;
import com.net.retrofit.DownloadListener;
import com.zenravio.sdk.caui.CAParam;
import com.zenravio.sdk.caui.Callback;
import com.zenravio.sdk.caui.FileRecord;
import com.zenravio.sdk.caui.HttpsHandler;
import com.zenravio.sdk.domain.LoginErrorMsg;
import com.zenravio.sdk.domain.LogincallBack;
import com.zenravio.sdk.domain.PaycallBack;
import com.zenravio.sdk.listener.OnLoginListener;
import com.zenravio.sdk.listener.OnLogoutListener;
import com.zenravio.sdk.listener.OnPayListener;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.MD5Util;
import com.zenravio.sdk.view.WebDialog;
import com.zenravio.utils.GlobalTrustedServer;
import com.sdk.PackInitializeConfig;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;

import gp.sea.utils.LogFileRecord;
import gp.sea.utils.SharedPreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;

import npc.oversea.sdk.MyApi;
import npc.oversea.sdk.MyFacebook;
import npc.oversea.sdk.MyGooglePlayV2;

import org.json.JSONException;
import org.json.JSONObject;

public class Agent_impl extends SdkInterface {

	/**
	 * Holds the user id from the last loginSuccess callback.
	 */
	public String accountName = null;
	/**
	 * "-1" means no login type is selected; logout resets it. onActivityResult sends results to
	 * the Facebook helper only when this equals LoginType_Facebook.
	 */
	public String loginType = "-1";
	/**
	 * Action name that doAction compares case-insensitively to start an advertising-id lookup.
	 */
	public String getGpID = "GetGpID";
	/**
	 * Gates the purchase log call for the "pp" channel in PayEndSuccess;
	 * changeFacebookOnpurchaseLog switches it.
	 */
	private boolean onlogFacebookOnpurchaseLog = true;
	public static final String LoginType_NPC = "1";
	public static final String LoginType_Facebook = "2";
	/**
	 * Package of the Play Store app, used so the market intent opens in the store and not in
	 * another handler.
	 */
	String googlePlay = "com.android.vending";
	private Object[] tradPlusAdData = null;
	public static final String GetUpdateDir = "GetUpdateDir";
	/**
	 * Filled by a background thread started in onCreate; stays null until that lookup finishes, or
	 * for good if it fails.
	 */
	public String gpid = null;
	public static final String ShowUrlView = "ShowUrlView";
	public static final String UserCenter = "UserCenter";
	public static final String CheckGoogleResource = "CheckGoogleResource";
	/*
	 * 游戏登出
	 * */
	OnLogoutListener logoutListener = new OnLogoutListener() {
		@Override
		public void logoutSuccess(int arg0, String arg1, String arg2) {
			LogUtil.info("SdkInvoker", "游戏登出");
			platform.restartGame();
		}

		@Override
		public void logoutError(int arg0, String arg1, String arg2) {

		}
	};

	/**
	 * Has two success paths: loginSuccess keeps the manager's stored token object, and
	 * onLoginSuccessSocket builds its own JSON around the user's token. Both fill platform.result
	 * before they signal success.
	 */
	OnLoginListener loginListener = new OnLoginListener() {

		@Override
		public void loginSuccess(LogincallBack arg0) {

			accountName = arg0.getUserId();
			// HttpLoginJL later reads the "token" field from this object to sign its request.
			loginRet = NPCSdkManager.getInstance().loginedUserData.token;
			platform.result = arg0.getArgsArr();
			LogUtil.info("SdkInvoker", "loginSuccess:" + Arrays.toString(arg0.getArgsArr()));
			MyApi._logger.onLogin();

			platform.setStateSuccess();
		}

		@Override
		public void loginError(LoginErrorMsg arg0) {
			platform.setStateFail();
		}

		@Override
		public void onLoginSuccessSocket(NPCUser arg0, Object data) {
			// A JSONException here only leaves fields out; success is still reported with whatever
			// JSON was built.
			JSONObject json = new JSONObject();
			try {
				arg0.getToken();
				json.put("token", arg0.getToken());
				json.put("tokenbase64", "");

			} catch (JSONException e) {

				e.printStackTrace();
			}

			loginRet = json;
			Log.i("SdkInvoker", "onLoginSuccessSocket");
			platform.result = new Object[] { json.toString() };
			platform.setStateSuccess();

			Log.i("SdkInvoker", "AdjustEvent jzzexd");
			// Internal keys always go through getReprotEventKey before they are tracked.
			String eventKey = getReprotEventKey("jzzexd");
			AdjustEvent _event = new AdjustEvent(eventKey);// g04jx5
			Adjust.trackEvent(_event);

			// The "createrole" preference, keyed by uid, makes registration report once per uid.
			// For uid 42 the first login finds null, saves "true" and reports; a later login finds
			// "true" and skips.
			String con = SharedPreferencesUtil.find(activity, "createrole", arg0.getUid());
			if (con == null) {
				SharedPreferencesUtil.save(activity, "createrole", arg0.getUid(), "true");
				MyApi._logger.onRegisterComplete("gf");
			}

		}

	};
	String gameBaseDir;
	public JSONObject loginRet = null;

	/**
	 * PayEnd signals success without looking at the callback's contents.
	 */
	OnPayListener payListener = new OnPayListener() {

		@Override
		public void PayEnd(PaycallBack arg0) {
			platform.setStateSuccess();
		}
	};

	/**
	 * Only the GetGpID action is handled here; any other action is ignored. The advertising-id
	 * call blocks and is not allowed on the main thread, so it runs on a new thread and sets
	 * success with a one-element result, or fail on any of the three exceptions.
	 */
	@Override
	public void doAction(String action, Object[] args) {

		if (action.equalsIgnoreCase(getGpID)) {
			platform.setStateDoing();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);

						String id = adInfo.getId();
						platform.result = new Object[] { id };
						platform.setStateSuccess();
						Log.d("SdkInvoker", "AdvertisingIdClient: " + id);
					} catch (IOException e) {
						Log.d("SdkInvoker", "AdvertisingIdClient: " + "IOException");
						platform.setStateFail();
						e.printStackTrace();
					} catch (GooglePlayServicesNotAvailableException e) {
						platform.setStateFail();
						Log.d("SdkInvoker", "AdvertisingIdClient: " + "GooglePlayServicesNotAvailableException");
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						platform.setStateFail();
						Log.d("SdkInvoker", "AdvertisingIdClient: " + "GooglePlayServicesRepairableException");
						e.printStackTrace();
					}
				}

			}).start();
		}
	}

	/**
	 * Returns true when it handled the action and false so the caller can try other handling.
	 * GetUpdateDir must match exactly; every other name is matched case-insensitively.
	 * GetPackageInfo is called with nulls, so the game's args are ignored.
	 */
	@Override
	public boolean doAction_cover(String action, Object[] args) {
		if (action.equals(GetUpdateDir)) {
			platform.setStateResult(new Object[] { GetUpdateDir(action, args) });
			platform.setStateSuccess();
			return true;
		} else if (action.equalsIgnoreCase(ShowUrlView)) {
			ShowUrlView(action, args);
			return true;
		} else if (action.equalsIgnoreCase(UserCenter)) {
			openUserCenter(action, args);
			return true;
		} else if (action.equalsIgnoreCase(CheckGoogleResource)) {
			onCheckGoogleResource(action, args);
			return true;
		} else if (action.equalsIgnoreCase("MicroOutUpdate")) {
			MicroOutUpdate(action, args);
			return true;
		} else if (action.equalsIgnoreCase("HttpLoginJL")) {
			HttpLoginJL(action, args);
			return true;
		} else if (action.equalsIgnoreCase("GetPackageInfo")) {
			GetPackageInfo(null, null);
			return true;
		} else if (action.equalsIgnoreCase("reportEvent")) {
			reportEvent(action, args);
			return true;
		} else if (action.equalsIgnoreCase("reportAdjustEvent")) {
			reportAdjustEvent(action, args);
			return true;
		} else if (action.equalsIgnoreCase("PayEndSuccess")) {
			PayEndSuccess(action, args);
			return true;
		} else if (action.equalsIgnoreCase("helpshift")) {
			helpshift(action, args);
			return true;
		} else if (action.equalsIgnoreCase("getLocate")) {
			getLocate(action, args);
			return true;
		} else if (action.equalsIgnoreCase("initGoogleProdcutItem")) {
			initGoogleProdcutItem(action, args);
			return true;
		} else if (action.equalsIgnoreCase("SetTrustServer")) {
			SetTrustServer(action, args);
			return true;
		} else if (action.equalsIgnoreCase("SetTrustDomain")) {
			SetTrustDomain(action, args);
			return true;
		} else if (action.equalsIgnoreCase("confirmUWSAd")) {
			confirmUWSAd(action, args);
			return true;
		} else if (action.equalsIgnoreCase("showTradPlusAd")) {
			showTradPlusAd(action, args);
			return true;
		} else if (action.equalsIgnoreCase("startThirdApp")) {
			startThirdApp(action, args);
			return true;
		} else if (action.equalsIgnoreCase("setGoogleNotifyUrl")) {
			setGoogleNotifyUrl(action, args);
			return true;
		} else if (action.equalsIgnoreCase("changeSp")) {
			changeSp(action, args);
			return true;
		} else if (action.equalsIgnoreCase("changeFacebookOnpurchaseLog")) {
			changeFacebookOnpurchaseLog(action, args);
			return true;
		}
		return false;
	}

	/**
	 * Null args turns the flag off. Otherwise args[0] must exist and be a String: only "true", in
	 * any case, turns it on, and any other text turns it off.
	 */
	private void changeFacebookOnpurchaseLog(String action, Object[] args) {
		if(args==null){
			onlogFacebookOnpurchaseLog = false;
			return;
		}
		String ac = (String) args[0];
		if("true".equalsIgnoreCase(ac)){
			onlogFacebookOnpurchaseLog = true;
		}else{
			onlogFacebookOnpurchaseLog = false;
		}
	}

	/**
	 * Needs at least three strings, as preference file, key and value; with fewer it does nothing.
	 */
	private void changeSp(String action, Object[] args) {
		if (args == null || args.length < 3) {
			return;
		}
		String sp = (String) args[0];
		String key = (String) args[1];
		String v = (String) args[2];
		SharedPreferencesUtil.save(activity, sp, key, v);
	}

	/**
	 * No args clears the notify URL and turns usePatch off; a first argument sets the URL and
	 * turns usePatch on.
	 */
	private void setGoogleNotifyUrl(String action, Object[] args) {
		if (args == null || args.length == 0) {
			MyGooglePlayV2.notifyUrl = null;
			MyGooglePlayV2.usePatch = false;
			return;
		}
		String notifyUrl = (String) args[0];
		MyGooglePlayV2.notifyUrl = notifyUrl;
		MyGooglePlayV2.usePatch = true;
	}

	/**
	 * Reads package, class and message from indices 0 to 2, so all three must exist; a null
	 * element becomes the text "null". If the package is not installed, the Play Store page for it
	 * opens instead and no activity is launched.
	 */
	private void startThirdApp(String action, Object[] args) {

		String packName = "" + args[0];
		String clsName = "" + args[1];
		String message = "" + args[2];
		boolean rt = checkApkExist(activity, packName);
		if (!rt) {
			transferToGooglePlay(activity, packName);
			return;
		}
		Intent intent = new Intent();
		intent.setClassName(packName, clsName);
		intent.putExtra("extra", message);
		activity.startActivity(intent);
	}

	/**
	 * Any failure to start the store, such as no store app being present, shows the exception text
	 * in a toast instead of throwing.
	 */
	public void transferToGooglePlay(Context context, String packageName) {
		try {
			Uri uri = Uri.parse("market://details?id=" + packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setPackage(googlePlay);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Null or empty names give false without a lookup; otherwise presence is judged by whether
	 * getApplicationInfo throws NameNotFoundException.
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName))
			return false;
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * No args sets the trusted domain map to null; otherwise each argument, turned into text, is
	 * added in order. onCreate calls this with nulls.
	 */
	private void SetTrustDomain(String action, Object[] args) {
		if (args == null || args.length <= 0) {
			GlobalTrustedServer.getInstance().doMainMap = null;
		} else {
			for (int i = 0; i < args.length; i++) {
				String item = "" + args[i];
				GlobalTrustedServer.getInstance().addNewDoMain(item);
			}
		}
	}

	/**
	 * Same rules as SetTrustDomain, applied to the trusted server map.
	 */
	private void SetTrustServer(String action, Object[] args) {
		if (args == null || args.length <= 0) {
			GlobalTrustedServer.getInstance().map = null;
		} else {
			for (int i = 0; i < args.length; i++) {
				String item = "" + args[i];
				GlobalTrustedServer.getInstance().addNew(item);
			}
		}
	}

	/**
	 * The second argument is tracked as given and, unlike in reportEvent, is not passed through
	 * getReprotEventKey.
	 */
	private void reportAdjustEvent(String action, Object[] args) {
		String eventType = "" + args[0];
		String eventKey = "" + args[1];
		AdjustEvent _event = new AdjustEvent(eventKey);
		Adjust.trackEvent(_event);

	}

	/**
	 * The product items must be registered with the billing helper before the SKU query starts,
	 * which is why the query comes second.
	 */
	private void initGoogleProdcutItem(String action, Object[] args) {
		MyGooglePlayV2.getInstance().initGoogleProdcutItem(args);
		MyGooglePlayV2.InAppPay.getInstance().initQuerySkuData(null);
	}

	/**
	 * From API 24 the first entry of the default LocaleList is used. Only the language code is
	 * returned, so en_US gives "en".
	 */
	private void getLocate(String action, Object[] args) {
		platform.setStateDoing();
		Locale locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = LocaleList.getDefault().get(0);
		} else {
			locale = Locale.getDefault();
		}

		platform.result = new Object[] { "" + locale.getLanguage() };
		platform.setStateSuccess();
		return;
	}

	/**
	 * args[0] picks the conversation screen or the FAQs, and other values do nothing. FAQs with
	 * extra args need indices 1 to 7: server id, server name, player id, player name, dupid, level
	 * and vip, with an optional agent at index 8.
	 */
	private void helpshift(String action, Object[] args) {
		String t = "" + args[0];
		if ("conversation".equalsIgnoreCase(t)) {
			Support.showConversation(activity);
		} else if ("FAQs".equalsIgnoreCase(t)) {

			if (args.length <= 1) {
				Support.showFAQs(activity);
			} else {
				String serverid = "" + args[1];
				String servername = "" + args[2];

				String playerid = "" + args[3];
				String playername = "" + args[4];
				String level = "" + args[6];
				String vip = "" + args[7];
				String agent = null;
				// When an agent is given, player id 7 with agent "x" becomes "roleid:7 macx". That
				// text is then both the Helpshift user id and the roleid metadata.
				if (args.length > 8) {
					try {
						agent = (String) args[8];
						playerid = "roleid:" + playerid + " mac" + agent;
					} catch (Exception e) {
					}
				}
				String dupid = "" + args[5];
				String app = "feedback";
				// vip must parse as an int or this throws. For vip "3" the tags are feedback, paid
				// user and vip3; for "0" they are feedback, unpaid user and vip0.
				String vipTag = Integer.parseInt(vip) > 0 ? "paid user" : "unpaid user";
				String vipLeveTag = "vip" + vip;
				String[] tag = { app, vipTag, vipLeveTag };

				HelpshiftUser user = new HelpshiftUser.Builder(playerid, "").setName(playername).build();
				Core.login(user);

				HashMap<String, Object> metadata = new HashMap<String, Object>();
				metadata.put("serverid", serverid);
				metadata.put("servername", servername);
				metadata.put("roleid", playerid);
				metadata.put("rolename", playername);
				metadata.put("dupid", dupid);
				metadata.put("level", level);
				metadata.put("vip", vip);

				Metadata meta = new Metadata(metadata, tag);
				ApiConfig config = new ApiConfig.Builder().setCustomMetadata(meta).build();
				Support.showFAQs(activity, config);
			}
		}
	}

	/**
	 * Reads args as order id, channel and money in cents. Only "Google" and "pp" choose an event
	 * key, and any other channel returns with nothing tracked.
	 */
	private void PayEndSuccess(String action, Object[] args) {
		String orderId = "" + args[0];
		String channel = "" + args[1];
		String money = "" + args[2];
		String eventKey = null;
		if ("Google".equalsIgnoreCase(channel)) {
			eventKey = "lx9ecf";
		} else if ("pp".equalsIgnoreCase(channel)) {
			try {
				// A parse error in this purchase log is swallowed. The revenue parse further down
				// is outside any try, so a non-numeric money value throws there.
				if(onlogFacebookOnpurchaseLog){
					MyApi._logger.onPurchased(Float.parseFloat(money) / 100f);	
				}
			} catch (Exception p) {

			}
			eventKey = "xuds8q";
		}
		if (eventKey == null) {
			return;
		}
		Log.i("SdkInvoker", "PayEndSuccess:" + Arrays.toString(args) + " eventKey:" + eventKey);

		eventKey = getReprotEventKey(eventKey);
		AdjustEvent _event = new AdjustEvent(eventKey);
		// Revenue is reported in USD as cents divided by 100, so "499" becomes 4.99.
		_event.setRevenue(Float.parseFloat(money) / 100f, "USD");
		_event.setOrderId(orderId);
		Adjust.trackEvent(_event);

		// The "b1" key in the "PayEndSuccess" preferences marks that the first-payment event was
		// sent, so it is tracked only once per install's stored preferences.
		String con = SharedPreferencesUtil.find(activity, "PayEndSuccess", "b1");
		if (con == null) {
			eventKey = "5oijg8";

			AdjustEvent event = new AdjustEvent(getReprotEventKey(eventKey));
			Adjust.trackEvent(event);
			SharedPreferencesUtil.save(activity, "PayEndSuccess", "b1", "pay");
		}
	}

	/**
	 * Type "6000037" tracks a fixed mapped key and ignores args[1]. Other types track args[1]
	 * through the mapping unless it is blank. Any exception, including too few args, is caught and
	 * printed.
	 */
	private void reportEvent(String action, Object[] args) {
		try {
			String eventtype = "" + args[0];
			String eventKey = "" + args[1];

			if ("6000037".equalsIgnoreCase(eventtype)) {
				eventKey = "acnrd0";
				eventKey = getReprotEventKey(eventKey);
				AdjustEvent _event = new AdjustEvent(eventKey);
				Adjust.trackEvent(_event);

			} else {
				if (!"".equalsIgnoreCase(eventKey.trim())) {
					eventKey = getReprotEventKey(eventKey);
					AdjustEvent _event = new AdjustEvent(eventKey);
					Adjust.trackEvent(_event);
				}
			}
			// For type "6000018" a level-up is also logged, with the parsed event type passed as
			// the argument.
			if ("6000018".equalsIgnoreCase(eventtype)) {
				MyApi._logger.onLevelUp(Integer.parseInt(eventtype));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Maps internal event keys to the keys that are reported. Unknown keys come back unchanged, so
	 * a caller can pass a key that is already final.
	 */
	private String getReprotEventKey(String eventKey) {
		switch (eventKey) {
		case "jzzexd":
			eventKey = "g04jx5";
			break;
		case "lx9ecf":
			eventKey = "rl4wnf";
			break;
		case "wtiuzf":
			eventKey = "2v5arw";
			break;
		case "xuds8q":
			eventKey = "17jmj2";
			break;
		case "sapgfy":
			eventKey = "x0fa04";
			break;

		case "6zzn7z":
			eventKey = "nn1ldq";
			break;
		case "bxiy6c":
			eventKey = "nj1ifi";
			break;
		case "ygbr5b":
			eventKey = "y9hem";
			break;
		case "b9msgz":
			eventKey = "12l789";
			break;
		case "m0z2p7":
			eventKey = "87y045";
			break;
		case "7ldp75":
			eventKey = "3rza3j";
			break;
		case "41cta2":
			eventKey = "kstqko";
			break;
		case "kqm0zl":
			eventKey = "3su2ie";
			break;
		case "kknh1z":
			eventKey = "nor1jx";
			break;
		case "mwit4o":
			eventKey = "mg3oes";
			break;
		case "r5isql":
			eventKey = "ltuk0n";
			break;
		case "ndd7o9":
			eventKey = "ehwzfh";
			break;
		case "5oijg8":
			eventKey = "3ugn9p";
			break;
		case "ojrp9f":
			eventKey = "qslpde";
			break;
		case "vlmzwi":
			eventKey = "zb17yf";
			break;
		case "1msntk":
			eventKey = "fsyu16";
			break;
		case "j5gx3h":
			eventKey = "9f8gug";
			break;
		case "3sk7pa":
			eventKey = "kkub41";
			break;
		case "3xwj0c":
			eventKey = "1tgy2f";
			break;
		case "1zsw65":
			eventKey = "8d32aa";
			break;
		case "abmtte":
			eventKey = "wjtwwz";
			break;
		default:
			break;
		}
		return eventKey;
	}

	/**
	 * Runs on the calling thread. The result order is package name, "1", "1.0", the WifiInfo text,
	 * the SSID, platform.agent and platform.channel.
	 */
	private void GetPackageInfo(String action, Object[] args) {

		platform.setStateDoing();

		WifiManager wifi_service = (WifiManager) activity.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi_service.getConnectionInfo();
		Log.d("wifiInfo", wifiInfo.toString());
		Log.d("SSID", wifiInfo.getSSID());
		platform.result = new Object[] { activity.getPackageName(), 1 + "", "1.0", "" + wifiInfo.toString(),
				"" + wifiInfo.getSSID(), platform.agent, platform.channel };
		platform.setStateSuccess();
	}

	/**
	 * Runs on the sys thread and reads url, signing key and server version from args 0 to 2.
	 */
	private void HttpLoginJL(String action, final Object[] args) {
		platform.setStateDoing();

		this.runInSysThread(new Runnable() {
			@Override
			public void run() {
				String url = (String) args[0];
				String csignKey = (String) args[1];
				String serverVer = (String) args[2];
				String postData = "";
				String token = "";
				try {
					// Needs loginRet, which each login sets. Before any login, the request fails
					// without posting.
					if (loginRet == null || loginRet.getString("token") == null) {
						platform.setStateFail();
						return;
					}
					// getString throws JSONException when "token" is missing, and that lands in
					// the catch below as a failure.
					token = loginRet.getString("token");
				} catch (Exception e) {
					e.printStackTrace();
					platform.setStateFail();
					return;
				}
				// The signature is the MD5 of the raw token followed by the key, while the token
				// itself is sent Base64-encoded without line breaks.
				String csign = MD5Util.MD5(token + csignKey);
				postData = String.format("token=%s&csign=%s&v=%s",
						Base64.encodeToString(token.getBytes(), Base64.NO_WRAP), csign, serverVer);

				Log.i("SdkInvoker", "postData: v=" + serverVer);

				// 10000 is passed as the timeout. A null response is a failure; otherwise the raw
				// response text is the single result.
				String result = HttpsHandler.post(url, postData, 10000);
				Log.i("SdkInvoker", "post ret:" + result);
				if (result == null) {
					platform.setStateFail();
					return;
				} else {
					platform.setStateResult(new Object[] { result });
					platform.setStateSuccess();
					return;
				}
			}
		});
	}

	/**
	 * Writes the bundle id and channel into config as agent and channel, appends the platform's
	 * global vars, then returns config as an array.
	 */
	@Override
	public String[] getGlobalVarStr(PackInitializeConfig config, String bundleID, String channel) {

		Log.i("SdkInvoker", "getGlobalVarStr:");
		config.setAgent(bundleID);
		config.setChannel(channel);
		String[] agrs = platform.getGlobalvar();
		Log.i("SdkInvoker", "addGlobalVars:" + Arrays.toString(agrs));

		config.addArgsFromArray(agrs);

		return config.toArray();
	}

	/**
	 * Starts analytics, fetches the advertising id in the background into gpid, sets the
	 * directories, then starts NPCSdkManager and clears both trust lists.
	 */
	@Override
	public void onCreate() {

		MyApi.init(activity);

		MyApi._logger.onStartApp();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
					gpid = adInfo.getId();
					Log.d("SdkInvoker", "AdvertisingIdClient: " + gpid);
				} catch (IOException e) {
					Log.d("SdkInvoker", "AdvertisingIdClient: " + "IOException");
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					Log.d("SdkInvoker", "AdvertisingIdClient: " + "GooglePlayServicesNotAvailableException");
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					Log.d("SdkInvoker", "AdvertisingIdClient: " + "GooglePlayServicesRepairableException");
					e.printStackTrace();
				}
			}

		}).start();

		// Needs a string resource named app_name_en; if it is missing, getIdentifier returns 0 and
		// getString throws.
		String namePinYin = activity
				.getString(activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName()));

		// Apps targeting below API 23 keep patches under the external storage root; newer targets
		// use the app-specific external files directory of that name.
		if (this.activity.getApplicationInfo().targetSdkVersion < 23) {
			gameBaseDir = Environment.getExternalStorageDirectory() + "/" + namePinYin + "/";
		} else {
			File dir = activity.getExternalFilesDir(namePinYin);
			gameBaseDir = dir.getAbsolutePath() + "/";
		}

		String nameCN = activity
				.getString(activity.getResources().getIdentifier("app_name_cn", "string", activity.getPackageName()));

		// Record directories always sit under the external storage root, whatever the target SDK
		// is, nested as English name then Chinese name.
		String externalBaseDir = Environment.getExternalStorageDirectory() + "/" + namePinYin + "/";
		String recordBaseDir = externalBaseDir + nameCN + "/";
		FileRecord.recordBaseDir = recordBaseDir;
		LogFileRecord.recordBaseDir = recordBaseDir;

		NPCSdkManager.getInstance().onCreate(activity);
		// Clearing the lists here means only entries set later through SetTrustServer and
		// SetTrustDomain are in effect.
		SetTrustServer(null, null);
		SetTrustDomain(null, null);

	}

	@Override
	public void onRegister(NPCRoleInfo param) {
		super.onRegister(param);

		MyApi._logger.onRegisterComplete("gf");
	}

	@Override
	public void onLevelUP(NPCRoleInfo param) {
		super.onLevelUP(param);
	}

	/**
	 * Tracks the create-role event through the mapped key after the base class handles the role
	 * data.
	 */
	@Override
	public void onCreateRole(NPCRoleInfo param) {
		Object[] cargs = platform.curArgs;
		super.onCreateRole(param);

		MyApi._logger.onCreateRole();

		Log.i("SdkInvoker", "AdjustEvent kknh1z");
		String eventKey = getReprotEventKey("kknh1z");
		AdjustEvent _event = new AdjustEvent(eventKey);
		Adjust.trackEvent(_event);

	}

	/**
	 * Listeners are registered before initialize so that login, logout and pay callbacks reach
	 * this class. The init callback always reports code 0, whatever it receives.
	 */
	@Override
	public void Initialize(boolean develop, boolean debug, final NPCInitSDKListener InitSDKListener) {
		NPCSdkManager.getInstance().addLoginListener(loginListener);
		NPCSdkManager.getInstance().addLogoutListener(logoutListener);
		NPCSdkManager.getInstance().addPayListener(payListener);
		Log.i("SdkInvoker", "初始化");
		NPCSdkManager.getInstance().initialize(activity, new Callback() {
			@Override
			public void operate(String arg0, Object[] arg1) {
				InitSDKListener.onInitFinish(0, null);
			}
		});
	}

	@Override
	public void reInitialize() {
	}

	private void check_obb() {

	}

	private void onCheckGoogleResource(String action, Object[] args) {
		Log.i("SdkInvoker", "检查资源");

	}

	/**
	 * Builds the login parameters from platform.curArgs plus the device id. The state stays doing
	 * until loginListener sets success or fail.
	 */
	@Override
	public void login() {
		Object[] args = platform.curArgs;
		Log.i("SdkInvoker", "login args:" + args.toString());
		platform.setStateDoing();
		CAParam param = new CAParam();
		param.initParams(args);
		String deviceid = NPCSdkManager.getInstance().getDeviceid(activity);
		param.setDeviceid(deviceid);
		NPCSdkManager.getInstance().login(activity, param);
	}

	@Override
	public void logout() {
		MyFacebook.logoutFacebook(activity);
		loginType = "-1";
		// ends the SDK's session; its logout listener restarts the game, so Platform's does not
		NPCSdkManager.getInstance().logout();
		userListener.onLogout(null);

	}

	/**
	 * 打开用户中心
	 */
	public void openUserCenter(String action, Object[] args) {
		final String value = (String) args[0];

		this.runInThread(new Runnable() {
			@Override
			public void run() {
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("SdkInvoker", "onResume game");

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("SdkInvoker", "onPause game");
	}

	/**
	 * Delegates to the SDK manager; the exit listener passed in is not called here.
	 */
	@Override
	public void exit(NPCExitListener arg0) {
		NPCSdkManager.getInstance().exit(activity);
	}

	/**
	 * Needs more than 15 args, otherwise it returns without calling the listener. Money comes from
	 * index 7 in cents, the SKU from index 15, and ext joins indices 11, 12, agent, channel and
	 * index 6: "s1", "r9", "a", "c", "o5" give "s1_r9_a_c_o5".
	 */
	@Override
	public void pay(NPCPayInfo arg0, final NPCPayResultListener arg1) {
		Object[] args = platform.curArgs;
		if (args.length <= 15) {
			return;
		}
		final String money = "" + args[7];
		final String ext = "" + args[11] + "_" + "" + args[12] + "_" + platform.agent + "_" + platform.channel
				+ "_" + args[6];
		String skuid = "" + args[15];
		LogUtil.info("SdkInvoker", "pay :  skuid=" + skuid + "  extraData=" + ext);
		MyGooglePlayV2.pay(activity, skuid, ext, new MyApi.PayResultHandler() {
			@Override
			public void suceed(String arg0) {
				MyApi._logger.onPurchased(Float.parseFloat(money) / 100f);

				Log.i("SdkInvoker", "googleplay_pay suceed : " + arg0);
				// Result code 0 reports success and 1 reports failure to the listener.
				arg1.onPayResult(0, "");
			}

			@Override
			public void error(String arg0) {
				Log.i("SdkInvoker", "googleplay_pay error : " + arg0);
				arg1.onPayResult(1, "");
			}
		});
	}

	/**
	 * Login results go to either Facebook or the SDK manager depending on loginType, while the
	 * billing helper always receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (LoginType_Facebook.equalsIgnoreCase(loginType)) {
			MyFacebook.onActivityResult(activity, requestCode, resultCode, data);
		} else {
			NPCSdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}

		MyGooglePlayV2.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		MyGooglePlayV2.onDestory(activity);
		Core.logout();
	}

	/**
	 * Always returns the external storage root, the English app name, then "update". For targets
	 * at API 23 or above this differs from gameBaseDir.
	 */
	public String GetUpdateDir(String action, Object[] args) {

		String namePinYin = activity
				.getString(activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName()));
		System.err.println("name : " + namePinYin);
		return Environment.getExternalStorageDirectory() + "/" + namePinYin + "/" + "update";
	}

	/**
	 * Dialog size settings are set before the dialog is built, and the dialog is shown on the main
	 * looper because UI work must run there.
	 */
	private void ShowUrlView(String action, final Object[] args) {
		final String url = (String) args[0];
		WebDialog.setDimensions0(new Object[] { url, "10", "10", "true" });
		Handler handler = new Handler(activity.getMainLooper());

		handler.post(new Runnable() {
			public void run() {
				Log.i("SdkInvoker", url);
				new WebDialog(activity, url).show();
			}
		});
	}

	/**
	 * Created once, on the first MicroOutUpdate, with that call's base path; later calls reuse it
	 * even if they pass another base path.
	 */
	DownLoadPatch downLoadPatch = null;
	/**
	 * Holds patch URLs that are still waiting; they are downloaded one at a time.
	 */
	Queue<String> downPatchQueue = new ArrayDeque<>();
	/**
	 * Becomes true once any download in the current run starts, and is returned as the run's
	 * result.
	 */
	boolean needRestart = false;

	private void MicroOutUpdate(String action, final Object[] args) {
		// the last argument is the base path, the rest are patch urls
		if (downLoadPatch == null) {
			// For args ["res/a.zip", "ui/b.zip", "/data/x"] the base is "/data/x/" and two URLs
			// are queued.
			String basePath = "" + args[args.length - 1];
			basePath = basePath + "/";

			downLoadPatch = new DownLoadPatch(basePath);
		}

		needRestart = false;
		platform.setStateDoing();

		// Drops URLs left from an earlier run that failed.
		downPatchQueue.clear();
		String url = null;
		for (int i = 0; i < args.length - 1; i++) {
			url = (String) args[i];
			downPatchQueue.add(url);
		}
		downloadPatchQueue();

	}

	/**
	 * Downloads one URL per call; onFinish calls it again for the next one. The directory is the
	 * URL up to its last slash, so "res/ui/x.zip" goes to gameBaseDir + "res/ui". A URL with no
	 * slash makes substring throw.
	 */
	private void downloadPatchQueue() {
		int s = downPatchQueue.size();
		String url = null;
		if (s > 0) {
			url = downPatchQueue.poll();
			String dia = url.substring(0, url.lastIndexOf("/"));
			if (!isInsideGameBaseDir(gameBaseDir + dia)) {
				Log.i("SdkInvoker", "patch dir outside base dir: " + dia);
				platform.setStateFail();
				return;
			}
			downLoadPatch.downloadFile(url, gameBaseDir + dia, downloadListener);
		} else {
			// When the queue is empty the result is needRestart as text, so a run with no URLs
			// reports "false".
			platform.result = new Object[] { "" + needRestart };
			platform.setStateSuccess();
			Log.i("SdkInvoker", "AdjustEvent sapgfy");
			String eventKey = getReprotEventKey("sapgfy");
			AdjustEvent _event = new AdjustEvent(eventKey);
			Adjust.trackEvent(_event);

		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The base itself or
	 * anything below it passes. Adding the separator stops "/game2" from matching base "/game". An
	 * IOException counts as outside.
	 */
	private boolean isInsideGameBaseDir(String path) {
		try {
			String base = new File(gameBaseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * onStart marks that a restart is needed, onFinish queues the next download on the sys thread,
	 * and onFailure fails the whole run and leaves the rest of the queue for the next
	 * MicroOutUpdate to clear.
	 */
	DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onStart() {
			Log.i("SdkInvoker", "onStart");
			needRestart = true;
		}

		@Override
		public void onFinish(String file) {
			Log.i("SdkInvoker", "onFinish:" + file);
			runInSysThread(new Runnable() {
				@Override
				public void run() {
					downloadPatchQueue();
				}
			});

		}

		@Override
		public void onProgress(long progress, long total) {
		}

		@Override
		public void onFailure() {
			Log.i("SdkInvoker", "onFailure");
			platform.setStateFail();
		}
	};

	private void confirmUWSAd(String action, Object[] args) {
	}

	private void showTradPlusAd(String action, Object[] args) {
	}



}
