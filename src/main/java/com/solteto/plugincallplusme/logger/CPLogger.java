/*
 * Gates Android debug and error logging behind a preference flag that init reads once. Until init
 * runs with a context whose preference store is available, the flag stays false and every log call
 * does nothing. Each tag gets a "CP_" prefix.
 */
package com.solteto.plugincallplusme.logger;

import android.content.Context;
import android.util.Log;

import com.solteto.plugincallplusme.util.CPPreferenceStore;

public class CPLogger {
	private static boolean sIsPCPLoggingEnable = false;
	private static String APP_NAME_TAG_PREFIX = "CP_";
	
	public static void init(Context aContext) {
		if(aContext != null) {
			CPPreferenceStore aPCPPreferencestore = CPPreferenceStore
					.getInstance(aContext);
			if(aPCPPreferencestore != null) {
				sIsPCPLoggingEnable = aPCPPreferencestore.getBoolPref(
						CPPreferenceStore.PREF_KEY_ENABLE_LOGGING,
						false);
			}
		}
	}	
	public static void LOGString(String tag, String str) {
		if (sIsPCPLoggingEnable){
			Log.d(APP_NAME_TAG_PREFIX + tag, str);
		}
	}

	public static void LOGStringError(String tag, String str) {
		if (sIsPCPLoggingEnable){		
			Log.e(APP_NAME_TAG_PREFIX + tag, str);
		}
	}
}
