/*
 * Builds one settings row from the view_cp_settings layout, holding a SwitchCompat label and a
 * description text. setSettingsLabel sets the initial checked and locked state, setEnabled greys
 * out a locked row, and each toggle flip goes to the OnSettingItemChange listener, which
 * CPSettingsActivity uses to refresh its offer section.
 */
package com.solteto.plugincallplusme.settings;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solteto.plugincallplusme.R;
import com.solteto.plugincallplusme.util.CPPreferenceStore;

/**
 * handle toggle change handler
 */

public class CPSettingsItem extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat toggle         = null;
    private TextView     description    = null;
    private OnSettingItemChange onSettingItemChange = null;

    public CPSettingsItem(Context context) {
        super(context);
        init();
    }

    public CPSettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CPSettingsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * inti custom view
     * load view_cp_settings.xml
     */
    private void init() {
        inflate(getContext(), R.layout.view_cp_settings, this);
        toggle      = findViewById(R.id.toggle);
        description = findViewById(R.id.text_description);
    }

    /**
     * set settings lable on item
     * @param label
     * @param status: 1 checks the toggle; a non-zero status locks it unless the label matches the stored settings banner
     */
    public void setSettingsLabel(String label, int status) {
        try {
            if (label != null) {
                toggle.setText(label);
                toggle.setOnCheckedChangeListener(this);
                toggle.setChecked(status == 1);
                // Example: status 1 checks the toggle and locks the row unless the label matches
                // the stored banner, status 0 leaves it unchecked and editable, and status 2
                // leaves it unchecked and locked. A null label skips all of this.
                String settingsBanner = CPPreferenceStore.getInstance(getContext()).getStringPref(CPPreferenceStore.PREF_KEY_SETTINGS_BANNER, "");
                if (status != 0 && (settingsBanner == null || !settingsBanner.equals(label))) {
                    setEnabled(false);
                } else {
                    setEnabled(true);
                }

            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // View.setEnabled does not pass down to child views, so the toggle is disabled explicitly
        // and both texts are greyed to show the lock.
        super.setEnabled(enabled);
        toggle.setTextColor ((enabled) ? Color.parseColor("#000000") : Color.parseColor("#C0C0C0"));
        description.setTextColor((enabled) ? Color.parseColor("#000000") : Color.parseColor("#C0C0C0"));
        toggle.setEnabled(enabled);
    }

    public void setSettingsDescription(String message) {
        if (description != null) {
            description.setText(message);
        }
    }

    /**
     * From CompoundButton.OnCheckedChangeListener
     * on each toggle change notify the listener
     * @param buttonView
     * @param isChecked
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Fires for user flips and for setChecked calls alike; the new value is not passed on, so
        // listeners read it back through isChecked.
        if (getOnSettingItemChange() != null) {
            getOnSettingItemChange().onToggleChange();
        }
    }

    public boolean isChecked() {
        // Reports false if the layout has no toggle.
        return toggle != null && toggle.isChecked();
    }

    public OnSettingItemChange getOnSettingItemChange() {
        return onSettingItemChange;
    }

    public void setOnSettingItemChange(OnSettingItemChange onSettingItemChange) {
        this.onSettingItemChange = onSettingItemChange;
    }
}
