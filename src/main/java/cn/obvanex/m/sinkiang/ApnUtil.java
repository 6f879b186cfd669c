/*
 * Reads the active network from the system connectivity service and classifies it. isConnect
 * reports whether a network is up, and getApnType maps Wi-Fi, and then the access point's extra
 * info, onto one of four strings.
 */
package cn.obvanex.m.sinkiang;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接与接入点类型
 */
public class ApnUtil {
	public static boolean isConnect(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * @return "ctwap"（电信wap代理）、"wap"（移动、联通wap代理）、"wifi" 或 "net"
	 */
	public static String getApnType(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		// Extra info is lowercased before matching, so "CTWAP" and "cmwap" both match. "ctwap" is
		// tested first because it also ends with "wap". No network, or no extra info, falls
		// through to "net".
		String extra = info == null ? null : info.getExtraInfo();
		if (extra != null) {
			extra = extra.toLowerCase();
			if (extra.startsWith("ctwap")) {
				return "ctwap";
			}
			if (extra.endsWith("wap")) {
				return "wap";
			}
		}
		return "net";
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
