/*
 * Listens for package broadcasts and hands the work to services. A removal that also removes data
 * starts CallPlusUnInstallationService. An addition starts PackageInstallationTracker while this
 * app's status is active. The package name comes from the intent's data URI.
 */
package com.solteto.plugincallplusme.authentication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solteto.plugincallplusme.installation.PackageInstallationTracker;
import com.solteto.plugincallplusme.logger.CPLogger;
import com.solteto.plugincallplusme.util.CPPreferenceStore;
import com.solteto.plugincallplusme.util.IntentUtil;

public class AppUnInstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            CPLogger.init(context);
            CPLogger.LOGString("AppStatus", "Action: " + intent.getAction());

            Uri data=intent.getData();
            // For a URI such as package:com.example.app the scheme-specific part is the package
            // name; missing data yields null, which both handlers ignore.
            String packageName = data!=null?data.getSchemeSpecificPart():null;
            // A broadcast without extras throws here and the catch below drops it, so neither
            // handler runs.
            boolean isDataRemove=intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED);

            if(isDataRemove){
                onPackageRemoved(context,packageName);
            }


            if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
                onPackageAdded(context,packageName);


        } catch (Exception e) {
        }
    }


    private void onPackageAdded(Context aContext, String aName) {
        try {
            // A status never written counts as active, so tracking runs until AppStateUtils
            // records this app as pending.
            boolean bIsActive = CPPreferenceStore.getInstance(aContext).getBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, true);
            if (bIsActive && aContext != null && aName != null && !aName.isEmpty()) {
                CPLogger.LOGString("AppStatus", aContext.getPackageName() + " istalled: " + aName);
                Intent intent = new Intent(aContext, PackageInstallationTracker.class);
                intent.putExtra(IntentUtil.INTENT_PACKAGE_ADDED, aName);
                aContext.startService(intent);


            }
        } catch (Exception e) {
        }
    }

    private void onPackageRemoved(Context aContext, String aName) {
        if (aContext != null && aName != null && !aName.isEmpty()) {
            CPLogger.LOGString("AppStatus",aContext.getPackageName() + " unistalled: " + aName);
            // The package name travels under a literal key rather than an IntentUtil constant.
            Intent intentData = new Intent(aContext, CallPlusUnInstallationService.class);
            intentData.putExtra("Package_Name", aName);
            aContext.startService(intentData);

        }
    }
}
