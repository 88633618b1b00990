package com.bratebex.listen.controller.activity;

/**
 * Shown at start-up when the init feed fails or times out: the no-internet screen with the
 * no-data texts. Exit (or back) closes the app.
 */
public class NoDataActivity extends NoInternetActivity {

    public NoDataActivity() {
        titleKey = "access_no_data_page";
        infoKey = "no_data_info";
        exitKey = "no_data_exit_button";
    }
}
