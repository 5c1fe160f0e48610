package com.solteto.plugincallplusme.common;

/**
 * Callbacks from a floating window to the service that holds it.
 */
public interface ICPWindowListener {
    public void onClose();

    public void onToast(String message);
}
