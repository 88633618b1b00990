/*
 * Signs a user in with the email passed in the intent and a typed password, then reloads the
 * shared init feed for that user. The Next button posts email, password, device model, app id and
 * carrier to the login URL through loginFeed. update() either shows the error text or saves the
 * returned user ID and starts listenApp.initFeed with it. A successful init load triggers the
 * hidden web view, and when it finishes onHiddenWebViewLoaded brings the main activity forward,
 * re-creates the current station's stream and closes this screen. The persisted "showPassword"
 * setting decides whether the password is visible.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.google.android.material.textfield.TextInputLayout;
import com.renvolia.framework.analytics.AnalyticsUtils;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

import java.util.Observable;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class LoginPasswordActivity extends ListenActivity {

	/**
	 * useful class variables
	 */
	private EditText edtPassword;
	/**
	 * Created once per activity and reused; startLoginFeed stops it before each new request.
	 */
	private InitFeed loginFeed = new InitFeed();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_password);
		if(app != null && app.frameworkInitialised) {
			// set the background colour
			findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
			// view config
			setTitle(listenApp.getLanguageString("access_login_password_page"));
			// send the analytics for opening this page
			AnalyticsManager.getInstance().sendPageView("/login/password/");
			// password
			edtPassword = findViewById(R.id.edtPassword);
			edtPassword.setOnEditorActionListener(actionListener);
			edtPassword.setContentDescription(listenApp.getLanguageString("access_login_password_edit"));
			edtPassword.requestFocus();
			// Applies the saved visibility choice: visible mode uses the visible-password input
			// type and the hide icon, hidden mode the password type and the show icon.
			if(app.settings.getBoolean("showPassword")) {
				app.settings.set("showPassword", true);
				edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				// The typeface is set again after setInputType because a password input type can
				// change the field's typeface.
				edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
				((ImageButton)findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
			} else {
				app.settings.set("showPassword", false);
				edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
				((ImageButton)findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
			}
			((TextView)findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("login_password_header"));
			((TextView)findViewById(R.id.txtLoginPasswordInfo)).setText(listenApp.getLanguageString("login_password_info").replace("#APP_NAME#", app.config.getValue("text", "appName")));
			final TextInputLayout lytPassword = findViewById(R.id.lytPassword);
			lytPassword.setHint(listenApp.getLanguageString("login_password_hint"));
			lytPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
			final Button btnNext = findViewById(R.id.btnNext);
			btnNext.setText(listenApp.getLanguageString("login_password_sign_in_button"));
			// Only the sign-in button takes the app colour.
			btnNext.setTextColor(listenApp.getAppColor());
			((Button)findViewById(R.id.btnForgotPassword)).setText(listenApp.getLanguageString("login_password_forgot_password_button"));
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
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
			super.onDestroy();
		// The init feed lives on listenApp and outlives this screen, so both feeds must drop this
		// observer here.
		listenApp.initFeed.deleteObserver(thisActivity);
		loginFeed.deleteObserver(thisActivity);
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
	 * Method to handle a touch on the clear button
	 *
	 * @param view view that was clicked
	 */
	public void onClearButtonListener(View view) {
		edtPassword.setText("");
	}

	/**
	 * Method to handle a touch on the next button
	 *
	 * @param view view that was clicked
	 */
	public void onNextButtonListener(View view) {
		// The email comes from the extra that LoginActivity.update() puts on the intent.
		final String emailStr = getIntent().getStringExtra("email");
		final String passwordStr = edtPassword.getText().toString();
		if(passwordStr == null || passwordStr.length() == 0) {
			Toast.makeText(thisActivity, listenApp.getLanguageString("login_password_warning"), Toast.LENGTH_SHORT).show();
		} else {
			final FormBody.Builder postData = new FormBody.Builder();
			// Default location values go in first, then the credentials and device fields.
			APIManager.setDefaultPostValues(app.currentLocation, postData);
			postData.add("email", emailStr);
			postData.add("password", passwordStr);
			postData.add("device", Build.MODEL);
			postData.add("appid", APIManager.getAppId());
			try {
				// The carrier name is URI-encoded; a null result or any exception still adds an
				// empty carrier field, so the form always carries that key.
				final String carrier = Uri.encode(AnalyticsUtils.getCarrierName(ListenMainApplication.getInstance().getApplicationContext()));
				if(carrier != null) {
					Log.d("Adding carrier: "+carrier);
					postData.add("carrier", carrier);
				} else {
					Log.e("No carrier");
					postData.add("carrier", "");
				}
			} catch(Exception e) {
				Log.e("Exception: "+e.getMessage());
				Log.e("No carrier");
				postData.add("carrier", "");
			}
			startLoginFeed(APIManager.getLoginUrl(), postData.build());
		}
	}

	/**
	 * Method to handle a touch on the show / hide password button
	 *
	 * @param view view that was clicked
	 */
	public void onCheckButtonListener(View view) {
		Log.d("onCheckButtonListener()");
		Log.d("showPassword: "+app.settings.getBoolean("showPassword"));
		// Flips the saved choice, switches the input type and icon to match, and saves the
		// settings so the next visit starts in the same mode.
		if(app.settings.getBoolean("showPassword")) {
			app.settings.set("showPassword", false);
			edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
			((ImageButton)findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
		} else {
			app.settings.set("showPassword", true);
			edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
			((ImageButton)findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
		}
		app.settings.save();
	}

	/**
	 * Method to handle a touch on the forgot password button
	 *
	 * @param view view that was clicked
	 */
	public void onForgotPasswordButtonListener(View view) {
		// Forwards the same email extra to the reset screen.
		Intent intent = new Intent(thisActivity, ResetPasswordActivity.class);
		intent.putExtra("email", getIntent().getStringExtra("email"));
		startActivity(intent);
	}

	/**
	 * Text listener to handle the keypad next button being pressed
	 */
	private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// The keyboard's Next action runs sign-in directly.
			if(actionId == EditorInfo.IME_ACTION_NEXT) {
				onNextButtonListener(null);
				handled = true;
			}
			return handled;
		}
	};

	@Override
	protected void tint() {
		Log.d("tint()");
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		// The login feed is stopped and all its observers removed before handling, so one request
		// yields one result; UI changes run on the UI thread.
		if(observable == loginFeed) {
			loginFeed.stopFeed();
			loginFeed.deleteObservers();
			thisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Error: shows the feed's toastMessage, or a default, and marks the field red
					// with an error background.
					if(loginFeed.error) {
						((TextView)findViewById(R.id.txtLoginPasswordInfo)).setText(loginFeed.toastMessage != null ? loginFeed.toastMessage : listenApp.getLanguageString("login_password_error"));
						edtPassword.setTextColor(0xffff0000);
						edtPassword.setBackgroundResource(R.drawable.v9_edit_text_error_background);
					} else {
						// Continues only if the user is logged in or shouldNag is false; otherwise
						// nothing happens. The user ID is saved as userIdv9 and then used for the
						// init URL.
						if(loginFeed.isUserLoggedIn() || !loginFeed.settingsItem.shouldNag) {
							app.settings.set("userIdv9", loginFeed.getUserId());
							app.settings.save();
							// track in analytics
							AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(app.settings.getString("userIdv9"));
							// remove the login feed as we no longer need it, we will now load the InitFeed
							loginFeed.deleteObserver(thisActivity);
							startInitFeed(APIManager.getInitUrl(app.currentLocation, loginFeed.getUserId()));
						}
					}
				}
			});
		} else if(observable == listenApp.initFeed) {
			// Stops the shared init feed and detaches from it before checking the outcome.
			listenApp.initFeed.stopFeed();
			listenApp.initFeed.deleteObserver(this);
			// An Exception as data, or a feed error, shows a message and returns early, so no
			// login event is sent; the feed's toastMessage is used only when data is not an
			// Exception.
			if((data instanceof Exception) || listenApp.initFeed.error) {
				thisActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((TextView)findViewById(R.id.txtLoginPasswordInfo)).setText(!(data instanceof Exception) && listenApp.initFeed.toastMessage != null ? listenApp.initFeed.toastMessage : listenApp.getLanguageString("api_login_error"));
					}
				});
				return;
			}
			// send the analytics for doing this action
			AnalyticsManager.getInstance().sendEvent("login", "logged in", null, 0);
			// Loads the hidden web view; its completion arrives in onHiddenWebViewLoaded.
			loadHiddenWebView();
		}
	}

	private void startLoginFeed(final String url, final RequestBody postData) {
		// Stops any earlier request and adds the observer again, since update() removed all
		// observers; zero load errors are allowed.
		loginFeed.stopFeed();
		loginFeed.addObserver(thisActivity);
		loginFeed.setUpdateInterval(-1);
		loginFeed.setMaxLoadErrors(0);
		loginFeed.setPostData(postData);
		loginFeed.setUrl(url);
		loginFeed.startFeed();
	}

	private void startInitFeed(final String url) {
		// Same setup for the shared init feed, without post data.
		listenApp.initFeed.stopFeed();
		listenApp.initFeed.addObserver(thisActivity);
		listenApp.initFeed.setUpdateInterval(-1);
		listenApp.initFeed.setMaxLoadErrors(0);
		listenApp.initFeed.setUrl(url);
		listenApp.initFeed.startFeed();
	}

	@Override
	public void onHiddenWebViewLoaded() {
		// Brings the main activity forward first; the stream steps below are wrapped so that
		// finish() still runs if any of them throws.
		Log.d("AUTH onHiddenWebViewLoaded()");
		// bring the main activity to the front
		final Intent mainIntent = new Intent(thisActivity, listenApp.getMainActivityClass());
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(mainIntent);
		try {
			// get the HQ/LQ setting
			final boolean isHq = listenApp.isHq();
			Log.d("HQ/LQ: HQ: " + isHq);
			// start the latest stream info
			if(listenApp.currentStation != null) {
				// Looks up the current station again by name in the fresh init feed so its stream
				// URLs are the ones just loaded.
				listenApp.currentStation = listenApp.initFeed.getRootStationByName(listenApp.currentStation.getRootAttribute("name"));
				// If playing, streaming is stopped and restarted around initStream so the new URLs
				// and quality take effect; otherwise the stream is only prepared.
				if(listenApp.isPlaying()) {
					stopStreaming();
					listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), isHq, true);
					startStreaming();
				} else {
					listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), isHq, true);
				}
			}
		} catch(Exception ignored) { }
		finish();
	}
}
