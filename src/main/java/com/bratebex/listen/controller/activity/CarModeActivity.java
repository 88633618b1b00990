/*
 * Drives a full-screen car-mode player screen with two modes, chosen by whether listenApp.playlist
 * is empty: live radio, where previous and next switch stations, and on-demand playback, where
 * they move through the playlist. updateNowPlaying fills the artwork, the caption and the control
 * layouts, while tint and updateStationBranding recolour the toolbar, root and controls for the
 * current station or on-demand item. The activity observes currentStationFeed only between
 * onResume and onPause and redraws radio mode when that feed changes. On-demand NEXT and BUFFERING
 * audio events resync listenApp.playlistIdx before redrawing. Immersive mode and keep-screen-on
 * are set in onCreate and undone in onDestroy.
 */
package com.bratebex.listen.controller.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.utils.Log;

import java.util.Observable;

public class CarModeActivity extends ListenActivity {

	private Toolbar tlbMain;

	/**
	 * All setup, including the toolbar, button drawables and talkback labels, is skipped when the
	 * app or framework is not ready, so only the bare layout is shown and tlbMain stays null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_mode);
		if (app != null && listenApp.frameworkInitialised) {
			hideSystemUI();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			setTitle(listenApp.getLanguageString("access_car_mode_page"));
			AnalyticsManager.getInstance().sendPageView("/carmode/");

			initToolbar();

			// The inherited drawable ids are replaced with the car-mode play, pause and stop icons
			// before any player view is drawn.
			pauseButtonResourceId = R.drawable.car_mode_pause;
			stopButtonResourceId = R.drawable.car_mode_stop;
			playButtonResourceId = R.drawable.car_mode_play;

			// The radio button is labelled with the action a tap would take: stop while playing,
			// play otherwise; the podcast button below uses pause instead of stop.
			if (app.isPlaying())
				findViewById(R.id.btnPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_stop_button"));
			else
				findViewById(R.id.btnPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_play_button"));

			if (app.isOnDemandPlaying())
				findViewById(R.id.btnPodcastPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_pause_button"));
			else
				findViewById(R.id.btnPodcastPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_play_button"));
		}
	}

	/**
	 * This is paired with the registration in onResume, so the feed only pushes updates while the
	 * screen is in the foreground.
	 */
	public void onPause() {
		listenApp.currentStationFeed.deleteObserver(this);

		super.onPause();
	}

	/**
	 * refresh only logs here; the visible content is redrawn by feed updates and audio events.
	 */
	public void onResume() {
		listenApp.currentStationFeed.addObserver(this);

		refresh();

		super.onResume();
	}

