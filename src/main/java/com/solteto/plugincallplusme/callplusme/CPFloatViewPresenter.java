/*
 * Turns the server's CallPlusModel into the banner view and reports what the user does with it.
 * initialize must run first: it keeps the context, the request id and the advertisement or
 * app-download id and type that every later post reads. It also stores the redirect target and
 * banner id in CPPreferenceStore for the service and PostCallDataManager. Each action handler
 * builds a map from Constants.getBaseParam, adds its own fields and sends it through postAction as
 * a Volley POST whose answer is only logged. The SMS path goes through a dialog that calls back
 * onDoneClicked.
 */
package com.solteto.plugincallplusme.callplusme;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solteto.plugincallplusme.R;
import com.solteto.plugincallplusme.common.Constants;
import com.solteto.plugincallplusme.logger.CPLogger;
import com.solteto.plugincallplusme.util.AppUtils;
import com.solteto.plugincallplusme.util.CPPreferenceStore;
import com.solteto.plugincallplusme.util.RequestProxy;

import java.util.Map;

import org.json.JSONObject;

/**
 * Fills the call banner from a CallPlusModel and posts the user's banner actions to the server.
 */
public class CPFloatViewPresenter implements OnDialogListener {
    private static final String TAG = CPFloatViewPresenter.class.getSimpleName();

    /**
     * Set through setICPFloatView before initialize; initialize returns without filling anything
     * while it is null.
     */
    private ICPFloatView mICPFloatView = null;
    private Context mContext = null;
    /**
     * Request id of the banner data, 0 when the model has none; sent with the SMS, e-mail,
     * call-back and duration posts.
     */
    private int mRequestId = 0;
    // The advertisement or app download shown with the banner, if any
    private int mBannerId = 0;
    /**
     * Type of the advertisement or app download, empty when the model has neither.
     */
    private String mBannerType = "";

    public void setICPFloatView(ICPFloatView aICPFloatView) {
        mICPFloatView = aICPFloatView;
    }

    public void initialize(Context context, CallPlusModel aCallPlusModel) {
        // Stored before the early return because onDoneClicked posts with this context.
        mContext = context;
        CallPlusModel.Data data = aCallPlusModel.getData();
        // Without data the banner stays empty and the ids keep their 0 and empty defaults.
        if (data == null || mICPFloatView == null) {
            return;
        }
        String imageUrl = null;
        CallPlusModel.BannerData bannerData = data.getBannerData();
        if (bannerData != null) {
            mRequestId = bannerData.getRequestId();
            imageUrl = bannerData.getImageUrl();
            mICPFloatView.setCallPlusMeMessage(bannerData.getMessage());
            // The server sends 1 for each option to show; any other value hides it.
            mICPFloatView.displaySMS(bannerData.getSMS() == 1);
            mICPFloatView.displayEmail(bannerData.getEmail() == 1);
            mICPFloatView.displayCallMeBack(bannerData.getCallBackOption() == 1);
            mICPFloatView.displayDisposition(bannerData.getBranding() == 1);
            mICPFloatView.setCallbackOption(context.getResources().getStringArray(R.array.call_me_later_option));
        }

        CPPreferenceStore prefStore = CPPreferenceStore.getInstance(context);
        CallPlusModel.Advertisement advertisement = data.getAdvertisement();
        CallPlusModel.AppDownload appDownload = data.getAppDownload();
        String appMessage = null;
        if (advertisement != null) {
            mBannerId = advertisement.getBannerId();
            mBannerType = advertisement.getBannerType();
            appMessage = advertisement.getMessage();
            // The advertisement's own image replaces the banner image only when it is not empty.
            imageUrl = TextUtils.isEmpty(advertisement.getImageUrl()) ? imageUrl : advertisement.getImageUrl();
            // Each branch writes its own target and clears the other key, so the service's pending
            // action finds one target only. When both items are present the advertisement wins,
            // since the app download is read only in the else branch.
            prefStore.setStringPref(CPPreferenceStore.PREF_KEY_REDIRECT_CP_ADVERTISMENT, advertisement.getRedirectUrl());
            prefStore.setStringPref(CPPreferenceStore.PREF_KEY_REDIRECT_CP_APP, "");
            mICPFloatView.showBannerActionButton("Visit");
        } else if (appDownload != null) {
            mBannerId = appDownload.getBannerId();
            mBannerType = appDownload.getBannerType();
            appMessage = appDownload.getMessage();
            imageUrl = TextUtils.isEmpty(appDownload.getImageUrl()) ? imageUrl : appDownload.getImageUrl();
            prefStore.setStringPref(CPPreferenceStore.PREF_KEY_REDIRECT_CP_APP, appDownload.getPackageName());
            prefStore.setStringPref(CPPreferenceStore.PREF_KEY_REDIRECT_CP_ADVERTISMENT, "");
            mICPFloatView.showBannerActionButton("Install");
        }
        // Both preference keys are written only when one of the two items exists.
        if (advertisement != null || appDownload != null) {
            // Read by PostCallDataManager to report a click on its floating icon
            prefStore.setStringPref(CPPreferenceStore.PREF_KEY_BANNER_ID, String.valueOf(mBannerId));
            prefStore.setStringPref(CPPreferenceStore.PREF_KEY_BANNER_TYPE, mBannerType);
        }
        // appMessage is still null when there is neither item, and the view receives that null.
        mICPFloatView.setAppMessage(appMessage);
        mICPFloatView.setBannerImage(imageUrl);
    }

