/*
 * Shows the URL passed in the IntentUtil.INTENT_URL extra inside a WebView, in the same dimmed,
 * full-width overlay window that CPSettingsActivity uses. onCreate sets up the window, inflates
 * the layout, loads the page and wires the close text. MyBrowser shows the spinner while a page
 * loads and shows an error text when loading fails. A local call-notify broadcast or the close
 * text finishes the activity.
 */
package com.solteto.plugincallplusme.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solteto.plugincallplusme.R;
import com.solteto.plugincallplusme.util.IntentUtil;

public class CPWebClientActivity extends Activity {

    private TextView        errorText       = null;
    private ProgressBar     progressBar     = null;
    /**
     * Closes the page when the call-notify broadcast arrives; onCreate registers it and onDestroy
     * removes it.
     */
    private BroadcastReceiver _callNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishActivity();
        }
    };
    private WebView webView = null;

    private void finishActivity() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            initWebViewLayout();
            // Must follow initWebViewLayout, since the close text is looked up in the layout it
            // sets; a failure in either is swallowed.
            onClose();

        } catch (Exception e) {}
        registerIncomingCallStateReceiver();
    }

    private void onClose() {
        TextView textClose = findViewById(R.id.text_cancel);
        textClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    finishActivity();
                } catch (Exception e) {}
            }
        });
    }

    private void initWebViewLayout() {
        // The error text starts hidden, and only MyBrowser.onReceivedError shows it.
        setContentView(R.layout.web_view_dialog);
        webView         = findViewById(R.id.web_view);
        progressBar     = findViewById(R.id.progressBar);
        errorText       = findViewById(R.id.text_error);
        errorText.setVisibility(View.GONE);

        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra the URL is null and no page loads.
            final String url = intent.getStringExtra(IntentUtil.INTENT_URL);
            // onCreate already runs on the UI thread, so runOnUiThread runs loadWebView at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadWebView(url);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterCallStateReceiver();
    }

    private void registerIncomingCallStateReceiver() {
        if (_callNotifyReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    _callNotifyReceiver, new IntentFilter(IntentUtil.INTENT_CALL_NOTIFY));
        }
    }

    private void loadWebView(String url) {
        // Pages load with JavaScript and automatic images on, and MyBrowser keeps navigation
        // inside this WebView. A null or empty URL leaves the view blank.
        if (url != null && !url.isEmpty()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new MyBrowser());

            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.loadUrl(url);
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

    private class MyBrowser extends WebViewClient {
        /**
         * Returning false lets the WebView load every clicked link itself instead of handing it to
         * another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The spinner is shown at each page start and hidden when the page finishes or a load
            // error arrives.
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Hides the spinner and replaces it with the error text.
            super.onReceivedError(view, request, error);
            progressBar.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("opps.. error on page loading");
        }
    }
}
