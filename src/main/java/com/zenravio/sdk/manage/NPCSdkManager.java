/*
 * A singleton that starts the game's login and pay screens and stores what they send back. login
 * and startPay start LoginActivity and PayActivity for a result, and the game must pass its
 * onActivityResult here. That method parses the login reply, fills loginedUserData, saves the
 * account into comma-joined records through FileRecord, shows the floating button and then
 * notifies a copy of each listener list. onCreate sets FileRecord's base directory when none is
 * set yet.
 */
package com.zenravio.sdk.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCUser;
import com.zenravio.sdk.caui.CAParam;
import com.zenravio.sdk.caui.Callback;
import com.zenravio.sdk.caui.FileRecord;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.domain.LoginErrorMsg;
import com.zenravio.sdk.floatset.bisTrue;
import com.zenravio.sdk.domain.LogincallBack;
import com.zenravio.sdk.domain.PaycallBack;
import com.zenravio.sdk.listener.OnLoginListener;
import com.zenravio.sdk.listener.OnLogoutListener;
import com.zenravio.sdk.listener.OnPayListener;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.ui.PayActivity;
import com.zenravio.sdk.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The house login SDK: opens LoginActivity and PayActivity from the game activity, keeps the
 * logged-in user and the saved accounts, shows the floating button once logged in, and tells the
 * listeners what came back.
 */
public class NPCSdkManager {
	/**
	 * These request codes let onActivityResult tell a pay result apart from a login result.
	 */
	public static final int REQUEST_LOGIN = 1001;
	public static final int REQUEST_PAY = 1002;
	/**
	 * This record name is passed with sdkAccDir to FileRecord.loadRecord before every read or
	 * write.
	 */
	public static final String RECORD_FILE = "account";

	private static NPCSdkManager instance;
	/** Set when the floating button uses its own icon. */
	public static boolean b = false;

	/**
	 * Holds the activity last passed to onCreate, initialize or login; the floating button is
	 * shown against this context.
	 */
	public Context context;
	public String sdkAccDir = "sdk";
	/**
	 * A cached copy of the saved normal accounts as name,password,name,password; onCreate and
	 * addAccountRecord refresh it.
	 */
	public String accountRecord;
	public Map<String, Object> stackMap = new HashMap<String, Object>();
	public LoginedUserData loginedUserData = new LoginedUserData();
	/**
	 * -100 means nothing is saved, so resetRequestedOrientation does nothing until
	 * saveRequestedOrientation has run.
	 */
	int savedOrientation = -100;

	/**
	 * Every notification loops over a copy of its list, so a callback that adds a listener does
	 * not break the loop.
	 */
	final List<OnLoginListener> loginListeners = new ArrayList<OnLoginListener>();
	final List<OnLogoutListener> logoutListeners = new ArrayList<OnLogoutListener>();
	final List<OnPayListener> payListeners = new ArrayList<OnPayListener>();

	/**
	 * The logged-in user; all three fields are null before any login and after logout, and an HTTP
	 * login leaves extra null.
	 */
	public static class LoginedUserData {
		/** {third-party or guest, user name, password, type, [nick or phone]} */
		public Object[] user;
		public JSONObject token;
		public JSONObject extra;

		public void clear() {
			user = null;
			token = null;
			extra = null;
		}
	}

	/**
	 * Synchronized so that two threads cannot each create their own instance.
	 */
	public static synchronized NPCSdkManager getInstance() {
		if (instance == null) {
			instance = new NPCSdkManager();
		}
		return instance;
	}

