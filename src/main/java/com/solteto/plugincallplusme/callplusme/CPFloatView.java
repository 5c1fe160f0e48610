/*
 * A floating call overlay that inflates its layout, shows a banner image, message and contact
 * options, and hands user actions to a CPFloatViewPresenter. init creates that presenter and binds
 * it back to this view, which implements its ICPFloatView interface so the presenter's setters
 * update the widgets here. Closing and toasts go out through an ICPWindowListener that callers
 * supply with setICPWindowListener. The time between attach and detach is measured and reported to
 * the presenter as the banner display duration. Every constructor runs init first, because every
 * widget field is filled there.
 */
package com.solteto.plugincallplusme.callplusme;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.solteto.plugincallplusme.R;
import com.solteto.plugincallplusme.common.ICPWindowListener;
import com.solteto.plugincallplusme.logger.CPLogger;
import com.solteto.plugincallplusme.util.CPPreferenceStore;
import com.solteto.plugincallplusme.util.RequestProxy;

/**
 * Serves as the one click listener for every widget wired in init and initCallBackOption; onClick
 * tells them apart by view id.
 */
public class CPFloatView extends RelativeLayout implements View.OnClickListener, CPFloatViewPresenter.ICPFloatView {

    private TextView mTextViewMessage = null;
    private Button mButtonClose = null;
    private SelectableRoundedImageView mImageCallPlusImage = null;
    private SpinnerReselect mSpinnerCallMeLater = null;
    private ImageView mButtonCallMeLater = null;
    private ImageView mImageSMS = null;
    private ImageView mImageEmail = null;
    private CheckBox mImageToggle = null;
    private LinearLayout linear_layout_first_view = null;
    private LinearLayout mLayoutDisposition = null;
    private TextView mAppName = null;
    private Button actionButton = null;

    private LinearLayout textLayout = null;

    private ProgressBar mProgressBar = null;
    private Context mContext = null;
    private String TAG = getClass().getSimpleName();
    private ICPWindowListener mICPWindowListener = null;

    private CPFloatViewPresenter mCPFloatViewPresenter = null;

    //Banner image retry count
    private int retry = 0;
    /**
     * Wall-clock milliseconds recorded at the last onAttachedToWindow; it stays 0 until the first
     * attach, so a detach before any attach sends no duration.
     */
    private long startDuration = 0;

    public CPFloatView(Context context) {
        super(context);
        init(context);
    }

