/*
 * A process-wide store of typed values kept in a single private SharedPreferences file, read and
 * written by key. The keys are the constants below. getInstance creates the one instance lazily on
 * its first call and binds it to the file name current at that moment. For that reason,
 * setPrefsFileName only has an effect if it is called before the first getInstance. Each setter
 * writes through one shared editor and commits at once.
 */
package com.solteto.plugincallplusme.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CPPreferenceStore {
	
	//PREFERENCE KEY CONSTANTS
	public static final String PREF_KEY_ENABLE_CALL_PLUS_ME = "PREF_KEY_ENABLE_CALL_PLUS_ME";	
	/**
	 * Each key's value equals its constant name. Changing a value leaves data saved under the old
	 * key unreadable through the new one.
	 */
	public static final String PREF_KEY_REDIRECT_CP_APP = "PREF_KEY_REDIRECT_CP_APP";
	public static final String PREF_KEY_REDIRECT_CP_ADVERTISMENT = "PREF_KEY_REDIRECT_CP_ADVERTISMENT";	
	public static final String PREF_KEY_SETTINGS_BANNER = "PREF_KEY_SETTINGS_BANNER"; 
	public static final String PREF_KEY_CP_VERSION = "PREF_KEY_CP_VERSION";
	public static final String PREF_KEY_TARGET_SERVER = "PREF_KEY_TARGET_SERVER";
	public static final String PREF_KEY_ENABLE_LOGGING = "PREF_KEY_ENABLE_LOGGING";	
	public static final String PREF_KEY_APP_TOKEN = "PREF_KEY_APP_TOKEN";
	public static final String PREF_KEY_INCOMING_CALL = "PREF_KEY_INCOMING_CALL";
	public static final String PREF_KEY_CALL_STATUS = "PREF_KEY_CALL_STATUS";
	public static final String PREF_KEY_CALL_BACK_DISPOSITION = "PREF_KEY_CALL_BACK_DISPOSITION";
	public static final String PREF_KEY_SHOW_CP_WIDGET = "PREF_KEY_SHOW_CP_WIDGET";
	public static final String PREF_KEY_BANNER_X_POSITION = "PREF_KEY_BANNER_X_POSITION";
	public static final String PREF_KEY_BANNER_Y_POSITION = "PREF_KEY_BANNER_Y_POSITION";
	public static final String PREF_KEY_PACKAGE_NAME = "PREF_KEY_PACKAGE_NAME";
	public static final String PREF_KEY_BANNER_ID = "PREF_KEY_BANNER_ID";	
	public static final String PREF_KEY_APP_STATUS = "PREF_KEY_APP_STATUS";	
	public static final String PREF_KEY_APP_DOWNLOAD_INSTALL_DATA = "PREF_KEY_APP_DOWNLOAD_INSTALL_DATA";
	public static final String PREF_KEY_BANNER_TYPE = "PREF_KEY_BANNER_TYPE";
	public static final String PREF_KEY_BANNER_ITEM_CLICKED = "PREF_KEY_BANNER_ITEM_CLICKED";
	public static final String PREF_KEY_APP_RETRY_POLICY = "PREF_KEY_APP_RETRY_POLICY";
	public static final String PREF_KEY_TOGGLE_CP_SETTINGS_VIEW = "PREF_KEY_TOGGLE_CP_SETTINGS_VIEW";	
	public static final String PREF_KEY_SKIP_PERMISSIONS = "PREF_KEY_SKIP_PERMISSIONS";
	public static final String PREF_KEY_APP_DOWNLOAD_INSTALL_CLICK = "PREF_KEY_APP_DOWNLOAD_INSTALL_CLICK";
	public static final String PREF_KEY_SHOW_FLOAT_ICON = "PREF_KEY_SHOW_FLOAT_ICON";
	public static final String PREF_KEY_APP_SHUTDOWN = "PREF_KEY_APP_SHUTDOWN";
	
	// Static Fields
	private static String PREF_FILENAME = "CP_Android";

	// Local Fields
	private static CPPreferenceStore _instance = null;

	/**
	 * Both handles are set once at construction and reused by every getter and setter. Pending
	 * edits on the editor are therefore shared by all callers.
	 */
	private SharedPreferences _sharedPref = null;
	private SharedPreferences.Editor _sharedPrefEditor = null;

	private CPPreferenceStore(Context context) {
		initializePreference(context);

	}

	private void initializePreference(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app's user ID.
		_sharedPref = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

		if (_sharedPref != null)
			_sharedPrefEditor = _sharedPref.edit();
	}

	/**
	 * The check is not synchronized, so two threads making the first call together can each build
	 * an instance. Only the context of the first call is used, and later arguments are ignored.
	 */
	public static CPPreferenceStore getInstance(Context context) {
	
		if (_instance == null) {
			_instance = new CPPreferenceStore(context);			
		}

		return _instance;
	}

	public void setBoolPref(String propName, boolean propValue) {
		if (_sharedPrefEditor != null) {
			_sharedPrefEditor.putBoolean(propName, propValue);
			// commit writes to disk synchronously on the calling thread. Its boolean success
			// result is discarded, so a failed write goes unreported.
			_sharedPrefEditor.commit();
		}
	}

	public void setStringPref(String propName, String propValue) {
		if (_sharedPrefEditor != null) {
			_sharedPrefEditor.putString(propName, propValue);
			_sharedPrefEditor.commit();
		}
	}

	public void setIntPref(String propName, int propValue) {
		if (_sharedPrefEditor != null) {
			_sharedPrefEditor.putInt(propName, propValue);
			_sharedPrefEditor.commit();
		}
	}
	
	public void setLongPref(String propName, long propValue) {
		if (_sharedPrefEditor != null) {			
			_sharedPrefEditor.putLong(propName, propValue);
			_sharedPrefEditor.commit();
		}
	}	

	/**
	 * The getters return defValue when the key is absent. Reading a key stored as a different type
	 * makes SharedPreferences throw ClassCastException.
	 */
	public boolean getBoolPref(String propName, boolean defValue) {
		boolean retVal = defValue;

		if (_sharedPref != null)
			retVal = _sharedPref.getBoolean(propName, defValue);

		return retVal;
	}

	public String getStringPref(String propName, String defValue) {
		String retVal = defValue;

		if (_sharedPref != null)
			retVal = _sharedPref.getString(propName, defValue);

		return retVal;
	}

	public int getIntPref(String propName, int defValue) {
		int retVal = defValue;

		if (_sharedPref != null)
			retVal = _sharedPref.getInt(propName, defValue);

		return retVal;
	}	
	
	public long getLongPref(String propName, long defValue) {
		long retVal = defValue;

		if (_sharedPref != null)
			retVal = _sharedPref.getLong(propName, defValue);

		return retVal;
	}	
	
	public static void setPrefsFileName(String fileName) {
		if(fileName != null) {
			// The name is trimmed before use. For example, " CP_Two " becomes "CP_Two", while
			// null, "" or "   " leave the current name in place.
			fileName = fileName.trim();
			if(fileName.length() > 0)
			PREF_FILENAME = fileName;
		}
	}
	
	/**
	 * Description : Removes/Delete  the preference entry from the storage
	 *                            with the key specified.
	 * @param propName name of the preference..
	 */

	public void removePref(String propName) {
		if (_sharedPrefEditor != null) {			
			// Removing a key that does not exist changes nothing, but it still triggers a commit.
			_sharedPrefEditor.remove(propName);	
			_sharedPrefEditor.commit();
		}
	}	
}
