package com.talnevio.ring.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * 手机信息工具类
 */
public class PhoneUtil {

	private Context context;
	private TelephonyManager telephonyManager;

	public PhoneUtil(Context context) {
		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * dip转为像素
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 屏幕分辨率
	 * @return [宽, 高]
	 */
	public int[] getDPI() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * 状态栏高度
	 */
	public int getStatusBarHeight() {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public int getAppVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public String getAppVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : info.versionName;
	}

	private PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 网络状态
	 * @return -1：无网络，0：移动网络，1：WIFI，2：其他网络
	 */
	public int getNetState() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			return 0;
		case ConnectivityManager.TYPE_WIFI:
			return 1;
		default:
			return 2;
		}
	}

	/**
	 * SIM卡运营商
	 * @return 0：中国移动，1：中国联通，2：中国电信，-1：未知
	 */
	public int queryCarrieroperator() {
		String operator = telephonyManager == null ? null : telephonyManager.getSimOperator();
		if (ToolsUtil.isStringNullOrEmpty(operator)) {
			return -1;
		}
		if (operator.matches("4600[0278]")) {
			return 0;
		} else if (operator.matches("4600[169]")) {
			return 1;
		} else if (operator.matches("460(0[35]|11)")) {
			return 2;
		}
		return -1;
	}

	/**
	 * 本机IMSI，无权限或无SIM卡时为null
	 */
	public String getLocalIMSI() {
		try {
			return telephonyManager == null ? null : telephonyManager.getSubscriberId();
		} catch (SecurityException e) {
			LogUtil.error("getLocalIMSI " + e.getMessage());
			return null;
		}
	}

	/**
	 * 移动号码的计费请求所带的IMSI：号码属于中国移动时为本机IMSI，否则为空
	 */
	public String getIMSI(String mobile) {
		if (ToolsUtil.judgeMobileTelecom(mobile) != 0) {
			return "";
		}
		return getLocalIMSI();
	}

	/**
	 * 设备号，取不到IMEI时用ANDROID_ID
	 */
	public String getDeviceId() {
		String id = null;
		try {
			id = telephonyManager == null ? null : telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			LogUtil.error("getDeviceId " + e.getMessage());
		}
		if (ToolsUtil.isStringNullOrEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	/**
	 * 本机号码
	 */
	public String getPhoneNumber() {
		try {
			return telephonyManager == null ? null : telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			LogUtil.error("getPhoneNumber " + e.getMessage());
			return null;
		}
	}
}
