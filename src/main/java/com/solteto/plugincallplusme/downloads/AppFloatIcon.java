/*
 * A floating popup view that shows an app's icon and name, with a close button. Each constructor
 * inflates the popup layout into this RelativeLayout and wires the close button, which forwards to
 * the ICPWindowListener when one is set. setAppData then loads the icon from a URL through Volley
 * and falls back to a built-in drawable when the URL is empty or the download fails.
 */
package com.solteto.plugincallplusme.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.solteto.plugincallplusme.R;
import com.solteto.plugincallplusme.common.ICPWindowListener;
import com.solteto.plugincallplusme.util.RequestProxy;

public class AppFloatIcon extends RelativeLayout {
    private ImageView mImageAppIcon;
    private TextView mTextAppName;
    private ICPWindowListener mICPWindowListener;
    RelativeLayout  view;


    public AppFloatIcon(Context context) {
        super(context);
        initialise();
    }

    public AppFloatIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public AppFloatIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise();
    }

    /**
     * The listener is looked up when the close button is clicked, not here, so
     * setICPWindowListener can be called after construction.
     */
    private void initialise() {
        inflate(getContext(), R.layout.app_download_popupwindow, this);
        view = findViewById(R.id.root);
        mImageAppIcon = findViewById(R.id.image_app_icon);
        mTextAppName = findViewById(R.id.text_app_name);
        ImageView imageClose = findViewById(R.id.image_close);
        imageClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getICPWindowListener() != null) {
                    getICPWindowListener().onClose();
                }
            }
        });
    }

    /**
     * A null or empty name clears the text, so a reused view does not keep the previous app's
     * name.
     */
    public void setAppData(String appIcon, String appName) {
        setAppImage(appIcon);
        if (mTextAppName != null && appName != null && !appName.isEmpty()) {
            mTextAppName.setText(appName);
        } else if (mTextAppName != null) {
            mTextAppName.setText("");
        }
    }

    /**
     * The floating3 drawable is set both when there is no URL and from the error callback. A
     * successful download replaces whatever the view was showing.
     */
    private void setAppImage(String aUrl) {
        if (mImageAppIcon != null && aUrl != null && !aUrl.isEmpty()) {
            ImageRequest request = new ImageRequest(aUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            mImageAppIcon.setImageBitmap(bitmap);
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mImageAppIcon.setImageResource(R.drawable.floating3);
                        }
                    });
            new RequestProxy().addRequest(getContext(), request);
        } else {
            mImageAppIcon.setImageResource(R.drawable.floating3);
        }
    }

    public ICPWindowListener getICPWindowListener() {
        return mICPWindowListener;
    }

    public void setICPWindowListener(ICPWindowListener mICPWindowListener) {
        this.mICPWindowListener = mICPWindowListener;
    }
}
