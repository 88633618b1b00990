/*
 * Takes an email address, checks it on the device, then asks the server through a VerifyFeed
 * whether the address is already known. update() receives the result and opens the password screen
 * on true or account setup on false, passing the email along. onCreate chooses the info text and
 * decides whether the skip button and heading show, based on intent extras and the init feed's
 * settings. onDestroy stops observing the feed and restores on-demand or preview playback,
 * choosing what to restore by whether Chromecast is connected.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.listen.R;
import com.bratebex.listen.model.SettingsItem;
import com.bratebex.listen.model.VerifyFeed;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

import java.util.Observable;

public class LoginActivity extends ListenActivity {

	/**
	 * useful class variables
	 */
	private EditText edtEmail;
	/**
	 * Null until startFeeds runs; each Next press replaces it with a new observed feed, and
	 * onDestroy only unregisters from the latest one.
	 */
	private VerifyFeed verifyFeed;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("LOGINREQ onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// With no app or an uninitialised framework only the layout is shown: no text, listener or
		// page view is set up.
		if(app != null && app.frameworkInitialised) {
			// set the background colour
			findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
			// view config
			setTitle(listenApp.getLanguageString("access_login_page"));
			// send the analytics for opening this page
			AnalyticsManager.getInstance().sendPageView("/login/");
			// email
			edtEmail = findViewById(R.id.edtEmail);
			edtEmail.setOnEditorActionListener(actionListener);
			edtEmail.setContentDescription(listenApp.getLanguageString("access_login_email_edit"));
			// app logo
			final ImageView imgLogo = findViewById(R.id.imgLogo);
			// A failed logo load leaves the image empty instead of aborting onCreate.
			try {
				GlideApp.with(thisActivity).load(listenApp.getSplashLogoUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(imgLogo);
			} catch(Exception e) {
				imgLogo.setImageBitmap(null);
			}
			final String appName = app.config.getValue("text", "appName");
			// Info text priority: an audioPreviewIncentiveText extra (checked only for presence),
			// then a non-null incentiveText extra, then a non-empty appIncentiveText from the init
			// feed, then a default chosen by the app name's first letter.
			if(getIntent().hasExtra("audioPreviewIncentiveText")) {
				((TextView)findViewById(R.id.txtLoginInfo)).setText(getIntent().getStringExtra("audioPreviewIncentiveText").replace("#APP_NAME#", appName));
			} else if(getIntent().hasExtra("incentiveText") && getIntent().getStringExtra("incentiveText") != null) {
				((TextView)findViewById(R.id.txtLoginInfo)).setText(getIntent().getStringExtra("incentiveText").replace("#APP_NAME#", appName));
			} else if(listenApp.initFeed.settingsItem.appIncentiveText != null && listenApp.initFeed.settingsItem.appIncentiveText.length() > 0) {
				((TextView)findViewById(R.id.txtLoginInfo)).setText(listenApp.initFeed.settingsItem.appIncentiveText);
			} else {
				// The first letter picks the string: a name starting with 'E' uses login_info1,
				// one starting with 'R' uses login_info2.
				if(isVowel(appName.charAt(0))) {
					((TextView)findViewById(R.id.txtLoginInfo)).setText(listenApp.getLanguageString("login_info1").replace("#APP_NAME#", appName));
				} else {
					((TextView)findViewById(R.id.txtLoginInfo)).setText(listenApp.getLanguageString("login_info2").replace("#APP_NAME#", appName));
				}
			}
			// Opened from a station: no skip, heading shown. From settings without an
			// incentiveText extra: same. Otherwise the heading hides, and skip hides only when
			// appLoginType is ENABLED.
			if(getIntent().getBooleanExtra("fromStation", false)) {
				Log.d(("LOG fromStation"));
				findViewById(R.id.btnSkip).setVisibility(View.GONE);
				findViewById(R.id.lytHeading).setVisibility(View.VISIBLE);
			} else {
				if(getIntent().getBooleanExtra("fromSettings", false) && !getIntent().hasExtra("incentiveText")) {
					Log.d(("LOG fromSettings"));
					findViewById(R.id.btnSkip).setVisibility(View.GONE);
					findViewById(R.id.lytHeading).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.lytHeading).setVisibility(View.GONE);
					if(listenApp.initFeed.settingsItem.appLoginType == SettingsItem.AppLoginType.ENABLED) {
						Log.d(("appLoginType: enabled"));
						findViewById(R.id.btnSkip).setVisibility(View.GONE);
					}
				}
			}
			((TextView)findViewById(R.id.txtHeadingTitle)).setText(null);
			final TextInputLayout lytEmail = findViewById(R.id.lytEmail);
			lytEmail.setHint(listenApp.getLanguageString("login_email_hint"));
			lytEmail.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
			((Button)findViewById(R.id.btnNext)).setText(listenApp.getLanguageString("login_next_button"));
			((Button)findViewById(R.id.btnSkip)).setText(listenApp.getLanguageString("login_skip_button"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
			super.onPause();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
			super.onResume();
			// Re-runs the base class action bar setup each time the screen returns to the
			// foreground.
			onActionBarInit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Detaches so a verify result arriving later is not delivered to this destroyed screen.
		if(verifyFeed != null) {
			verifyFeed.deleteObserver(thisActivity);
		}
		// Not casting: stops any preview audio message, and resumes paused on-demand playback only
		// when audio preview is off. Casting: a pending preview login is cleared and on-demand
		// restarts at the stored playlist index.
		if(!AimChromecast.getInstance().isConnected()) {
			listenApp.stopAudioPreviewAudioMessage();
			if(listenApp.isOnDemandPaused()) {
				if (!listenApp.isAudioPreviewEnabled()) {
					listenApp.pauseResumeOnDemand();
				}
			}
		} else {
			if(listenApp.pendingAudioPreviewLogin) {
				listenApp.pendingAudioPreviewLogin = false;
				listenApp.restartAudibleOnDemand(listenApp.pendingAudioPreviewPlaylistIdx, !listenApp.isAudioPreviewEnabled());
			}
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up clears postLoginStation and closes; every other item is also reported as handled.
		if (item.getItemId() == android.R.id.home) {
			listenApp.postLoginStation = null;
			finish();
			return true;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always clears postLoginStation; unless opened from settings it first broadcasts a
		// request to clear the activity stack, then normal back handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!getIntent().getBooleanExtra("fromSettings", false)) {
				// clear the activity stack
				final Intent clearBroadcastIntent = new Intent();
				clearBroadcastIntent.setAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
				sendBroadcast(clearBroadcastIntent);
			}
			listenApp.postLoginStation = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Method to handle a touch on the next button
	 *
	 * @param view view that was clicked
	 */
	public void onNextButtonListener(View view) {
		// Looked up again so the field exists even if onCreate skipped setup; empty input and
		// addresses failing Patterns.EMAIL_ADDRESS each get their own toast, and only a matching
		// address starts the verify request.
		edtEmail = findViewById(R.id.edtEmail);
		if(edtEmail != null) {
			if(edtEmail.length() == 0) {
				Toast.makeText(thisActivity, listenApp.getLanguageString("login_enter_email_empty_warning"), Toast.LENGTH_SHORT).show();
			} else if(!Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText().toString()).matches()) {
				Toast.makeText(thisActivity, listenApp.getLanguageString("login_enter_email_valid_warning"), Toast.LENGTH_SHORT).show();
			} else {
				startFeeds(edtEmail.getText().toString());
			}
		}
	}

	/**
	 * Method to handle a touch on the back button
	 *
	 * @param view view that was clicked
	 */
	public void onBackButtonListener(View view) {
		finish();
	}

	/**
	 * Method to handle a touch on the skip button
	 *
	 * @param view view that was clicked
	 */
	public void onSkipButtonListener(View view) {
		AnalyticsManager.getInstance().sendEvent("login", "skipped", null, 0);
		// From a station the screen just closes back to its caller; otherwise the main activity is
		// brought to the front and this screen finishes.
		if(getIntent().getBooleanExtra("fromStation", false)) {
			finish();
		} else {
			Intent mainIntent = new Intent(thisActivity, listenApp.getMainActivityClass());
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(mainIntent);
			finish();
		}
	}

	@Override
	protected void tint() {
		Log.d("tint()");
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		// data is cast to boolean; a null or non-Boolean value, or any other exception, shows the
		// login error snackbar instead of navigating.
		if(observable == verifyFeed) {
			try {
				if((boolean)data) {
					Intent loginPasswordIntent = new Intent(thisActivity, LoginPasswordActivity.class);
					loginPasswordIntent.putExtra("email", edtEmail.getText().toString());
					startActivity(loginPasswordIntent);
				} else {
					Intent accountSetupIntent = new Intent(thisActivity, AccountSetupActivity.class);
					accountSetupIntent.putExtra("email", edtEmail.getText().toString());
					startActivity(accountSetupIntent);
				}
			} catch(Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Snackbar.make(findViewById(R.id.root), listenApp.getLanguageString("api_login_error"), Snackbar.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * The observer is added before startFeed so the first result reaches update(); up to 3 load
	 * errors are allowed.
	 */
	private void startFeeds(final String email) {
		verifyFeed = new VerifyFeed();
		verifyFeed.addObserver(thisActivity);
		verifyFeed.setUpdateInterval(-1);
		verifyFeed.setMaxLoadErrors(3);
		verifyFeed.setUrl(APIManager.getVerifyUrl(email));
		verifyFeed.startFeed();
	}

	/**
	 * Text listener to handle the keypad next button being pressed
	 */
	private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only the keyboard's Next action is consumed, running the same validation as the Next
			// button with a null view.
			if(actionId == EditorInfo.IME_ACTION_NEXT) {
				onNextButtonListener(null);
				handled = true;
			}
			return handled;
		}
	};

	/**
	 * Case-sensitive ASCII check: 'e' is found at index 1 and returns true, 'y' gives -1 and
	 * returns false.
	 */
	private boolean isVowel(char c) {
		final String compChar = "AEIOUaeiou";
		return compChar.indexOf(c) != -1;
	}
}