    public CPFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CPFloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Loads the banner with Volley and shows the placeholder icon after repeated failures. The
     * retry counter belongs to the instance and is never reset, so failures add up across all
     * calls. Trace: a failure at retry 0 re-requests and retry becomes 1; failures at 1 and 2
     * re-request again; the failure at 3 shows ic_launcher. That is at most four requests in
     * total, and a null or empty URL sends none.
     */
    @Override
    public void setBannerImage(final String aUrl) {
        if ((mImageCallPlusImage != null) && (aUrl != null) && !aUrl.isEmpty()) {
            CPLogger.LOGStringError(TAG, "banner image request for " + aUrl);
            // Max width and height of 0 mean Volley decodes the bitmap at its natural size, with
            // no downscaling.
            ImageRequest request = new ImageRequest(aUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            CPLogger.LOGStringError(TAG, "banner image successful  response ");
                            mProgressBar.setVisibility(GONE);
                            mImageCallPlusImage.setImageBitmap(bitmap);
                            // Rounds only the top two corners, by 2 dp each; the bottom corners
                            // stay square.
                            mImageCallPlusImage.setCornerRadiiDP(2, 2, 0, 0);
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error != null) {
                                CPLogger.LOGStringError(TAG, "banner image onErrorResponse " + error.toString());
                            }
                            // The progress bar is hidden on every failure, including the ones
                            // followed by a retry.
                            mProgressBar.setVisibility(GONE);
                            if (retry < 3) {
                                setBannerImage(aUrl);
                            } else {
                                mImageCallPlusImage.setImageResource(R.drawable.ic_launcher);
                            }
                            retry++;
                        }
                    });
            new RequestProxy().addRequest(mContext, request);
        }
    }

    /**
     * A non-empty message is shown over a translucent strip. A null or empty message makes the
     * text INVISIBLE, so it keeps its layout space, and clears the strip.
     */
    @Override
    public void setCallPlusMeMessage(String aMessage) {
        if ((mTextViewMessage != null) && (aMessage != null) && !aMessage.isEmpty()) {
            mTextViewMessage.setVisibility(VISIBLE);
            mTextViewMessage.setText(aMessage);
            // The #AARRGGBB value is black at alpha 0x33, about 20% opacity, so the banner stays
            // visible behind the text.
            textLayout.setBackgroundColor(Color.parseColor("#33000000"));
        } else if (mTextViewMessage != null) {
            mTextViewMessage.setVisibility(INVISIBLE);
            textLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void displaySMS(boolean isShow) {
        if (mImageSMS != null) {
            mImageSMS.setVisibility(isShow ? VISIBLE : GONE);
        }
    }

    @Override
    public void displayEmail(boolean isShow) {
        if (mImageEmail != null) {
            mImageEmail.setVisibility(isShow ? VISIBLE : GONE);
        }
    }

    /**
     * Branding mode hides the whole disposition area; any other mode shows it.
     */
    @Override
    public void displayDisposition(boolean isBranding) {
        if (mLayoutDisposition != null) {
            mLayoutDisposition.setVisibility(isBranding ? GONE : VISIBLE);
        }
    }

    @Override
    public void displayCallMeBack(boolean isCallBack) {
        if (mLayoutDisposition != null) {
            mButtonCallMeLater.setVisibility(isCallBack ? VISIBLE : GONE);
        }
    }

    /**
     * Each string becomes one row, placed in text_dropdown inside drop_down_item_row.
     * SpinnerItemClickListener pairs each position with the same index in
     * R.array.call_me_later_option_id, so this array must match that resource in order.
     */
    @Override
    public void setCallbackOption(String[] callbackOption) {
        if (mSpinnerCallMeLater != null) {
            // Creating the ArrayAdapter instance having the call me later options
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    mContext, R.layout.drop_down_item_row,
                    R.id.text_dropdown, callbackOption);
            // Setting the ArrayAdapter data on the Spinner
            mSpinnerCallMeLater.setAdapter(adapter);
        }
    }

    @Override
    public void showToast(String message) {
        getICPWindowListener().onToast(message);
    }

    /**
     * A null message hides the label. An empty string is still set, so the label stays visible but
     * blank.
     */
    @Override
    public void setAppMessage(String appMessage) {
        if (mAppName != null && appMessage != null) {
            mAppName.setText(appMessage);
        } else if (mAppName != null) {
            mAppName.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is set here rather than in init, so the opt-in button only responds after it
     * has been shown this way.
     */
    @Override
    public void showBannerActionButton(String title) {
        if (actionButton != null) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(title);
            actionButton.setOnClickListener(this);
        }
    }

    /**
     * Inflation must come first, because every findViewById below looks inside the inflated
     * pcp_float_view. The presenter is created only after all views are found and wired, and it is
     * given this view at once.
     */
    private void init(Context context) {
        mContext = context;

        inflate(getContext(), R.layout.pcp_float_view, this);

        mTextViewMessage = findViewById(R.id.text_message);

        textLayout = findViewById(R.id.text_layout);
        mImageCallPlusImage = findViewById(R.id.image_pcp_banner);
        mProgressBar = findViewById(R.id.progress_bar);

        mImageSMS = findViewById(R.id.image_sms);
        mImageEmail = findViewById(R.id.image_email);

        mAppName = findViewById(R.id.text_app_name);
        actionButton = findViewById(R.id.btn_opt_in);

        mButtonCallMeLater = findViewById(R.id.button_call_me_later);

        mImageToggle = findViewById(R.id.image_toggle);

        mImageEmail.setTag(1);
        mButtonCallMeLater.setOnClickListener(this);

        mButtonClose = findViewById(R.id.button_close);
        mButtonClose.setOnClickListener(this);

        linear_layout_first_view = findViewById(R.id.linear_layout_first_view);
        linear_layout_first_view.setOnClickListener(this);
        mLayoutDisposition = findViewById(R.id.layout_disposition);

        mImageSMS.setOnClickListener(this);
        mImageEmail.setOnClickListener(this);

        mCPFloatViewPresenter = new CPFloatViewPresenter();
        mCPFloatViewPresenter.setICPFloatView(this);

        initCallBackOption();

        onCallPlusMeSettings();
    }

    /**
     * onClick reads the text and tag of the four duration labels, so each needs a tag from the
     * layout; a missing tag would throw NullPointerException when it is clicked.
     */
    private void initCallBackOption() {
        TextView text_5min = findViewById(R.id.text_5min);
        text_5min.setOnClickListener(this);
        TextView text_1hr = findViewById(R.id.text_1hr);
        text_1hr.setOnClickListener(this);
        TextView text_4hr = findViewById(R.id.text_4hr);
        text_4hr.setOnClickListener(this);
        TextView text_8hr = findViewById(R.id.text_8hr);
        text_8hr.setOnClickListener(this);

        ImageView image_arrow = findViewById(R.id.image_arrow);
        image_arrow.setOnClickListener(this);

        mSpinnerCallMeLater = findViewById(R.id.spinner_call_me_later);
        // Arms the one-shot guard before the listener is attached, so the first selection callback
        // is swallowed and not sent to the presenter as a user choice.
        mSpinnerCallMeLater.setTag("perform click");
        mSpinnerCallMeLater.setOnItemSelectedListener(new SpinnerItemClickListener());
    }

    /**
     * Does nothing if the presenter is missing; otherwise the call status, id and start and end
     * times go unchanged to the presenter's onDisposition.
     */
    public void sendDisposition(String callStatus, String id, String callStartTime, String callEndTime) {
        // Call Send dispositions from Presenter
        if (mCPFloatViewPresenter != null) {
            mCPFloatViewPresenter.onDisposition(mContext, callStatus, id, callStartTime, callEndTime);
        }
    }

    /**
     * A null model is only logged. Any exception from the presenter's initialize is caught and
     * logged, so a bad model leaves the panel as it was.
     */
    public void displayCallPlusView(CallPlusModel aCallPlusModel) {
        try {
            if (aCallPlusModel != null && mCPFloatViewPresenter != null) {
                mCPFloatViewPresenter.initialize(getContext(), aCallPlusModel);
            } else {
                CPLogger.LOGString(TAG, " view info is null ");
            }
        } catch (Exception e) {
            CPLogger.LOGStringError(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Routes each click by view id. The call-back choices pass the label text and its tag id to
     * the presenter. The opt-in branch acts only once, because it disables its own button.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.button_call_me_later) {
            onCallMeLater();
        } else if (viewId == R.id.button_close) {
            onCloseWindow();
        } else if (viewId == R.id.image_arrow) {
            // performClick opens the spinner's dropdown; making the spinner visible lets
            // onCallMeLater later see it and close it.
            mSpinnerCallMeLater.performClick();
            mSpinnerCallMeLater.setVisibility(VISIBLE);
        } else if (viewId == R.id.image_sms) {
            if (mCPFloatViewPresenter != null) {
                mCPFloatViewPresenter.onSMSClicked(mContext);
            }
        } else if (viewId == R.id.image_email) {
            if (mCPFloatViewPresenter != null) {
                mCPFloatViewPresenter.onEmailClicked(mContext);
            }
        } else if (viewId == R.id.text_5min || viewId == R.id.text_1hr
                || viewId == R.id.text_4hr || viewId == R.id.text_8hr) {
            if (mCPFloatViewPresenter != null) {
                mCPFloatViewPresenter.onCallBackOptionClicked(mContext, ((TextView) v).getText().toString(),
                        ((TextView) v).getTag().toString());
            }
        } else if (viewId == R.id.btn_opt_in) {
            if (mCPFloatViewPresenter != null) {
                mCPFloatViewPresenter.sendBannerClickDetails(getContext());
            }
            // Disabling stops repeat clicks from sending the banner click details more than once.
            actionButton.setEnabled(false);

            showToast("Action will perform after the call");

            // Records that the banner action was requested, so code that reads this preference
            // after the call can see it.
            CPPreferenceStore.getInstance(getContext()).setBoolPref(CPPreferenceStore.PREF_KEY_BANNER_ITEM_CLICKED, true);


        }
    }

    public void onCloseWindow() {
        if (getICPWindowListener() != null) {
            getICPWindowListener().onClose();
        }
    }

    /**
     * Toggles the first view. When hiding it while the spinner is visible, callOnClick runs the
     * spinner's click and the spinner is hidden. View.callOnClick needs API 15, which the
     * annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void onCallMeLater() {
        if (linear_layout_first_view != null) {
            if (linear_layout_first_view.getVisibility() == VISIBLE) {
                linear_layout_first_view.setVisibility(GONE);
                if (mSpinnerCallMeLater.getVisibility() == VISIBLE) {
                    mSpinnerCallMeLater.callOnClick();
                    mSpinnerCallMeLater.setVisibility(GONE);
                }
            } else
                linear_layout_first_view.setVisibility(VISIBLE);
        }
    }

    /**
     * Each change of the toggle updates its label and stores the checked state under
     * PREF_KEY_TOGGLE_CP_SETTINGS_VIEW.
     */
    private void onCallPlusMeSettings() {
        mImageToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                mImageToggle.setText(isChecked ? "Opting to stop banners?" : "");
                CPPreferenceStore.getInstance(getContext()).setBoolPref(CPPreferenceStore.PREF_KEY_TOGGLE_CP_SETTINGS_VIEW, isChecked);
            }
        });

    }


    public ICPWindowListener getICPWindowListener() {
        return mICPWindowListener;
    }

    public void setICPWindowListener(ICPWindowListener aICPWindowListener) {
        this.mICPWindowListener = aICPWindowListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Example: attached at 1,000,000 ms and detached at 1,004,500 ms gives 4,500 ms.
        // startDuration is not cleared, so a later attach overwrites it and each detach reports
        // its own span. The application context is passed because this view is leaving its window.
        if (startDuration > 0 && getContext() != null) {
            long duration = System.currentTimeMillis() - startDuration;
            mCPFloatViewPresenter.sendBannerDisplayDuration(getContext().getApplicationContext(), duration);
        }
        CPLogger.LOGString(TAG, "onDetachedWindow");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CPLogger.LOGString(TAG, "onAttachedToWindow");
        // Overwrites any earlier attach time, so each display span is measured from its own
        // attach.
        startDuration = System.currentTimeMillis();
    }

    /**
     * Turns spinner selections into call-back requests. The tag "perform click" works as a
     * one-shot guard: while it is set, a selection is not forwarded and only clears the tag.
     * Every later selection is sent to the presenter.
     */
    class SpinnerItemClickListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // While the tag is "perform click", the selection only clears the tag; after that,
            // every selection reaches the presenter.
            if (mSpinnerCallMeLater.getTag() != null
                    && mSpinnerCallMeLater.getTag().toString().equals("perform click")) {
                CPLogger.LOGString("onItemSelected", "if" + mSpinnerCallMeLater.getTag().toString());
                mSpinnerCallMeLater.setTag(null);
            } else {
                CPLogger.LOGString("onItemSelected", "else" + mSpinnerCallMeLater.getTag());

                if (mCPFloatViewPresenter != null) {
                    // The position indexes both the adapter item, for the label, and the
                    // call_me_later_option_id resource array, for the id. A position past the end
                    // of that array would throw ArrayIndexOutOfBoundsException.
                    mCPFloatViewPresenter.onCallBackOptionClicked(mContext, parent.getAdapter().getItem(position).toString(),
                            getResources().getStringArray(R.array.call_me_later_option_id)[position]);
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            CPLogger.LOGString("onNothingSelected", "else" + mSpinnerCallMeLater.getTag());

        }
    }
}
