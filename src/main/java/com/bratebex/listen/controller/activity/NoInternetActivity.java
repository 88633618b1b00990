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
 * so it builds on FrameworkActivity. Exit (or back) closes the app.
 */
public class NoInternetActivity extends FrameworkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup_error);

        ListenMainApplication listenApp = ListenMainApplication.getInstance();
        setTitle(listenApp.getLanguageString("access_no_internet_page"));
        ((TextView) findViewById(R.id.txtInfo)).setText(listenApp.getLanguageString("no_internet_info"));

        Button btnExit = findViewById(R.id.btnExit);
        btnExit.setText(listenApp.getLanguageString("no_internet_exit_button"));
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
