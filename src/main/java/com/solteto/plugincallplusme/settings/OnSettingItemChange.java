/*
 * Callback a settings row uses to report any toggle change.
 */
package com.solteto.plugincallplusme.settings;

interface OnSettingItemChange {
    void onToggleChange();
}
