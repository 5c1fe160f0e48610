/*
 * Stand-in for Apache Cordova's CordovaActivity (see README): the real framework needs
 * androidx resources that this build's aapt cannot link. It only keeps the app's start page in
 * launchUrl and shows a page in a WebView with loadUrl.
 */
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class CordovaActivity extends Activity {
    protected String launchUrl;
    protected WebView appView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchUrl = "file:///android_asset/www/index.html";
    }

    public void loadUrl(String url) {
        if (appView == null) {
            appView = new WebView(this);
            setContentView(appView);
        }
        appView.loadUrl(url);
    }
}
