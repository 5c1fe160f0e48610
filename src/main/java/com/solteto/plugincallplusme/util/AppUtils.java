/*
 * Static helpers that read device and app state. They cover the plugin's stored enable flag, the
 * Android ID, the SIM country, network availability, whether a package is installed, overlay
 * permission and the first account name that looks like an email. No state is kept between calls.
 * The only link to other code here is isAppActive, which reads through the CPPreferenceStore
 * singleton.
 */
package com.solteto.plugincallplusme.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.solteto.plugincallplusme.logger.CPLogger;

import java.util.regex.Pattern;

public class AppUtils {

	/**
	 * Returns false when the enable key was never stored, because false is passed as the default.
	 */
	public static boolean isAppActive(Context context) {
		boolean isOk = false;
		CPPreferenceStore appPreference = CPPreferenceStore.getInstance(context);
		if (appPreference != null)
			isOk = appPreference.getBoolPref(
					CPPreferenceStore.PREF_KEY_ENABLE_CALL_PLUS_ME, false);
		return isOk;
	}

	/**
	 * Returns the Settings.Secure ANDROID_ID value as the platform gives it, with no caching or
	 * fallback.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getCountryCode(Context context) {
		String countryCode = "";
		// Any exception is swallowed, so a failed lookup returns the empty string set above rather
		// than throwing.
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			countryCode = telephonyManager.getSimCountryIso();
		} catch (Exception e) {

		}
		return countryCode;
	}

	/**
	 * isAvailable only means a network could be used, not that it is connected. With no active
	 * network, getActiveNetworkInfo returns null and the result is false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean isOk = false;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			isOk = true;
		}
		return isOk;
	}

	public static boolean isPackageExisted(final Context ctx,
			final String targetPackage) {
		// Starts as true and is flipped to false on a null context, a null or empty name, or
		// NameNotFoundException. For example, "" gives false without querying the package manager.
		boolean isPackageExist = true;
		if (ctx != null && targetPackage != null && !targetPackage.isEmpty()) {
			PackageManager packageManager = ctx.getPackageManager();
			try {
				packageManager.getPackageInfo(targetPackage,
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				isPackageExist = false;
			}
		} else {
			isPackageExist = false;
		}
		return isPackageExist;
	}

	public static boolean canDrawWindow(Context context) {
		boolean isPermissionCheck = false;

		if (context != null) {
			// From API 23 (M) on, overlays need the runtime grant reported by
			// Settings.canDrawOverlays. Below API 23 the permission is granted at install, so the
			// result is true. A null context always gives false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& Settings.canDrawOverlays(context)) {
				isPermissionCheck = true;
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				isPermissionCheck = true;
			}
		}
		return isPermissionCheck;
	}

	public static String getEmail(Context context) {
		String emailId = null;
		try {
			AccountManager manager = AccountManager.get(context);
			Account[] accounts = manager.getAccounts();
			// Takes the first account name matching Patterns.EMAIL_ADDRESS and logs it. The result
			// is null when no account matches or when any exception is thrown.
			if (accounts != null && accounts.length != 0) {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				for (Account account : accounts) {
					if (emailPattern.matcher(account.name).matches()) {
						emailId = account.name;
						CPLogger.LOGString("possibleEmail", "" + emailId);
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return emailId;
	}

}
