/*
 * Wraps an indeterminate ProgressDialog in a DialogFragment that the user cannot dismiss, and
 * shows a message set through init or updateMessage. The Back key is consumed and reported to a
 * ProgressDialogListener, which decides what cancelling means.
 */
package com.bratebex.listen.controller.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    private ProgressDialog dialog;
    private ProgressDialogListener mListener;
    /**
     * onCreateDialog reads this when the dialog is built, so init must run before the dialog is
     * shown. updateMessage also changes a dialog that already exists.
     */
    private String message = "Loading...";

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment instance = new ProgressDialogFragment();
        return instance;
    }

    public void init(String msg) {
        message = msg;
    }

    public void setListener(ProgressDialogListener listener) {
        mListener = listener;
    }

    public void updateMessage(String msg) {
        message = msg;

        if(dialog == null) return;
        dialog.setMessage(message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        setCancelable(false);

        // Handle Back key
        DialogInterface.OnKeyListener listener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back key cancels via the listener
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is reported only when the key is released, so each press calls onCancel
                    // once. Both press and release are consumed, so Back alone never closes the
                    // dialog.
                    if(event.getAction() == KeyEvent.ACTION_UP && mListener != null) mListener.onCancel(ProgressDialogFragment.this);
                    return true;
                }
                return false;
            }
        };
        dialog.setOnKeyListener(listener);

        return dialog;
    }

    public interface ProgressDialogListener {
        public void onCancel(DialogFragment dialog);
    }
}
