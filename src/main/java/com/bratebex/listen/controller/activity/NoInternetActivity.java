package com.bratebex.listen.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.controller.activity.FrameworkActivity;

/**
 * Shown at start-up when there is no network. It comes up before the framework is initialised,
 * so it builds on FrameworkActivity. Exit (or back) closes the app. NoDataActivity is the same
 * screen with its own texts.
 */
public class NoInternetActivity extends FrameworkActivity {

    /** The language keys of the screen's title, information text and exit button. */
    protected String titleKey = "access_no_internet_page";
    protected String infoKey = "no_internet_info";
    protected String exitKey = "no_internet_exit_button";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup_error);

        ListenMainApplication listenApp = ListenMainApplication.getInstance();
        setTitle(listenApp.getLanguageString(titleKey));
        ((TextView) findViewById(R.id.txtInfo)).setText(listenApp.getLanguageString(infoKey));

        Button btnExit = findViewById(R.id.btnExit);
        btnExit.setText(listenApp.getLanguageString(exitKey));
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAffinity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