	/**
	 * Brings back the status and navigation bars and lets the screen sleep again, undoing what
	 * onCreate set.
	 */
	public void onDestroy() {
		super.onDestroy();

		showSystemUI();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * SYSTEM_UI_FLAG_IMMERSIVE is not sticky, so the flags are dropped once the bars are revealed;
	 * re-applying them whenever the window regains focus hides the bars again.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			hideSystemUI();
		}
	}

	/**
	 * Makes tlbMain the action bar, with no title, an up button drawn as a white-tinted close icon
	 * and a background in the current station colour.
	 */
	private void initToolbar() {
		// Retrieve the shared Toolbar from the Activity layout
		tlbMain = (Toolbar) findViewById(R.id.tlbMain);

		// Listen for any change to the Toolbar's layout
		tlbMain.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			// Runs after every toolbar layout pass, not just the first, so branding is re-applied
			// each time the toolbar is laid out again.
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// When the menu Toolbar has inflated into the view, update its
				// branding to reflect the current Station's
				updateStationBranding();
			}
		});
		tlbMain.setBackgroundColor(listenApp.getCurrentStationColor());

		// Set Toolbar as the Activity's App Bar
		setSupportActionBar(tlbMain);

		// Customise the App Bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
			actionBar.setSubtitle("");
			actionBar.setDisplayHomeAsUpEnabled(true);

			// SRC_IN keeps the icon's shape and replaces all of its colour with white.
			Drawable upArrow = getResources().getDrawable(R.drawable.close);
			upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
			actionBar.setHomeAsUpIndicator(upArrow);
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	/**
	 * Clearing first means re-creating the menu does not stack a second copy of the car-mode items
	 * before the cast button is set up.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.car_mode_menu, menu);
		initCastButton(menu);

		return true;
	}

	/**
	 * The up button closes the screen the same way as the back key in onKeyDown.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				close();

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * An empty playlist means radio mode, where the station changes at once and the now-playing
	 * view, the branding and the home screen are redrawn here. In on-demand mode no view is
	 * touched, and the redraw comes from audioEventReceived.
	 */
	public void onPreviousButtonListener(View view) {
		if (listenApp.playlist.size() == 0) {
			listenApp.previousStation();

			updateNowPlaying();
			tint();

			if (HomeFragment.getInstance() != null)
				HomeFragment.getInstance().refresh();
		} else {
			listenApp.previousOnDemand();
		}
	}

	/**
	 * Uses the same split as onPreviousButtonListener, moving forward instead.
	 */
	public void onNextButtonListener(View view) {
		if (listenApp.playlist.size() == 0) {
			listenApp.nextStation();

			updateNowPlaying();
			tint();

			if (HomeFragment.getInstance() != null)
				HomeFragment.getInstance().refresh();
		} else {
			listenApp.nextOnDemand();
		}
	}

	/**
	 * Steps the music stream down one unit and stops at 0; for example, 3 becomes 2, and at 0
	 * nothing is set.
	 */
	public void onVolumeDownButtonListener(View view) {
		currentVolume = app.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);

		if (currentVolume > 0) {
			currentVolume--;

			// no flags: the volume changes without showing the system UI
			app.audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, currentVolume, 0);
		}
	}

	/**
	 * Steps the music stream up one unit and stops at the stream maximum; for example, with a
	 * maximum of 15, 14 becomes 15 and 15 stays 15.
	 */
	public void onVolumeUpButtonListener(View view) {
		currentVolume = app.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);

		if (currentVolume < app.audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)) {
			currentVolume++;

			// no flags: the volume changes without showing the system UI
			app.audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, currentVolume, 0);
		}
	}

	/**
	 * Redraws the artwork, the caption, the control layouts and the previous/next visibility, and
	 * posts the work to the UI thread so feed and audio callbacks can call it from any thread.
	 */
	public void updateNowPlaying() {
		Log.d("NOWP updateNowPlaying()");

		runOnUiThread(new Runnable() {
			public void run() {
				ImageView imgNowPlaying = (ImageView) findViewById(R.id.imgNowPlaying);
				TextView txtNowPlaying = (TextView) findViewById(R.id.txtNowPlaying);

				ImageButton btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
				ImageButton btnNext = (ImageButton) findViewById(R.id.btnNext);

				if (listenApp.playlist.size() == 0) {
					lytControls.findViewById(R.id.lytRadioControls).setVisibility(View.VISIBLE);
					lytControls.findViewById(R.id.lytPodcastControls).setVisibility(View.GONE);

					btnPrevious.setVisibility(listenApp.hasCurrentStationBrandStations() ? View.VISIBLE : View.GONE);
					btnNext.setVisibility(listenApp.hasCurrentStationBrandStations() ? View.VISIBLE : View.GONE);

					Log.d("NOWP listenApp.isPlaying(): " + listenApp.isPlaying());

					// By default the item comes from the live feed. App stations read their list
					// item from appStationsFeed, and when nothing is playing the item comes from
					// appStationsFeed or nowPlayingStoppedFeed instead.
					NowPlayingItem nowPlayingItem = listenApp.nowPlayingFeed.getItem();
					StationListItem stationListItem = listenApp.currentStationFeed.getStationListItem(listenApp.currentStation.getId());
					if (listenApp.isCurrentStationAppStation()) {
						stationListItem = listenApp.appStationsFeed.getStationListItem(listenApp.currentStation.getId());
					}
					if (!app.isPlaying()) {
						if (listenApp.isCurrentStationAppStation()) {
							nowPlayingItem = listenApp.appStationsFeed.getNowPlayingItem(listenApp.currentStation.getId());
						} else {
							nowPlayingItem = listenApp.nowPlayingStoppedFeed.getItem();
						}
					}
					// The fallback order is the now-playing item, then the station list item, then
					// the station's hero image and name; each branch uses the hero image when its
					// own image URL is null.
					if (nowPlayingItem != null) {
						if (nowPlayingItem.eventImageUrl != null) {
							GlideApp.with(CarModeActivity.this)
									.load(nowPlayingItem.eventImageUrl)
									.transition(DrawableTransitionOptions.withCrossFade())
									.into(imgNowPlaying);
						} else {
							GlideApp.with(CarModeActivity.this)
									.load(listenApp.currentStation.getHeroUrl())
									.transition(DrawableTransitionOptions.withCrossFade())
									.into(imgNowPlaying);
						}
						// Track info is shown only when both title and artist are non-empty; a
						// title with an empty artist shows the station name instead.
						if (nowPlayingItem.eventSongTitle != null && !nowPlayingItem.eventSongTitle.isEmpty() && nowPlayingItem.eventSongArtist != null && !nowPlayingItem.eventSongArtist.isEmpty()) {
							txtNowPlaying.setText(nowPlayingItem.getTrackInfo(listenApp.getLanguageString("by")));
						} else {
							txtNowPlaying.setText(listenApp.currentStation.getName());
						}
					} else if (stationListItem != null) {
						if (stationListItem.getShowImageUrl() != null) {
							GlideApp.with(CarModeActivity.this)
									.load(stationListItem.getShowImageUrl())
									.transition(DrawableTransitionOptions.withCrossFade())
									.into(imgNowPlaying);
							txtNowPlaying.setText(stationListItem.getShowInfo());
						} else {
							GlideApp.with(CarModeActivity.this)
									.load(listenApp.currentStation.getHeroUrl())
									.transition(DrawableTransitionOptions.withCrossFade())
									.into(imgNowPlaying);
							txtNowPlaying.setText(listenApp.currentStation.getName());
						}
					} else {
						GlideApp.with(CarModeActivity.this)
								.load(listenApp.currentStation.getHeroUrl())
								.transition(DrawableTransitionOptions.withCrossFade())
								.into(imgNowPlaying);
						txtNowPlaying.setText(listenApp.currentStation.getName());
					}
				} else {
					findViewById(R.id.lytRadioControls).setVisibility(View.GONE);
					findViewById(R.id.lytPodcastControls).setVisibility(View.VISIBLE);

					// The index comes from getOnDemandPlaylistIdx, not from playlistIdx, which is
					// the value updateStationBranding reads.
					int currentPlaylistIdx = listenApp.getOnDemandPlaylistIdx();

					Log.d("CAR currentPlaylistIdx: " + currentPlaylistIdx);

					// The arrows hide at the ends of the playlist; for example, with 3 items,
					// index 0 hides previous, index 2 hides next and index 1 shows both.
					btnPrevious.setVisibility((currentPlaylistIdx > 0) ? View.VISIBLE : View.GONE);
					btnNext.setVisibility((currentPlaylistIdx < listenApp.playlist.size() - 1) ? View.VISIBLE : View.GONE);

					AudibleOnDemandItem currentOnDemand = (AudibleOnDemandItem) listenApp.playlist.get(currentPlaylistIdx);
					if (currentOnDemand != null) {
						Log.d("currentOnDemand.type: " + currentOnDemand.type);

						String url = currentOnDemand.imageUrl;

						if (currentOnDemand.imageUrl != null) {
							GlideApp.with(CarModeActivity.this)
									.load(url)
									.transition(DrawableTransitionOptions.withCrossFade())
									.into(imgNowPlaying);
						} else {
							// When the item has no image, this shows the hero of the station named
							// by the deepLinkDefaultStation config value for this app id.
							StationItem station = listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation"));
							GlideApp.with(CarModeActivity.this)
									.load(station.getHeroUrl())
									.transition(DrawableTransitionOptions.withCrossFade())
									.into(imgNowPlaying);
						}

						txtNowPlaying.setText(currentOnDemand.title);

						Log.d("CAR currentOnDemand.title: " + currentOnDemand.title);
					}
				}

				// Runs in both modes, after the caption and artwork are set.
				updatePlayStopButton();
			}
		});
	}

	/**
	 * Sets the Station logo shown on the toolbar
	 *
	 * @param imageUrl The url for the providing a Station's logo
	 */
	private void updateToolbarLogo(String imageUrl) {
		// Update the menu Toolbar
		ImageView imgStation = (ImageView) findViewById(R.id.imgStation);
		GlideApp.with(thisActivity)
				.load(imageUrl)
				.transition(DrawableTransitionOptions.withCrossFade())
				.into(imgStation);
	}

	/**
	 * Updates Station branding in the Activity, updating the toolbar logo,
	 * the toolbar and the backgrounds.
	 */
	private void updateStationBranding() {
		// No branding can be provided until the App has assembled sufficient
		// info
		if (listenApp != null) {
			// Station info is refreshed before the colour and logo are read, so both match the
			// current station.
			listenApp.setCurrentStationInfo();

			int backgroundColour = listenApp.getCurrentStationBackgroundColor();
			String logoUrl = listenApp.getHeaderLogoUrl();

			// Radio mode prefers the current station's header logo and falls back to the app
			// header logo when no station is set.
			if (listenApp.playlist.size() == 0) {
				logoUrl = listenApp.currentStation != null ? listenApp.currentStation.getHeaderLogoUrl() : listenApp.getHeaderLogoUrl();
			} else {
				// On-demand items are branded by their stationCode. A code known to initFeed gives
				// that station's colour and logo, while a null or unknown code gives the app
				// background colour with the app header logo.
				AudibleOnDemandItem currentOnDemand = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
				if (currentOnDemand.stationCode != null) {
					if (listenApp.initFeed.containsStation(currentOnDemand.stationCode)) {
						StationItem station = listenApp.initFeed.getStation(currentOnDemand.stationCode);
						backgroundColour = listenApp.getStationColor(station.getId());
						logoUrl = listenApp.getStationHeaderLogoUrl(station.getId());
					} else {
						backgroundColour = listenApp.getAppBackgroundColor();
					}
				} else {
					backgroundColour = listenApp.getAppBackgroundColor();
				}
			}

			// One colour is applied to the toolbar, root and controls so they match; a failure
			// while setting the root or controls is ignored, and the toolbar keeps its new colour.
			updateToolbarLogo(logoUrl);
			tlbMain.setBackgroundColor(backgroundColour);

			try {
				findViewById(R.id.root).setBackground(new ColorDrawable(backgroundColour));
				lytControls.setBackgroundColor(backgroundColour);
			} catch (Exception e) {
			}
		}
	}

	public void refresh() {
		Log.d("refresh()");
	}

	/**
	 * Only currentStationFeed changes in radio mode cause a redraw; in on-demand mode the feed is
	 * ignored because the view shows the playlist item.
	 */
	public void update(Observable obs, Object data) {
		Log.d("update()");

		super.update(obs, data);

		if (obs == listenApp.currentStationFeed) {
			Log.d("SHA observable == listenApp.currentStationFeed");

			if(listenApp.playlist.size() == 0) {
				updateNowPlaying();
			}
		}
	}

	/**
	 * For on-demand audio, NEXT and BUFFERING mean the player may be on another item, so
	 * playlistIdx is synced from the player before redrawing. tint must come after the sync
	 * because updateStationBranding reads playlistIdx.
	 */
	public void audioEventReceived(AudioEvent event) {
		super.audioEventReceived(event);

		if (event.type == AudioEvent.AudioType.ON_DEMAND) {
			switch (event.state) {
				case NEXT:
				case BUFFERING:

					// sync with the on demand item the player is on
					runOnUiThread(new Runnable() {
						public void run() {
							listenApp.playlistIdx = app.getOnDemandPlaylistIdx();

							updateNowPlaying();
							tint();
						}
					});

					break;
			}
		}
	}

	/**
	 * Adds the toolbar, root and controls colouring from updateStationBranding to the inherited
	 * tint.
	 */
	protected void tint() {
		Log.d("tint()");

		super.tint();

		updateStationBranding();
	}

	private void hideSystemUI() {
		// Enables regular immersive mode.
		// For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
		// Or for "sticky immersive," replace it with
		// SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				// Lay the content out under the system bars so that it
				// doesn't resize when the system bars hide and show.
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				// Hide navigation bar and status bar
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	/**
	 * Keeps the stable full-screen layout flags so the content does not jump, and drops only the
	 * hide flags so both bars show again.
	 */
	private void showSystemUI() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				// Lay the content out under the system bars so that it
				// doesn't resize when the system bars hide and show.
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}
}
