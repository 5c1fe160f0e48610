/*
 * Runs on the IntentService worker thread when a package is added. It checks whether that package
 * matches the app whose download banner was last clicked, as recorded in a preference string. On a
 * match the record is cleared, and if the install came within eight minutes of the click, tracking
 * parameters are built and posted to the server through Volley. Every exception is caught and
 * dropped, so a malformed record or a missing extra just ends the handling.
 */
package com.solteto.plugincallplusme.installation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solteto.plugincallplusme.common.Constants;
import com.solteto.plugincallplusme.logger.CPLogger;
import com.solteto.plugincallplusme.util.CPPreferenceStore;
import com.solteto.plugincallplusme.util.IntentUtil;
import com.solteto.plugincallplusme.util.RequestProxy;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageInstallationTracker extends IntentService {
	private final static String		TAG	= PackageInstallationTracker.class.getSimpleName();

	public PackageInstallationTracker() {
		super("PackageInstallationTracker");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String installedPackageName = intent.getExtras().getString(IntentUtil.INTENT_PACKAGE_ADDED);
			CPPreferenceStore prefStore = CPPreferenceStore.getInstance(this);
			if (prefStore != null) {
				String installEventInfo = prefStore.getStringPref(
						CPPreferenceStore.PREF_KEY_APP_DOWNLOAD_INSTALL_CLICK,
						"");

				if (installEventInfo != null && !installEventInfo.isEmpty()) {
					// The record is read as four '&'-separated parts: bannerID, packageName,
					// trackingType and the click time in milliseconds. A record with fewer parts
					// throws an index exception, which the outer catch absorbs.
					String[] temp = installEventInfo.split("&");

					if (temp != null) {
						String packageName = temp[1];
						String timeOfClick = temp[3];
						String bannerID = temp[0];
						String trackingType = temp[2];

						if (installedPackageName.equalsIgnoreCase(packageName)) {
							// The record is cleared before the time check, so a matching install
							// consumes it even when the install is too late to report.
							prefStore.setStringPref(
									CPPreferenceStore.PREF_KEY_APP_DOWNLOAD_INSTALL_CLICK, "");
							if (isInstalledInTime(timeOfClick)) {
								Map<String, String> trackingParams = Constants
										.getAppInstalledTrackingParam(this,
												bannerID,
												trackingType,
												packageName);

								performCallPlusMeAction(
										this, trackingParams);

							}
						}
					}
				}

			}

		} catch (Exception ex) {
		}

	}

	/**
	 * Returns true when now minus the click time is at most 480000 ms (8 * 60 * 1000). For
	 * example, a click 300000 ms ago gives true, one 600000 ms ago gives false, and an unparseable
	 * time gives false.
	 */
	public boolean isInstalledInTime(String startTime) {
		boolean isAppInstall = false;
		try {
			long currentTime = System.currentTimeMillis();
			long eventClickTime = Long.parseLong(startTime);
			long diffInMillis = currentTime - eventClickTime;
			long difference = (8 * 60 * 1000);
			if (diffInMillis <= difference) { // 8 minutes difference
				isAppInstall = true;
			} else {
				isAppInstall = false;
			}
		} catch (Exception ex) {
		}
		return isAppInstall;
	}

	public void performCallPlusMeAction(Context context,
			Map<String, String> params) {
		try {
			CPLogger.LOGString(TAG, "performCallPlusMeAction:  " + params);

			// The map is sent as the JSON request body. The listeners only log the response or
			// error, and that logging happens only when CPLogger is enabled.
			JSONObject parameters = new JSONObject(params);

			// Initialize a new JsonObjectRequest Volley.
			JsonObjectRequest jsonObjReq = new JsonObjectRequest(
					Request.Method.POST,
					Constants.API_SAVE_ADVERTISEMENT_VIEWS,
					parameters,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {

							if (response != null) {
								try {
									CPLogger.LOGString(TAG,
											response.toString());
									response.getBoolean("error");

								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								CPLogger.LOGString(TAG,
										"response is null");
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							if (error != null) {
								CPLogger.LOGString(TAG,
										"Error: " + error.getMessage());
							}
						}
					});
			new RequestProxy().addRequest(this, jsonObjReq);

		} catch (Exception ex) {
		}

	}

}
