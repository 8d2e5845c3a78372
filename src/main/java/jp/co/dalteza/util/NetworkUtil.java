package jp.co.dalteza.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Switches the radios. Wi-Fi goes through WifiManager; mobile data, WiMax and Wi-Fi tethering are
 * system APIs, reached by reflection. Where the platform refuses (missing method, no permission,
 * newer Android) the call only logs and does nothing.
 */
public class NetworkUtil {
	private static final String TAG = "NetworkUtil";
	// WimaxManager (some older devices only)
	private static final String WIMAX_SERVICE = "wimax";

	public static void enableWiFi(Context context, boolean enable) {
		WifiManager wifiManager = getWifiManager(context);
		// false from Android 10 on for ordinary apps
		if (wifiManager == null || !wifiManager.setWifiEnabled(enable)) {
			LogUtil.w(TAG, "enableWiFi(" + enable + ") refused");
		}
	}

	public static boolean isEnableWiFi(Context context) {
		WifiManager wifiManager = getWifiManager(context);
		return wifiManager != null && wifiManager.isWifiEnabled();
	}

	public static void enableMobileNetwork(Context context, boolean enable) {
		// TelephonyManager.setDataEnabled (L+), else ConnectivityManager.setMobileDataEnabled
		if (invoke(context.getSystemService(Context.TELEPHONY_SERVICE), "setDataEnabled", new Class<?>[]{boolean.class}, enable) == null) {
			invoke(context.getSystemService(Context.CONNECTIVITY_SERVICE), "setMobileDataEnabled", new Class<?>[]{boolean.class}, enable);
		}
	}

	public static boolean isEnableMobileNetwork(Context context) {
		Object ret = invoke(context.getSystemService(Context.TELEPHONY_SERVICE), "isDataEnabled", new Class<?>[0]);
		if (ret == null) {
			ret = invoke(context.getSystemService(Context.CONNECTIVITY_SERVICE), "getMobileDataEnabled", new Class<?>[0]);
		}
		return Boolean.TRUE.equals(ret);
	}

	public static void enableWiMax(Context context, boolean enable) {
		invoke(context.getSystemService(WIMAX_SERVICE), "setWimaxEnabled", new Class<?>[]{boolean.class}, enable);
	}

	public static void enableTethering(Context context, boolean enable) {
		WifiManager wifiManager = getWifiManager(context);
		// the access point and the Wi-Fi station cannot run at the same time
		if (enable && wifiManager != null && wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
		invoke(wifiManager, "setWifiApEnabled", new Class<?>[]{WifiConfiguration.class, boolean.class}, null, enable);
	}

	public static boolean isEnableTethering(Context context) {
		return Boolean.TRUE.equals(invoke(getWifiManager(context), "isWifiApEnabled", new Class<?>[0]));
	}

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** targetのメソッドをリフレクションで呼び出す
	 * 
	 * @return 戻り値(voidの場合はBoolean.TRUE)、失敗した場合はnull
	 */
	private static Object invoke(Object target, String methodName, Class<?>[] types, Object... args) {
		if (target == null) {
			LogUtil.w(TAG, methodName + ": service not available");
			return null;
		}
		try {
			Method method = target.getClass().getMethod(methodName, types);
			method.setAccessible(true);
			Object ret = method.invoke(target, args);
			return method.getReturnType() == void.class ? Boolean.TRUE : ret;
		} catch (Exception e) {
			// NoSuchMethodException, or SecurityException wrapped in InvocationTargetException
			Throwable cause = (e.getCause() != null) ? e.getCause() : e;
			LogUtil.w(TAG, methodName + " refused: " + cause);
			return null;
		}
	}
}
