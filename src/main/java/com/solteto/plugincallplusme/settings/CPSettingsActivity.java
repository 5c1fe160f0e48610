/*
 * Shows a dimmed, full-width settings panel drawn over other windows, fills it with toggle rows
 * fetched from a server, and posts the user's choices back. onCreate inflates the layout and
 * starts a GET request whose JSON PCPParser turns into SettingsData. displaySettings then builds
 * one CPSettingsItem per entry and fills the offer section. Each toggle flip comes back through
 * OnSettingItemChange, so the offer text and links follow whether all rows are checked. Done posts
 * the row states, while Cancel, Back and either outcome of that post start PostCallDataManager and
 * close the screen; a local call-notify broadcast also closes it.
 */
package com.solteto.plugincallplusme.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solteto.plugincallplusme.R;
import com.solteto.plugincallplusme.common.Constants;
import com.solteto.plugincallplusme.downloads.PostCallDataManager;
import com.solteto.plugincallplusme.logger.CPLogger;
import com.solteto.plugincallplusme.parser.ICallback;
import com.solteto.plugincallplusme.parser.PCPParser;
import com.solteto.plugincallplusme.util.IntentUtil;
import com.solteto.plugincallplusme.util.RequestProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for the offer links and as the toggle listener for every settings row
 * it creates.
 */
public class CPSettingsActivity extends Activity implements View.OnClickListener, OnSettingItemChange {
    private String TAG = CPSettingsActivity.class.getSimpleName();

    private LinearLayout settingLayout              = null;
    private ProgressBar progressBar                 = null;
    private FrameLayout progressLayout              = null;
    private TextView    textViewError               = null;
    private TextView    activateIt                  = null;
    private TextView    myEarning                   = null;
    private RelativeLayout offerLayout              = null;
    private TextView       offer                    = null;
    /**
     * offerMessage is shown while the offer is enabled and offerDeactivateMessage otherwise; both
     * are set only when the server sends offer details.
     */
    private String      offerMessage                = null;
    private String      offerDeactivateMessage      = null;
    /**
     * Holds the rows built from the last server response, in server order. It stays null until
     * displaySettings runs, so the Done handler then sends only the base parameters and
     * isOfferEnable reports false.
     */
    private ArrayList<CPSettingsItem> settingsItems = null;


