package com.solteto.plugincallplusme.callplusme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.solteto.plugincallplusme.util.AppUtils;
import com.solteto.plugincallplusme.util.CPPreferenceStore;
import com.solteto.plugincallplusme.util.IntentUtil;

/**
 * Turns the phone's call states into the call statuses of IntentUtil and hands each on to
 * CallPlusMeService.
 */
public class CallStateReceiver extends BroadcastReceiver {

    /**
     * True while the app is registered and holds the active state.
     */
    static boolean isEnabled(Context context) {
        return AppUtils.isAppActive(context)
                && CPPreferenceStore.getInstance(context).getBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CPPreferenceStore prefStore = CPPreferenceStore.getInstance(context);
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        int lastStatus = prefStore.getIntPref(CPPreferenceStore.PREF_KEY_CALL_STATUS, IntentUtil.CALL_DISCONNECTED);
        boolean inCall = lastStatus == IntentUtil.CALL_CONNECTED || lastStatus == IntentUtil.CALL_PICKED;
        int status = 0;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) && !inCall) {
            status = IntentUtil.CALL_CONNECTED;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) && lastStatus != IntentUtil.CALL_PICKED) {
            // A ringing call is answered; an outgoing call goes off hook without ringing.
            status = inCall ? IntentUtil.CALL_PICKED : IntentUtil.CALL_CONNECTED;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && inCall) {
            status = (lastStatus == IntentUtil.CALL_PICKED) ? IntentUtil.CALL_DISCONNECTED : IntentUtil.CALL_REJECTED;
        }
        if (status == 0) {
            // The same state again: the phone sends it once for each permission it guards.
            return;
        }
        if (status == IntentUtil.CALL_CONNECTED) {
            prefStore.setStringPref(CPPreferenceStore.PREF_KEY_INCOMING_CALL,
                    intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        }
        // An off-hook phone is in a picked-up call, whichever way it started.
        prefStore.setIntPref(CPPreferenceStore.PREF_KEY_CALL_STATUS,
                TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? IntentUtil.CALL_PICKED : status);

        // The states are recorded always, so a call that ends while the app is inactive is not
        // taken as still under way once it is active again.
        if (!isEnabled(context)) {
            return;
        }
        Intent serviceIntent = new Intent(context, CallPlusMeService.class);
        serviceIntent.putExtra(IntentUtil.INTENT_INCOMING_NUMBER,
                prefStore.getStringPref(CPPreferenceStore.PREF_KEY_INCOMING_CALL, ""));
        serviceIntent.putExtra(IntentUtil.INTENT_CALL_STATUS, status);
        context.startService(serviceIntent);
    }
}
