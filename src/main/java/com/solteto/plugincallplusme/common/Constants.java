/*
 * Builds the server endpoints and the parameter maps that requests send. Every map starts from
 * getBaseParam, which holds the stored app token, the device id and the package name, and the
 * helpers add fields to it. The GET helpers turn such a map into a query string with getUrl, while
 * POST callers send the map as a JSON body.
 */
package com.solteto.plugincallplusme.common;

import android.content.Context;
import android.net.Uri;

import com.solteto.plugincallplusme.util.AppUtils;
import com.solteto.plugincallplusme.util.CPPreferenceStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Server addresses and request parameters. The server's address is the system property
 * "callplusme.server", by default this machine.
 */
public class Constants {

    /**
     * Sent with registration and stored after a successful one.
     */
    public static final String CP_VERSION = "1.0.0";

    /**
     * Read once when the class loads; each API_ address below is this base followed by a path, so
     * the base needs its trailing slash.
     */
    public static final String SERVER_URL = System.getProperty("callplusme.server", "http://127.0.0.1:8089/");

    public static final String API_REGISTER_APP = SERVER_URL + "register";
    public static final String API_GET_BANNER = SERVER_URL + "banner";
    public static final String API_GET_APP_SUGGESTIONS = SERVER_URL + "suggestions";
    public static final String API_GET_SETTINGS = SERVER_URL + "settings";
    public static final String API_SAVE_APP_SETTINGS = SERVER_URL + "settings/save";
    public static final String API_SAVE_APP_VIEWS = SERVER_URL + "app/view";
    public static final String API_SAVE_APP_CLICK = SERVER_URL + "app/click";
    public static final String API_SAVE_ADVERTISEMENT_VIEWS = SERVER_URL + "advertisement/impression";
    public static final String API_SAVE_DISPOSITION = SERVER_URL + "disposition";
    public static final String API_SAVE_SMS = SERVER_URL + "sms";
    public static final String API_SAVE_EMAIL = SERVER_URL + "email";
    public static final String API_SAVE_CALL_BACK = SERVER_URL + "callback";

    // Source of an app download click, stored with the click and reported with the install
    public static final String FLOATING_ICON = "floating_icon";

    public static final String KEY_IMPRESSION_STATUS = "impression_status";
    public static final String KEY_BANNER_VIEW = "view";
    public static final String KEY_BANNER_CLICK = "click";
    public static final String KEY_APP_INSTALL = "install";

    /**
     * What identifies the app and the device in every request.
     */
    public static Map<String, String> getBaseParam(Context context) {
        Map<String, String> param = new HashMap<>();
        // Empty until registration has stored a token.
        param.put("app_token", CPPreferenceStore.getInstance(context).getStringPref(CPPreferenceStore.PREF_KEY_APP_TOKEN, ""));
        param.put("device_id", AppUtils.getDeviceId(context));
        param.put("package_name", context.getPackageName());
        return param;
    }

    public static Map<String, String> getAppView(Context context, String appPackage) {
        Map<String, String> param = getBaseParam(context);
        param.put("app_package", appPackage);
        return param;
    }

    public static Map<String, String> getAppClick(Context context, String appPackage) {
        // Same parameters as a view; only the endpoint tells a click apart from a view.
        return getAppView(context, appPackage);
    }

    public static Map<String, String> getAdvertisementImpressionParam(Context context, int bannerId, String bannerType) {
        Map<String, String> param = getBaseParam(context);
        param.put("banner_id", String.valueOf(bannerId));
        param.put("banner_type", bannerType);
        // Defaults to a view; callers reporting a click overwrite this key.
        param.put(KEY_IMPRESSION_STATUS, KEY_BANNER_VIEW);
        return param;
    }

    public static Map<String, String> getAppInstalledTrackingParam(Context context, String bannerId, String trackingType,
                                                                   String appPackage) {
        Map<String, String> param = getAppView(context, appPackage);
        param.put("banner_id", bannerId);
        param.put("tracking_type", trackingType);
        param.put(KEY_IMPRESSION_STATUS, KEY_APP_INSTALL);
        return param;
    }

    public static Map<String, String> getAppSettingsParam(Context context) {
        return getBaseParam(context);
    }

    public static String getAppSuggestions(Context context) {
        return getUrl(API_GET_APP_SUGGESTIONS, getBaseParam(context));
    }

    public static String getApiGetSettings(Context context) {
        return getUrl(API_GET_SETTINGS, getBaseParam(context));
    }

    public static String getCallPlusMeBanner(Context context, String number) {
        Map<String, String> param = getBaseParam(context);
        param.put("number", number);
        return getUrl(API_GET_BANNER, param);
    }

    /**
     * Each entry becomes an encoded query parameter, with a null value sent empty, e.g. a null
     * number gives banner?number=&.... HashMap order is not fixed, so the parameter order can
     * vary.
     */
    private static String getUrl(String api, Map<String, String> param) {
        Uri.Builder builder = Uri.parse(api).buildUpon();
        for (Map.Entry<String, String> entry : param.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
        }
        return builder.build().toString();
    }
}
