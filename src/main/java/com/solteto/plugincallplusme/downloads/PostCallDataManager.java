package com.solteto.plugincallplusme.downloads;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solteto.plugincallplusme.common.Constants;
import com.solteto.plugincallplusme.common.ICPWindowListener;
import com.solteto.plugincallplusme.logger.CPLogger;
import com.solteto.plugincallplusme.parser.ICallback;
import com.solteto.plugincallplusme.parser.PCPParser;
import com.solteto.plugincallplusme.util.AppUtils;
import com.solteto.plugincallplusme.util.CPPreferenceStore;
import com.solteto.plugincallplusme.util.IntentUtil;
import com.solteto.plugincallplusme.util.RequestProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Post call processing manager for showing float icons on call state destroy
 * 
 * 
 */
public class PostCallDataManager extends Service implements ICPWindowListener {
	private static final String TAG = PostCallDataManager.class.getSimpleName();
	private WindowManager windowManager;
	/**
	 * Non-null only while attached to windowManager; onClose clears both together.
	 */
	private AppFloatIcon mAppFloatIcon = null;
	/**
	 * List handed to CPAppDownloadActivity on click.
	 */
	private List<AppData.AppInfo> mAppList = null;

	/**
	 * Started-only service; binding returns null.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Starts the list fetching
		fetchSuggestionList();
		// The fetch result arrives later, through buildCPFloatIcon.
		registerIncomingCallStateReceiver();
	}

	/**
	 * Build the call plus me overlay if needed or display the application
	 * package downloads dialog
	 * 
	 * @param aAppData
	 */
	private void buildCPFloatIcon(AppData aAppData) {
		// A non-empty ad redirect URL wins over the app list. Null data, or a result that builds no
		// icon, stops the service.
		if (aAppData != null) {
			String adRedirectUrl = aAppData.getAdRedirectUrl();
			if (adRedirectUrl == null || adRedirectUrl.isEmpty()) {
				List<AppData.AppInfo> aAppList = aAppData.getAppSuggestionList();
				if (aAppList != null && !aAppList.isEmpty()) {
					mAppList = aAppList;
					// The first app's icon and name stand for the whole list. The null URL marks
					// this icon as the app-list kind.
					buildAppDownloadFloatingIcon(aAppList.get(0).getAppIconUrl(), aAppList.get(0).getAppName(), null);
				}
			} else {
				// place a ad float icon over the screen
				buildAppDownloadFloatingIcon(aAppData.getAdIcon(), null, adRedirectUrl);
			}
		}
		if (mAppFloatIcon == null) {
			// realease the resources, process dead
			stopSelf();
		}
	}

