/*
 * Connects a game's script layer to a pluggable channel SDK, plugins and a socket message service.
 * Commands arrive at doAction as an action string plus an Object[] of arguments. The channel SDK
 * sees each one first and may consume it; otherwise a switch picks a handler here, and
 * PluginManager gets the action afterwards. Handlers report back through the shared fields result
 * and result_state, which the host polls with getState and getResult, and asynchronous outcomes
 * also go to npcMsgHandler. Many handlers post UI or SDK work to the main looper through
 * runInThread. Socket replies arrive through MessageCallback, where 200 means success and -20
 * means timeout.
 */
package platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zenravio.agent.NpcMsgHandler;
import com.zenravio.sdk.caui.DataTracking;
import com.zenravio.sdk.domain.PaycallBack;
import com.zenravio.sdk.listener.OnPayListener;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.receiver.NetBroadcastReceiver;
import com.zenravio.sdk.ui.AccountBindActivity;
import com.zenravio.sdk.ui.ChildAccountActivity;
import com.zenravio.sdk.ui.ModPwdActivity;
import com.zenravio.sdk.ui.RealNameAuthActivity;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.ToastUtil;
import com.zenravio.sdk.view.FinishDialog;
import com.sdk.NPC_impl;
import com.sdk.PackInitializeConfig;
import com.sdk.base.interfaces.NPCAntiAddictionQueryListerner;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.NPCUserListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.interfaces.SimpleSdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;
import com.sdk.base.model.NPCUser;
import com.sdk.base.util.ContactUtil;
import com.sdk.plugin.PluginManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import npc.sdk.crasher.CrashReporterApi;
import npc.sdk.crasher.GlobalValue;
import npc.sdk.crasher.conf.NetConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.record.KVRecord;
import panda0.natalia.crasher.android.record.KeyValueDB;
import panda0.natalia.crasher.android.util.HardwareState;
import panda0.natalia.crasher.android.util.ReqTask;
import panda0.natalia.filerecord.FileRecordHelper;

import platform.common.DeviceState;
import platform.common.DeviceWhiteList;
import platform.common.FileRecord;
import platform.common.MemorySpaceCheck;
import platform.network.GlobalConfig;
import platform.network.MessageCallback;
import platform.network.MessageManager;
import platform.util.UrlShowActivity;

/**
 * Every instance, built by either constructor, stores itself in the static _this, so _this always
 * refers to the most recently constructed Platform.
 */
public  class  Platform {

	// 脚本调用接口
	public static final String InitNpcImpl = "InitNpcImpl";
	public static final String Initialize = "Initialize";
	public static final String InitializeSocket = "InitializeSocket";
	public static final String GetServerList = "GetServerList";
	public static final String GetServerPageList = "GetServerPageList";
	public static final String Destroy = "Destroy";
	public static final String Pause = "Pause";
	public static final String Resume = "Resume";
	public static final String Stop = "Stop";
	public static final String Start = "Start";
	public static final String Result = "Result";
	public static final String Intent = "Intent";
	public static final String RealNameAnth = "RealNameAnth";
	public static final String ServerPageList = "ServerPageList";
	public static final String ServerList = "ServerList";
	public static final String GeneratePreOrder = "GeneratePreOrder";
	public static final String GenerateThirdOrder = "GenerateThirdOrder";
	/**
	 * Named with a suffix because a field called DataTracking would be resolved ahead of the
	 * imported DataTracking class in DataTracking.data_common(...) below.
	 */
	public static final String DataTracking_2 = "DataTracking";
	public static final String GetCurUserToken = "GetCurUserToken";
	public static final String GetCurUser = "GetCurUser";
	public static final String CreateRole2 = "CreateRole2";
	public static final String SdkModPwd = "SdkModPwd";
	public static final String Toolbar = "Toolbar";
	public static final String EnableThirdSdk = "EnableThirdSdk";
	public static final String GetCurUserExtra = "GetCurUserExtra";
	public static final String GetQrCode = "GetQrCode";
	public static final String CreateQrCode = "CreateQrCode";
	public static final String DoOffcialPay = "DoOffcialPay";
	public static final String BBS = "BBS";
	public static final String AccountBind = "AccountBind";
	public static final String Exit = "Exit";
	public static final String Login = "Login";
	public static final String Logout = "Logout";
	public static final String Register = "Register";
	public static final String Level_up = "Level_up";
	public static final String CreateRole = "CreateRole";
	public static final String Pay = "Pay";
	public static final String Contacts = "Contacts";
	public static final String ListenCrash = "ListenCrash";
	public static final String ExtractPlugin = "ExtractPlugin";
	public static final String DeviceInfo = "DeviceInfo";
	public static final String EnablePay = "EnablePay";
	public static final String getUnVerifiedOrder = "getUnVerifiedOrder";
	public static final String VerifiedOrder = "VerifiedOrder";
	public static final String submitGameInfo = "submitGameInfo";
	/**
	 * A second action name for the same work: the switch in doAction sends both submit and
	 * submitGameInfo to submitGameInfo.
	 */
	public static final String submit = "submit";
	public static final String saveDB = "saveDB";
	public static final String EnableDataTrack = "EnableDataTrack";
	public static final String SetClipboardTxt = "SetClipboardTxt";
	public static final String FreeDisk = "FreeDisk";
	public static final String SetLoginConfig = "SetLoginConfig";
	public static final String selectDB = "selectDB";
	public static final String MachineState = "MachineState";
	/**
	 * The string value differs from the field name; doAction's switch matches the literal
	 * "ShowMiniWeb" and calls ShowUrlView.
	 */
	public static final String ShowUrlView = "ShowMiniWeb";
	public static final String restartScoket = "restartScoket";
	public static final String pay_official = "pay_official";
	public static final String readPayMesssage = "readPayMesssage";
	public static final String savePayMessage = "savePayMessage";
	public static final String deletePayMessage = "deletePayMessage";
	public static final String HttpRequest = "HttpRequest";
	public static final String ReadFileRecord = "ReadFileRecord";
	public static final String TryDead = "TryDead";
	public static final String GME_init = "GME_init";
	public static final String GME_Real_time_enableRoom = "GME_Real_time_enableRoom";
	public static final String GME_Real_time_exitRoom = "GME_Real_time_exitRoom";
	public static final String GME_Real_time_openMic = "GME_Real_time_openMic";
	public static final String GME_Real_time_disMic = "GME_Real_time_disMic";
	public static final String GME_Real_time_openSpeaker = "GME_Real_time_openSpeaker";
	public static final String GME_get_speaklevel = "GME_get_speaklevel";
	public static final String GME_Real_time_disSpeaker = "GME_Real_time_disSpeaker";
	public static final String GME_Get_userState = "GME_Get_userState";
	public static final String GME_audio_start_record = "GME_audio_start_record";
	public static final String GME_audio_stop_record = "GME_audio_stop_record";
	public static final String GME_audio_cancel_record = "GME_audio_cancel_record";
	public static final String GME_audio_upload = "GME_audio_upload";
	public static final String GME_audio_text = "GME_audio_text";
	public static final String GME_audio_play = "GME_audio_play";
	public static final String GME_audio_stop_play = "GME_audio_stop_play";
	public static final String GME_audio_downlaod = "GME_audio_downlaod";
	public static final String GME_Real_time_getMicState = "GME_Real_time_getMicState";
	public static final String GME_Real_time_getSpeakerState = "GME_Real_time_getSpeakerState";
	public static final String GME_audio_length = "GME_audio_length";
	public static final String GME_setVoiceType = "GME_setVoiceType";
	/**
	 * Starts at State_Success (2), so a getState poll before any action reads success; handlers
	 * move it to State_Doing and later to a final code.
	 */
	private int result_state = 2;
	public static Platform _this;
	/**
	 * Both values are overwritten by ExtractPlugin, the first from plugin.txt and the second from
	 * the caller; copyAssetsToUpdate overwrites every listed file when client < init, e.g. 459 <
	 * 460.
	 */
	public static int initConfigVersion = 460;
	public static int clientConfigVersion = 459;
	/**
	 * Codes that getState returns to the polling host; State_SocketSuccess and
	 * State_SocketVersionFail are set only by InitializeSocket's callback.
	 */
	public static final int State_Doing = 1;
	public static final int State_Success = 2;
	public static final int State_Fail = 3;
	public static final int State_Other = 4;
	public static final int State_Timeout = 5;
	public static final int State_SocketSuccess = 6;
	public static final int State_SocketVersionFail = 7;
	public static final int State_Unknow = 0;