    public void onSMSClicked(Context context) {
        CallPlusDialogFragment dialog = new CallPlusDialogFragment(context, this);
        // The banner lives in a service, so the dialog needs a window that shows over other apps.
        dialog.getWindow().setType(CallPlusMeService.getOverlayWindowType());
        dialog.show();
    }

    public void onEmailClicked(Context context) {
        // A null address means no account was found, so nothing is posted.
        String email = AppUtils.getEmail(context);
        if (email == null) {
            mICPFloatView.showToast("No e-mail account found");
            return;
        }
        Map<String, String> param = getRequestParam(context);
        param.put("email", email);
        postAction(context, Constants.API_SAVE_EMAIL, param);
        mICPFloatView.showToast("Details will be sent to " + email);
    }

    public void onCallBackOptionClicked(Context context, String optionText, String optionId) {
        Map<String, String> param = getRequestParam(context);
        // The server gets the option id, while the toast shows the option's readable text.
        param.put("callback_option", optionId);
        postAction(context, Constants.API_SAVE_CALL_BACK, param);
        mICPFloatView.showToast("You will get a call back in " + optionText);
    }

    public void sendBannerClickDetails(Context context) {
        // The helper sets impression_status to view; the next line overwrites it with click.
        Map<String, String> param = Constants.getAdvertisementImpressionParam(context, mBannerId, mBannerType);
        param.put(Constants.KEY_IMPRESSION_STATUS, Constants.KEY_BANNER_CLICK);
        postAction(context, Constants.API_SAVE_ADVERTISEMENT_VIEWS, param);
    }

    public void sendBannerDisplayDuration(Context context, long duration) {
        Map<String, String> param = Constants.getAdvertisementImpressionParam(context, mBannerId, mBannerType);
        // Unlike the click post, this one also carries the banner's request id and the shown
        // duration.
        param.put("request_id", String.valueOf(mRequestId));
        param.put("duration", String.valueOf(duration));
        postAction(context, Constants.API_SAVE_ADVERTISEMENT_VIEWS, param);
    }

    public void onDisposition(Context context, String callStatus, String id, String callStartTime, String callEndTime) {
        // Uses only the base parameters because the caller passes the request id in;
        // CallPlusMeService sends the banner request id, or 0 without banner data.
        Map<String, String> param = Constants.getBaseParam(context);
        param.put("call_status", callStatus);
        param.put("request_id", id);
        param.put("call_start_time", callStartTime);
        param.put("call_end_time", callEndTime);
        postAction(context, Constants.API_SAVE_DISPOSITION, param);
    }

    @Override
    public void onDoneClicked(String phone) {
        // Uses the context stored by initialize, because the dialog callback brings none.
        Map<String, String> param = getRequestParam(mContext);
        param.put("phone", phone);
        postAction(mContext, Constants.API_SAVE_SMS, param);
        mICPFloatView.showToast("An SMS will be sent to " + phone);
    }

    @Override
    public void onCancelClicked() {
    }

    @Override
    public void onDismiss() {
    }

    /**
     * getBaseParam builds a new map on each call, so fields added for one request never reach
     * another.
     */
    private Map<String, String> getRequestParam(Context context) {
        Map<String, String> param = Constants.getBaseParam(context);
        param.put("request_id", String.valueOf(mRequestId));
        return param;
    }

    private void postAction(Context context, String url, Map<String, String> param) {
        CPLogger.LOGString(TAG, "post " + url + " " + param);
        // The map becomes the JSON body with every value a string, e.g.
        // {"request_id":"12","phone":"..."}.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(param),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CPLogger.LOGString(TAG, "" + response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CPLogger.LOGStringError(TAG, "Error: " + error);
                    }
                });
        // Queues the request; the listeners above only log, so a failed post is neither retried
        // nor shown to the user.
        new RequestProxy().addRequest(context, request);
    }

    /**
     * The banner view that the presenter fills.
     */
    public interface ICPFloatView {
        void setBannerImage(String aUrl);

        void setCallPlusMeMessage(String aMessage);

        void displaySMS(boolean isShow);

        void displayEmail(boolean isShow);

        void displayDisposition(boolean isBranding);

        void displayCallMeBack(boolean isCallBack);

        void setCallbackOption(String[] callbackOption);

        void showToast(String message);

        void setAppMessage(String appMessage);

        void showBannerActionButton(String title);
    }
}