	public void onCreate(Activity activity) {
		context = activity;
		// Only the first onCreate builds the base directory from the external storage root plus
		// the app_name_en string; getIdentifier gives 0 when that string is missing, and
		// getString(0) then throws.
		if (FileRecord.recordBaseDir == null) {
			String app = activity.getString(
					activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName()));
			FileRecord.recordBaseDir = Environment.getExternalStorageDirectory() + "/" + app + "/";
		}
		// The account list is read again on every onCreate.
		accountRecord = findFileRecord("sql_sdk_account");
	}

	public void initialize(Activity activity, Callback callback) {
		context = activity;
		if (callback != null) {
			callback.operate("0", null);
		}
	}

	public void addLoginListener(OnLoginListener l) {
		// A listener already in the list is not added a second time; the same holds for the logout
		// and pay lists.
		if (!loginListeners.contains(l)) {
			loginListeners.add(l);
		}
	}

	public void addLogoutListener(OnLogoutListener l) {
		if (!logoutListeners.contains(l)) {
			logoutListeners.add(l);
		}
	}

	public void addPayListener(OnPayListener l) {
		if (!payListeners.contains(l)) {
			payListeners.add(l);
		}
	}

	/** Opens the login screen with the saved accounts. */
	public void login(Activity activity, CAParam param) {
		context = activity;
		String record = findFileRecord("sql_sdk_account");
		Intent intent = new Intent(activity, LoginActivity.class);
		// An empty account record is sent as the text "null", while the other records are sent as
		// "" when absent.
		intent.putExtra("record", record.length() == 0 ? "null" : record);
		intent.putExtra("guestRecord", findFileRecord("sql_sdk_guest"));
		intent.putExtra("passportRecord", findFileRecord("sql_sdk_passport"));
		intent.putExtra("verifyRcode", findFileRecord("sql_sdk_verifyloginaccount"));
		intent.putExtra("args", param.getParamArr());
		// isFirstLogin is true when no user is held, that is before any login or after logout.
		intent.putExtra("isFirstLogin", loginedUserData.user == null);
		intent.putExtra("preLoginType", findFileRecord("sql_sdk_logintype"));
		activity.startActivityForResult(intent, REQUEST_LOGIN);
	}

	/**
	 * Opens the pay screen with the order's 18 fields (appid ... order, money in yuan); a game type
	 * whose pay info parses none of them hands its own arguments, in that order. The pay listeners
	 * hear when the screen closes.
	 */
	public void startPay(Activity activity, NPCPayInfo info) {
		// A null appid selects the args form. The array travels as one Serializable extra without
		// keys, so the order of its fields is the whole contract with the pay screen.
		Object[] p = info.getAppid() == null ? info.getArgs()
				: new Object[] { info.getAppid(), info.getVersion(), info.getModel(), info.getServerid(),
						info.getJiaosePK(), info.getJiaoseName(), info.getTitle(), info.getProductid(), info.getAgent(),
						info.getChannel(), info.getOs(), info.getMoney(), info.getBasePrice(), info.getNum(),
						info.getAppkey(), info.getExt(), info.getExtra(), info.getOrder() };
		Intent intent = new Intent(activity, PayActivity.class);
		intent.putExtra("payParams", p);
		activity.startActivityForResult(intent, REQUEST_PAY);
	}

	public void exit(final Activity activity) {
		// Confirming finishes the game activity; cancelling does nothing and leaves it open.
		new ConfirmDialog(activity, "确定退出游戏吗？", "退出", "取消", new ConfirmDialog.Callback() {
			public void exitListen() {
				activity.finish();
			}

			public void cannelListen() {
			}
		}).show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every pay result, whatever its code, goes to the pay listeners with a null message, and
		// handling stops here.
		if (requestCode == REQUEST_PAY) {
			for (OnPayListener l : new ArrayList<OnPayListener>(payListeners)) {
				l.PayEnd(new PaycallBack(resultCode, null));
			}
			return;
		}
		try {
			// Login result codes are checked before the request code, so LOGIN_SUCCESS or
			// LOGIN_SUCCESS_SOCKET is handled even under another request code. Any other code on
			// REQUEST_LOGIN reaches listeners as "cancel" with that code, and any other code on
			// other requests is ignored.
			if (resultCode == LoginActivity.LOGIN_SUCCESS) {
				onHttpLogin(data.getStringExtra("result"));
			} else if (resultCode == LoginActivity.LOGIN_SUCCESS_SOCKET) {
				onSocketLogin(data.getStringExtra("token"), data.getStringExtra("extra"),
						(Object[]) data.getSerializableExtra("user"));
			} else if (requestCode == REQUEST_LOGIN) {
				for (OnLoginListener l : new ArrayList<OnLoginListener>(loginListeners)) {
					l.loginError(new LoginErrorMsg(resultCode, "cancel"));
				}
			}
		} catch (Exception e) {
			// A failure while parsing or saving the login, such as a null result intent, becomes
			// loginError with code -1 and the exception's text.
			e.printStackTrace();
			for (OnLoginListener l : new ArrayList<OnLoginListener>(loginListeners)) {
				l.loginError(new LoginErrorMsg(-1, String.valueOf(e)));
			}
		}
	}

	/** "k,v,k,v" from the account centre's HTTP login. */
	void onHttpLogin(String result) throws Exception {
		// Example: "username,u1,password,p1,authtoken,t" gives user u1, password p1 and token
		// {"token":"t"}. A value containing a comma shifts every later pair, and an odd last item
		// is dropped.
		String[] kv = result.split(",");
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		String username = map.get("username");
		String password = map.get("password");
		// the account centre's logins are a phone registration or a guest
		boolean guest = !"mobile".equals(Http_CA.LoginType);
		// LoginType is read once and reset, so the next login counts as a guest unless it is set
		// to "mobile" again.
		Http_CA.LoginType = null;
		loginedUserData.clear();
		loginedUserData.token = new JSONObject().put("token", map.get("authtoken"));
		// Here user[0] is a Boolean, while on the socket path the caller supplies the whole array.
		loginedUserData.user = new Object[] { guest, username, password, guest ? "isGuest" : "normal" };
		if (guest) {
			// A guest keeps only its latest name,password pair; a phone account goes to the front
			// of the account list and of the passport list, with its user name also used as the
			// openId.
			saveFileRecord("sql_sdk_guest", username + "," + password);
		} else {
			addAccountRecord(username, password);
			savePassportRecord(new String[] { "normal", username, username, password });
		}
		// user[3] is "isGuest" or "normal", and it is saved as the preLoginType for the next login
		// screen.
		saveFileRecord("sql_sdk_logintype", (String) loginedUserData.user[3]);
		bisTrue.getInstance(context).show();
		for (OnLoginListener l : new ArrayList<OnLoginListener>(loginListeners)) {
			// Each listener gets the raw split array, so argsArr holds every key and value.
			l.loginSuccess(new LogincallBack(username, kv));
		}
	}

	void onSocketLogin(String tokens, String extra, Object[] user) throws Exception {
		// Only the first token object is used; an empty or malformed array throws, and
		// onActivityResult turns that into loginError.
		JSONObject token = new JSONArray(tokens).getJSONObject(0);
		loginedUserData.token = token;
		try {
			// Text that does not parse as a JSON object is wrapped under the key "extra".
			loginedUserData.extra = new JSONObject(extra);
		} catch (Exception e) {
			loginedUserData.extra = new JSONObject().put("extra", extra);
		}
		loginedUserData.user = user;
		// user[3] is the login type; with no user array no account is saved and the type stays
		// null.
		String type = user == null ? null : (String) user[3];
		if ("normal".equals(type)) {
			addAccountRecord((String) user[1], (String) user[2]);
			savePassportRecord(new String[] { type, (String) user[1], (String) user[1], (String) user[2] });
		} else if ("isVerifyLogin".equals(type) && user.length > 4) {
			saveFileRecord("sql_sdk_verifyloginaccount", user[1] + "," + user[2] + "," + user[4]);
		} else if ("isGuest".equals(type)) {
			// A guest socket login saves "name," with the password slot left empty.
			saveFileRecord("sql_sdk_guest", user[1] + ",");
		}
		if (type != null) {
			saveFileRecord("sql_sdk_logintype", type);
		}
		// uid and token come from the first token object, and optString gives "" for a missing
		// key; extra is the raw text, not the parsed object.
		NPCUser npcUser = new NPCUser(token.optString("uid"), token.optString("token"), extra, type);
		npcUser.setAllParams(NPCUser.jsonToArr(token));
		bisTrue.getInstance(context).show();
		for (OnLoginListener l : new ArrayList<OnLoginListener>(loginListeners)) {
			// Listeners receive the whole tokens array text, not just the first object.
			l.onLoginSuccessSocket(npcUser, tokens);
		}
	}

	public void logout() {
		// The user is cleared and the float removed before the listeners are told; no server is
		// contacted.
		loginedUserData.clear();
		bisTrue.remove();
		for (OnLogoutListener l : new ArrayList<OnLogoutListener>(logoutListeners)) {
			l.logoutSuccess(0, null, null);
		}
	}

	/** Puts name,password first in the saved normal accounts. */
	public void addAccountRecord(String name, String password) {
		// Example: with "a,1,b,2" saved, addAccountRecord("b","3") writes "b,3,a,1", because the
		// name moves to the front and its old pair is dropped. An empty record splits into one
		// item and adds nothing.
		String[] old = findFileRecord("sql_sdk_account").split(",");
		StringBuilder sb = new StringBuilder(name + "," + password);
		for (int i = 0; i + 1 < old.length; i += 2) {
			if (!old[i].equals(name)) {
				sb.append(',').append(old[i]).append(',').append(old[i + 1]);
			}
		}
		accountRecord = sb.toString();
		saveFileRecord("sql_sdk_account", accountRecord);
	}

	/** Adds {type, name, openId, secret} first to the saved passport accounts. */
	public void savePassportRecord(String[] record) {
		String[] old = findFileRecord("sql_sdk_passport").split(",");
		StringBuilder sb = new StringBuilder(record[0] + "," + record[1] + "," + record[2] + "," + record[3]);
		// Groups of four are matched on the openId at index 2, so a repeated openId is replaced
		// and moved to the front; a trailing partial group is dropped.
		for (int i = 0; i + 3 < old.length; i += 4) {
			if (!old[i + 2].equals(record[2])) {
				sb.append(',').append(old[i]).append(',').append(old[i + 1]).append(',').append(old[i + 2])
						.append(',').append(old[i + 3]);
			}
		}
		saveFileRecord("sql_sdk_passport", sb.toString());
	}

	public void saveFileRecord(String key, String value) {
		// loadRecord runs before each save so that the following call acts on this SDK's account
		// record file.
		FileRecord.loadRecord(sdkAccDir, RECORD_FILE);
		FileRecord.saveFileRecord(key, value);
	}

	/** The saved value, or "" when there is none. */
	public String findFileRecord(String key) {
		FileRecord.loadRecord(sdkAccDir, RECORD_FILE);
		String v = FileRecord.readFileRecord(key);
		return v == null ? "" : v;
	}

	public void clearVerifyAccount() {
		saveFileRecord("sql_sdk_verifyloginaccount", "");
	}

	public String getDeviceid(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "unknown" : id;
	}

	public String getUserCenterParams() {
		Object[] user = loginedUserData.user;
		String uid = loginedUserData.token == null ? "" : loginedUserData.token.optString("uid");
		// Example: uid 42 and user bob give "uid=42&username=bob". Values are not URL-encoded, and
		// a missing token or user leaves that value empty.
		return "uid=" + uid + "&username=" + (user == null ? "" : user[1]);
	}

	public void saveRequestedOrientation(Activity activity) {
		savedOrientation = activity.getRequestedOrientation();
	}

	public void resetRequestedOrientation(Activity activity) {
		// The orientation is restored only when one was saved and the current one differs from it.
		if (savedOrientation != -100 && activity.getRequestedOrientation() != savedOrientation) {
			activity.setRequestedOrientation(savedOrientation);
		}
	}
}
