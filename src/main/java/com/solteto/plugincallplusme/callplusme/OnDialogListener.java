/*
 * Callbacks the phone-number dialog uses to report submit, cancel and back-key dismissal.
 */
package com.solteto.plugincallplusme.callplusme;

public interface OnDialogListener {
    public void onDoneClicked(String phone);
    public void onCancelClicked();
    public void onDismiss();
}
