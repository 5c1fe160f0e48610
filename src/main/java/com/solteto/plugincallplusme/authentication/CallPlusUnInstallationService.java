/*
 * Runs on an IntentService worker thread after another package is removed with its data. It
 * re-runs the shared-directory check only when this app is inactive, its retry policy is stored as
 * false and deactivate has not marked it shut down.
 */
package com.solteto.plugincallplusme.authentication;

import android.app.IntentService;
import android.content.Intent;

import com.solteto.plugincallplusme.util.CPPreferenceStore;

public class CallPlusUnInstallationService extends IntentService {

    public CallPlusUnInstallationService() {
        super("CallPlusUnInstallationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            boolean bIsActive = CPPreferenceStore.getInstance(this).getBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, true);

            boolean bIsRetryPolicy = CPPreferenceStore.getInstance(this).getBoolPref(CPPreferenceStore.PREF_KEY_APP_RETRY_POLICY, true);
            boolean bIsDeactivated = CPPreferenceStore.getInstance(this).getBoolPref(CPPreferenceStore.PREF_KEY_APP_SHUTDOWN, false);
            // The removed app may have held the slot, so the check can delete its file and claim
            // one for this app.
            if (!bIsActive && !bIsRetryPolicy && !bIsDeactivated) {
                (new AppStateUtils()).checkAppStatus(this);

            }

        } catch (Exception e) {
        }
    }
}
