/*
 * Turns server JSON responses into the plugin's model objects, choosing a parser from the
 * requested class: CallPlusModel, AppData, SettingsData, or AppModel for any other class. Each
 * parser reads only the keys that are present, so absent fields keep their defaults. Each one
 * catches JSONException, prints the stack trace and returns whatever was filled before the
 * failure. The parsers written in this class return null for a null JSON object, and PCPParser
 * drives them from a background thread.
 */
package com.solteto.plugincallplusme.parser;

import android.content.Context;

import com.solteto.plugincallplusme.callplusme.CallPlusModel;
import com.solteto.plugincallplusme.downloads.AppData;
import com.solteto.plugincallplusme.downloads.AppDataParser;
import com.solteto.plugincallplusme.initialization.AppModel;
import com.solteto.plugincallplusme.settings.SettingsData;
import com.solteto.plugincallplusme.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONToJava<T> {

	private Class<T>	type;

	@SuppressWarnings("unchecked")
	public T acquireResponse(Context aContext, JSONObject aJsonObject,
			Class<T> classType) {
		// Dispatch compares Class objects by identity, and any class not matched falls through to
		// getAppModel. T must therefore be one of the four model classes for the unchecked cast to
		// hold.
		return (classType == CallPlusModel.class) ? (T) getCallPlusMe(
				aContext, aJsonObject)
				: (classType == AppData.class ? (T) getAppDownloadData(
						aContext,
						aJsonObject)
						: (classType == SettingsData.class ?
								(T) getCPSettings(aJsonObject) : (T) getAppModel(aJsonObject)));
	}

	/**
	 * Builds a CallPlusModel only from what the "error" key allows. If "error" is false and "data"
	 * exists, the banner, app-download and advertisement sections are filled. If "error" is true
	 * and "disabled" is true, the model is marked disabled. Without "error" the model keeps its
	 * defaults.
	 */
	private CallPlusModel getCallPlusMe(Context aContext, JSONObject aJsonObject) {
		CallPlusModel aCallplus = null;
		if (aJsonObject != null) {
			aCallplus = new CallPlusModel();
			try {
				// A non-boolean "error" value throws, which leaves the model with only its
				// defaults.
				if (aJsonObject.has("error")) {
					boolean isError = aJsonObject.getBoolean("error");
					aCallplus.setError(isError);
					if (!isError && aJsonObject.has("data")) {
						JSONObject dataObject = aJsonObject
								.getJSONObject("data");
						if (dataObject != null) {
							// Each section is attached only when its parser returns non-null, so a
							// missing section leaves that Data field unset rather than empty.
							CallPlusModel.Data aData = aCallplus.new Data();
							CallPlusModel.BannerData bannerData = getBannerData(dataObject);
							if (bannerData != null) {
								aData.setBannerData(bannerData);
							}
							CallPlusModel.AppDownload appDownload = getAppDownload(
									aContext,
									dataObject);
							if (appDownload != null) {
								aData.setAppDownload(appDownload);
							}
							CallPlusModel.Advertisement advertisement = getAdvertisement(dataObject);
							if (advertisement != null) {
								aData.setAdvertisement(advertisement);
							}
							aCallplus.setData(aData);
						}
					} else if (isError && aJsonObject.has("disabled")) {
						boolean disabled = aJsonObject.getBoolean("disabled");
						// Only a true "disabled" is recorded; false leaves the model's default.
						if (disabled) {
							aCallplus.setDisabled(disabled);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return aCallplus;
	}

	/**
	 * Reads the "mbp_banner" object. Flags such as email, sms and callback are read with getInt,
	 * so a non-numeric value throws, and the catch returns the banner filled up to that key.
	 */
	private CallPlusModel.BannerData getBannerData(JSONObject aJsonObject) {
		CallPlusModel.BannerData bannerData = null;
		if (aJsonObject != null) {
			try {
				if (aJsonObject.has("mbp_banner")) {
					JSONObject dataObject = aJsonObject
							.getJSONObject("mbp_banner");
					if (dataObject != null) {
						// Inner classes need an enclosing instance, so a throwaway CallPlusModel
						// supplies one. The banner is therefore not tied to the model it ends up
						// in.
						bannerData = (new CallPlusModel()).new BannerData();
						if (dataObject.has("email")) {
							bannerData
									.setEmail(dataObject.getInt("email"));
						}
						if (dataObject.has("sms")) {
							bannerData.setSMS(dataObject.getInt("sms"));
						}
						if (dataObject.has("callback")) {
							bannerData
									.setCallBackOption(dataObject.getInt("callback"));
						}
						if (dataObject.has("is_branding")) {
							bannerData
									.setBranding(dataObject.getInt("is_branding"));
						}
						if (dataObject.has("message")) {
							bannerData.setMessage(dataObject
									.getString("message"));
						}
						if (dataObject.has("image")) {
							bannerData.setImageUrl(dataObject
									.getString("image"));
						}
						if (dataObject.has("outbound_number")) {
							bannerData.setStrOutboundNumber(dataObject
									.getString("outbound_number"));
						}
						if (dataObject.has("request_id")) {
							bannerData.setRequestId(dataObject.getInt("request_id"));
						}
						if (dataObject.has("app_download_icon")) {
							bannerData.setAppDownloadIcon(dataObject.getInt("app_download_icon"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bannerData;
	}

	private CallPlusModel.Advertisement getAdvertisement(JSONObject aJsonObject) {
		CallPlusModel.Advertisement advertisementData = null;
		if (aJsonObject != null) {
			try {
				if (aJsonObject.has("advertisement")) {
					JSONObject dataObject = aJsonObject
							.getJSONObject("advertisement");
					// The object is created as soon as the "advertisement" key exists, so an
					// object with none of the known keys still yields a non-null, empty
					// Advertisement.
					advertisementData = (new CallPlusModel()).new Advertisement();
					if (dataObject != null) {
						if (dataObject.has("message")) {
							advertisementData.setMessage(dataObject
									.getString("message"));
						}
						if (dataObject.has("image")) {
							advertisementData.setImageUrl(dataObject
									.getString("image"));
						}
						if (dataObject.has("banner_id")) {
							advertisementData
									.setBannerId(dataObject.getInt("banner_id"));
						}
						if (dataObject.has("app_download_icon")) {
							advertisementData.setAppDownloadIcon(dataObject.getInt("app_download_icon"));
						}
						if (dataObject.has("redirect_url")) {
							advertisementData.setRedirectUrl(dataObject.getString("redirect_url"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return advertisementData;

	}
	
	private CallPlusModel.AppDownload getAppDownload(Context context, JSONObject aJsonObject) {
		CallPlusModel.AppDownload appDownloadData = null;
		if (aJsonObject != null) {
			try {
				if (aJsonObject.has("app_download")) {
					JSONObject dataObject = aJsonObject
							.getJSONObject("app_download");
					appDownloadData = (new CallPlusModel()).new AppDownload();
					if (dataObject != null) {
						
						// The package name is stored before the check. If
						// AppUtils.isPackageExisted reports the package, the whole section is
						// dropped by returning null, so no app-download entry is produced for that
						// package.
						if (dataObject.has("package_name")) {
							String packageName = dataObject
									.getString("package_name");
							if(packageName != null) {
								appDownloadData.setPackageName(packageName);	
								if(AppUtils.isPackageExisted(context, packageName)) {
									return null;
								}
							}
						}
						
						if (dataObject.has("message")) {
							appDownloadData.setMessage(dataObject
									.getString("message"));
						}
						if (dataObject.has("image")) {
							appDownloadData.setImageUrl(dataObject
									.getString("image"));
						}
						if (dataObject.has("banner_id")) {
							appDownloadData.setBannerId(dataObject.getInt("banner_id"));
						}
						if (dataObject.has("app_download_icon")) {
							appDownloadData.setAppDownloadIcon(dataObject.getInt("app_download_icon"));
						}
						if (dataObject.has("redirect_url")) {
							appDownloadData.setRedirectUrl(dataObject.getString("redirect_url"));
						}
					}	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return appDownloadData;
	}
	
	private AppData getAppDownloadData(Context aContext,
			JSONObject aJsonObject) {

		return (new AppDataParser()).getSuggestionAppData(aContext, aJsonObject);
	}


	/**
	 * Uses the same "error"/"data" gate as getCallPlusMe. On success it copies app_token and
	 * app_status and rebuilds the queue list in array order.
	 */
	private AppModel getAppModel(JSONObject aJsonObject)
	{
		AppModel aAppData = null;
		if (aJsonObject != null) {
			aAppData=new AppModel();
			try {
				if (aJsonObject.has("error")) {
					boolean isError = aJsonObject.getBoolean("error");
					aAppData.setError(isError);
					if (!isError && aJsonObject.has("data"))
					{
						JSONObject dataObject = aJsonObject.getJSONObject("data");
						if (dataObject != null)
						{
							AppModel.Data aData=aAppData.new Data();
							
							if (dataObject.has("app_token")) {
								aData.setAppToken(dataObject.getString("app_token"));
							}
							if (dataObject.has("app_status")) {
								aData.setAppStatus(dataObject.getString("app_status"));
							}
							if (dataObject.has("app_in_queue")) {
								JSONArray appArray = dataObject.getJSONArray("app_in_queue");
								List<AppModel.Data.AppQueue>  appQueueList=new ArrayList<AppModel.Data.AppQueue>();
								// Every element becomes an AppQueue, even one with none of the
								// known keys. A non-object element throws and leaves both the
								// queue and the data unset, because setAppQueue and setData come
								// after the loop.
								for (int i=0;i<appArray.length();i++)
								{	
									// Created through aData, so each queue entry belongs to the
									// Data it is added to.
									AppModel.Data.AppQueue appQueue=aData.new AppQueue();
									JSONObject appObject = appArray.getJSONObject(i);
									
									if (appObject.has("package_name")) {
										appQueue.setPackageName(appObject.getString("package_name"));
									}
									if (appObject.has("priority")) {
										appQueue.setPriority(appObject.getString("priority"));
									}
									if (appObject.has("app_status")) {
										appQueue.setAppStatus(appObject.getString("app_status"));
									}
									appQueueList.add(appQueue);
								}
								aData.setAppQueue(appQueueList);
							}
							aAppData.setData(aData);
						}	
					}		
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return aAppData;
	}
	
	
	/**
	 * Unlike the other parsers, this one reads the error flag only as a gate and never stores it.
	 * An error response therefore gives an empty SettingsData rather than a flagged one.
	 */
	private SettingsData getCPSettings(JSONObject aJsonObject)
	{
		SettingsData cpSettingsData = null;
		if (aJsonObject != null) {
			cpSettingsData = new SettingsData();
			try 
			{
				if (aJsonObject.has("error")) {
					boolean isError = aJsonObject.getBoolean("error");
					if (!isError && aJsonObject.has("data"))
					{
						JSONObject dataObject = aJsonObject.getJSONObject("data");
						if (dataObject != null)
						{
							if (dataObject.has("settings")) {
								JSONArray settingsArray = dataObject.getJSONArray("settings");
								// The list is presized to the array length, and entries are added
								// in array order, one per element.
								List<SettingsData.CPSetting>  settingsList=new ArrayList<SettingsData.CPSetting>(settingsArray.length());
								for (int i=0;i<settingsArray.length();i++)
								{	
									SettingsData.CPSetting cpSetting=cpSettingsData.new CPSetting();
									JSONObject appObject = settingsArray.getJSONObject(i);
									
									if (appObject.has("id")) {
										cpSetting.setId(appObject.getInt("id"));
									}
									if (appObject.has("label")) {
										cpSetting.setLabel(appObject.getString("label"));
									}
									if (appObject.has("status")) {
										cpSetting.setStatus(appObject.getString("status"));
									}
									if (appObject.has("description")) {
										cpSetting.setDescription(appObject.getString("description"));
									}
									if (appObject.has("slug")) {
										cpSetting.setSlug(appObject.getString("slug"));
									}
									settingsList.add(cpSetting);
								}
								cpSettingsData.setSettingsList(settingsList);
							}	
							// Called after the settings list is stored, so a JSONException thrown
							// inside getOfferDetails keeps the settings but sets no offer.
							cpSettingsData.setOfferDetail(getOfferDetails(dataObject));
						}
					}		
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return cpSettingsData;
		
	}

	

	/**
	 * Returns null when "offer" is missing. Any JSONException propagates to getCPSettings instead
	 * of being caught here. Keys such as activateUrl are camelCase, unlike the snake_case keys
	 * elsewhere.
	 */
	private SettingsData.Offer getOfferDetails(JSONObject aJsonObject) throws JSONException {
		SettingsData.Offer offerData = null;
		if(aJsonObject!=null && aJsonObject.has("offer")) {
			JSONObject offerDataObject = aJsonObject.getJSONObject("offer");
			if(offerDataObject!=null) {
				offerData = (new SettingsData()).new Offer();
				if(offerDataObject.has("id")) {
					offerData.setId(offerDataObject.getInt("id"));
				}
				if(offerDataObject.has("label")) {
					offerData.setLabel(offerDataObject.getString("label"));
				}
				if(offerDataObject.has("status")) {
					offerData.setStatus(offerDataObject.getString("status"));
				}
				if(offerDataObject.has("description")) {
					offerData.setDescription(offerDataObject.getString("description"));
				}
				if(offerDataObject.has("activateUrl")) {
					offerData.setActivateUrl(offerDataObject.getString("activateUrl"));
				}
				if(offerDataObject.has("myEarningUrl")) {
					offerData.setMyEarningUrl(offerDataObject.getString("myEarningUrl"));
				}
				if(offerDataObject.has("deactivateMessage")) {
					offerData.setDeactivateMessage(offerDataObject.getString("deactivateMessage"));
				}
			}
		}
		return offerData;
	}
}
