/*
 * Lets the user set, edit or cancel the app's sleep timer as an mm:ss value. The text watcher
 * keeps edtTime a fixed five-character "mm:ss" string, capping the value at 60:00 and the tens of
 * seconds at 5. Set parses that string into seconds, and setSleepTimer passes it to
 * listenApp.sleep while starting a once-a-second task that copies
 * listenApp.sleepTimerSecondsRemaining back into the field. cancelSleepTimer stops only that
 * display task. Edit and Cancel also call listenApp.sleepCancel, so leaving through back or close
 * keeps the app's timer running.
 */
package com.bratebex.listen.controller.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The sleep activity to set the sleep time
 */
public class SleepActivity extends ListenOverlayActivity {

    /**
     * Shown instead of the mm:ss format for a full hour, which would otherwise render 3600 seconds
     * as "00:00".
     */
    private static final String ONE_HOUR = "60:00";
    /**
     * The exact duration for which formatElapsedTime returns ONE_HOUR.
     */
    private static final int ONE_HOUR_IN_SECONDS = 3600;

    private EditText edtTime;

    /* Lifecycle Events *******************************************************************************************************************************/

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sleep);

        if (app == null || !app.frameworkInitialised) return;

        setTitle(listenApp.getLanguageString("access_sleep_page"));

        AnalyticsManager.getInstance().sendPageView("/sleeptimer/");

        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ignore) {
        }

        // A running timer opens the screen in its counting state with Cancel and Edit visible.
        // setSleepTimer(-1) starts only the display refresh, since values that are not above zero
        // are not passed to listenApp.sleep.
        if (listenApp.sleepTimerSecondsRemaining > 0) { // a timer is already running
            findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
            findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSet).setVisibility(View.GONE);
            setSleepTimer(-1);
        } else {
            findViewById(R.id.btnCancel).setVisibility(View.GONE);
            findViewById(R.id.btnEdit).setVisibility(View.GONE);
            findViewById(R.id.btnSet).setVisibility(View.VISIBLE);
        }

        edtTime = (EditText) findViewById(R.id.edtTime);
        edtTime.addTextChangedListener(textWatcher);

        findViewById(R.id.btnClose).setContentDescription(
                listenApp.getLanguageString("access_misc_close_button", "access_suffix_button"));

        TextView txtHeadingTitle = (TextView) findViewById(R.id.txtHeadingTitle);
        txtHeadingTitle.setText(listenApp.getLanguageString("sleep_header"));
        Button btnEdit = (Button) findViewById(R.id.btnEdit);
        btnEdit.setText(listenApp.getLanguageString("sleep_edit_button"));
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setText(listenApp.getLanguageString("sleep_cancel_button"));
        Button btnSet = (Button) findViewById(R.id.btnSet);
        btnSet.setText(listenApp.getLanguageString("sleep_set_button"));

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Stops the once-a-second refresh so it no longer touches this activity's views; the app's
        // timer itself is not cancelled here.
        cancelSleepTimer();

        super.onDestroy();
    }

    /* Event Handlers *********************************************************************************************************************************/

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back always closes the overlay with no transition and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            findViewById(R.id.root).setVisibility(View.GONE);
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackButtonListener(final View view) {
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }

    public void onSetButtonListener(final View view) {
        Log.d("TIM onSetButtonListener()");

        edtTime.clearFocus();  // clear focus

        // hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Parsing in UTC makes the parsed date's epoch milliseconds equal to the duration: "25:30"
        // gives 1,530,000 ms, which is 1530 seconds. SimpleDateFormat is lenient by default, so
        // "60:00" rolls over into one hour and yields 3600.
        final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            final Date date = sdf.parse(edtTime.getText().toString());
            final int sleepSeconds = (int) (date.getTime() / 1000);
            // "00:00" gives zero and is ignored, leaving the Set button shown.
            if (sleepSeconds > 0) {
                setSleepTimer(sleepSeconds);
                AnalyticsManager.getInstance().sendEvent("drawer", "sleep timer", String.valueOf(sleepSeconds), 0);
                findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
                findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
                findViewById(R.id.btnSet).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A string that does not parse is only logged, so the buttons stay in their set state.
            e.printStackTrace();
        }
    }

    public void onEditButtonListener(final View view) {
        edtTime.requestFocus();

        // show keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Edit stops both the display refresh and the app's timer, so the shown time stays put
        // while the user types a new value.
        cancelSleepTimer();
        listenApp.sleepCancel();
        findViewById(R.id.btnCancel).setVisibility(View.GONE);
        findViewById(R.id.btnEdit).setVisibility(View.GONE);
        findViewById(R.id.btnSet).setVisibility(View.VISIBLE);
    }

    public void onCancelButtonListener(final View view) {
        // Cancel stops the app's timer and closes the screen; onDestroy then stops the display
        // refresh.
        listenApp.sleepCancel();
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }

    /* Private Methods ********************************************************************************************************************************/

    protected void setSleepTimer(final int secondsLeft) {
        Log.d("TIM setSleepTimer(" + secondsLeft + ")");

        // Removing any pending post first keeps at most one refresh chain running when
        // setSleepTimer is called again.
        handler.removeCallbacks(startSleepUpdateTask);
        handler.postDelayed(startSleepUpdateTask, 1000);

        // Only positive values start the app's timer; the -1 passed from onCreate just resumes the
        // display.
        if (secondsLeft > 0) listenApp.sleep(secondsLeft);
    }

    protected void cancelSleepTimer() {
        handler.removeCallbacks(startSleepUpdateTask);
    }

    /**
     * Runnable that refreshes the displayed remaining time every second
     */
    protected Runnable startSleepUpdateTask = new Runnable() {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Zero is still displayed. Once the remaining count drops below zero, the
                    // chain stops reposting and the buttons return to the set state.
                    if (listenApp.sleepTimerSecondsRemaining > -1) {
                        // The watcher is detached while the field is rewritten, so the countdown
                        // text is not treated as typing.
                        edtTime.removeTextChangedListener(textWatcher);
                        edtTime.setText(formatElapsedTime(listenApp.sleepTimerSecondsRemaining));
                        edtTime.addTextChangedListener(textWatcher);
                        handler.postDelayed(startSleepUpdateTask, 1000);
                    } else {
                        findViewById(R.id.btnCancel).setVisibility(View.GONE);
                        findViewById(R.id.btnEdit).setVisibility(View.GONE);
                        findViewById(R.id.btnSet).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        /**
         * Text as it was before the current change, used to revert invalid edits.
         */
        private String beforeText = null;

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            // Detached during the fix-up so its own setText calls do not re-enter this method; it
            // is reattached at the end.
            edtTime.removeTextChangedListener(this);

            // A deletion shortens the text, so it is undone by restoring beforeText, which keeps
            // the field at five characters.
            if (s.length() < 5) {
                edtTime.setText(beforeText);
                edtTime.setSelection(start);
            } else {
                StringBuilder sb = new StringBuilder(s);
                // For example, typing 7 at index 2 of "12:34" gives "127:34". The 7 is removed so
                // the colon returns to index 2, and index 3 becomes 5 because 7 exceeds 5, giving
                // "12:54" with the cursor at index 4.
                if (start == 2) { // typed at the colon: move the digit past it, capped at 5
                    char middleChar = sb.charAt(start);
                    sb.deleteCharAt(start);
                    if (Character.getNumericValue(middleChar) > 5) {
                        sb.setCharAt(start + 1, '5');
                    } else {
                        sb.setCharAt(start + 1, middleChar);
                    }
                    edtTime.setText(sb.toString());
                    edtTime.setSelection(start + 2);
                } else if (start > 4) { // typed past the end, so revert
                    edtTime.setText(beforeText);
                    edtTime.setSelection(start);
                } else {  // overwrite the following digit
                    sb.deleteCharAt(start + 1);
                    if (start == 3 && Character.getNumericValue(sb.charAt(start)) > 5) {
                        sb.setCharAt(start, '5');
                    }
                    edtTime.setText(sb.toString());
                    edtTime.setSelection(start + 1);
                }

                // A first minute digit above 5 would exceed an hour, so the whole value becomes
                // "60:00". For example, typing 7 at index 0 of "12:34" first yields "72:34" and
                // then "60:00".
                if (Character.getNumericValue(sb.charAt(0)) > 5) {
                    sb.setLength(0);
                    sb.append(ONE_HOUR);
                    edtTime.setText(sb.toString());
                    edtTime.setSelection(0);
                }

            }
            edtTime.addTextChangedListener(this);

        }

        @Override
        public void afterTextChanged(final Editable s) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Captured before every change made while the watcher is attached, so a rejected edit
            // can be reverted to it.
            beforeText = s.toString();
        }
    };

    private String formatElapsedTime(final int timeInSecs) {

        if (timeInSecs == ONE_HOUR_IN_SECONDS)
            return ONE_HOUR;

        // For example, 125 seconds formats as "02:05"; the UTC zone keeps the device's offset from
        // shifting the result.
        final Date date = new Date(timeInSecs * 1000L); // *1000 is to convert seconds to milliseconds
        final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

}