    /**
     * finish activity as call end here call receiver
     */
    private BroadcastReceiver _callNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishActivity();
        }
    };

    /**
     * finish activity
     */
    private void finishActivity() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window becomes a full-width, content-height system overlay with the content behind
        // it dimmed. Any failure here or while building the views is swallowed, and the activity
        // stays open.
        try {
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);

            getWindow().setAttributes(params);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
            initSettingsDialog();
        } catch (Exception e) {

        }
        // Registration happens even if setup failed, and onDestroy undoes it.
        registerIncomingCallStateReceiver();
    }

    /**
     * inti setting layout
     */
    private void initSettingsDialog() {

        // Every view lookup below needs this layout to be set first, and loadSettingsDialog runs
        // after them because its callbacks write into these views.
        setContentView(R.layout.settings_dialog);
        settingLayout       = findViewById(R.id.layout_settings);
        progressBar         = findViewById(R.id.progressBar);
        progressLayout      = findViewById(R.id.layout_progress);
        textViewError       = findViewById(R.id.text_error);
        activateIt          = findViewById(R.id.text_activate);
        myEarning           = findViewById(R.id.text_my_earning);
        offerLayout         = findViewById(R.id.layout_offer);
        offer               = findViewById(R.id.text_offer_message);
        TextView poweredBy  = findViewById(R.id.powered_by);
        poweredBy.setText(getApplicationName());
        // load content
        loadSettingsDialog();
        // set button
        setActionButton();
    }

    /**
     * set action for submit and cancel
     */
    private void setActionButton() {

        TextView btnCancel = findViewById(R.id.text_cancel);
        TextView btnDone   = findViewById(R.id.text_submit);

        // Done button click
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save setting data using api
                try {
                    // post setting data to remote server side
                    Map<String,String> param = Constants.getAppSettingsParam(CPSettingsActivity.this);
                    // Each row adds its slug as a key, with "1" for checked and "0" for unchecked.
                    // For example, a checked row tagged "a" and an unchecked row tagged "b" add
                    // a=1 and b=0 to the base parameters.
                    if(param != null && settingsItems != null) {
                        // fill the param as user choose in the form
                        for (CPSettingsItem itemSetting : settingsItems) {
                            if (itemSetting != null && itemSetting.getTag() != null) {
                                param.put((String) itemSetting.getTag(), itemSetting.isChecked() ? "1" : "0");
                            }
                        }
                    }
                    // post setting param to remote server
                    postSettingsDataToRemoteServer(Constants.API_SAVE_APP_SETTINGS, param);
                }catch (Exception e){}
            }
        });

        // cancel button click
        btnCancel.setOnClickListener(new View.OnClickListener() {
            // Skips saving: the download service starts and the screen closes.
            @Override
            public void onClick(View v) {
                // start download service and move out of here
                initAppDownloadService();
            }
        });
    }

    /**
     * get app label name
     * @return
     */
    private String getApplicationName() {
        String appName = null;
        try {
            // If the label has no resource id, getString throws, the exception is swallowed and
            // null is returned; an empty label is returned without the prefix.
            int stringId = getApplicationInfo().labelRes;
            appName = getString(stringId);
            if(appName != null && !appName.isEmpty()){
                appName = getResources().getString(R.string.powered_by) + " " +appName;
            }
        } catch (Exception e) {}
        return appName;
    }

    /**
     * load data from remote server
     * call getSettingFromServer
     */
    private void loadSettingsDialog() {
        // get all the settings option from server
        getSettingFromServer();
    }

    /**
     * for back press event to get out of the app
     */
    @Override
    public void onBackPressed() {
        // super finishes the activity, and the download service is still started afterwards, the
        // same as with Cancel.
        super.onBackPressed();
        initAppDownloadService();
    }

    /**
     * on Resume
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * load all setting data from remote server
     * use volley library method
     * call displaySettings if data get parsed successful
     */
    private void getSettingFromServer() {
        // remote server url
        String settingsURL = Constants.getApiGetSettings(this);
        // The response is handed to PCPParser. A successful parse fills the rows, while a parse
        // failure or a network error shows the error text.
        CPLogger.LOGString(TAG, "Get settings with API: "+settingsURL);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                settingsURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(response != null){
                    CPLogger.LOGString(TAG, response.toString());
                    new PCPParser<>(CPSettingsActivity.this, SettingsData.class, new ICallback<SettingsData>() {
                        @Override
                        public void onSuccess(SettingsData result) {
                            displaySettings(result);
                        }

                        @Override
                        public void onFailure(String message) {
                            showError();
                        }
                    }).execute(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError();
            }
        });
        // Adding request to request queue
        new RequestProxy().addRequest(this, jsonObjReq);
    }

    /**
     * Hides both the spinner and the layout that holds it.
     */
    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Keeps progressLayout visible but swaps the spinner for the error text.
     */
    private void showError() {
         progressBar.setVisibility(View.GONE);
         textViewError.setText("oops! error on page loading");
         progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rows are built before the offer section because setOfferData reads their checked states
     * through isOfferEnable. The spinner is hidden only when settingsData is non-null, and a null
     * settings list still lets the offer section show.
     */
    private void displaySettings(SettingsData settingsData) {
        try {
            if (settingsData != null) {
                List<SettingsData.CPSetting> settings = settingsData.getSettingsList();
                if (settings != null) {
                    // A fresh list, sized to the server's entry count, replaces any earlier one.
                    settingsItems = new ArrayList<>(settings.size());
                    for (SettingsData.CPSetting itemSetting : settings) {
                        if (itemSetting != null) {
                            try {
                                createSettingsItems(itemSetting);
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                }

                if (settingsData.getOfferDetail() != null) {
                    setOfferData(settingsData);
                }
            } else {
                showError();
                return;
            }
            hideProgressBar();
        }catch (Exception e){}
    }

    private void setOfferData(SettingsData settingsOfferData) {
        if (settingsOfferData != null) {
            SettingsData.Offer offerData = settingsOfferData.getOfferDetail();
            // updateOfferLayout chooses the offer text. Each link view shows only when its URL is
            // non-empty, and that URL rides in the view's tag for onClick to read.
            offerLayout.setVisibility(View.VISIBLE);
            offerMessage = offerData.getDescription();
            offerDeactivateMessage = offerData.getDeactivateMessage();
            updateOfferLayout();
            if (offerData.getActivateUrl() != null && !offerData.getActivateUrl().isEmpty()) {
                activateIt.setVisibility(View.VISIBLE);
                activateIt.setTag(offerData.getActivateUrl());
                activateIt.setOnClickListener(this);
            } else {
                activateIt.setVisibility(View.GONE);
            }
            if (offerData.getMyEarningUrl() != null && !offerData.getMyEarningUrl().isEmpty()) {
                myEarning.setVisibility(View.VISIBLE);
                myEarning.setTag(offerData.getMyEarningUrl());
                myEarning.setOnClickListener(this);
            } else {
                myEarning.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each row takes its id, slug tag and description from the server entry and is added first to
     * the screen, then to settingsItems.
     */
    private void createSettingsItems(SettingsData.CPSetting itemSetting) {
        if(itemSetting != null) {
            CPSettingsItem item = new CPSettingsItem(this);
            // A null or non-numeric status throws here, before the row is added, and
            // displaySettings leaves that row out.
            item.setSettingsLabel(itemSetting.getLabel(), Integer.parseInt(itemSetting.getStatus()));
            item.setId(itemSetting.getId());
            item.setTag(itemSetting.getSlug());
            item.setSettingsDescription(itemSetting.getDescription());
            // The listener is attached only after setSettingsLabel, so the initial setChecked does
            // not call updateOfferLayout; later flips do.
            item.setOnSettingItemChange(this);
            settingLayout.addView(item);
            settingsItems.add(item);
        }
    }

    /**
     * When every row is checked, the offer message and the active link colors show. Otherwise the
     * deactivate message shows in red, and both links are disabled and drawn in the disabled
     * color.
     */
    private void updateOfferLayout() {
        try {
            boolean isOfferEnable = isOfferEnable();
            offer.setTextColor((isOfferEnable) ? Color.parseColor("#0091EA") : Color.RED);
            offer.setText((isOfferEnable) ? offerMessage : offerDeactivateMessage);
            activateIt.setEnabled(isOfferEnable);
            myEarning.setEnabled(isOfferEnable);
            activateIt.setTextColor(Color.parseColor((isOfferEnable) ? "#47FFFF" : "#ffffff"));
            myEarning.setTextColor(Color.parseColor((isOfferEnable) ? "#00BFFF" : "#ffffff"));
        } catch (Exception e) {

        }
    }

    /**
     * Save settings data to server
     * start app download service
     * move out of the lib
     */
    private void postSettingsDataToRemoteServer(String url, Map<String, String> param) {

        // Volley sends the map as a JSON body. Both the success and the error callback start the
        // download service and close the screen, so the screen closes whether or not the save
        // succeeded.
        CPLogger.LOGString(TAG, "post settings data to API "+ url + " params "+ param);
        JSONObject parameters = new JSONObject(param);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CPLogger.LOGString(TAG, response.toString());
                initAppDownloadService();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    CPLogger.LOGStringError(TAG, "Error: " + error.getMessage());
                }
                initAppDownloadService();
            }
        });

        new RequestProxy().addRequest(this, jsonObjReq);
    }

    /**
     * start download service
     */
    private void initAppDownloadService() {
        // If startService throws, finish is skipped as well, because both share this try block.
        try {
            // start app download service and close this screen
            startService(new Intent(this, PostCallDataManager.class));
            finish();
        } catch (Exception e) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterCallStateReceiver();
    }

    /**
     * Listens only on the app's LocalBroadcastManager, so only broadcasts sent through it with
     * IntentUtil.INTENT_CALL_NOTIFY close the screen.
     */
    private void registerIncomingCallStateReceiver() {
        if (_callNotifyReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    _callNotifyReceiver, new IntentFilter(IntentUtil.INTENT_CALL_NOTIFY));
        }
    }

    private void unregisterCallStateReceiver() {
        if (_callNotifyReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(_callNotifyReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        // In this class, only the two offer links register this listener, and setOfferData put
        // their URLs in their tags. The page opens in CPWebClientActivity through the application
        // context, which is why FLAG_ACTIVITY_NEW_TASK is set.
        if (v.getTag() != null) {
            String url = (String) v.getTag();
            if (url != null && !url.isEmpty()) {
                Intent intent = new Intent(CPSettingsActivity.this, CPWebClientActivity.class);
                intent.putExtra(IntentUtil.INTENT_URL, url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        }
    }

    /**
     * offer is enabled only while every setting is checked
     */
    private boolean isOfferEnable() {
        // Starts false, so a null or empty row list counts as disabled; otherwise the loop stops
        // at the first unchecked row. For example, checked, unchecked, checked stops at the second
        // row and returns false, while three checked rows return true.
        boolean offerEnable = false;
        if (settingsItems != null) {
            for (CPSettingsItem itemSetting : settingsItems) {
                offerEnable = itemSetting.isChecked();
                if(!offerEnable)break;
            }
        }
        return offerEnable;
    }

    /**
     * Called by each row whenever its toggle flips, once createSettingsItems has wired the
     * listener.
     */
    @Override
    public void onToggleChange() {
        updateOfferLayout();
    }
}
