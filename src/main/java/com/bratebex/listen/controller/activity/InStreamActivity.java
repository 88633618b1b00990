/*
 * Shows an in-stream advert. onCreate reads a URL and a duration from the intent, starts a
 * per-second countdown and loads the URL through an EventFeed, whose HTML result is shown in a
 * WebView. The unit closes when the countdown passes zero, when back is pressed, when the page's
 * script asks to close, or when the feed delivers anything but a String. onDestroy stops the feed,
 * the timer and the WebView.
 */
package com.bratebex.listen.controller.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.EventFeed;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.JSInterface;
import com.bratebex.listen.utils.OnCloseFullScreenListener;
import com.renvolia.framework.utils.Log;

import java.util.Observable;

public class InStreamActivity extends ListenOverlayActivity {

	public static final int INSTREAM_AD_PADDING_MS = 2000;

	private String url = null;

	private EventFeed instreamEventFeed = new EventFeed();
	private WebView webInStream = null;

	private int durationMilliseconds = 0;
	private int remainingSeconds = 0;

	/**
	 * Each tick decrements remainingSeconds on the UI thread and calls setRemainingTime, which
	 * posts the next tick one second later while the count is still 0 or more.
	 */
	protected Runnable closeTimerTask = new Runnable() {
		public void run() {
			Log.d("INS closeTimerTask()");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					remainingSeconds--;
					setRemainingTime();
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("INS onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_instream);
		if (app != null && app.frameworkInitialised) {
			setTitle(listenApp.getLanguageString("access_instream_page"));

			AnalyticsManager.getInstance().sendPageView("/instream/");

			try {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} catch (Exception e) {
			}

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				url = extras.getString("url");
				durationMilliseconds = extras.getInt("durationMilliseconds");
				// Integer division drops the fraction; for example, 5500 ms gives 5, and the
				// countdown then runs 5, 4, 3, 2, 1, 0, -1 before closing, about six seconds. A
				// missing extra reads as 0, which closes the unit after one tick.
				remainingSeconds = durationMilliseconds / 1000;

				Log.d("INS url: " + url);
				Log.d("INS durationMilliseconds: " + durationMilliseconds);
				Log.d("INS remainingSeconds: " + remainingSeconds);

				// start the countdown
				setRemainingTime();

				// create panel
				webInStream = (WebView) findViewById(R.id.webInStream);

				// create javascript interfaces
				JSInterface jsInterface = new JSInterface();
				// The close request is moved to the UI thread, since views and finish must be
				// touched there and the callback may arrive on the WebView's script thread.
				jsInterface.setOnCloseFullScreenListener(new OnCloseFullScreenListener() {
					public void onClosePanel() {
						// close the unit
						runOnUiThread(new Runnable() {
							public void run() {
								AnalyticsManager.getInstance().sendEvent("advert", "timeout", "instream", 0L);

								cancelCloseTimer();

								findViewById(R.id.root).setVisibility(View.GONE);
								finish();
							}
						});
					}
				});
				WebSettings webSettings = webInStream.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setDomStorageEnabled(true);
				webSettings.setLoadWithOverviewMode(true);
				// jsinterface is the name the page's script uses to reach jsInterface.
				webInStream.addJavascriptInterface(jsInterface, "jsinterface");
				webInStream.setBackgroundColor(Color.TRANSPARENT);
				webInStream.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				webInStream.setBackgroundResource(android.R.color.transparent);

				// Runs only when extras exist; without them nothing is loaded and no countdown
				// runs.
				startFeed(url);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * The feed is unregistered and stopped and the pending tick cancelled before super, so no tick
	 * or feed update reaches the finished screen.
	 */
	@Override
	public void onDestroy() {
		Log.d("INS onDestroy()");

		instreamEventFeed.deleteObserver(thisActivity);
		instreamEventFeed.stopFeed();

		cancelCloseTimer();

		if (webInStream != null) {
			webInStream.destroy();
			webInStream = null;
		}

		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AnalyticsManager.getInstance().sendEvent("advert", "close", "instream", 0L);

			findViewById(R.id.root).setVisibility(View.GONE);
			finish();
			// Zero for both animations makes the ad vanish without an exit transition.
			overridePendingTransition(0, 0);

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// handlers
	public void onBackButtonListener(View view) {
		Log.d("onBackButtonListener()");

		AnalyticsManager.getInstance().sendEvent("advert", "close", "instream", 0L);

		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
	}

	// data retrieval
	private void startFeed(String url) {
		Log.d("INS startFeed(" + url + ")");

		// Any running feed is stopped before it is set up again, so only one load is active.
		instreamEventFeed.stopFeed();
		instreamEventFeed.addObserver(thisActivity);
		instreamEventFeed.setUpdateInterval(-1);
		instreamEventFeed.setMaxLoadErrors(0);
		instreamEventFeed.setUrl(url);
		instreamEventFeed.startFeed();
	}

	public void update(Observable obs, Object data) {
		Log.d("INS update()");

		if (obs == instreamEventFeed) {
			Log.d("INS observable == instreamEventFeed");

			// Only String data is treated as ad HTML; null or any other type closes the unit
			// without an analytics event.
			if (data != null && data instanceof String) {
				final String html = (String) data;
				// show in stream ad
				runOnUiThread(new Runnable() {
					public void run() {
						// Restarting the timer here replaces any pending tick, so the next tick
						// comes one second after the ad loads; the remaining count is not reset.
						setCloseTimer();

						webInStream.loadDataWithBaseURL("ignore://this", html, "text/html", "utf-8", "");
					}
				});
			} else {
				// close the unit
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.root).setVisibility(View.GONE);
						finish();
						overridePendingTransition(0, 0);
					}
				});
			}
		}
	}

	/**
	 * Removing the task first keeps at most one tick queued; nothing is scheduled when handler is
	 * null.
	 */
	protected void setCloseTimer() {
		Log.d("INS setCloseTimer()");

		if (handler != null) {
			handler.removeCallbacks(closeTimerTask);
			handler.postDelayed(closeTimerTask, 1000);
		}
	}

	protected void cancelCloseTimer() {
		Log.d("INS cancelSleepTimer()");

		if (handler != null) {
			handler.removeCallbacks(closeTimerTask);
		}
	}

	/**
	 * Called once at the start and after each tick; once remainingSeconds drops below 0, it
	 * reports a timeout and closes the unit.
	 */
	public void setRemainingTime() {
		if (remainingSeconds >= 0) {
			if (handler != null) {
				handler.postDelayed(closeTimerTask, 1000);
			}
		} else {
			// close the unit
			AnalyticsManager.getInstance().sendEvent("advert", "timeout", "instream", 0L);

			findViewById(R.id.root).setVisibility(View.GONE);
			finish();
			overridePendingTransition(0, 0);
		}
	}
}
