/*
 * A bottom sheet that asks the user to rate, with a title, a message and three text buttons: yes,
 * no and later. Callers set each text through the setters before showing it. The texts are saved
 * in onSaveInstanceState and read back in onCreateView when the sheet is recreated. Every button
 * dismisses the sheet and then reports the choice to a RateDialogListener, taken from the setter
 * or, failing that, from the hosting activity.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class RateDialogFragment extends BottomSheetDialogFragment {

    private View rootView;

    /**
     * A text left null shows as empty, since setText treats null as empty text.
     */
    private String titleText = null;
    private String messageText = null;
    private String yesText = null;
    private String noText = null;
    private String laterText = null;

    /**
     * This should be set before a button is tapped. When it is not set, a tap only dismisses the
     * sheet.
     */
    public RateDialogListener rateDialogListener;

    public static RateDialogFragment newInstance() {
        RateDialogFragment fragmentList = new RateDialogFragment();
        return fragmentList;
    }

    public void setRateDialogListener(RateDialogListener rateDialogListener) {
        this.rateDialogListener = rateDialogListener;
    }

    public void setRateTitle(String title) {
        this.titleText = title;
    }

    public void setRateMessage(String message) {
        this.messageText = message;
    }

    public void setRateYes(String yes) {
        this.yesText = yes;
    }

    public void setRateNo(String no) {
        this.noText = no;
    }

    public void setRateLater(String later) {
        this.laterText = later;
    }


    // Empty constructor required for DialogFragment
    public RateDialogFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the texts after recreation, because the setters are not called again on the new
        // instance.
        if (savedInstanceState != null) {
            titleText = savedInstanceState.getString("titleText");
            messageText = savedInstanceState.getString("messageText");
            yesText = savedInstanceState.getString("yesText");
            noText = savedInstanceState.getString("noText");
            laterText = savedInstanceState.getString("laterText");
        }
        // The listener field is not saved with the state, so after recreation it is null, and the
        // hosting activity is used if it implements RateDialogListener. A listener already set
        // through the setter takes precedence.
        if (rateDialogListener == null && getActivity() instanceof RateDialogListener)
            rateDialogListener = (RateDialogListener) getActivity();
        rootView = inflater.inflate(R.layout.fragment_rate, container, false);

        TextView txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        txtTitle.setText(titleText);

        TextView txtMessage = (TextView) rootView.findViewById(R.id.txtMessage);
        txtMessage.setText(messageText);

        TextView txtYes = (TextView) rootView.findViewById(R.id.txtYes);
        txtYes.setText(yesText);
        txtYes.setOnClickListener(onYesButtonListener);

        TextView txtNo = (TextView) rootView.findViewById(R.id.txtNo);
        txtNo.setText(noText);
        txtNo.setOnClickListener(onNoButtonListener);

        TextView txtLater = (TextView) rootView.findViewById(R.id.txtLater);
        txtLater.setText(laterText);
        txtLater.setOnClickListener(onLaterButtonListener);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("titleText", titleText);
        outState.putString("messageText", messageText);
        outState.putString("yesText", yesText);
        outState.putString("noText", noText);
        outState.putString("laterText", laterText);
    }

    public View.OnClickListener onYesButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The sheet is dismissed before the listener is told, and the no and later buttons use
            // the same order.
            RateDialogFragment.this.dismiss();
            if (rateDialogListener != null) rateDialogListener.onRateYesClick();
        }
    };

    public View.OnClickListener onNoButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RateDialogFragment.this.dismiss();
            if (rateDialogListener != null) rateDialogListener.onRateNoClick();
        }
    };

    public View.OnClickListener onLaterButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RateDialogFragment.this.dismiss();
            if (rateDialogListener != null) rateDialogListener.onRateLaterClick();
        }
    };

    // Defines the listener interface for the rate choices.
    public interface RateDialogListener {
        /**
         * Called after the yes button has dismissed the sheet.
         */
        void onRateYesClick();
        /**
         * Called after the no button has dismissed the sheet.
         */
        void onRateNoClick();
        /**
         * Called after the later button has dismissed the sheet.
         */
        void onRateLaterClick();
    }

}