	/**
	 * Perform the build of Display icon
	 * 
	 * @param appIconUrl
	 * @param appName
	 */
	private void buildAppDownloadFloatingIcon(String appIconUrl, String appName, String redirectUrl) {
		// Without overlay permission, no view is added.
		if (AppUtils.canDrawWindow(this)) {
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			mAppFloatIcon = new AppFloatIcon(this);
			// on float view click set tag to diff the impression data.
			mAppFloatIcon.setTag(redirectUrl);
			mAppFloatIcon.setICPWindowListener(this);
			mAppFloatIcon.setAppData(appIconUrl, appName);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);

			// set animation style
			params.windowAnimations = android.R.style.Animation_Toast;
			// Pinned 20 px from the left edge and 130 px from the bottom.
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			params.x = 20;
			params.y = 130;

			windowManager.addView(mAppFloatIcon, params);
			// handle the click event
			setFloatingIconClickListener();
			// handle the auto close on time lapse
			try {
				// Auto-dismiss after 20000 ms. If a click already removed the icon, onClose finds
				// the fields null and only clears prefs and stops again.
				mAppFloatIcon.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							onClose();
						} catch (Exception e) {

						}
					}
				}, 20000L);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Add the click listener for the app float icons.
	 */
	private void setFloatingIconClickListener() {
		// on float view click set tag to diff the impression data.
		mAppFloatIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A non-null tag means the ad icon.
				if (v.getTag() != null) {
					// launch the advertisement link in browser
					launchAdvertisementWebPage(v);
					// add the capture click event
					captureClickEvent();
				} else {
					// launch the download application activity
					Intent intent = new Intent(getApplicationContext(), CPAppDownloadActivity.class);
					// Requires mAppList to be an ArrayList of Parcelable items.
					intent.putParcelableArrayListExtra("APP LIST", (ArrayList<? extends Parcelable>) mAppList);
					// NEW_TASK is needed because the start comes from a service context.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				}

				// remove all the views
				onClose();
			}
		});
	}

	/**
	 * Perform the click event capture
	 */
	private void captureClickEvent() {
		// Runs before onClose in the click handler, which clears these prefs. The click is
		// reported only when both are set. A non-numeric id is dropped silently.
		CPPreferenceStore prefStore = CPPreferenceStore.getInstance(this);
		String bannerType = prefStore.getStringPref(CPPreferenceStore.PREF_KEY_BANNER_TYPE, "");
		String bannerId = prefStore.getStringPref(CPPreferenceStore.PREF_KEY_BANNER_ID, "");

		if (!bannerType.isEmpty() && !bannerId.isEmpty()) {
			try {
				int id = Integer.parseInt(bannerId);
				Map<String, String> eventTrackParams = Constants.getAdvertisementImpressionParam(this, id, bannerType);
				// Marks this report as a click rather than a view impression.
				eventTrackParams.put(Constants.KEY_IMPRESSION_STATUS, Constants.KEY_BANNER_CLICK);
				performCallPlusMeAction(Constants.API_SAVE_ADVERTISEMENT_VIEWS, eventTrackParams);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Launch the webpage
	 * 
	 * @param view
	 */
	private void launchAdvertisementWebPage(View view) {
		try {
			if (view != null && view.getTag() != null) {
				String redirectUrl = view.getTag().toString();
				if (redirectUrl != null && !redirectUrl.isEmpty()) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
					browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(browserIntent);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Fetch the app suggestion list from the server
	 */
	private void fetchSuggestionList() {
		CPPreferenceStore pref = CPPreferenceStore.getInstance(this);
		if (pref != null) {
			String serverUrl = Constants.getAppSuggestions(this);
			makeServerRequest(serverUrl, true);
		}
	}

	private void makeServerRequest(final String url, final boolean bGetList) {
		try {
			CPLogger.LOGString(TAG, "url " + url);
			JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						CPLogger.LOGString(TAG, response.toString());
						// With bGetList false, the response is only logged.
						if (bGetList) {
							PCPParser<AppData> parser = new PCPParser<AppData>(PostCallDataManager.this,
									AppData.class, new ICallback<AppData>() {

										@Override
										public void onSuccess(AppData result) {
											// Both branches pass the result on; an error-flagged
											// result is built like any other.
											if (result != null && !result.isError()) {
												buildCPFloatIcon(result);
											} else {
												buildCPFloatIcon(result);
											}
										}

										@Override
										public void onFailure(String error) {
											// Parse failure and network error both pass null,
											// which stops the service.
											buildCPFloatIcon(null);
										}
									});
							parser.execute(response);
						}
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					buildCPFloatIcon(null);
				}
			});

			new RequestProxy().addRequest(this, jsonObjReq);
		} catch (Exception e) {
		}
	}

	/**
	 * server requests to be made
	 * 
	 * @param callPlusMeActionUrl
	 * @param aPostGetParam
	 */
	public void performCallPlusMeAction(String callPlusMeActionUrl, Map<String, String> aPostGetParam) {
		// Fire-and-forget POST: the outcome is only logged.
		CPLogger.LOGString(TAG, "post advertisement click event:  " + aPostGetParam);
		JSONObject parameters = new JSONObject(aPostGetParam);

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, callPlusMeActionUrl, parameters, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					CPLogger.LOGString(TAG, response.toString());
				} else {
					CPLogger.LOGString(TAG, "response is null");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.getMessage() != null) {
					CPLogger.LOGStringError(TAG, "Error: " + error.getMessage());
				}
			}
		});
		// Adding request to request queue
		new RequestProxy().addRequest(this, jsonObjReq);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterCallStateReceiver();
	}

	@Override
	public void onClose() {
		try {
			unregisterCallStateReceiver();

			// A later captureClickEvent reports nothing until these are set again.
			CPPreferenceStore.getInstance(this).setStringPref(CPPreferenceStore.PREF_KEY_BANNER_ID, "");
			CPPreferenceStore.getInstance(this).setStringPref(CPPreferenceStore.PREF_KEY_BANNER_TYPE, "");

			if (windowManager != null && mAppFloatIcon != null) {
				windowManager.removeView(mAppFloatIcon);
				windowManager = null;
				mAppFloatIcon = null;
			}
			stopSelf();
		} catch (Exception ex) {
			// realease the resources, process dead
			stopSelf();
		}

	}

	@Override
	public void onToast(String toastMsg) {

	}

	/********Call State Receiver - IncomingCallReceiver**********/
	private void registerIncomingCallStateReceiver() {
		if (_callNotifyReceiver != null)
			LocalBroadcastManager.getInstance(this).registerReceiver(_callNotifyReceiver, new IntentFilter(IntentUtil.INTENT_CALL_NOTIFY));
	}

	private void unregisterCallStateReceiver() {
		if (_callNotifyReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(_callNotifyReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	private BroadcastReceiver _callNotifyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An incoming call notification dismisses the icon and ends the service.
			onClose();
		}
	};
	/********Call State Receiver END**********/
}
