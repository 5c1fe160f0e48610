/*
 * Shows a banner over the phone's call screen while a call runs. CallStateReceiver starts the
 * service with a call status. A connected status fetches the banner for the number with Volley,
 * parses it through PCPParser and adds CPFloatView to the WindowManager. A rejected or
 * disconnected status posts the disposition, removes the view, opens any link the user picked
 * during the call, then moves on to settings or PostCallDataManager and stops. mCallStartTime ties
 * each answer to its call, so a late answer for a call already ended or replaced is dropped.
 */
package com.solteto.plugincallplusme.callplusme;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solteto.plugincallplusme.authentication.AppStateUtils;
import com.solteto.plugincallplusme.common.Constants;
import com.solteto.plugincallplusme.common.ICPWindowListener;
import com.solteto.plugincallplusme.downloads.PostCallDataManager;
import com.solteto.plugincallplusme.logger.CPLogger;
import com.solteto.plugincallplusme.parser.ICallback;
import com.solteto.plugincallplusme.parser.PCPParser;
import com.solteto.plugincallplusme.settings.CPSettingsActivity;
import com.solteto.plugincallplusme.util.AppUtils;
import com.solteto.plugincallplusme.util.CPPreferenceStore;
import com.solteto.plugincallplusme.util.IntentUtil;
import com.solteto.plugincallplusme.util.RequestProxy;

import org.json.JSONObject;

/**
 * Holds the call banner: shows CPFloatView over the call for the number of a starting call and,
 * when the call ends, reports it, removes the banner and hands on to the after-call screens.
 */
public class CallPlusMeService extends Service implements ICPWindowListener {
    private static final String TAG = CallPlusMeService.class.getSimpleName();

    private WindowManager mWindowManager = null;
    private CPFloatView mCPFloatView = null;
    /**
     * The model being shown; it is set together with mCPFloatView, so it is non-null whenever the
     * view is.
     */
    private CallPlusModel mCallPlusModel = null;
    /** Start time of the call under way, 0 after its end: an ended call's answer shows nothing. */
    private long mCallStartTime = 0;

    /**
     * The window type that shows over other apps on this Android version.
     */
    @SuppressWarnings("deprecation")
    public static int getOverlayWindowType() {
        // From Android O, overlays must use TYPE_APPLICATION_OVERLAY because TYPE_PHONE is
        // deprecated there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CALL_PICKED and unknown statuses match neither branch below and leave the banner as it
        // is.
        if (intent != null && CallStateReceiver.isEnabled(this)) {
            int callStatus = intent.getIntExtra(IntentUtil.INTENT_CALL_STATUS, 0);
            if (callStatus == IntentUtil.CALL_CONNECTED) {
                onCallStarted(intent.getStringExtra(IntentUtil.INTENT_INCOMING_NUMBER));
            } else if (callStatus == IntentUtil.CALL_REJECTED || callStatus == IntentUtil.CALL_DISCONNECTED) {
                onCallEnded(callStatus);
            }
        }
        // Not sticky: a killed process does not bring the service back to replay a call event.
        return START_NOT_STICKY;
    }

