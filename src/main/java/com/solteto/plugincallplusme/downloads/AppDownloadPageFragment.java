/*
 * Shows one suggested app as a pager page and sends the user to its store listing on click. create
 * stores the AppInfo in the fragment arguments and the listener in a field, and onCreate reads the
 * AppInfo back. onCreateView fills the layout from the AppInfo and starts an image download
 * through Volley. A click records the app ID, package and time in preferences, opens the store,
 * then tells the IPagerListener.
 */
package com.solteto.plugincallplusme.downloads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.solteto.plugincallplusme.R;
import com.solteto.plugincallplusme.common.Constants;
import com.solteto.plugincallplusme.util.CPPreferenceStore;
import com.solteto.plugincallplusme.util.IntentUtil;
import com.solteto.plugincallplusme.util.RequestProxy;

public class AppDownloadPageFragment extends Fragment {

    private AppData.AppInfo mAppInfo;
    private ImageView mImageAppIcon = null;
    private TextView mTextAppMessage = null;
    private ProgressBar mProgressBar = null;
    private IPagerListener mIPagerListener = null;

    public AppDownloadPageFragment() {
        mAppInfo = null;
    }

    /**
     * The listener is kept only in a field, not in the arguments. An instance the framework
     * rebuilds from its arguments through the no-argument constructor therefore has no listener,
     * and its clicks skip the callback.
     */
    public static AppDownloadPageFragment create(AppData.AppInfo aAppInfo, IPagerListener aIPagerListener) {
        AppDownloadPageFragment fragment = new AppDownloadPageFragment();
        fragment.setIPagerListener(aIPagerListener);
        Bundle args = new Bundle();
        args.putParcelable(IntentUtil.INTENT_APP_DATA, aAppInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // Any failure here is swallowed and leaves mAppInfo null, which gives a page that
                // shows the bare layout and whose clicks do nothing.
                mAppInfo = getArguments().getParcelable(IntentUtil.INTENT_APP_DATA);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.page_slide, container, false);

        if (mAppInfo != null) {
            rootView.setTag(mAppInfo.getPackageName());
            // The three views must be found before setAppImage runs, because its response and
            // error callbacks write to mProgressBar and mImageAppIcon.
            mProgressBar = rootView.findViewById(R.id.loader);
            mImageAppIcon = rootView.findViewById(R.id.image_app_icon);
            mTextAppMessage = rootView.findViewById(R.id.text_app_message);
            setAppImage(mAppInfo.getAppImage());

            // The message colour is applied only when there is a message; a colour given without a
            // message is ignored.
            if (mAppInfo.getAppMsg() != null && !mAppInfo.getAppMsg().isEmpty()) {
                mTextAppMessage.setText(mAppInfo.getAppMsg());
                if (mAppInfo.getMsgColor() != null && !mAppInfo.getMsgColor().isEmpty()) {
                    // A colour that Color.parseColor cannot read, such as "FF0000" without the
                    // leading '#', leaves the layout's colour.
                    try {
                        mTextAppMessage.setTextColor(Color.parseColor(mAppInfo.getMsgColor()));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }

            // An unreadable background colour is ignored in the same way and keeps the layout's
            // background.
            if (mAppInfo.getBgColorCode() != null && !mAppInfo.getBgColorCode().isEmpty()) {
                try {
                    rootView.setBackgroundColor(Color.parseColor(mAppInfo.getBgColorCode()));
                } catch (IllegalArgumentException e) {
                }
            }

        }

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A page without its app has nothing to open.
                if (mAppInfo == null) {
                    return;
                }
                String appPackageName = mAppInfo.getPackageName();
                // The click is recorded before the store opens, so it is stored even when no store
                // intent can be started.
                appDownloadData(mAppInfo.getAppID(),appPackageName);
                try {
                    // The market: scheme is tried first, and the https store address is used when
                    // no activity handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                if (getIPagerListener() != null) {
                    getIPagerListener().onAppDownloadClick(mAppInfo.getPackageName());
                }
            }
        });
        return rootView;
    }

    /**
     * Builds bannerId&packageName&FLOATING_ICON&millis. For example, ID 12 and package
     * com.example.app give "12&com.example.app&", then the constant, an ampersand and the current
     * time. The string is saved under one preference key, so each click overwrites the one before
     * it, and any exception is ignored.
     */
    private void appDownloadData(int bannerId, String packageName) {
        try {
            //append banner id, package name, floating icon source and current time to string buffer
            StringBuffer appDownloadData = new StringBuffer();
            appDownloadData.append(bannerId + "");
            appDownloadData.append("&");
            appDownloadData.append(packageName);
            appDownloadData.append("&");
            appDownloadData.append(Constants.FLOATING_ICON);
            appDownloadData.append("&");
            appDownloadData.append(System.currentTimeMillis() + "");
            //save string buffer in preference
            CPPreferenceStore
                    .getInstance(getContext())
                    .setStringPref(CPPreferenceStore.PREF_KEY_APP_DOWNLOAD_INSTALL_CLICK, appDownloadData.toString());
        } catch (Exception e) {
        }
    }

    private void setAppImage(String aUrl) {
        if (aUrl != null && !aUrl.isEmpty()) {
            // A width and height of 0 ask Volley for the bitmap without downscaling. On failure
            // only the spinner is hidden and the icon keeps its layout state. An empty URL starts
            // no request and leaves the spinner as the layout sets it.
            ImageRequest request = new ImageRequest(aUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            mProgressBar.setVisibility(View.GONE);
                            mImageAppIcon.setImageBitmap(bitmap);
                            mImageAppIcon.setVisibility(View.VISIBLE);
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
            new RequestProxy().addRequest(getActivity(), request);
        }
    }

    public IPagerListener getIPagerListener() {
        return mIPagerListener;
    }

    public void setIPagerListener(IPagerListener mIPagerListener) {
        this.mIPagerListener = mIPagerListener;
    }

    /**
     * onAppDownloadClick receives the clicked page's package name after the store intent has been
     * started.
     */
    public interface IPagerListener {
        public void onAppDownloadClick(String aPackageName);

        public void onAppDownloadView(String aPackageName);
    }
}
