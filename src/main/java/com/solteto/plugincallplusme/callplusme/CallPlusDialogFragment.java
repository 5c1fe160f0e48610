/*
 * Shows a title-less dialog where the user types a phone number and reports the outcome to an
 * OnDialogListener. onCreate sets the layout, wires the two text buttons, and ties the soft
 * keyboard to the input's focus. Submit accepts only an entry of exactly 10 characters; otherwise
 * a toast explains the problem and the dialog stays open. Cancel and the back key both close the
 * dialog but reach the listener through different callbacks.
 */
package com.solteto.plugincallplusme.callplusme;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solteto.plugincallplusme.R;

public class CallPlusDialogFragment extends Dialog implements View.OnClickListener {
    /**
     * May be null; every callback path checks it first, and with no listener neither Cancel nor
     * Done does anything.
     */
    private OnDialogListener mOnDialogListener = null;
    private EditText editPhoneNumber = null;

    public CallPlusDialogFragment(Context context, OnDialogListener listener) {
        super(context);
        setOnDialogListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before initDialog, which calls setContentView; Android rejects window features
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initDialog();
        TextView btnCancel = findViewById(R.id.text_cancel);
        TextView btnDone = findViewById(R.id.text_submit);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDone();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });
    }

    private void onDone() {
        smsOnDoneClicked();
    }

    private void initDialog() {
        initSMSDialog();
    }

    @Override
    public void onBackPressed() {
        // The default back handling cancels the dialog; the listener then hears onDismiss, not
        // onCancelClicked.
        super.onBackPressed();
        if (getOnDialogListener() != null)
            getOnDialogListener().onDismiss();
    }

    private void initSMSDialog() {
        setContentView(R.layout.pcp_dialog);
        editPhoneNumber = findViewById(R.id.edit_input);
        editPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is true when the field gains focus, and the keyboard is then forced open; on
                // losing focus it is hidden using this view's window token.
                if (b) {
                    InputMethodManager imm =  (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                } else {
                    InputMethodManager imm =  (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
    }

    private void onCancel() {
        if (getOnDialogListener() != null) {
            dismiss();
            getOnDialogListener().onCancelClicked();
        }
    }

    private void smsOnDoneClicked() {
        if (getOnDialogListener() != null) {
            String phoneNumber = editPhoneNumber.getText().toString();
            // Only the length is tested: "5551234567" is accepted, the dialog is dismissed and
            // then the number is passed on; "555-1234" (8 characters) gets the invalid-number
            // toast, and an empty entry gets the enter-number toast.
            if (phoneNumber != null && !phoneNumber.isEmpty() && phoneNumber.length() == 10) {
                dismiss();
                getOnDialogListener().onDoneClicked(phoneNumber);
            } else if (phoneNumber != null && !phoneNumber.isEmpty() && phoneNumber.length() != 10) {
                Toast.makeText(getContext(), "Plese enter a valid phone number", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "Plese enter phone number", Toast.LENGTH_LONG).show();
            }
        }
    }

    public OnDialogListener getOnDialogListener() {
        return mOnDialogListener;
    }

    public void setOnDialogListener(OnDialogListener mOnDialogListener) {
        this.mOnDialogListener = mOnDialogListener;
    }

    @Override
    public void onClick(View view) {
        // Any view other than the submit id is treated as cancel.
        if (view.getId() == R.id.text_submit)
            smsOnDoneClicked();
        else
            onCancel();
    }
}
