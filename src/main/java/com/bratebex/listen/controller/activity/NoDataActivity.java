package com.bratebex.listen.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.controller.activity.FrameworkActivity;

/**
 * Shown at start-up when the init feed fails or times out. It can come up before the app is
 * initialised, so it builds on FrameworkActivity. Exit (or back) closes the app.
 */
public class NoDataActivity extends FrameworkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup_error);

        ListenMainApplication listenApp = ListenMainApplication.getInstance();
        setTitle(listenApp.getLanguageString("access_no_data_page"));
        ((TextView) findViewById(R.id.txtInfo)).setText(listenApp.getLanguageString("no_data_info"));

        Button btnExit = findViewById(R.id.btnExit);
        btnExit.setText(listenApp.getLanguageString("no_data_exit_button"));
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
