/*
 * Gathers details about the device and copies them into the shared Platform.deviceInfo map under
 * fixed keys such as "model", "mac" and "devid". initState must run first, because getResolution
 * and getMac read the activity it stores. getDeviceId is separate from that path: it picks an
 * identifier by falling back from the Wi-Fi MAC to ANDROID_ID to a random UUID.
 */
package platform.common;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenravio.sdk.manage.NPCSdkManager;

import java.lang.reflect.Method;
import java.util.UUID;

import platform.Platform;

public class DeviceState {

	public static final String TAG = "SdkInvoker";
	
	private Activity activity;
	
	private String devid;
	
	/**機種名*/
	private String model;
	
	/**Android/SDKバージョン*/
	private String sysversion;
	
	/**スクリーン解像度*/
	private String resolution;
	
	/**ベースバンド*/
	private String baseband;
	
	/**IMEI*/
	private String imei;
	
	/**MACアドレス*/
	private String mac;
	
	private String roBuindTime;
	
	public void initState(Activity activity){
		this.activity = activity;
		model = this.getModel();
		sysversion = "" + Build.VERSION.SDK_INT;
		resolution = this.getResolution();
		baseband = this.getbaseband();
		imei = this.getImei();
		mac = this.getMac();
		roBuindTime = getPhoneProductionTime();
		// devid comes from NPCSdkManager, not from this class's own getDeviceId.
		devid = NPCSdkManager.getInstance().getDeviceid(activity);
		Platform.deviceInfo.put("model", model);
		Platform.deviceInfo.put("sysversion", sysversion);
		Platform.deviceInfo.put("resolution", resolution);
		Platform.deviceInfo.put("baseband", baseband);
		Platform.deviceInfo.put("imei", imei);
		Platform.deviceInfo.put("mac", mac);
		Platform.deviceInfo.put("devid", devid);
		Platform.deviceInfo.put("productionTime", roBuindTime);
		this.toString();
	}
	
	public String getModel(){
		String m = Build.BRAND + " " + Build.MODEL;
		// Joins Build.MODEL and the string SDK level with "_", so a model "X1" on API level 30
		// gives "X1_30".
		String s = Build.MODEL+"_"+Build.VERSION.SDK;
		Log.i(TAG,s);
		return s;
	}

	public String getResolution(){
		DisplayMetrics metric = new DisplayMetrics();
		// Uses the activity set in initState; calling this before initState throws
		// NullPointerException.
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;     // 屏幕宽度（像素）
		int height = metric.heightPixels;   // 屏幕高度（像素）
		// A display 1080 pixels wide and 1920 high gives "1080*1920".
		String re = width + "*" + height;
		Log.i(TAG,"分辨率:"+re);
		return re;
	}
	
	public String getbaseband(){
		return "";
	}
	
	/**
	 * Reads the system property "ro.build.date.utc" by reflection on android.os.SystemProperties.
	 * Any failure is swallowed and leaves "-1".
	 */
	public static String getPhoneProductionTime() {
		String ro_buind_utc = "-1";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getDeclaredMethod("get", String.class);
			ro_buind_utc = (String) get.invoke(null, "ro.build.date.utc");
		} catch (Exception e) {
		}
		return ro_buind_utc;
	}
	
	public String getImei(){
		return "";
	}

	public String getMac(){
		WifiManager wifi = (WifiManager) activity.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	
	
	@Override
	public String toString() {
		return "DeviceState [model=" + model + ", sysversion=" + sysversion
				+ ", resolution=" + resolution + ", baseband=" + baseband
				+ ", imei=" + imei + ", mac=" + mac + ", activity="
				+ activity + "]";
	}
	
	
	/**
	 * Colons are removed from the MAC, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". An empty or
	 * "020000000000" value counts as unusable and falls back to ANDROID_ID. If that is null or
	 * empty too, the result is a random 32-character hex UUID. That UUID is not stored, so
	 * repeated calls can return different values.
	 */
	public String getDeviceId(Activity activity) {
		String deviceId = "";
		// 获取本地MAC地址
		try {
			// If getLocalMac returns null, replace throws; the catch keeps deviceId at "" and the
			// fallback takes over.
			deviceId = getLocalMac(activity).replace(":", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (deviceId==null||"".equals(deviceId)||"020000000000".equals(deviceId)) {
			// 获取ANDROID_ID
			try {
				deviceId = getAndroidId(activity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if ((deviceId==null||"".equals(deviceId))&&(deviceId==null||"".equals(deviceId))) {
			// 获取32位随机数
			deviceId = UUID.randomUUID().toString().replace("-", "");
		}
		return deviceId;
	}

	/**
	 * 获取本地MAC地址
	 */
	private static String getLocalMac(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * 获取ANDROID_ID
	 */
	private static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
