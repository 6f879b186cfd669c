/*
 * Reads this app's version code from the package manager, and the update server settings from
 * string resources.
 */
package cn.obvanex.m.sinkiang.util;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.obvanex.m.sinkiang.R;

/**
 * 版本号与升级服务器的配置
 */
public class Config {
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 is returned when the package manager cannot find this package.
			return -1;
		}
	}

	public static String getUpdate_server(Context context) {
		return context.getString(R.string.update_server);
	}

	public static String getUpdate_verjson(Context context) {
		return context.getString(R.string.update_verjson);
	}
}
