/*
 * Registers on the IntentService worker thread. It builds the registration body from the intent
 * extras and device data, blocks on a RequestFuture for the server's answer and maps it to
 * AppModel. Only when that answer carries data and no error does it store the app token, the
 * version and the enabled flag, clear the retry policy and let AppStateUtils check the app state.
 * A refusal or any exception is logged and leaves the stored values as they were.
 */
package com.solteto.plugincallplusme.initialization;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.solteto.plugincallplusme.authentication.AppStateUtils;
import com.solteto.plugincallplusme.common.Constants;
import com.solteto.plugincallplusme.logger.CPLogger;
import com.solteto.plugincallplusme.parser.JSONToJava;
import com.solteto.plugincallplusme.util.AppUtils;
import com.solteto.plugincallplusme.util.CPPreferenceStore;
import com.solteto.plugincallplusme.util.IntentUtil;
import com.solteto.plugincallplusme.util.RequestProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers the app and the device with the server. Only a successful answer turns the retry
 * policy off, so a failed registration is tried again at the next init.
 */
public class CallPlusInstallation extends IntentService {
    private static final String TAG = CallPlusInstallation.class.getSimpleName();

    public CallPlusInstallation() {
        super("CallPlusInstallation");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Map<String, String> param = new HashMap<>();
            // Extras put by CPPermissionActivity; a missing string extra is sent as null.
            param.put("package_name", intent.getStringExtra(IntentUtil.INTENT_PACKAGE_NAME));
            param.put("auth_token", intent.getStringExtra(IntentUtil.INTENT_AUTH_TOKEN));
            param.put("device_update", String.valueOf(intent.getBooleanExtra(IntentUtil.INTENT_DEVICE_UPDATE, false)));
            param.put("device_id", AppUtils.getDeviceId(this));
            param.put("country_code", AppUtils.getCountryCode(this));
            param.put("cp_version", Constants.CP_VERSION);

            // This runs on the service's own thread, so it waits for the answer here.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            // The same future serves as both listener and error listener, so get either returns
            // the answer or throws.
            new RequestProxy().addRequest(this, new JsonObjectRequest(Request.Method.POST,
                    Constants.API_REGISTER_APP, new JSONObject(param), future, future));
            // future.get without a timeout waits until Volley answers or fails; a failure arrives
            // as an exception, caught below.
            AppModel appModel = new JSONToJava<AppModel>().acquireResponse(this, future.get(), AppModel.class);

            if (appModel != null && !appModel.isError() && appModel.getData() != null) {
                CPPreferenceStore prefStore = CPPreferenceStore.getInstance(this);
                prefStore.setStringPref(CPPreferenceStore.PREF_KEY_APP_TOKEN, appModel.getData().getAppToken());
                prefStore.setStringPref(CPPreferenceStore.PREF_KEY_CP_VERSION, Constants.CP_VERSION);
                // A server app status of "1" enables the service; any other value, null included,
                // disables it.
                prefStore.setBoolPref(CPPreferenceStore.PREF_KEY_ENABLE_CALL_PLUS_ME,
                        "1".equals(appModel.getData().getAppStatus()));
                prefStore.setBoolPref(CPPreferenceStore.PREF_KEY_APP_RETRY_POLICY, false);
                // Called last, once the new token and enabled flag are stored.
                new AppStateUtils().checkAppStatus(this);
            } else {
                CPLogger.LOGStringError(TAG, "registration refused");
            }
        } catch (Exception e) {
            // Catches failed or interrupted waits and parsing errors alike; nothing is stored.
            CPLogger.LOGStringError(TAG, "registration failed " + e);
        }
    }
}