    private void onCallStarted(String number) {
        // Closes an open floating icon, settings, web page or suggested-apps screen
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(IntentUtil.INTENT_CALL_NOTIFY));
        // Removes a banner left from an earlier call before the new request goes out.
        onClose();
        // Captured for this call only and compared in the parse callback. E.g. a call started at
        // 1000 whose answer arrives after the field was reset to 0, or after a new call at 5000,
        // no longer matches and shows nothing.
        final long callStartTime = System.currentTimeMillis();
        mCallStartTime = callStartTime;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                Constants.getCallPlusMeBanner(this, number), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The answer is parsed through PCPParser; a parse failure simply shows no banner.
                new PCPParser<>(CallPlusMeService.this, CallPlusModel.class, new ICallback<CallPlusModel>() {
                    @Override
                    public void onSuccess(CallPlusModel model) {
                        if (model != null) {
                            model.setCallStartTime(callStartTime);
                            showBanner(model);
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                    }
                }).execute(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CPLogger.LOGStringError(TAG, "banner request failed " + error);
            }
        });
        new RequestProxy().addRequest(this, request);
    }

    private void showBanner(CallPlusModel model) {
        // An error answer shows nothing, and when it marks the app disabled the app is also
        // deactivated.
        if (model.isError()) {
            if (model.isDisabled()) {
                new AppStateUtils().deactivate(this);
            }
            return;
        }
        // Also skipped without the overlay permission, since addView with this window type needs
        // it.
        if (model.getData() == null || model.getCallStartTime() != mCallStartTime || !AppUtils.canDrawWindow(this)) {
            return;
        }
        mCallPlusModel = model;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mCPFloatView = new CPFloatView(this);
        mCPFloatView.setICPWindowListener(this);
        // The banner is full width, only as tall as its content and sits at the top. It is neither
        // focusable nor touch-modal, so touches outside it reach the call screen beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        mWindowManager.addView(mCPFloatView, params);
        // Filled after addView, so the view is already attached when it receives the model.
        mCPFloatView.displayCallPlusView(model);
    }

    private void onCallEnded(int callStatus) {
        // Only a shown banner posts a disposition; both times are milliseconds from
        // System.currentTimeMillis.
        if (mCPFloatView != null) {
            CallPlusModel.BannerData bannerData = mCallPlusModel.getData().getBannerData();
            mCPFloatView.sendDisposition(String.valueOf(callStatus),
                    String.valueOf(bannerData != null ? bannerData.getRequestId() : 0),
                    String.valueOf(mCallPlusModel.getCallStartTime()), String.valueOf(System.currentTimeMillis()));
        }
        // Resetting the view and the start time also makes any banner answer still in flight be
        // dropped.
        onClose();
        mCPFloatView = null;
        mCallStartTime = 0;
        // Runs before the next screen is started, so the link the user picked opens first.
        performPendingAction();

        CPPreferenceStore prefStore = CPPreferenceStore.getInstance(this);
        if (prefStore.getBoolPref(CPPreferenceStore.PREF_KEY_TOGGLE_CP_SETTINGS_VIEW, false)) {
            // The toggle belongs to this banner; the next banner starts with it off.
            prefStore.setBoolPref(CPPreferenceStore.PREF_KEY_TOGGLE_CP_SETTINGS_VIEW, false);
            Intent intent = new Intent(this, CPSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            startService(new Intent(this, PostCallDataManager.class));
        }
        // The service stops after each call; the receiver starts it again for the next one.
        stopSelf();
    }

    /**
     * Carries out the banner action that the user chose during the call.
     */
    private void performPendingAction() {
        CPPreferenceStore prefStore = CPPreferenceStore.getInstance(this);
        // Clearing the click flag before acting makes the chosen action run once only.
        if (!prefStore.getBoolPref(CPPreferenceStore.PREF_KEY_BANNER_ITEM_CLICKED, false)) {
            return;
        }
        prefStore.setBoolPref(CPPreferenceStore.PREF_KEY_BANNER_ITEM_CLICKED, false);
        String advertisementUrl = prefStore.getStringPref(CPPreferenceStore.PREF_KEY_REDIRECT_CP_ADVERTISMENT, "");
        String appPackage = prefStore.getStringPref(CPPreferenceStore.PREF_KEY_REDIRECT_CP_APP, "");
        String url = !TextUtils.isEmpty(advertisementUrl) ? advertisementUrl
                : !TextUtils.isEmpty(appPackage) ? "market://details?id=" + appPackage : null;
        if (url != null) {
            // No installed app may handle the link, e.g. a market link without a store app; it is
            // then logged and skipped.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                CPLogger.LOGStringError(TAG, "no app opens " + url);
            }
        }
    }

    @Override
    public void onClose() {
        // getParent is non-null only while the view is attached, so a second close, as
        // onCallStarted and onCallEnded can both make, does nothing.
        if (mWindowManager != null && mCPFloatView != null && mCPFloatView.getParent() != null) {
            mWindowManager.removeView(mCPFloatView);
        }
    }

    @Override
    public void onToast(String message) {
        // Shown from the service's context, since the banner window has no activity of its own.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
