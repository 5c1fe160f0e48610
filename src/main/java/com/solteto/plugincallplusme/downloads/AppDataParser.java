/*
 * Turns a suggestion response JSON object into an AppData. The error key decides the path: when it
 * is absent the result is an empty AppData, and the data key is read only when error is false,
 * either as an object describing an advertisement or as an array of app entries. Array entries
 * become AppInfo objects, leaving out those whose package AppUtils.isPackageExisted reports for
 * the given context.
 */
package com.solteto.plugincallplusme.downloads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.solteto.plugincallplusme.downloads.AppData.AppInfo;
import com.solteto.plugincallplusme.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDataParser {

    /**
     * Returns null only for a null input. Otherwise it returns some AppData, possibly half filled,
     * because a JSONException is printed and swallowed and whatever was set before it stays set.
     */
    public AppData getSuggestionAppData(Context aContext, JSONObject aJsonObject) {
        AppData aAppData = null;
        if (aJsonObject != null) {
            aAppData = new AppData();
            try {
                if (aJsonObject.has("error")) {
                    // getBoolean throws when the value is neither a boolean nor a "true" or
                    // "false" string, which ends parsing with the AppData as it stands.
                    boolean isError = aJsonObject.getBoolean("error");
                    aAppData.setError(isError);
                    if (!isError && aJsonObject.has("data")) {
                        JSONObject dataObject = aJsonObject.optJSONObject("data");
                        if (dataObject!=null){
                            // The advertisement result replaces the AppData built above, so it
                            // carries only the ad fields. Its error flag is the default false,
                            // which matches the false just read.
                            aAppData = parseAdvertisementData(dataObject);
                        }else {
                            JSONArray appArray = aJsonObject.optJSONArray("data");
                            List<AppInfo> appList = parseAppSuggestionList(aContext, appArray);
                            // An empty result leaves the list null rather than empty. For example,
                            // three entries whose packages are all reported as existing give an
                            // empty list, and so a null list.
                            if (appList != null && !appList.isEmpty()) {
                                aAppData.setAppSuggestionList(appList);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return aAppData;
    }

    @NonNull
    private List<AppInfo> parseAppSuggestionList(Context aContext, JSONArray appArray) throws JSONException {
        List<AppInfo> appList = new ArrayList<>();
        if (aContext != null && appArray != null && appArray.length() != 0) {
            for (int i = 0; i < appArray.length(); i++) {
                AppInfo appInfo = new AppInfo();
                boolean isPackageExist = false;
                JSONObject appObject = appArray.getJSONObject(i);
                if (appObject.has("app_img")) {
                    appInfo.setAppImage(appObject.getString("app_img"));
                }

                if (appObject.has("app_msg")) {
                    appInfo.setAppMsg(appObject.getString("app_msg"));
                }

                if (appObject.has("app_msg_color")) {
                    appInfo.setMsgColor(appObject.getString("app_msg_color"));
                }

                if (appObject.has("package_name")) {
                    String packageName = appObject.getString("package_name");
                    appInfo.setPackageName(packageName);
                    //validate if package already exists
                    isPackageExist = AppUtils.isPackageExisted(aContext, packageName);
                }

                if (appObject.has("app_icon_url")) {
                    appInfo.setAppIconUrl(appObject.getString("app_icon_url"));
                }

                if (appObject.has("app_bg_color")) {
                    appInfo.setBgColorCode(appObject.getString("app_bg_color"));
                }

                if (appObject.has("app_name")) {
                    appInfo.setAppName(appObject.getString("app_name"));
                }

                if (appObject.has("app_id")) {
                    appInfo.setAppID(appObject.getInt("app_id"));
                }

                // An entry is dropped only when its package_name key is present and
                // isPackageExisted returns true. An entry without that key is always kept.
                if (!isPackageExist) {
                    appList.add(appInfo);
                }
            }
        }
        return appList;
    }


    /**
     * The caller passes only a non-null object. A missing key leaves the matching field null.
     */
    private AppData parseAdvertisementData(JSONObject dataObject) throws JSONException {
        AppData objAppData = null;
        if (dataObject != null){

            objAppData = new AppData();

            if (dataObject.has("redirect_url")) {
                objAppData.setAdRedirectUrl(dataObject.getString("redirect_url"));
            }

            if (dataObject.has("advertisement_icon")) {
                objAppData.setAdIcon(dataObject.getString("advertisement_icon"));
            }
        }

        return objAppData;
    }
}
