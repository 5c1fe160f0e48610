/*
 * Decides, each time init runs, whether to start the library's setup, run it as an update, or only
 * recheck this app's standing in the shared directory. The choice comes from CPPreferenceStore
 * flags. The retry-policy flag starts a fresh setup. A stored version that differs from
 * Constants.CP_VERSION starts an update. Otherwise an inactive app status triggers AppStateUtils.
 * Setup either opens CPPermissionActivity first on Android 6.0 and later or starts the
 * CallPlusInstallation service directly, passing the token and an update flag as intent extras.
 */
package com.solteto.plugincallplusme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solteto.plugincallplusme.authentication.AppStateUtils;
import com.solteto.plugincallplusme.common.Constants;
import com.solteto.plugincallplusme.initialization.CallPlusInstallation;
import com.solteto.plugincallplusme.logger.CPLogger;
import com.solteto.plugincallplusme.util.CPPreferenceStore;
import com.solteto.plugincallplusme.util.IntentUtil;

public class CallPlusMe {

    /**
     * Every failure, including a null context, is caught and ignored, so init never throws into
     * the host app.
     */
    public static void init(Context aContext, String aToken) {
        try {
            // Resets the logging preference to off and reinitialises CPLogger before any other
            // work, so the log calls that follow obey that setting.
            showLogs(aContext, false);
            final String packageName = aContext.getPackageName();
            if (aContext != null && aToken != null && packageName != null && !aToken.isEmpty()) {
                CPPreferenceStore mPref = CPPreferenceStore.getInstance(aContext);
                // The retry flag reads as true when it was never written, so a store without it
                // takes this branch and starts a non-update setup.
                if (mPref != null && mPref.getBoolPref(CPPreferenceStore.PREF_KEY_APP_RETRY_POLICY, true)) {
                    startService(aContext, aToken, false);

                } else if (isLibUpdated(mPref)) {
                    startService(aContext, aToken, true);
                } else {
                    // With neither setup nor update needed, only an app marked inactive rechecks
                    // the shared directory; a status never written counts as active and skips the
                    // check.
                    if(!mPref.getBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, true))
                        (new AppStateUtils()).checkAppStatus(aContext);
                }

            }
        } catch (Exception e) {
        }
    }

    private static void startService(Context aContext, String aToken, boolean bIsUpdateDevice) {
        final String packageName = aContext.getPackageName();
        CPPreferenceStore mPref = CPPreferenceStore.getInstance(aContext);
        boolean isSkipPermission = mPref.getBoolPref(CPPreferenceStore.PREF_KEY_SKIP_PERMISSIONS, false);
        // On API 23 and up the permission activity runs first unless the skip-permissions flag is
        // stored as true; older versions and the skip case start the service at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isSkipPermission) {
            onAndroidM(aContext, aToken, bIsUpdateDevice);
        } else {
            startCallPlusMeService(aContext, aToken, packageName, bIsUpdateDevice);
        }
    }

    /**
     * The service receives the package name, token and update flag as extras.
     */
    private static void startCallPlusMeService(Context aContext, String aToken, String aPackage, boolean bIsUpdate) {
        final Intent intent = new Intent(aContext, CallPlusInstallation.class);
        intent.putExtra(IntentUtil.INTENT_PACKAGE_NAME, aPackage);
        intent.putExtra(IntentUtil.INTENT_AUTH_TOKEN, aToken);
        intent.putExtra(IntentUtil.INTENT_DEVICE_UPDATE, bIsUpdate);
        aContext.startService(intent);
    }

    /**
     * Unlike the direct path, this intent carries no package-name extra.
     */
    private static void onAndroidM(Context aContext, String aToken, boolean bIsUpdate) {
        try {
            final Intent intent = new Intent(aContext, CPPermissionActivity.class);
            intent.putExtra(IntentUtil.INTENT_AUTH_TOKEN, aToken);
            intent.putExtra(IntentUtil.INTENT_DEVICE_UPDATE, bIsUpdate);
            // Outside an Activity, Android needs a new task to start one.
            if (!(aContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            aContext.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Calls the public init, which forces logging off, and only then applies aLog, so the caller's
     * choice is the value left in the preference.
     */
    private static void init(Context aContext, String aToken, boolean aLog) {
        init(aContext, aToken);
        showLogs(aContext, aLog);
    }

    private static void showLogs(Context aContext, boolean aLog) {
        try {
            CPPreferenceStore.getInstance(aContext).setBoolPref(CPPreferenceStore.PREF_KEY_ENABLE_LOGGING, aLog);
            CPLogger.init(aContext);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when the store exists, the retry policy is stored as false (a missing flag
     * counts as false here, unlike in init) and the stored version is non-null and not equal to
     * Constants.CP_VERSION; a null store gives false.
     */
    private static boolean isLibUpdated(CPPreferenceStore aPrefStore) {
        boolean bLibUpdated = false;
        if (aPrefStore != null) {
            boolean bRetryPolicy = aPrefStore.getBoolPref(CPPreferenceStore.PREF_KEY_APP_RETRY_POLICY, false);
            String cpversion = aPrefStore.getStringPref(CPPreferenceStore.PREF_KEY_CP_VERSION, "");
            if (!bRetryPolicy && cpversion != null && !cpversion.equals(Constants.CP_VERSION)) {
                bLibUpdated = true;
            }
        }
        return bLibUpdated;
    }
}
