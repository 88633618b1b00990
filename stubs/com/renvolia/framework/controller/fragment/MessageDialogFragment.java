/* Stand-in for the app framework's message dialog: a title and message with OK (and, when asked for, Cancel),
   reported to its listener (or to a host activity that is one). */
package com.renvolia.framework.controller.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

    public interface MessageDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private MessageDialogListener listener;

    /** requestCode tells the listener which dialog answered (getRequestCode). */
    public void init(String title, String message, boolean showCancel, int requestCode) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("showCancel", showCancel);
        args.putInt("requestCode", requestCode);
        setArguments(args);
    }

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    public int getRequestCode() {
        return getArguments() == null ? 0 : getArguments().getInt("requestCode");
    }

    private MessageDialogListener listener() {
        if (listener != null) return listener;
        return getActivity() instanceof MessageDialogListener ? (MessageDialogListener) getActivity() : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener() != null) listener().onDialogPositiveClick(this);
                });
        if (args.getBoolean("showCancel")) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                if (listener() != null) listener().onDialogNegativeClick(this);
            });
        }
        return builder.create();
    }
}