	/**
	 * The defaults hold only when assets/agent is missing; the constructor may later replace them
	 * with "500" and native agent + 10000.
	 */
	public String agent = "20"; // 渠道
	public String channel = "2"; // 渠道
	/**
	 * Set by the first Initialize before the asynchronous SDK init; every later Initialize call
	 * takes the reInitialize path instead.
	 */
	public boolean initialized = false;
	/**
	 * Replaced by args[2] of InitializeSocket or restartScoket, and sent as the first parameter of
	 * the third-party login check in onLoginSuccess.
	 */
	public String Appid = "1";

	/**
	 * Reads the asset "key" as JSON and walks it: every key but the last selects a nested object,
	 * and the last key's value is returned as a string. For example, getGameInfo("a", "b") on
	 * {"a":{"b":"x"}} returns "x". A missing asset or bad JSON is logged and gives "". Calling
	 * with no keys also gives "". A non-object step or a non-string leaf throws
	 * ClassCastException, which these catches do not handle.
	 */
	public String getGameInfo(String ...key) {
		
		String result = "";
		AssetManager am = activity.getAssets();
		try {
			InputStream in = am.open("key");
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();
			String jsonStr = new String(buffer);
			JSONObject jsonObject = new JSONObject(jsonStr);
			for(int i =0;i < key.length;i++){
				if(i != key.length-1){
					jsonObject = (JSONObject) jsonObject.get(key[i]);
				}else{
					result = (String) jsonObject.get(key[i]);
				}
			}
			Log.d("KEY", result);
		} catch (IOException e) {
			Log.d(TAG, "key文件不存在,需设置gamename，默认为超能");
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Sets only activity, actionable, _this and a fresh NPCRoleInfo; the assets, SDK selection,
	 * MessageManager and receiver set-up of the public constructor are skipped, so sdk stays unset
	 * until InitNpcImpl assigns it.
	 */
	private Platform(int debug, Activity activity, Actionable actionable) {
		this.activity = activity;
	
		this.actionable = actionable;
		_this = this;
		npcRoleInfo = new NPCRoleInfo();
	}

	/**
	 * Reported to the host by EnablePay as the string "true" or "false".
	 */
	boolean AppEnablePay = true;// 应用是否启用支付
	boolean isPaydebug = false;
	boolean ispay = false;
	/**
	 * Class name loaded by reflection when SdkInterface.checkSdkConfig returns false.
	 */
	String agentClass = "com.sdk.agent.Agent_impl";
	/**
	 * The default handler only logs; the field is public so the host can replace it to receive the
	 * success, fail and timeout pushes that the asynchronous paths send.
	 */
	public NpcMsgHandler npcMsgHandler = new NpcMsgHandler() {
		@Override
		public void handle(int state, Object data) {
			Log.i(TAG, "empty handle");
		}
	};
	/**
	 * Keep the agent and channel read from assets, before the constructor may override agent and
	 * channel for NPC_impl.
	 */
	public String natvieAgent;
	public String natvieChannel;
	
	public Platform(Activity activity, Actionable actionable) {
		this.activity = activity;
		this.actionable = actionable;
		// Runs before GlobalConfig's agent and channel fields are assigned further down.
		GlobalConfig.init();

		_this = this;
		npcRoleInfo = new NPCRoleInfo();
		Log.i(TAG, "实例化Platform");

		// Forces GAME_H2 (6), so selectDB and saveDB take their file-record branch unless
		// GAME_TYPE is changed later.
		GAME_TYPE = GAME_H2;

		// assets/agent 格式: agent,channel
		try {
			// For example, an asset holding "25,3" sets agent "25" and channel "3". A missing file
			// leaves both defaults. Content without a comma sets agent and then fails on ss[1],
			// which leaves channel at its default.
			InputStream in = activity.getAssets().open("agent");
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();
			Log.i(TAG, "agent:" + new String(buffer).trim());
			String[] ss = new String(buffer).trim().split(",");
			agent = ss[0];
			channel = ss[1];
		} catch (Exception e) {
			Log.d(TAG, "agent文件不存在");
		}

		// Snapshot taken before the override below, so these keep the asset values even when agent
		// becomes "500".
		natvieAgent = agent;
		natvieChannel = channel;
		// Directory and file name that selectDB, saveDB and deleteDB pass to
		// FileRecord.loadRecord; the directory comes from the app_name_en string resource.
		sdkAccDir = getString("app_name_en", "string") + "/sdk";
		sdkAccFile = "gamedata";
		
		Log.i(TAG, "开始获取渠道实现类");
		try {
			
			// When the check passes, agent becomes "500" and channel becomes the native agent plus
			// 10000 (native "25" gives "10025"), and NPC_impl is used. An agent of 500 or more
			// later skips the server check in onLoginSuccess and makes pay_official return early.
			// Otherwise agentClass is instantiated by reflection.
			if (SdkInterface.checkSdkConfig(activity, agent, channel)) {
				agent = "500";
				channel = ""+(Integer.parseInt(natvieAgent) + 10000);
				sdk = new NPC_impl();
			} else {
				sdk = (SdkInterface) Class.forName(agentClass).newInstance();
			}
			// Failures in this block are only logged; everything after it uses sdk.
			sdk.appAttachBaseContext(activity);
			sdk.appOnCreate(this);
		} catch (Exception e1) {
			Log.e(TAG, "错误:" + e1.getMessage());
		}

		// GlobalConfig receives both pairs: the asset values and the possibly overridden ones.
		GlobalConfig.natvieAgent = natvieAgent;
		GlobalConfig.natvieChannel = natvieChannel;
		GlobalConfig.agent = agent;
		GlobalConfig.channel = channel;
		
		sdk.onCreate();
		NPCSdkManager.getInstance().onCreate(activity);
		messageManager = MessageManager.getInstance(activity);
		// From here on, login, logout and failure results come back through userListener.
		sdk.setUserListener(userListener);

		// Plugins are named by the sdk_plugin string resource and receive lifecycle and game
		// events alongside sdk.
		PluginManager.getInstance().initPlugins(getString("sdk_plugin", "string"));
		PluginManager.getInstance().onCreate(activity);
		// Names of methods the SDK class implements; getUnVerifiedOrder and VerifiedOrder return
		// early when the SDK implements a method of the same name.
		method_implements = CommonTool.getNamesOfMethodImplementedBy(sdk.getClass());

		PackInitializeConfig config = new PackInitializeConfig();

		if (Platform.GAME_TYPE == 2) {
			Log.d(TAG, "config.setExtractPlugin()");
			config.setExtractPlugin();
		}

		// Each global var is added as a name, type and value triple, e.g. IsLowDev, Boolean,
		// "true".
		String time = DeviceState.getPhoneProductionTime();
		String IsLowDev = DeviceWhiteList.initDeviceList(activity) + "";
		config.addGlobalVar("IsLowDev", "Boolean", IsLowDev);
		config.addGlobalVar("ProductionTime", "String", time + "");

		if (sdk instanceof SimpleSdkInterface) {
			((SimpleSdkInterface) sdk).setGlobalConfig(config.setAgent(agent).setChannel(channel));
		}
		
		// The SDK's own global vars are appended, and the whole array is handed to the host
		// through actionable.putAction.
		String[] interalConfig = sdk.getGlobalVarStr(new PackInitializeConfig(), agent, channel);
		config.addArgsFromArray(interalConfig);
			
		Log.i(TAG, "初始化全局变量:" + Arrays.toString(config.toArray()));
		actionable.putAction(config.toArray());
		
		DeviceState state = new DeviceState();
		state.initState(activity);
		
		// The receiver is kept in netBroadcastReceiver so Destroy can unregister it.
		registerNetReceiver();

		// Arguments follow ListenCrash's order: appId, channelId, host, then a fourth value that
		// ListenCrash passes to Boolean.parseBoolean. Here the fourth is the device id, so that
		// flag is false unless the id is "true".
		String url = CAConstants.url(CAConstants.URL_listenCrash);
		Object[] args = new Object[] {
			CAConstants.URL_Realname_gameId,
			agent + "-" + channel,

			url,
			Platform.deviceInfo.get("devid")
			};
		doAction(Platform.ListenCrash, args);
	}

	static String TAG = "SdkInvoker";

	public static Platform createPlatformForDebug(Activity activity, Actionable actionable) {
		return new Platform(0, activity, actionable);
	}

	SdkInterface sdk;
	public Activity activity;
	Actionable actionable;
	/**
	 * Shared output read by getResult. Handlers overwrite it only when they have data, and
	 * failures leave it as it was, so after State_Fail getResult can return an earlier action's
	 * data.
	 */
	public Object[] result;
	/**
	 * Holds the arguments of the latest doAction call.
	 */
	public Object[] curArgs;
	/**
	 * Game kind switch read by selectDB and saveDB: GAME_80S uses KeyValueDB, any other value uses
	 * FileRecord.
	 */
	public static int GAME_TYPE = 1;
	public static final int GAME_80S = 1;
	public static final int GAME_longwen = 2;
	public static final int GAME_gril = 3;
	public static final int GAME_chenyuan = 4;
	public static final int GAME_ddz = 5;
	public static final int GAME_H2 = 6;
	MessageManager messageManager;
	NetBroadcastReceiver netBroadcastReceiver;

	/**
	 * Order matters. sdk.doAction sees every action. If doAction_cover returns true, neither the
	 * handler switch nor PluginManager runs. An unknown action skips the switch but still reaches
	 * PluginManager. Any exception is logged and swallowed, so the host learns the outcome only
	 * from getState, which stays at State_Doing if a handler threw after setStateDoing.
	 */
	public void doAction(String action, Object[] args) {
		try {
			curArgs = args;
			Log.i("SdkInvoker", "doAction " + action);
			Log.i("SdkInvoker", "args " + (args == null));
			if (args != null)
				Log.i("SdkInvoker", "args:" + Arrays.toString(args));

			sdk.doAction(action, args);

			if (sdk.doAction_cover(action, args))
				return;

			switch (action) {
			case InitNpcImpl:
				InitNpcImpl(action, args);
				break;
			case Initialize:
				Initialize(action, args);
				break;
			case InitializeSocket:
				InitializeSocket(action, args);
				break;
			case GetServerList:
				GetServerList(action, args);
				break;
			case GetServerPageList:
				GetServerPageList(action, args);
				break;
			case Destroy:
				Destroy(action, args);
				break;
			case Pause:
				Pause(action, args);
				break;
			case Resume:
				Resume(action, args);
				break;
			case Stop:
				Stop(action, args);
				break;
			case Start:
				Start(action, args);
				break;
			case Result:
				Result(action, args);
				break;
			case Intent:
				Intent(action, args);
				break;
			case ServerList:
				ServerList(action, args);
				break;
			case ServerPageList:
				ServerPageList(action, args);
				break;
			case DataTracking_2:
				DataTracking(action, args);
				break;
			case GetCurUserToken:
				GetCurUserToken(action, args);
				break;
			case GetCurUserExtra:
				GetCurUserExtra(action, args);
				break;
			case RealNameAnth:
				RealNameAnth(action, args);
				break;
			case GetCurUser:
				GetCurUser(action, args);
				break;
			case GeneratePreOrder:
				GeneratePreOrder(action, args);
				break;
			case GenerateThirdOrder:
				GenerateThirdOrder(action, args);
				break;
			case EnableThirdSdk:
				EnableThirdSdk(action, args);
				break;
			case CreateRole2:
				CreateRole2(action, args);
				break;
			case SdkModPwd:
				SdkModPwd(action, args);
				break;
			case GetQrCode:
				GetQrCode(action, args);
				break;
			case CreateQrCode:
				CreateQrCode(action, args);
				break;
			case DoOffcialPay:
				DoOffcialPay(action, args);
				break;
			case AccountBind:
				AccountBind(action, args);
				break;
			case Exit:
				Exit(action, args);
				break;
			case Login:
				Login(action, args);
				break;
			case Logout:
				Logout(action, args);
				break;
			case Register:
				Register(action, args);
				break;
			case Level_up:
				Level_up(action, args);
				break;
			case CreateRole:
				CreateRole(action, args);
				break;
			case Pay:
				Pay(action, args);
				break;
			case Contacts: // 获取联系人
				Contacts(action, args);
				break;
			case ListenCrash:
				ListenCrash(action, args);
				break;
			case ExtractPlugin:
				ExtractPlugin(action, args);
				break;
			case DeviceInfo:
				DeviceInfo(action, args);
				break;
			case EnablePay:
				EnablePay(action, args);
				break;
			case getUnVerifiedOrder:
				getUnVerifiedOrder(action, args);
				break;
			case VerifiedOrder:
				VerifiedOrder(action, args);
				break;
			case pay_official:
				pay_official(action, args);
				break;
			case submitGameInfo:
				submitGameInfo(action, args);
				break;
			case Platform.saveDB:
				saveDB(action, args);
				break;
			case Platform.readPayMesssage:
				readPayMesssage(action, args);
				break;
			case Platform.savePayMessage:
				savePayMessage(action, args);
				break;
			case Platform.deletePayMessage:
				deletePayMessage(action, args);
				break;
			case EnableDataTrack:
				EnableDataTrack(action, args);
				break;
			case SetClipboardTxt:
				SetClipboardTxt(action, args);
				break;
			// These quoted cases equal the values of the FreeDisk, selectDB, MachineState,
			// ShowUrlView and SetLoginConfig constants.
			case "FreeDisk":
				FreeDisk(action, args);
				break;
			case "selectDB":
				selectDB(action, args);
				break;
			case "MachineState":
				MachineState(action, args);
				break;
			case "ShowMiniWeb":
				ShowUrlView(action, args);
				break;
			case restartScoket:
				restartScoket(action, args);
				break;
			case "SetLoginConfig":
				SetLoginConfig(action, args);
				break;
			case submit:  
				submitGameInfo(action, args);
				break;

			default:
				break;
			}
			// Runs after the local handler has returned; for posted or asynchronous handlers,
			// their work may not have finished yet.
			PluginManager.getInstance().doAction(action, args);
		} catch (Exception e) {
			Log.i(TAG, "error:" + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Sends message type 3000 and leaves result_state at State_Doing until the callback runs. On
	 * 200 the reply string becomes result[0], and success is both stored and pushed to
	 * npcMsgHandler. On -20 the outcome is timeout, and on any other code it is fail.
	 */
	public void GeneratePreOrder(String action, Object[] args) {
		setStateDoing();
		messageManager.waitMessage(3000, args, new MessageCallback() {
			public void operate(int type, int state, Object data) {
				if (state == 200) {
					result = new Object[] { ((String) data) };
					setState(State_Success);
					npcMsgHandler.handle(State_Success, result);
				} else if (state == -20) {
					result_state = State_Timeout;
					npcMsgHandler.handle(State_Timeout, null);
				} else {
					result_state = State_Fail;
					npcMsgHandler.handle(State_Fail, null);
				}
			}
		});
	}

	/**
	 * Posts a launch of RealNameAuthActivity with the raw args as the "params" extra; result_state
	 * is not changed.
	 */
	public void RealNameAnth(final String action, final Object[] args) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(activity, RealNameAuthActivity.class);
				intent.putExtra("params", (Serializable) args);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Index 3 of the logged-in user record is the account kind; only "normal", compared
	 * case-insensitively, may change its password. onLoginSuccess stores "thrid" there for
	 * third-party logins, so those users get the toast. With no logged-in user it returns
	 * silently, and the state is never touched.
	 */
	public void SdkModPwd(String action, final Object[] args) {
		Object[] data = NPCSdkManager.getInstance().loginedUserData.user;
		if (data == null) {
			return;
		}
		Log.i(TAG, "SdkModPwd....");
		if (!"normal".equalsIgnoreCase((String) data[3])) {
			runInThread(new Runnable() {

				@Override
				public void run() {
					// Duration 0 is Toast.LENGTH_SHORT.
					Toast.makeText(activity, "只有密码登录账号才支持修改密码", 0).show();
				}
			});
			Log.i(TAG, "当前账号类型不能修改密码");
			return;
		}
		runInThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(activity, ModPwdActivity.class);
				intent.putExtra("params", (Serializable) args);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Does nothing here; through doAction the action still reaches sdk.doAction and PluginManager.
	 */
	public void EnableThirdSdk(String action, Object[] args) {
	}

	/**
	 * Toolbar and BBS have no case in doAction's switch; they can only be called directly.
	 */
	public void Toolbar(String action, Object[] args) {
	}

	public void BBS(String action, Object[] args) {
	}

	/**
	 * Builds the pay info from the shared npcRoleInfo and the caller's args. A listener is
	 * registered with NPCSdkManager, and its PayEnd sets result_state to 2 (State_Success)
	 * whatever the PaycallBack holds. npcMsgHandler is not notified on this path.
	 */
	public void DoOffcialPay(String action, Object[] args) {
		result_state = State_Doing;
		NPCPayInfo payInfo = new NPCPayInfo(npcRoleInfo, args);
		NPCSdkManager.getInstance().addPayListener(new OnPayListener() {
			public void PayEnd(PaycallBack arg0) {
				result_state = 2;
			}
		});
		NPCSdkManager.getInstance().startPay(activity, payInfo);
	}

	/**
	 * Expects at least two args: a biz type and the string "true" or "false" for the end flag,
	 * followed by the payload. For example, ["login", "true", "a", "b"] sends ts = ["a", "b"].
	 */
	private void DataTracking(final String action, Object[] args) {
		String bizType = (String) args[0];
		boolean isEnd = "true".equals(((String) args[1]));
		Object[] ts = Arrays.copyOfRange(args, 2, args.length);
		String devid = NPCSdkManager.getInstance().getDeviceid(activity);
		DataTracking.data_common(activity, isEnd, bizType, agent, channel, devid, ts);
	}

	/**
	 * Flattens the stored token JSON with NPCUser.jsonToArr and converts each element with
	 * toStringArr; with no stored token it fails.
	 */
	private void GetCurUserToken(String action, Object[] args) {
		setStateDoing();
		JSONObject token = NPCSdkManager.getInstance().loginedUserData.token;
		if (token == null) {
			setStateFail();
			return;
		}
		result = toStringArr(NPCUser.jsonToArr(token));
		setStateSuccess();
	}

	private void GetCurUserExtra(String action, Object[] args) {
		setStateDoing();
		JSONObject extra = NPCSdkManager.getInstance().loginedUserData.extra;
		if (extra == null) {
			setStateFail();
			return;
		}
		result = toStringArr(NPCUser.jsonToArr(extra));
		setStateSuccess();
	}

	private void GetCurUser(String action, Object[] args) {
		setStateDoing();
		Object[] data = NPCSdkManager.getInstance().loginedUserData.user;
		if (data == null) {
			setStateFail();
			return;
		}
		result = toStringArr(data);
		setStateSuccess();
	}

	/**
	 * A null array gives an empty array; null elements become the text "null" through string
	 * concatenation.
	 */
	public String[] toStringArr(Object[] args) {
		if (args == null) {
			return new String[] {};
		}
		String[] ss = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			ss[i] = "" + args[i];
		}
		return ss;
	}

	/**
	 * Posts a launch of AccountBindActivity with args as the "params" extra; no state change.
	 */
	public void AccountBind(String action, final Object[] args) {
		runInThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(activity, AccountBindActivity.class);
				intent.putExtra("params", (Serializable) args);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Works like GeneratePreOrder but with message type 3001, and it never calls npcMsgHandler, so
	 * the host must poll getState.
	 */
	public void GenerateThirdOrder(String action, Object[] args) {
		setStateDoing();
		messageManager.waitMessage(3001, args, new MessageCallback() {
			public void operate(int type, int state, Object data) {
				if (state == 200) {
					result = new Object[] { ((String) data) };
					setState(State_Success);
				} else if (state == -20) {
					result_state = State_Timeout;
				} else {
					result_state = State_Fail;
				}
			}
		});
	}

	public void GetQrCode(String action, final Object[] args) {
	}

	public void CreateQrCode(String action, Object[] args) {
	}

	/**
	 * Listens for Wi-Fi state and connectivity broadcasts; the receiver stays registered until
	 * Destroy.
	 */
	public void registerNetReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		netBroadcastReceiver = new NetBroadcastReceiver();
		activity.registerReceiver(netBroadcastReceiver, filter);
	}

	/**
	 * Synchronous, and it always ends in State_Success: a null reply or an exception gives an
	 * empty result, so an empty list and a failed lookup look the same to the host.
	 */
	public void GetServerList(String action, Object[] args) {
		setStateDoing();
		try {
			result = messageManager.getServerList((String) args[0]);
			if (result == null) {
				result = new Object[] {};
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = new Object[] {};
		}
		setStateSuccess();
	}

	/**
	 * Same contract as GetServerList, using the paged lookup on args[0].
	 */
	public void GetServerPageList(String action, Object[] args) {
		setStateDoing();
		try {
			result = messageManager.getServerPageLsit((String) args[0]);
			if (result == null) {
				result = new Object[] {};
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = new Object[] {};
		}
		setStateSuccess();
	}

	/**
	 * Needs at least three args; args[2] also becomes Appid. Seven values go to the socket: the
	 * three args, agent, channel, natvieAgent and natvieChannel. The reply maps to
	 * State_SocketSuccess on 200, State_SocketVersionFail on -21 and State_Fail otherwise. No
	 * npcMsgHandler push is made.
	 */
	public void InitializeSocket(String action, final Object[] args) {
		setStateDoing();
		try {
			Appid = (String) args[2] ;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		Object[] data = new Object[] { args[0], args[1], args[2], agent, channel, natvieAgent, natvieChannel };
		messageManager.initializeSocket(activity, data, new MessageCallback() {
			public void operate(int type, int state, Object data) {
				Log.i(TAG, "initializeSocket reply:" + state);
				if (state == 200) {
					setState(State_SocketSuccess);
				} else if (state == -21) {
					setState(State_SocketVersionFail);
				} else {
					setState(State_Fail);
				}
			}
		});
	}

	/**
	 * Updates Appid from args[2] and restarts the socket; result_state is left as it was.
	 */
	public void restartScoket(String action, final Object[] args) {
		try {
			Appid = (String) args[2] ;
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
		messageManager.restatSocket();
	}

	/**
	 * Waits on message type 2000 and records only the outcome code; the reply data is not stored
	 * in result.
	 */
	public void ServerList(String action, Object[] args) {
		setStateDoing();
		Log.i(TAG, "do ServerList");
		messageManager.waitMessage(2000, args, new MessageCallback() {
			public void operate(int type, int state, Object data) {
				if (state == 200) {
					result_state = State_Success;
				} else if (state == -20) {
					
					result_state = State_Timeout;
				} else {
					
					result_state = State_Fail;
				}
			}
		});
	}

	/**
	 * Same as ServerList with message type 2001.
	 */
	public void ServerPageList(String action, Object[] args) {
		setStateDoing();
		messageManager.waitMessage(2001, args, new MessageCallback() {
			public void operate(int type, int state, Object data) {
				if (state == 200) {
					result_state = State_Success;
				} else if (state == -20) {
					result_state = State_Timeout;
				} else {
					result_state = State_Fail;
				}
			}
		});
	}

	/**
	 * Polled by the host after doAction; State_Doing means the outcome has not arrived yet.
	 */
	public int getState() {
		return result_state;
	}

	public Object[] getResult() {
		return result;
	}

	/**
	 * When GlobalConfig.needExitConfirm is set, this only shows the exit dialog and returns,
	 * leaving result_state at State_Doing. Otherwise it clears the logged-in user data. A repeat
	 * call runs sdk.reInitialize and succeeds at once. A first call initializes plugins and posts
	 * the SDK init, whose code 0 means success and any other code means fail; both outcomes go to
	 * getState and npcMsgHandler.
	 */
	public void Initialize(String action, final Object[] args) {
		setStateDoing();

		/* 判断 是否开启 退出界面 */
		if (GlobalConfig.needExitConfirm) {
			runInThread(new Runnable() {
				public void run() {
					new FinishDialog(activity, new FinishDialog.Callback() {

						@Override
						public void exitListen() {
							MessageManager.getInstance().stop();
							activity.finish();

						}
					}).show();
				}
			});

			return;
		}

		NPCSdkManager.getInstance().loginedUserData.clear();
		if (initialized) {
			sdk.reInitialize();
			setStateSuccess();
			return;
		}
		PluginManager.getInstance().Initialize(activity, args);

		// Set before the posted init runs, so a second Initialize arriving before onInitFinish
		// takes the reInitialize branch.
		initialized = true;
		runInThread(new Runnable() {
			public void run() {
				Log.i(TAG, "sdk.init");
				sdk.Initialize(true, false, new NPCInitSDKListener() {

					@Override
					public void onInitFinish(int code, String s) {
						if (0 == code) {
							setState(State_Success);
							npcMsgHandler.handle(State_Success, null);
						} else {
							setState(State_Fail);
							npcMsgHandler.handle(State_Fail, null);
						}
					}
				});
			}
		});
	}

	public void setStateDoing() {
		
		result_state = State_Doing;
	}

	public void setStateSuccess() {
		
		result_state = State_Success;
	}

	public void setState(int state) {
		
		result_state = state;
	}

	public void setStateFail() {
		
		result_state = State_Fail;
	}

	/**
	 * Replaces only the shared result and leaves result_state unchanged.
	 */
	public void setStateResult(Object[] results) {
		
		result = results;
	}

	// 开发者回调
	NPCUserListener userListener = new NPCUserListener() {
		// isLogout is true only when Logout started this logout. Any other logout, such as one
		// from inside the SDK, asks the host to restart the game. The flag is cleared and success
		// is reported in both cases.
		public void onLogout(Object arg0) {
			Log.i(TAG, "logout:" + isLogout);
			if (!isLogout) {
				restartGame();
				Log.i(TAG, "重启游戏");
			}
			isLogout = false;
			result_state = State_Success;
			npcMsgHandler.handle(State_Success, null);
		}

		// Agents below 500 verify the SDK login with the server through message 2011. The
		// parameters go in this order: Appid, agent, channel, uid, token, extra, type. Agents of
		// 500 or more, such as the NPC_impl override, report the SDK user's parameters directly.
		public void onLoginSuccess(NPCUser user, Object arg1) {
			NPCSdkManager.getInstance().resetRequestedOrientation(activity);
			final String uid = user.getUid();
			final String token2 = user.getToken();
			if (Integer.parseInt(agent) < 500) {
				String[] params = new String[] { Appid, agent, channel, uid, token2, user.getExtra(), user.getType() };
				// 第三方账号登录校验
				messageManager.waitMessage(2011, params,
						new MessageCallback() {
							public void operate(int messageTyp, int resultCode, Object data) {
								// A timeout shows a toast, reports State_Timeout and restarts the
								// socket.
								if (resultCode == -20) {// timeout
									runInThread(new Runnable() {
										public void run() {
											ToastUtil.show(activity, "网络异常，请稍后再试", 0);
										}
									});
									result_state = State_Timeout;
									messageManager.restatSocket();
									npcMsgHandler.handle(State_Timeout, null);
									return;
								}

								if (resultCode != 200) {
									runInThread(new Runnable() {
										public void run() {
											ToastUtil.show(activity, "访问异常，错误码;" + resultCode, 0);
										}
									});
									result_state = State_Fail;
									npcMsgHandler.handle(State_Fail, null);
									return;
								}

								try {
									// The reply is JSON with an "extra" string and a "tokens"
									// array.
									JSONObject jsonObject = new JSONObject((String) data);
									final String extra = jsonObject.getString("extra");

									final JSONArray tokens = jsonObject.getJSONArray("tokens");
									// A single token with status 1 is stored with a synthetic user
									// record whose kind is "thrid". Its parameters become result,
									// and the raw reply is passed to sdk.loginCAReply. If the
									// token carries "pwd", a passport record ["third",
									// natvieAgent, uid, pwd] is saved. Any other status fails with
									// a toast.
									if (tokens.length() == 1) {
										
										JSONObject token = (JSONObject) tokens.get(0);
										LogUtil.info(TAG, "token:" + token.toString());
										if (token.getInt("status") == 1) {
											
											NPCSdkManager instance = NPCSdkManager.getInstance();
											NPCSdkManager.LoginedUserData loginedUserData = instance.loginedUserData;
											loginedUserData.token = token;

											loginedUserData.user = new Object[] { true, null, null, "thrid" };
											NPCUser npcUser = new NPCUser(token.getString("uid"),
													token.getString("token"));
											npcUser.setAllParams(NPCUser.jsonToArr(token));
											result = npcUser.getAllParams();
											result_state = State_Success;
											sdk.loginCAReply((String) data);
											npcMsgHandler.handle(State_Success, result);

											String pwdx = null;
											if (token.has("pwd")) {
												pwdx = token.getString("pwd");
											}
											if (pwdx != null) {
												NPCSdkManager.getInstance().savePassportRecord(new String[]{"third", natvieAgent, npcUser.getUid(), pwdx});
											}
										} else {
											runInThread(new Runnable() {
												public void run() {
													ToastUtil.show(activity, "账号异常，请联系客服", 0);
												}
											});
											result_state = State_Fail;
											npcMsgHandler.handle(State_Fail, null);
										}
										return;
									}

									// 多个子账号时交给用户选择
									Handler handler = new Handler(activity.getMainLooper());
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Intent intent = new Intent();
											intent.setClass(activity, ChildAccountActivity.class);
											intent.putExtra("token", tokens.toString());
											intent.putExtra("extra", extra);
											intent.putExtra("user",
													new Object[] { true, null, null, "other" });
											activity.startActivityForResult(intent, 1000);
										}
									}, 200);

								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
			} else {

				result = user.getAllParams();
				result_state = State_Success;
				npcMsgHandler.handle(State_Success, result);
			}
		}

		// Result is [uid, token].
		public void onLoginSuccessSocket(NPCUser user, Object arg1) {
			NPCSdkManager.getInstance().resetRequestedOrientation(activity);
			// 获取用户信息成功
			result = new Object[] { user.getUid(),
					 user.getToken() };
			Log.i(TAG, "Login : " + Arrays.toString(result));
			result_state = State_Success;
			npcMsgHandler.handle(State_Success, result);
		}

		public void onLoginFailed(String arg0, Object arg1) {
			NPCSdkManager.getInstance().resetRequestedOrientation(activity);
			result_state = State_Fail;
			npcMsgHandler.handle(State_Fail, null);

		}
	};

	/**
	 * Set inside Logout's posted runnable just before sdk.logout, then read and cleared by
	 * onLogout.
	 */
	boolean isLogout = false;

	/**
	 * Runs after each submitGameInfo; the query's error code is ignored.
	 */
	public void AntiAddiction() {

		sdk.doAntiAddictionQuery(new NPCAntiAddictionQueryListerner() {
			public void onAntiAddictionQuery(int errorcode) {
			}
		});
	}

	/**
	 * Plugins exit first. Without an SDK exit screen, NPCSdkManager handles the exit. With one,
	 * only result code 4 finishes the activity, stops messaging and kills the process; other codes
	 * do nothing here.
	 */
	public void Exit(String action, Object[] args) {
		PluginManager.getInstance().exit(activity, null);
		sdk.exit(new NPCExitListener() {

			@Override
			public void onNo3rdExiterProvide() {
				NPCSdkManager.getInstance().exit(activity);
			}

			@Override
			public void onHas3rdExiterProvide(int resultCode) {

				switch (resultCode) {

				case 4: {
					activity.finish();
					messageManager.stop();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
					break;
				}
			}
		});
	}

	/**
	 * Builds a non-cancelable confirm dialog from the app_info_exit, app_info_y and app_info_n
	 * string resources; only the positive button finishes the activity.
	 */
	public void exitConfirm_() {
		DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		};
		DialogInterface.OnClickListener listenerReject = new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(getString("app_info_exit", "string"));
		builder.setPositiveButton(getString("app_info_y", "string"), listener);
		builder.setNegativeButton(getString("app_info_n", "string"), listenerReject);
		builder.create().show();
	}

	/**
	 * Looks the resource up by name; an unknown name gives id 0, and activity.getString(0) throws
	 * Resources.NotFoundException.
	 */
	public String getString(String stringName, String type) {
		int resId = activity.getResources().getIdentifier(stringName, type, activity.getPackageName());
		return activity.getString(resId);
	}

	public static String getString(Context cx, String stringName, String type) {
		int resId = cx.getResources().getIdentifier(stringName, type, cx.getPackageName());
		return cx.getString(resId);
	}

	/**
	 * For example, a globalvar resource of "a","b" with quotes gives ["a", "b"].
	 */
	public String[] getGlobalvar() {
		return getString(activity, "globalvar", "string").replace("\"", "").split(",");
	}

	/**
	 * Plugins first, then the SDK. Nulling the receiver makes a second Destroy skip the unregister
	 * call.
	 */
	public void Destroy(String action, Object[] args) {

		PluginManager.getInstance().onDestroy(activity);
		sdk.onDestroy();
		if (netBroadcastReceiver != null) {
			activity.unregisterReceiver(netBroadcastReceiver);
			netBroadcastReceiver = null;
		}
	}

	/**
	 * Has no case in doAction's switch; it can only be called directly.
	 */
	public void UserCenter(String action, Object[] args) {
		sdk.enterUserCenter();
	}

	/**
	 * Expects args as request code (Integer), result code (Integer) and Intent, and forwards them
	 * to the SDK's onActivityResult.
	 */
	public void Result(String action, Object[] args) {
		sdk.onActivityResult((Integer) args[0], (Integer) args[1], (Intent) args[2]);
	}

	/**
	 * Pause, Resume, Stop and Start forward the lifecycle event to plugins first and then to the
	 * SDK.
	 */
	public void Pause(String action, Object[] args) {
		PluginManager.getInstance().onPause(activity);
		sdk.onPause();
	}

	public void Resume(String action, Object[] args) {
		PluginManager.getInstance().onResume(activity);
		sdk.onResume();
	}

	public void Stop(String action, Object[] args) {
		PluginManager.getInstance().onStop(activity);
		sdk.onStop();
	}

	public void Intent(String action, Object[] args) {
		sdk.onNewIntent((Intent) args[0]);
	}

	public void Start(String action, Object[] args) {
		PluginManager.getInstance().onStart(activity);
		sdk.onStart();
	}

	/**
	 * Plugins get the raw args at once. The posted runnable stores them in npcRoleInfo, calls the
	 * SDK and then sets success. Success means the SDK call returned, not that any server
	 * confirmed it.
	 */
	public void CreateRole(String action, final Object[] args) {
		setState(State_Doing);
		PluginManager.getInstance().CreateRole(activity, args);

		runInThread(new Runnable() {
			public void run() {
				npcRoleInfo.setCreateRoleArgs(args);
				sdk.onCreateRole(npcRoleInfo);
				setState(State_Success);
			}
		});
	}

	/**
	 * CreateRole2 is dispatched by doAction but does nothing here.
	 */
	public void CreateRole2(String action, Object[] args) {
	}

	/**
	 * Same pattern as CreateRole, using the register args.
	 */
	public void Register(String action, final Object[] args) {
		setState(State_Doing);
		PluginManager.getInstance().Register(activity, args);
		runInThread(new Runnable() {
			public void run() {
				npcRoleInfo.setRegisterArgs(args);
				sdk.onRegister(npcRoleInfo);
				setState(State_Success);
			}
		});
	}

	/**
	 * Same pattern as CreateRole, using the level-up args.
	 */
	public void Level_up(String action, final Object[] args) {
		setState(State_Doing);
		PluginManager.getInstance().Level_up(activity, args);
		runInThread(new Runnable() {
			public void run() {
				npcRoleInfo.setLevelupArgs(args);
				sdk.onLevelUP(npcRoleInfo);
				setState(State_Success);
			}
		});
	}

	/**
	 * Saves the screen orientation, which each userListener login callback restores; the login
	 * outcome arrives only through userListener.
	 */
	public void Login(String action, Object[] args) {
		NPCSdkManager.getInstance().saveRequestedOrientation(activity);
		setState(State_Doing);
		PluginManager.getInstance().login(activity, args);
		runInThread(new Runnable() {
			public void run() {
				sdk.login();
			}
		});
	}

	/**
	 * Formats the pair as "[uid,token]" and puts it on the clipboard through SetClipboardTxt.
	 */
	private void showLoginInfo(String uid, String token) {
		SetClipboardTxt("", new Object[] { "[" + uid + "," + token + "]" });
	}

	public void Logout(String action, final Object[] args) {
		setState(State_Doing);
		PluginManager.getInstance().logout(activity, args);
		runInThread(new Runnable() {
			public void run() {
				isLogout = true;
				sdk.logout();
			}
		});
	}

	/**
	 * Shared role record filled by CreateRole, Register, Level_up and submitGameInfo, and read by
	 * Pay and DoOffcialPay to build NPCPayInfo.
	 */
	NPCRoleInfo npcRoleInfo = null;
	boolean isCreateRole = false;

	/**
	 * Plugins get the pay info at once; the rest runs on the main looper. With
	 * GlobalConfig.enableNpcPay set, DoOffcialPay takes over. Otherwise the SDK pays: code 0
	 * updates the balance and succeeds, codes 1 and 2 fail, and other codes leave State_Doing.
	 * npcMsgHandler receives State_Success for every code, so the host must poll getState for the
	 * real outcome.
	 */
	public void Pay(final String action, final Object[] args) {
		NPCSdkManager.getInstance().saveRequestedOrientation(activity);
		result_state = State_Doing;
		final NPCPayInfo payInfo = new NPCPayInfo(npcRoleInfo, args);
		PluginManager.getInstance().pay(activity, payInfo, null);

		runInThread(new Runnable() {
			public void run() {
				if (GlobalConfig.enableNpcPay) {
					DoOffcialPay(action, args);
				} else {
					sdk.pay(payInfo, new NPCPayResultListener() {
						@Override
						public void onPayResult(int resultCode, String resultMsg) {
							Log.i(TAG, "code:" + resultCode + " info:" + resultMsg);
							NPCSdkManager.getInstance().resetRequestedOrientation(activity);
							npcMsgHandler.handle(State_Success, null);
							switch (resultCode) {
							case 0:
								npcRoleInfo.setBalance(args);
								result_state = State_Success;
								break;
							case 1:
								result_state = State_Fail;
								break;
							case 2:
								result_state = State_Fail;
								break;
							default:
								break;
							}
						}
					});
				}
			}
		});

	}

	boolean init_crash_ = false;

	/**
	 * Args are appId, channelId, host and a showLog string. The first call posts
	 * CrashReporterApi.init with device details, where the debug flag is passed as true and
	 * showLog is not used. Later calls only update the host, appkey, channel and debug flag in
	 * place.
	 */
	private void ListenCrash(final String action, Object[] args) {
		final String appId = (String) args[0],
				channelId = (String) args[1],
				host = (String) args[2];
		final boolean showLog = Boolean.parseBoolean((String) args[3]);
		if (init_crash_) {
			NetConfig.setProtocol(host);
			GlobalValue.getInstance().appkey = appId;
			GlobalValue.getInstance().channel = channelId;
			npc.sdk.crasher.LogUtil.setDebug(showLog);
			return;
		}
		init_crash_ = true;

		runInThread(new Runnable() {
			public void run() {
				// Alternating key and value entries; a missing deviceInfo key gives a null value.
				String[] arrayOfString = { "devid", Platform.deviceInfo.get("devid"), "imei",
						Platform.deviceInfo.get("imei"),

						"mac", Platform.deviceInfo.get("mac"),

						"resolution", Platform.deviceInfo.get("resolution") };
				CrashReporterApi.init(activity, appId, channelId, host, true, arrayOfString);
			}
		});
	}

	/**
	 * args[0] is the URL. The whole args array goes to WebDialog.setDimensions0 before the dialog
	 * is posted to the main looper.
	 */
	private void ShowUrlView(String action, Object[] args) {

		final String url = (String) args[0];
		WebDialog.setDimensions0(args);
		runInThread(new Runnable() {
			public void run() {
				Log.i(TAG, url);
				new WebDialog(activity, url).show();
			}
		});
	}

	/**
	 * Result is two strings, network state then root state, set once the posted runnable has run;
	 * until then getState reads State_Doing.
	 */
	private void MachineState(String action, Object[] args) {
		setStateDoing();
		runInThread(new Runnable() {
			public void run() {
				int networkState = HardwareState.getNetwrokState(activity);
				int rootState = HardwareState.getRootState(activity);
				Log.i(TAG, rootState + "");

				result = new Object[] { networkState + "", rootState + "" };
				setStateSuccess();
			}
		});

	}

	/**
	 * With GAME_80S, the key is read from the "KeyValue" table; a missing record succeeds with an
	 * empty result. Otherwise the file record is loaded and split on commas. saveDB's file branch
	 * stores every arg, key included, so saving ["k", "a", "b"] and then reading "k" gives ["k",
	 * "a", "b"]. A missing key fails.
	 */
	private void selectDB(String action, Object[] args) {
		setStateDoing();
		final String key = (String) args[0];
		runInThread(new Runnable() {
			public void run() {
				if (GAME_TYPE == GAME_80S) {
					KeyValueDB db = KeyValueDB.getInstance(activity);
					db.useTable("KeyValue");
					KVRecord record = db.getKVRecord(key);
					if (record == null) {
						result = new Object[] {};
					} else {
						result = KVRecord.getArgsFromValue(record.getValue());
					}
					setStateSuccess();
					Log.i(TAG, "record-----" + record);
				} else {
					Log.i(TAG, "sdkAccDir, sdkAccFile:" + sdkAccDir + sdkAccFile);
					setStateDoing();
					FileRecord.loadRecord(sdkAccDir, sdkAccFile);
					String data = FileRecord.readFileRecord(key);
					if (data == null) {
						setStateFail();
					} else {
						result = data.split(",");
						Log.i(TAG, "file selectDB:" + Arrays.toString(result));
						setStateSuccess();
					}
				}
			}
		});
	}

	/**
	 * Set by the constructor to the app_name_en resource plus "/sdk" and "gamedata".
	 */
	String sdkAccDir = null;
	String sdkAccFile = null;
	String thirdAccFile = null;

	/**
	 * The KeyValueDB branch stores KVRecord.getValueFromArgs(args) under args[0]. The file branch
	 * stores every arg joined by commas, key included.
	 */
	private void saveDB(String action, Object[] args) {
		setStateDoing();
		final String key = (String) args[0];
		final String value = KVRecord.getValueFromArgs(args);
		runInThread(new Runnable() {
			public void run() {
				if (GAME_TYPE == GAME_80S) {
					KeyValueDB db = KeyValueDB.getInstance(activity);
					db.useTable("KeyValue");
					db.store(key, value);
					setStateSuccess();
					Log.i(TAG, "saveDB end-----");
				} else {
					setStateDoing();
					String data = acc_arrToStr(args);
					FileRecord.loadRecord(sdkAccDir, sdkAccFile);
					FileRecord.saveFileRecord(key, data);
					Log.i(TAG, "impl saveDB:" + key + " " + data);
					setStateSuccess();
				}
			}
		});
	}

	/**
	 * Has no case in doAction's switch. It synchronously clears every record in the account file,
	 * not just one key.
	 */
	public void deleteDB(String action, Object[] args) {
		setStateDoing();
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		FileRecord.clearFileRecord();
		setStateSuccess();
	}

	/**
	 * For example, ["k", 1, null] becomes "k,1,null"; a value that itself contains a comma comes
	 * back as extra fields when selectDB splits it.
	 */
	private String acc_arrToStr(Object[] args) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			sb.append(args[i]);
			if (i < args.length - 1)
				sb.append(",");
		}
		return sb.toString();
	}

	Object[] gameInfo = null;

	/**
	 * Stored args go into npcRoleInfo, and plugins are told at once with type 1. The SDK is told
	 * on the main looper, and then success is set and the anti-addiction query runs.
	 */
	private void submitGameInfo(String action, Object[] args) {
		result_state = State_Doing;
		gameInfo = args;
		npcRoleInfo.setSubmitArgs(gameInfo);
		PluginManager.getInstance().submitGameInfo(activity, 1, npcRoleInfo);
		runInThread(new Runnable() {
			public void run() {
				sdk.submitGameInfo(1, npcRoleInfo);
				setState(State_Success);
				AntiAddiction();
			}
		});
	}

	Set<String> method_implements = null;

	/**
	 * Returns without touching the state when the SDK implements this method. Otherwise it scans
	 * "payTable" for the first record whose value is not "2". Keys have the form
	 * "orderId,productName", as VerifiedOrder writes them; for example, "A100,Gem" gives result
	 * ["A100", "Gem"]. With none found it fails.
	 */
	private void getUnVerifiedOrder(String action, Object[] args) {
		if (method_implements.contains(getUnVerifiedOrder))
			return;

		setStateDoing();
		new ReqTask(new ReqTask.Delegate() {

			public String doTask() {
				KeyValueDB db = KeyValueDB.getInstance(activity);
				db.useTable("payTable");
				List<KVRecord> list = db.getAllKVRecord();
				for (int i = 0; i < list.size(); i++) {
					KVRecord record = list.get(i);
					// "2" 表示已校验
					if (!"2".equals(record.getValue())) {
						return record.getKey();
					}
				}
				return null;
			}

			public void doReplay(String info) {
				if (info == null) {
					setStateFail();
				} else {
					String[] data = info.split(",");
					String orderID = data[0];
					String productName = data[1];

					result = new Object[] { orderID, productName };
					setStateSuccess();
				}
			}
		}).execute(new Void[] {});
	}

	/**
	 * Marks the order "args[0],args[1]" as verified by storing "2". doTask always returns null, so
	 * doReplay sets result to [null, null] and reports success.
	 */
	private void VerifiedOrder(String action, final Object[] args) {
		if (method_implements.contains(VerifiedOrder))
			return;

		setStateDoing();
		final String verifiedOrderId = args[0] + "," + args[1];
		new ReqTask(new ReqTask.Delegate() {

			public String doTask() {
				KeyValueDB db = KeyValueDB.getInstance(activity);
				db.useTable("payTable");
				db.store(verifiedOrderId, "2");
				return null;
			}

			public void doReplay(String info) {
				if (info == null) {
					result = new Object[] { null, null };
				} else {
					String[] data = info.split(",");
					String orderID = data[0];
					String productName = data[1];
					result = new Object[] { orderID, productName };
				}
				setStateSuccess();
			}
		}).execute(new Void[] {});
	}

	private void EnablePay(String action, Object[] args) {
		setStateDoing();
		result = new Object[] { AppEnablePay + "" };
		setStateSuccess();
	}

	/**
	 * Only agents below 500 go on. args[0] selects the pay kind and args[1] is its parameter. The
	 * first two kinds open the parameter as a URL through ShowUrlView; the other branches and
	 * unknown kinds do nothing. result_state stays at State_Doing in every branch.
	 */
	private void pay_official(String action, Object[] args) {
		if (Integer.parseInt(agent) >= 500) {
			return;
		}
		setStateDoing();
		final String type = (String) args[0];
		final String param = (String) args[1];
		runInThread(new Runnable() {
			public void run() {
				if ("alipay".equals(type)) {
					doPay_alipay(param);
				} else if ("tenpay".equals(type)) {
					doPay_tenpay(param);
				} else if ("alipay_direct".equals(type)) {
					doPay_alipay_direct(param);
				} else if ("wechat".equals(type)) {
					doPay_wechat(param);
				} else if ("unionpay".equals(type)) {
					doPay_unionpay(param);
				} else if ("payeco".equals(type)) {
					doPay_payeco(param);
				}
			}
		});
	}

	/**
	 * API level 11 and above uses android.content.ClipboardManager, and older levels use
	 * android.text.ClipboardManager; the text is trimmed either way and no state is set.
	 */
	@SuppressWarnings("deprecation")
	public void SetClipboardTxt(String action, Object[] args) {
		String str = (String) args[0];
		Log.i(TAG, "Product Model: " + android.os.Build.MODEL + ","
				+ android.os.Build.VERSION.SDK_INT + "," + android.os.Build.VERSION.RELEASE);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			ClipboardManager cbm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			cbm.setText(str.trim());
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(str.trim());
		}
	}

	/**
	 * Opens UrlShowActivity on the login page bundled in the app's assets.
	 */
	private void show_local_web() {
		Intent intent = new Intent();
		intent.setClass(activity, UrlShowActivity.class);
		String url = "file:///android_asset/login/page/login.html";
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}

	/**
	 * When false, runInThread runs work inline on the caller's thread. Posted handlers such as
	 * CreateRole then reach their final state before doAction returns.
	 */
	public boolean enableHandler = true;

	/**
	 * Does not start a thread: it posts to the activity's main looper. Even when called on the
	 * main thread, the runnable runs later, after the current message has finished.
	 */
	public void runInThread(Runnable runnable) {
		if (enableHandler) {
			Handler handler = new Handler(activity.getMainLooper());
			handler.post(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * Unlike runInThread, this starts a new background thread.
	 */
	public void runInSysThread(final Runnable run_) {
		new Thread(run_).start();
		Log.i(TAG, "thread start");
	}

	public void enableRunInThread(boolean enable) {
		enableHandler = enable;
	}

	/**
	 * Args are order id and message; errors are printed and no state is set.
	 */
	public void savePayMessage(String action, final Object[] args) {
		runInThread(new Runnable() {
			public void run() {
				String orderId = (String) args[0];
				String msg = (String) args[1];
				try {
					FileRecordHelper.savePayMessage(orderId, msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Result comes from FileRecordHelper once the posted runnable runs; any exception gives
	 * State_Fail.
	 */
	public void readPayMesssage(String action, final Object[] args) {
		Log.i(TAG, "readPayMesssage...1");
		setStateDoing();
		runInThread(new Runnable() {
			public void run() {
				Log.i(TAG, "readPayMesssage...2");
				try {
					result = FileRecordHelper.readPayMesssage();
					Log.i(TAG, "结果:" + Arrays.toString(result));
				} catch (Exception e) {
					e.printStackTrace();
					setStateFail();
					return;
				}
				setStateSuccess();
			}
		});
	}

	public void deletePayMessage(String action, final Object[] args) {
		runInThread(new Runnable() {
			public void run() {
				try {
					FileRecordHelper.deletePayMessage();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void EnableDataTrack(String action, Object[] args) {
		PluginManager.getInstance().EnableDataTrack(activity, args);
	}

	/**
	 * Static map shared by DeviceInfo, ListenCrash and the constructor's crash arguments; a
	 * missing key reads as null.
	 */
	public static Map<String, String> deviceInfo = new HashMap<String, String>();

	/**
	 * Replaces sdk with NPC_impl. It calls appOnCreate before appAttachBaseContext, the reverse of
	 * the constructor's order, and initializes with a null listener. agent, channel and
	 * GlobalConfig stay as they were.
	 */
	public void InitNpcImpl(String action, Object[] args) {
		Log.i(TAG, "InitNpcImpl");
		sdk = new NPC_impl();
		sdk.appOnCreate(this);
		Log.i(TAG, "InitNpcImpl appOnCreate");
		sdk.appAttachBaseContext(activity);
		sdk.Initialize(true, false, null);
		Log.i(TAG, "InitNpcImpl appAttachBaseContext");
		sdk.setUserListener(userListener);
	}

	/**
	 * Passes a one-element array, so WebDialog.setDimensions0 sees only the URL.
	 */
	private void doPay_tenpay(String param) {
		Log.i(TAG, "doPay_tenpay:" + param);
		ShowUrlView(null, new Object[] { param });
	}

	private void doPay_alipay(String param) {
		Log.i(TAG, "doPay_alipay:" + param);
		ShowUrlView(null, new Object[] { param });
	}

	private void doPay_alipay_direct(String param) {
	}

	private void doPay_wechat(String param) {
	}

	private void doPay_unionpay(String param) {

	}

	private void doPay_payeco(String param) {

	}

	/**
	 * Parses a query string; for example, "a=1&b=2" gives {a=1, b=2}. A pair such as "a=b=c" keeps
	 * only a=b. A pair without "=" throws, and the whole method then returns null instead of a
	 * partial map.
	 */
	private Map<String, String> parseofficialParam(String param) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			String[] s = param.split("&");

			for (int i = 0; i < s.length; i++) {
				String[] s1 = s[i].split("=");
				map.put(s1[0], s1[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return map;
	}

	/**
	 * args[0] is the key; a missing key fails and leaves result unchanged.
	 */
	private void DeviceInfo(String action, Object[] args) {
		setStateDoing();
		String key = (String) args[0];
		String value = deviceInfo.get(key);
		if (value == null) {
			setStateFail();
		} else {
			result = new Object[] { value + "" };
			Log.i(TAG, key + " " + value);
			setStateSuccess();
		}
	}

	/**
	 * The size is divided by 1024 twice and cast to int, e.g. 3221225472 becomes 3072, and the
	 * result is returned as a string.
	 */
	private void FreeDisk(String action, Object[] args) {
		setStateDoing();
		long availableSize = MemorySpaceCheck.getSDAvailableSize();
		int check = (int) (availableSize / 1024 / 1024);
		result = new Object[] { check + "" };
		setStateSuccess();
	}

	/**
	 * Asks the host to restart by sending the one-element command "RestartGame"; onLogout and
	 * copyAssetsToUpdate use it.
	 */
	public void restartGame() {
		actionable.putAction(new String[] { "RestartGame" });
	}

	/**
	 * On success the contacts become result; any exception fails the action.
	 */
	public void Contacts(String action, Object[] args) {
		setStateDoing();
		List<?> list = null;
		try {
			list = ContactUtil.getThis(activity).getPeopleInPhone2();
		} catch (Exception e) {
			e.printStackTrace();
			setStateFail();
			return;
		}
		Log.i(TAG, "联系人查询结果:" + list.toString());
		result = list.toArray();
		setStateSuccess();
	}

	public void ExtractPlugin(String action, Object[] args) {
		setStateDoing();
		try {
			if (args.length > 0) {

				clientConfigVersion = Integer.parseInt((String) args[0]);
				InputStreamReader streamReader;
				streamReader = new InputStreamReader(activity.getResources().getAssets().open("plugin.txt"));

				BufferedReader reader = new BufferedReader(streamReader);
				String initVersion = reader.readLine();
				String injectPlugins = reader.readLine();
				reader.close();
				initConfigVersion = Integer.parseInt(initVersion);

				copyAssetsToUpdate(injectPlugins);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, e.getMessage());
		}
		doing_copyAssets = false;
		setStateSuccess();
	}

	/**
	 * True only while copyAssetsToUpdate is copying files.
	 */
	public boolean doing_copyAssets = false;

	/**
	 * Assets are copied into an "update" folder under external storage/app_name_en. The marker
	 * file fststartgame_1 gates the work: once it exists, nothing is copied. On a run without the
	 * marker, listed files are written when missing, or all of them when copyAllTimes is set. The
	 * marker is then written and a restart is requested.
	 */
	private void copyAssetsToUpdate(String injectPlugins) {
		Log.i(TAG, "检查资源copyAssetsToUpdate");
		String appName = activity.getString(activity.getResources().getIdentifier("app_name_en", "string", activity.getPackageName()));
		String directory = Environment.getExternalStorageDirectory() + "/" + appName + "/";

		String storageFolderAbsolutePath = directory + UpdateDirectory;
		Log.i(TAG, "directory:" + directory);
		Log.i(TAG, "storageFolderAbsolutePath:" + storageFolderAbsolutePath);
		boolean copyAllTimes = (clientConfigVersion < initConfigVersion);
		Log.i(TAG, "clientConfigVersion:" + clientConfigVersion + " initConfigVersion:" + copyAllTimes);

		// 保存首次进入游戏的标志
		boolean firstEnterGame = false;
		File file = new File(directory + "/fststartgame_1");
		if (!file.exists()) {// 如果是首次进入游戏
			firstEnterGame = true;
		}

		if (!firstEnterGame) {
			doing_copyAssets = false;
			setStateSuccess();
			Log.i(TAG, "firstStartGame:" + firstEnterGame);
			return;
		}
		runInThread(new Runnable() {
			public void run() {
				Toast.makeText(activity.getApplicationContext(), "正在解压游戏资源", 0).show();
			}
		});
		Log.i(TAG, "开始资源拷贝:copyAssetsToUpdate");
		doing_copyAssets = true;

		String[] files = injectPlugins.split("\\|");
		new File(storageFolderAbsolutePath).mkdirs();
		OutputStream out = null;
		InputStream in = null;
		try {
			for (int i = 0; i < files.length; i++) {
				String path = storageFolderAbsolutePath + "/" + files[i];
				File f = new File(path);
				// For example, client 459 and bundled 460 overwrite every listed file, while 460
				// and 460 write only files that do not exist yet.
				if (!f.exists() || copyAllTimes) {
					out = new FileOutputStream(path);
					in = activity.getAssets().open(files[i]);
					// Copies in 1 KiB chunks until read returns -1 at the end of the asset.
					byte[] data = new byte[1024];
					int bytes = in.read(data);
					while (bytes > 0) {
						out.write(data, 0, bytes);
						bytes = in.read(data);
					}
					out.flush();
					in.close();
					out.close();
					Log.i(TAG, "end");
				}
			}

			try {
				// Only the marker's existence is checked later, so one byte is enough. The restart
				// request comes only after the marker is written, so a failure here skips the
				// restart.
				OutputStream out2 = new FileOutputStream(file);
				out2.write(1);
				out2.flush();
				out2.close();
				actionable.putAction(new String[] { "RestartGame" });
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "资源拷贝完成:copyAssetsToUpdate");
			doing_copyAssets = false;
			setStateSuccess();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.i(TAG, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, e.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		doing_copyAssets = false;
	}

	/**
	 * A non-numeric args[0] throws NumberFormatException, which doAction catches and logs.
	 */
	public void SetLoginConfig(String action, Object[] args) {
		
		GlobalConfig.loginConfig = Integer.parseInt((String) args[0]);
	}

	/**
	 * Subfolder name under the external app directory where copyAssetsToUpdate writes the listed
	 * assets.
	 */
	public static final String UpdateDirectory = "update";
}
