/*
 * Shows what is currently playing: the live station when listenApp.playlist is empty, otherwise
 * the on-demand item at listenApp.playlistIdx, and each part of the screen branches on that test.
 * onCreate builds the views and listeners, while onResume registers this activity as an observer
 * of the related-audibles and current-station feeds and starts a one-second cast-connection poll;
 * onPause undoes both. Button handlers call listenApp to change station, play an audible or seek,
 * then redraw through updateNowPlaying, tint and refresh, which post their work to the UI thread.
 * Feed updates and on-demand audio events come back through update and audioEventReceived to
 * refresh the related list, retry a deferred share, move the seek bar or fill the tracklist. The
 * tracklist bottom sheet exists only for "listenagain" items: initTrackList starts its feed and
 * clearTracklist stops it.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.Slide;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.NowPlayingAudiblesAdapter;
import com.bratebex.listen.controller.adapter.TracklistAdapter;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.NowPlayingPageManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.TracklistFeed;
import com.bratebex.listen.model.TracklistItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.OnSwipeTouchListener;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;

/**
 * The fields app, listenApp, handler, lytControls and thisActivity, and the methods close, tint
 * and updatePlayStopButton, are not declared here and so come from ListenActivity or one of its
 * ancestors.
 */
public class NowPlayingActivity extends ListenActivity
{

    /**
     * The toolbar also carries the station header logo, which updateStationBranding reloads on
     * every layout change of this toolbar.
     */
    private Toolbar tlbMain;

    /**
     * The manager builds the rows for the horizontal related-audibles list. Its list is handed to
     * the adapter once, so every later change goes through updateItems or clearItems followed by
     * notifyDataSetChanged.
     */
    private NowPlayingPageManager nowPlayingPageManager;
    private NowPlayingAudiblesAdapter audiblesAdapter;
    private RecyclerView recItems;

    /**
     * Values written to this bar are percentages from 0 to 100 of the on-demand duration, computed
     * in setTimeOnDemandSeekBar; seekBarChangeListener turns them back into milliseconds.
     */
    private SeekBar skProgress;

    /**
     * Set when sharing is pressed before the current station's list item has loaded; the next
     * currentStationFeed update clears it and repeats the share.
     */
    private boolean deferredShare = false;

    /**
     * Delay in milliseconds between two runs of castMonitorTask.
     */
    private static final int CAST_MONITOR_UPDATE_TIME_MS = 1000;

    /**
     * The skip amounts are in milliseconds: 30000 is 30 seconds and 300000 is 5 minutes.
     */
    private static final int SKIP_BACK_MS = 30000;
    private static final int SKIP_FORWARD_30_SECS_MS = 30000;
    private static final int SKIP_FORWARD_5_MINS_MS = 300000;

    /**
     * Last cast connection state seen by castMonitorTask. It is seeded in onCreate, so a
     * connection that already exists when the screen opens does not count as a new connection.
     */
    private boolean chromecastConnected = false;

    /**
     * The layout is set before the initialisation guard, so an uninitialised framework leaves the
     * bare layout with no data, listeners or feeds attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);

        // Everything below dereferences listenApp and app, so this guard must stay ahead of it.
        if (app == null || listenApp == null || !listenApp.frameworkInitialised)
        {
            // cannot proceed if the framework is not initialised
            return;
        }

        setTitle(listenApp.getLanguageString("access_now_playing_page"));
        AnalyticsManager.getInstance().sendPageView("/drawer/");

        // Slide transition
        final Transition slideTransition = new Slide();
        // The slide lasts 375 ms and leaves the status bar background out, so only the content
        // moves in and out.
        slideTransition.setDuration(375);
        slideTransition.excludeTarget(android.R.id.statusBarBackground, true);
        // setup window transitions
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setEnterTransition(slideTransition);
        getWindow().setExitTransition(slideTransition);

        final FrameLayout lytNowPlaying = ((FrameLayout) findViewById(R.id.lytNowPlaying));
        // Sizes the now-playing card after the first layout pass, once lytNowPlaying has a real
        // height to compare against.
        lytNowPlaying.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                DisplayMetrics dm = app.getResources().getDisplayMetrics();
                float fDisplayWidth = dm.widthPixels;
                int iDisplayHeight = dm.heightPixels;
                float fMargin = getResources().getDimension(R.dimen.very_large_size) * 2;
                float fLogoHeight = getResources().getDimension(R.dimen.now_playing_podcast_info_height);

                // The card wants a square image as wide as the screen minus both margins, plus the
                // info strip below it. Example: width 1080, margins 2×48 and strip 200 give 1184;
                // a container 1500 high gets a full-width card 1184 high, while a container 1000
                // high gets a card 800 wide and 1000 high.
                float fRequiredHeight = fDisplayWidth - fMargin + fLogoHeight;
                if (fRequiredHeight < lytNowPlaying.getHeight())
                {
                    // we have enough space to extend now playing panel
                    CardView carNowPlaying = findViewById(R.id.carNowPlaying);
                    carNowPlaying.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            (int) fRequiredHeight));
                }
                else
                {
                    // we do not have enough space to extend now playing panel
                    CardView carNowPlaying = findViewById(R.id.carNowPlaying);
                    carNowPlaying.setLayoutParams(new FrameLayout.LayoutParams(
                            (int) (lytNowPlaying.getHeight() - fLogoHeight),
                            lytNowPlaying.getHeight()));
                }
                // Removing the listener makes the sizing run once; without it, the relayout caused
                // by setLayoutParams would call this listener again.
                lytNowPlaying.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // toolbar
        tlbMain = (Toolbar) findViewById(R.id.tlbMain);
        // This runs on every layout change of the toolbar, not just the first, so the branding is
        // re-applied each time the toolbar is laid out again.
        tlbMain.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // should 'set' headerLogo only when ready (i.e. when icons have been inflated)
                updateStationBranding();
            }
        });
        // A downward swipe on the toolbar closes the screen through the same close() used by the
        // up button and the back key.
        tlbMain.setOnTouchListener(new OnSwipeTouchListener(this)
        {
            public void onPressDown(MotionEvent ev)
            {
                Log.d("SWI onPressDown()");
            }

            public void onSwipeDown()
            {
                Log.d("SWI onSwipeDown()");
                NowPlayingActivity.this.close();
            }
        });
        // This is only a starting colour; updateStationBranding later overwrites it with the
        // station or app background colour.
        tlbMain.setBackgroundColor(listenApp.getAppColor());

        // player controls
        skProgress = (SeekBar) findViewById(R.id.skProgress);
        skProgress.setOnSeekBarChangeListener(seekBarChangeListener);

        // Title and subtitle are emptied and the up indicator is replaced by a white-tinted
        // minimise icon; selecting it arrives in onOptionsItemSelected as android.R.id.home and
        // closes the screen.
        setSupportActionBar(tlbMain);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle("");
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);

            Drawable upArrow = getResources().getDrawable(R.drawable.minimise);
            upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
            actionBar.setHomeActionContentDescription(listenApp.getLanguageString("access_now_playing_dismiss_button"));
        }

        // Previous and next station buttons appear only when the current station brand has
        // stations to step through.
        findViewById(R.id.btnPrevious).setVisibility(listenApp.hasCurrentStationBrandStations() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnNext).setVisibility(listenApp.hasCurrentStationBrandStations() ? View.VISIBLE : View.GONE);

        // These inherited drawable ids are set before anything here calls updateNowPlaying, which
        // ends by calling updatePlayStopButton.
        pauseButtonResourceId = R.drawable.pause_button;
        stopButtonResourceId = R.drawable.stop_button;
        playButtonResourceId = R.drawable.play_button;

        recItems = findViewById(R.id.recItems);
        nowPlayingPageManager = new NowPlayingPageManager();
        audiblesAdapter = new NowPlayingAudiblesAdapter(nowPlayingPageManager.getItems());
        audiblesAdapter.setAudibleButtonListener(onAudibleButtonListener);
        audiblesAdapter.setViewAllButtonListener(onViewAllButtonListener);
        audiblesAdapter.setSignInButtonListener(onSignInButtonListener);
        // The list scrolls sideways; fixed size tells RecyclerView that item changes do not alter
        // its own dimensions.
        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recItems.setHasFixedSize(true);
        recItems.setLayoutManager(layoutManager);
        recItems.setAdapter(audiblesAdapter);
        recItems.setVisibility(View.VISIBLE);

        // TalkBack labels start from the playback state at creation: the live button reads stop or
        // play, and the on-demand button reads pause or play.
        if (app.isPlaying())
        {
            findViewById(R.id.btnPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_stop_button"));
        }
        else
        {
            findViewById(R.id.btnPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_play_button"));
        }

        if (app.isOnDemandPlaying())
        {
            findViewById(R.id.btnPodcastPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_pause_button"));
        }
        else
        {
            findViewById(R.id.btnPodcastPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_play_button"));
        }

        // set content descriptions for TalkBack
        findViewById(R.id.btnSleep).setContentDescription(listenApp.getLanguageString("access_now_playing_sleep_button"));
        findViewById(R.id.btnPrevious).setContentDescription(listenApp.getLanguageString("access_now_playing_previous_station_button"));
        findViewById(R.id.btnNext).setContentDescription(listenApp.getLanguageString("access_now_playing_next_station_button"));
        findViewById(R.id.btnShare).setContentDescription(listenApp.getLanguageString("access_now_playing_share_button"));
        findViewById(R.id.btnPodcastSleep).setContentDescription(listenApp.getLanguageString("access_now_playing_sleep_button"));
        findViewById(R.id.btnRewind).setContentDescription(listenApp.getLanguageString("access_now_playing_rewind_button"));
        findViewById(R.id.btnRestart).setContentDescription(listenApp.getLanguageString("access_now_playing_restart_button"));
        findViewById(R.id.btnForward30Secs).setContentDescription(listenApp.getLanguageString("access_now_playing_forward_30s_button"));
        findViewById(R.id.btnForward5Mins).setContentDescription(listenApp.getLanguageString("access_now_playing_forward_5m_button"));
        findViewById(R.id.btnPodcastShare).setContentDescription(listenApp.getLanguageString("access_now_playing_share_button"));
        findViewById(R.id.txtShowMoreLine3).setContentDescription(listenApp.getLanguageString("access_now_playing_show_more_button"));
        findViewById(R.id.txtNowPlayingPodcastLine3).setContentDescription(listenApp.getLanguageString("access_now_playing_show_less_button"));

        // A downward swipe anywhere on the root view closes the screen too.
        findViewById(R.id.root).setOnTouchListener(new OnSwipeTouchListener(this)
        {
            public void onSwipeDown()
            {
                NowPlayingActivity.this.close();
            }
        });

        AnalyticsManager.getInstance().sendEvent("menu", "drawer", "open", 0);

        // Chooses between the radio, podcast and listen-again setups, and ends with a refresh of
        // the related list.
        initRelatedAudibles();

        // if no audio playing then fetch related audibles feed
        if (listenApp.getCurrentStreamingState() != StreamingApplication.PlayerState.PLAYING &&
                listenApp.getCurrentOnDemandState() != StreamingApplication.PlayerState.PLAYING)
        {
            listenApp.startRelatedAudiblesFeed();
        }

        findViewById(R.id.btnCarMode).setOnClickListener(onCarModeButtonListener);

        // Seeds the state that castMonitorTask compares against.
        chromecastConnected = AimChromecast.getInstance().isConnected();
    }

    /**
     * Observers are removed before super.onPause, and the cast poll is cancelled so
     * castMonitorTask stops rescheduling itself while the screen is paused.
     */
    @Override
    public void onPause()
    {
        if (listenApp != null)
        {
            listenApp.relatedAudiblesFeed.deleteObserver(this);
            listenApp.currentStationFeed.deleteObserver(this);
        }
        cancelCastMonitorTimer();
        super.onPause();
    }

    /**
     * java.util.Observable.addObserver skips an observer that is already registered, and onPause
     * removes it again, so each resume leaves exactly one registration per feed.
     */
    @Override
    public void onResume()
    {
        if (listenApp != null)
        {
            listenApp.relatedAudiblesFeed.addObserver(this);
            listenApp.currentStationFeed.addObserver(this);
        }
        setCastMonitorTimer();

        Log.d("15M Refresh list");
        // Rebuilds the related list from the feed's current contents, since updates that arrived
        // while paused were not observed.
        refresh();

        super.onResume();
    }

    /**
     * Stops the related-audibles feed and any tracklist feed, since both would otherwise keep
     * loading for a destroyed screen.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        AnalyticsManager.getInstance().sendEvent("menu", "drawer", "close", 0);

        if (listenApp != null)
        {
            listenApp.relatedAudiblesFeed.stopFeed();
            clearTracklist();
        }

        if (baseTransitionPairsArr != null)
        {
            for (Pair<View, String> transition : baseTransitionPairsArr)
            {
            }
        }

        removeActivityFromTransitionManager(NowPlayingActivity.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu is cleared before inflating so a repeated call does not duplicate items;
     * initCastButton then sets up the cast entry in it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d("CC onCreateOptionsMenu()");
        menu.clear();
        getMenuInflater().inflate(R.menu.now_playing_menu, menu);
        initCastButton(menu);
        return true;
    }

    /**
     * The home item closes the screen; the car mode item starts CarModeActivity with request code
     * 1238, the same as the car mode button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            close();
            return true;
        }
        if (id == R.id.menCarMode)
        {
            AnalyticsManager.getInstance().sendEvent("drawer", "car mode", null, 0);
            Intent intent = new Intent(thisActivity, CarModeActivity.class);
            startActivityForResult(intent, 1238);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The back key goes through close(), like the swipe and the up button, rather than through the
     * default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // BUTTONS

    public View.OnClickListener onAudibleButtonListener = new View.OnClickListener()
    {
        // The clicked view's tag must hold the AudibleItem for that row; the cast fails on any
        // other tag.
        @Override
        public void onClick(View view)
        {
            AudibleItem item = (AudibleItem) view.getTag();
            Log.d("AUD onPlayButtonListener()");

            // Haptic feedback fires only when a different audible is picked; picking the selected
            // one again still calls playAudible.
            if (!listenApp.isOnDemandSelected(item.toAudibleOnDemandItem()))
            {
                // haptic feedback when a different audible is selected
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            listenApp.playAudible(item);
            updateNowPlaying();
            tint();

            // The related list is emptied before initRelatedAudibles rebuilds it, so rows for the
            // previous audible are not left on screen.
            nowPlayingPageManager.clearItems();
            audiblesAdapter.notifyDataSetChanged();
            initRelatedAudibles();
            // The audibles fragment is refreshed only if an instance exists, so it shows the new
            // selection.
            if (AudiblesFragment.getInstance() != null)
            {
                AudiblesFragment.getInstance().refresh();
            }
        }
    };

    public View.OnClickListener onViewAllButtonListener = new View.OnClickListener()
    {
        // Returns to the caller with page 1 and, when on-demand is active, the current item's
        // show. This needs playlistIdx to be a valid index whenever the playlist is non-empty.
        @Override
        public void onClick(View v)
        {
            Log.d("AUD onViewAllButtonListener()");
            Intent intent = new Intent();
            // 1 is for On Demand section
            intent.putExtra("page", 1);
            if (listenApp.playlist.size() != 0)
            {
                intent.putExtra("show", ((AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx)).show);
            }
            setResult(RESULT_OK, intent);
            close();
        }
    };

    public View.OnClickListener onSignInButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d("AUD onSignInButtonListener()");
            Intent intent = new Intent(thisActivity, LoginActivity.class);
            intent.putExtra("fromSettings", true);
            intent.putExtra("audioPreviewIncentiveText", listenApp.getAudioPreviewLoginMessage());
            startActivityForResult(intent, 1234);
        }
    };

    // BUTTON CALLBACKS

    public View.OnClickListener onPlaylistButtonListener = new View.OnClickListener()
    {
        // Attached only when the station has a playlist URL. The page title is the station name, a
        // space and the localised playlist title, and the header uses the station background
        // colour.
        @Override
        public void onClick(View v)
        {
            AnalyticsManager.getInstance().sendEvent("drawer", "playlist", null, 0);
            Intent playlistIntent = new Intent(thisActivity, BrowserActivity.class);
            playlistIntent.putExtra("url", listenApp.getCurrentStationPlaylistUrl());
            playlistIntent.putExtra("showControls", false);
            playlistIntent.putExtra("title", listenApp.getCurrentStationName() + " " + listenApp.getLanguageString("settings_playlist_title"));
            playlistIntent.putExtra("headerColor", listenApp.getCurrentStationBackgroundColor());
            startActivity(playlistIntent);
        }
    };

    public View.OnClickListener onCarModeButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            AnalyticsManager.getInstance().sendEvent("drawer", "car mode", null, 0);
            Intent intent = new Intent(thisActivity, CarModeActivity.class);
            startActivityForResult(intent, 1238);
        }
    };

    public SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        // Only a drag by the user updates the labels, converting percent to milliseconds: 25% of a
        // 1,200,000 ms item gives 300,000 ms. No seek happens during the drag.
        @Override
        public void onProgressChanged(SeekBar seekBar, int intProgress, boolean fromUser)
        {
            if (fromUser)
            {
                int position = (intProgress * listenApp.getOnDemandDuration()) / 100;
                setTimeOnDemandSeekBar(position, listenApp.getOnDemandDuration());
                setTimeOnDemandTimeInfo(position, listenApp.getOnDemandDuration());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            int progress = skProgress.getProgress();
            int seekTo = (progress * listenApp.getOnDemandDuration()) / 100;
            listenApp.seekOnDemand(seekTo);
        }
    };

    // PLAYER CONTROLS

    public void onSleepButtonListener(View v)
    {
        // Calls blurToggle before opening SleepActivity with request code 1235.
        AnalyticsManager.getInstance().sendEvent("drawer", "sleep timer", null, 0);
        blurToggle();
        Intent intent = new Intent(this, SleepActivity.class);
        startActivityForResult(intent, 1235);
    }

    /**
     * After the station changes, the related list is emptied and left empty until the next feed
     * refresh. The home fragment is refreshed only if an instance exists.
     */
    public void onPreviousButtonListener(View v)
    {
        listenApp.previousStation();
        updateNowPlaying();
        nowPlayingPageManager.clearItems();
        audiblesAdapter.notifyDataSetChanged();
        tint();
        if (HomeFragment.getInstance() != null)
        {
            HomeFragment.getInstance().refresh();
        }
    }

    /**
     * Does the same as the previous button, stepping forward through the brand's stations.
     */
    public void onNextButtonListener(View v)
    {
        listenApp.nextStation();
        updateNowPlaying();
        nowPlayingPageManager.clearItems();
        audiblesAdapter.notifyDataSetChanged();
        tint();
        if (HomeFragment.getInstance() != null)
        {
            HomeFragment.getInstance().refresh();
        }
    }

    /**
     * If on-demand audio is playing or paused, it seeks to 0 and resumes a paused item. Otherwise
     * the on-demand player is stopped and started again at 0. In both cases the bar and labels
     * reset to 0.
     */
    public void onRestartButtonListener(View v)
    {
        if (app.isOnDemandPlaying() || app.isOnDemandPaused())
        {
            // we already on demand streaming
            listenApp.seekOnDemand(0);
            if (listenApp.isOnDemandPaused())
            {
                listenApp.pauseResumeOnDemand();
            }
        }
        else
        {
            // we were not streaming on demand
            app.stopOnDemand();
            app.startOnDemand(0);
        }
        setTimeOnDemandSeekBar(0, listenApp.getOnDemandDuration());
        setTimeOnDemandTimeInfo(0, listenApp.getOnDemandDuration());
    }

    /**
     * Moves back 30 s, clamped at 0: a position of 45000 ms seeks to 15000, while 20000 gives
     * -10000 and seeks to 0. A result of exactly 0 takes the else branch and gives the same
     * outcome.
     */
    public void onRewindButtonListener(View v)
    {
        long seekPos = listenApp.getOnDemandPosition() - SKIP_BACK_MS;
        if (seekPos > 0)
        {
            listenApp.seekOnDemand((int) seekPos);
            setTimeOnDemandSeekBar((int) seekPos, listenApp.getOnDemandDuration());
            setTimeOnDemandTimeInfo((int) seekPos, listenApp.getOnDemandDuration());
        }
        else
        {
            listenApp.seekOnDemand(0);
            setTimeOnDemandSeekBar(0, listenApp.getOnDemandDuration());
            setTimeOnDemandTimeInfo(0, listenApp.getOnDemandDuration());
        }
    }

    /**
     * Moves forward 30 s, clamped to the duration: a position of 590000 in a 600000 ms item gives
     * 620000, so it seeks to 600000 and the bar shows 100.
     */
    public void onForward30SecsButtonListener(View v)
    {
        long seekPos = listenApp.getOnDemandPosition() + SKIP_FORWARD_30_SECS_MS;
        if (seekPos < listenApp.getOnDemandDuration())
        {
            listenApp.seekOnDemand((int) seekPos);
            setTimeOnDemandSeekBar((int) seekPos, listenApp.getOnDemandDuration());
            setTimeOnDemandTimeInfo((int) seekPos, listenApp.getOnDemandDuration());
        }
        else
        {
            listenApp.seekOnDemand(listenApp.getOnDemandDuration());
            setTimeOnDemandSeekBar(listenApp.getOnDemandDuration(), listenApp.getOnDemandDuration());
            setTimeOnDemandTimeInfo(listenApp.getOnDemandDuration(), listenApp.getOnDemandDuration());
        }
    }

    /**
     * Does the same as the 30-second skip with a 300000 ms step, clamped to the duration in the
     * same way.
     */
    public void onForward5MinsButtonListener(View v)
    {
        long seekPos = listenApp.getOnDemandPosition() + SKIP_FORWARD_5_MINS_MS;
        if (seekPos < listenApp.getOnDemandDuration())
        {
            listenApp.seekOnDemand((int) seekPos);
            setTimeOnDemandSeekBar((int) seekPos, listenApp.getOnDemandDuration());
            setTimeOnDemandTimeInfo((int) seekPos, listenApp.getOnDemandDuration());
        }
        else
        {
            listenApp.seekOnDemand(listenApp.getOnDemandDuration());
            setTimeOnDemandSeekBar(listenApp.getOnDemandDuration(), listenApp.getOnDemandDuration());
            setTimeOnDemandTimeInfo(listenApp.getOnDemandDuration(), listenApp.getOnDemandDuration());
        }
    }

    /**
     * Shows the expanded episode panel, which onShowLessButtonListener hides again.
     */
    public void onShowMoreButtonListener(View v)
    {
        findViewById(R.id.lytPodcastShowMoreInfo).setVisibility(View.VISIBLE);
    }

    public void onShowLessButtonListener(View v)
    {
        findViewById(R.id.lytPodcastShowMoreInfo).setVisibility(View.GONE);
    }

    /**
     * The view argument is not read, so update() can call this with null to retry a deferred
     * share.
     */
    public void onShareButtonListener(View v)
    {
        Log.d("SHA onShareButtonListener()");

        // #APP# in the localised subject is replaced by the app name resource.
        final String shareTitleMessage = listenApp.getLanguageString("share_subject").replace("#APP#", this.getString(R.string.app_name));

        String shareMessage = null;
        String shuttleUrl = null;

        // check RADIO or PODCAST
        if (listenApp.playlist.size() == 0)
        {
            // RADIO
            StationListItem item = listenApp.currentStationFeed.getStationListItem(listenApp.currentStation.getId());
            // Without the station's list item there is no show, handle or smart link, so the share
            // waits for the next currentStationFeed update (see update()).
            if (item == null)
            {
                // we have no sharing info
                // we will try to share later, when all info is loaded
                Log.d("SHA deferredShare");
                deferredShare = true;
                return;
            }

            AnalyticsManager.getInstance().sendEvent("drawer", "share", item.stationCode, 0);

            Log.d("SHA currentStation: " + item);

            if (item != null)
            {
                // Uses the with-show template when the station has a current show, then fills
                // #HANDLE# with the station's social handle and #SHUTTLE_LINK# with its smart
                // link. The same link is also passed to share separately.
                shareMessage = (item.hasShow() ? listenApp.getLanguageString("share_station").replace("#SHOW#", item.getShow()) : listenApp.getLanguageString("share_station_no_show")).replace("#HANDLE#", item.getStationTwitter()).replace("#SHUTTLE_LINK#", item.getStationSmartLink());
                shuttleUrl = item.getStationSmartLink();
            }
            else
            {
                shareMessage = listenApp.getLanguageString("share_station_no_show").replace("#HANDLE#", "").replace("#SHUTTLE_LINK#", "");
            }
        }
        else
        {
            // PODCAST
            AudibleOnDemandItem item = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
            if (item != null)
            {
                AnalyticsManager.getInstance().sendEvent("drawer", "share", item.id, 0);

                // The template depends on the item type: podcast and box-set episodes use the
                // title, box sets also use the show, and other items use the show handle, or a
                // handle-free template when the item has no handle.
                if (item.type.equals("podcast_episode"))
                {
                    shareMessage = listenApp.getLanguageString("share_podcast_episode").replace("#TITLE#", item.getTitle());
                }
                else if (item.type.equals("boxset_episode"))
                {
                    shareMessage = listenApp.getLanguageString("share_box_set_episode").replace("#TITLE#", item.getTitle()).replace("#BOX_SET#", item.getShow());
                }
                else if (item.handle != null)
                {
                    // use existing Show handle
                    shareMessage = listenApp.getLanguageString("share_listen_again_show").replace("#HANDLE#", item.getHandle());
                }
                else
                {
                    // we have no handle
                    shareMessage = listenApp.getLanguageString("share_listen_again_show_no_handle");
                }
                // #SHOW# comes from the item itself when present; otherwise the show title is
                // looked up in the shows feed by the item's typeId.
                if (item.show != null)
                {
                    // use AUDIBLE title
                    Log.d("SHA show1: " + (item.show != null ? item.show : ""));
                    shareMessage = shareMessage.replace("#SHOW#", item.show != null ? item.show : "");
                }
                else
                {
                    // get show title from the shows feed
                    String showName = listenApp.showsFeed.getShowItem(String.valueOf(item.typeId)).title;
                    Log.d("SHA show2: " + (showName != null ? showName : ""));
                    shareMessage = shareMessage.replace("#SHOW#", showName != null ? showName : "");
                }

                // Every template then gets its #SHUTTLE_LINK# filled with the item's smart link.
                shareMessage = shareMessage.replace("#SHUTTLE_LINK#", item.getSmartLink());
                shuttleUrl = item.getSmartLink();
            }
            else
            {
                shareMessage = null;
            }
        }

        Log.d("SHA message: " + shareMessage);
        listenApp.share(shareTitleMessage, shareMessage, shuttleUrl);
    }

    // END OF BUTTONS

    @Override
    public void updateNowPlaying()
    {
        // Posted with runOnUiThread because it is called from audio events and feed updates as
        // well as from click handlers.
        Log.d("NOWP updateNowPlaying()");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final ImageView imgNowPlaying = (ImageView) findViewById(R.id.imgNowPlaying);
                // radio
                final TextView txtNowPlayingLine1 = (TextView) findViewById(R.id.txtNowPlayingLine1);
                final TextView txtNowPlayingLine2 = (TextView) findViewById(R.id.txtNowPlayingLine2);

                String url = null;

                // check RADIO or PODCAST
                if (listenApp.playlist.size() == 0)
                {
                    // RADIO
                    // set appropriate controls panel
                    lytControls.findViewById(R.id.lytRadioControls).setVisibility(View.VISIBLE);
                    lytControls.findViewById(R.id.lytPodcastControls).setVisibility(View.GONE);
                    // podcast info
                    findViewById(R.id.lytPodcastInfo).setVisibility(View.GONE);
                    findViewById(R.id.lytInfo).setVisibility(View.VISIBLE);
                    // playlist button
                    final LinearLayout btnPlaylist = (LinearLayout) findViewById(R.id.btnPlaylist);
                    // The playlist button and its listener are attached only when the station has
                    // a playlist URL.
                    if (listenApp.hasCurrentStationPlaylistUrl())
                    {
                        btnPlaylist.setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.txtPlaylist)).setText(listenApp.getLanguageString("now_playing_playlist"));
                        btnPlaylist.setOnClickListener(onPlaylistButtonListener);
                    }
                    else
                    {
                        btnPlaylist.setVisibility(View.GONE);
                    }
                    // image and title will change, live station description is static
                    TextView txtLive = (TextView) findViewById(R.id.txtLive);
                    txtLive.setText(listenApp.getLanguageString("now_playing_live"));

                    Log.d("NOWP listenApp.isPlaying(): " + listenApp.isPlaying());
                    // While live audio plays, the now-playing feed's item is used: a song or a
                    // station slogan. The station's list item comes from the current-station feed,
                    // or from the app-stations feed for app stations.
                    NowPlayingItem nowPlayingItem = listenApp.nowPlayingFeed.getItem();  // either a song or station_slogan
                    StationListItem showItem = listenApp.currentStationFeed.getStationListItem(listenApp.currentStation.getId());
                    if (listenApp.isCurrentStationAppStation())
                    {
                        showItem = listenApp.appStationsFeed.getStationListItem(listenApp.currentStation.getId());
                    }
                    // When live audio is stopped, app stations take their item from the
                    // app-stations feed and other stations take it from the stopped feed.
                    if (!(app.isPlaying()))
                    {
                        // radio is not playing
                        if (listenApp.isCurrentStationAppStation())
                        {
                            // this is an appstation - does not have stopped feed
                            nowPlayingItem = listenApp.appStationsFeed.getNowPlayingItem(listenApp.currentStation.getId());
                        }
                        else
                        {
                            // use now playing stopped feed
                            nowPlayingItem = listenApp.nowPlayingStoppedFeed.getItem();
                        }
                    }

                    // The image is the event image if present, otherwise the station hero. The
                    // text is title and artist only when both are non-empty, otherwise the station
                    // name and description.
                    if (nowPlayingItem != null)
                    {   // we have valid nowPlayingItem to display
                        // set appropriate image for song or slogan
                        if (nowPlayingItem.eventImageUrl != null)
                        {
                            url = nowPlayingItem.eventImageUrl;
                            GlideApp.with(NowPlayingActivity.this)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imgNowPlaying);
                        }
                        else
                        {
                            url = listenApp.currentStation.getHeroUrl();
                            GlideApp.with(NowPlayingActivity.this)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imgNowPlaying);
                        }
                        // set appropriate text for song
                        if (nowPlayingItem.eventSongTitle != null && !nowPlayingItem.eventSongTitle.isEmpty() && nowPlayingItem.eventSongArtist != null && !nowPlayingItem.eventSongArtist.isEmpty())
                        {
                            txtNowPlayingLine1.setText(nowPlayingItem.eventSongTitle);
                            txtNowPlayingLine2.setText(nowPlayingItem.eventSongArtist);
                        }
                        else
                        {   // text using station branding information
                            txtNowPlayingLine1.setText(listenApp.getCurrentStationName());
                            txtNowPlayingLine2.setText(listenApp.currentStation.getDescription());
                        }
                    }
                    else
                    {   // use station branding information
                        // With no now-playing item, the show image and show info are used when the
                        // station lists a show with an image; otherwise the station hero and
                        // description are used.
                        if (showItem != null)
                        {
                            if (showItem.getShowImageUrl() != null)
                            {
                                url = showItem.getShowImageUrl();
                                GlideApp.with(NowPlayingActivity.this)
                                        .load(url)
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(imgNowPlaying);
                                txtNowPlayingLine2.setText(showItem.getShowInfo());
                            }
                            else
                            {
                                url = listenApp.currentStation.getHeroUrl();
                                GlideApp.with(NowPlayingActivity.this)
                                        .load(url)
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(imgNowPlaying);
                                txtNowPlayingLine2.setText(listenApp.currentStation.getDescription());
                            }
                        }
                        else
                        {
                            url = listenApp.currentStation.getHeroUrl();
                            GlideApp.with(NowPlayingActivity.this)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imgNowPlaying);
                            txtNowPlayingLine2.setText(listenApp.currentStation.getDescription());
                        }

                        txtNowPlayingLine1.setText(listenApp.getCurrentStationName());
                    }
                }
                else
                {
                    // PODCAST
                    // set appropriate controls panel
                    findViewById(R.id.lytRadioControls).setVisibility(View.GONE);
                    findViewById(R.id.lytPodcastControls).setVisibility(View.VISIBLE);

                    AudibleOnDemandItem currentOnDemand = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
                    if (currentOnDemand != null)
                    {
                        Log.d("currentOnDemand.type: " + currentOnDemand.type);

                        // set image from audible, if exists, otherwise use the hero image of the default deep link station
                        if (currentOnDemand.imageUrl != null)
                        {
                            url = currentOnDemand.imageUrl;
                            GlideApp.with(NowPlayingActivity.this)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imgNowPlaying);
                        }
                        else
                        {
                            // Items without an image fall back to the hero of the station named by
                            // the global config value "deepLinkDefaultStation".
                            url = listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation")).getHeroUrl();

                            GlideApp.with(NowPlayingActivity.this)
                                    .load(url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imgNowPlaying);
                        }

                        // Only "podcast_episode" items get the podcast panel and the show-more
                        // panel; other on-demand types use the regular title and description
                        // panel.
                        final boolean isPodcast = currentOnDemand.type.equals("podcast_episode");

                        // On-demand items show rewind and forward 30 s, hide restart and forward 5
                        // min, and get a draggable seek thumb.
                        findViewById(R.id.btnRestart).setVisibility(View.GONE);
                        findViewById(R.id.btnRewind).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnForward5Mins).setVisibility(View.GONE);
                        findViewById(R.id.btnForward30Secs).setVisibility(View.VISIBLE);

                        // enable ability to move seek bar thumb
                        skProgress.setThumb(getResources().getDrawable(R.drawable.seek_thumb));
                        skProgress.setEnabled(true);

                        if (isPodcast)
                        {
                            // this is a podcast

                            // hide regular info panel (title, description)
                            findViewById(R.id.lytInfo).setVisibility(View.GONE);

                            findViewById(R.id.lytPodcastInfo).setVisibility(View.VISIBLE);
                            ImageView imgPodcast = findViewById(R.id.imgPodcast);
                            if (currentOnDemand.imageUrl != null)
                            {
                                imgPodcast.setVisibility(View.VISIBLE);

                                url = currentOnDemand.imageUrl;
                                GlideApp.with(NowPlayingActivity.this)
                                        .load(url)
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(imgPodcast);
                            }
                            else
                            {
                                imgPodcast.setVisibility(View.GONE);
                            }
                            TextView txtLine1 = ((TextView) findViewById(R.id.txtNowPlayingPodcastLine1));
                            TextView txtLine2 = ((TextView) findViewById(R.id.txtNowPlayingPodcastLine2));
                            TextView txtLine3 = ((TextView) findViewById(R.id.txtNowPlayingPodcastLine3));
                            txtLine1.setText(currentOnDemand.show);
                            txtLine2.setText(currentOnDemand.title);
                            txtLine3.setText(listenApp.getLanguageString("now_playing_podcast_show_more"));
                            txtLine3.setTextColor(listenApp.getAppColor());

                            ImageView imgShowMore = findViewById(R.id.imgShowMore);
                            if (currentOnDemand.imageUrl != null)
                            {
                                imgShowMore.setVisibility(View.VISIBLE);

                                url = currentOnDemand.imageUrl;
                                GlideApp.with(NowPlayingActivity.this)
                                        .load(url)
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(imgShowMore);
                            }
                            else
                            {
                                imgShowMore.setVisibility(View.GONE);
                            }
                            TextView txtShowMoreLine1 = ((TextView) findViewById(R.id.txtShowMoreLine1));
                            TextView txtShowMoreLine2 = ((TextView) findViewById(R.id.txtShowMoreLine2));
                            TextView txtShowMoreLine3 = ((TextView) findViewById(R.id.txtShowMoreLine3));
                            TextView txtShowMoreSeasonEpisode = findViewById(R.id.txtShowMoreSeasonEpisode);
                            TextView txtShowMoreShowNotesTitle = findViewById(R.id.txtShowMoreShowNotesTitle);
                            TextView txtShowMoreShowNotes = findViewById(R.id.txtShowMoreShowNotes);

                            txtShowMoreLine1.setText(currentOnDemand.show);
                            txtShowMoreLine2.setText(currentOnDemand.title);
                            txtShowMoreLine3.setText(listenApp.getLanguageString("now_playing_podcast_show_less"));
                            txtShowMoreLine3.setTextColor(listenApp.getAppColor());

                            // The season and episode text is built from the item together with the
                            // show looked up by name in the shows feed, using localised words for
                            // season and episode.
                            ShowItem showItem = listenApp.showsFeed.getShowItemByName(currentOnDemand.show);
                            String season = listenApp.getLanguageString("now_playing_podcast_season");
                            String episode = listenApp.getLanguageString("now_playing_podcast_episode");
                            txtShowMoreSeasonEpisode.setText(currentOnDemand.getSeasonEpisodeInfo(season, episode, showItem));

                            txtShowMoreSeasonEpisode.setTextColor(listenApp.getAppColor());
                            txtShowMoreShowNotesTitle.setText(listenApp.getLanguageString("episode_preview_show_notes"));
                            txtShowMoreShowNotesTitle.setTextColor(listenApp.getAppColor());
                            txtShowMoreShowNotes.setText(currentOnDemand.description);
                        }
                        else
                        {
                            // not a podcast episode
                            // show regular info panel (title, description)
                            findViewById(R.id.lytInfo).setVisibility(View.VISIBLE);
                            findViewById(R.id.lytPodcastInfo).setVisibility(View.GONE);

                            txtNowPlayingLine1.setText(currentOnDemand.title);
                            txtNowPlayingLine2.setText(currentOnDemand.description);
                        }

                        // Restores the bar and labels from the player's stored position and
                        // duration for this item id, if the player has any.
                        OnDemandInfo odInfo = app.getOnDemandInfo(String.valueOf(currentOnDemand.id));
                        if (odInfo != null)
                        {
                            setTimeOnDemandSeekBar(odInfo.position, odInfo.duration);
                            setTimeOnDemandTimeInfo(odInfo.position, odInfo.duration);
                        }
                    }
                }

                // Runs for both radio and on-demand so the play/stop button always matches the
                // current state.
                updatePlayStopButton();
            }
        });
    }

    /**
     * Loads the header logo into the toolbar image with a cross-fade.
     */
    private void updateToolbarLogo(String url)
    {
        GlideApp.with(thisActivity)
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into((ImageView) findViewById(R.id.imgStation));
    }

    /**
     * Chooses the colour and logo. Live radio uses the current station's colour and header logo.
     * An on-demand item whose stationCode is known to initFeed uses that station's colour and
     * logo. Any other on-demand item uses the app background colour with
     * listenApp.getHeaderLogoUrl().
     */
    private void updateStationBranding()
    {
        if (listenApp != null)
        {
            listenApp.setCurrentStationInfo();
            int backgroundColor = listenApp.getCurrentStationBackgroundColor();
            String headerLogoUrl = listenApp.getHeaderLogoUrl();

            // if current selected audible is for specific deeplinked station, or current station if no audible is playing
            if (listenApp.playlist.size() == 0)
            {
                headerLogoUrl = listenApp.currentStation.getHeaderLogoUrl();
            }
            else
            {
                AudibleOnDemandItem item = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
                if (item.stationCode != null)
                {
                    // this audible belongs to specific station
                    if (listenApp.initFeed.containsStation(item.stationCode))
                    {
                        StationItem deeplinkedStation = listenApp.initFeed.getStation(item.stationCode);
                        backgroundColor = listenApp.getStationColor(deeplinkedStation.getId());
                        headerLogoUrl = listenApp.getStationHeaderLogoUrl(deeplinkedStation.getId());
                    }
                    else
                    {
                        backgroundColor = listenApp.getAppBackgroundColor();
                    }
                }
                else
                {
                    backgroundColor = listenApp.getAppBackgroundColor();
                }
            }

            // The chosen colour goes to the adapter, toolbar, root and controls, so the whole
            // screen matches.
            audiblesAdapter.setStationColor(backgroundColor);

            updateToolbarLogo(headerLogoUrl);
            tlbMain.setBackgroundColor(backgroundColor);

            try
            {
                findViewById(R.id.root).setBackground(new ColorDrawable(backgroundColor));
                lytControls.setBackgroundColor(backgroundColor);
            }
            catch (Exception ex)
            {
                // ignore if root or lytControls is missing
            }
        }
    }

    /**
     * Writes text labels plus spoken descriptions such as "Progress 01 minutes 05 seconds". Only
     * txtProgress is checked for null.
     */
    protected void setTimeOnDemandTimeInfo(int position, int duration)
    {
        TextView txtProgress = (TextView) findViewById(R.id.txtProgress);
        TextView txtDuration = (TextView) findViewById(R.id.txtDuration);
        if (txtProgress != null)
        {
            txtProgress.setText(getTimeFromMs(position));
            txtProgress.setContentDescription("Progress " + getAccesibleTimeFromMs(position));
            txtDuration.setText(getTimeFromMs(duration));
            txtDuration.setContentDescription("Duration " + getAccesibleTimeFromMs(duration));
        }
    }

    /**
     * Progress is an integer percentage: 90000 ms of 600000 gives 15. A position or duration of 0
     * or less gives 0. Primary and secondary progress are kept equal.
     */
    protected void setTimeOnDemandSeekBar(int position, int duration)
    {
        int progress = 0;
        if (position > 0 && duration > 0)
        {
            progress = (position * 100) / duration;
        }
        skProgress.setProgress(progress);
        skProgress.setSecondaryProgress(progress);
    }

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour up: 65000 gives "01:05" and 3725000
     * gives "1:02:05". Zero or negative input gives "00:00". Hours wrap at 24.
     */
    private String getTimeFromMs(int ms)
    {
        String result = "00:00";
        if (ms > 0)
        {
            ms = ms / 1000;
            int secs = ms % 60;
            int mins = (ms / 60) % 60;
            int hours = (ms / 60 / 60) % 24;
            if (hours > 0)
            {
                result = String.format(Locale.US, "%d:%02d:%02d", hours, mins, secs);
            }
            else
            {
                result = String.format(Locale.US, "%02d:%02d", mins, secs);
            }
        }
        return result;
    }

    /**
     * Uses the same breakdown in words for TalkBack. There is no zero guard here, so 0 gives "00
     * minutes 00 seconds".
     */
    private String getAccesibleTimeFromMs(int ms)
    {
        ms = ms / 1000;
        int secs = ms % 60;
        int mins = (ms / 60) % 60;
        int hours = (ms / 60 / 60) % 24;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d hours %02d minutes %02d seconds", hours, mins, secs);
        }
        return String.format(Locale.US, "%02d minutes %02d seconds", mins, secs);
    }

    /**
     * Re-reads all audibles, then rebuilds the rows. The station id is passed only for live radio,
     * and on-demand passes null. Any exception is swallowed, leaving the previous rows on screen.
     */
    public void refresh()
    {
        Log.d("refresh()");
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    listenApp.relatedAudiblesFeed.updateAllAudibles();
                    String selectedStationId = null;
                    if (listenApp.playlist.size() == 0)
                    {
                        selectedStationId = listenApp.currentStation.getId();
                    }
                    nowPlayingPageManager.updateItems(listenApp.relatedAudiblesFeed, selectedStationId);
                    audiblesAdapter.notifyDataSetChanged();
                }
                catch (Exception ex)
                {
                    // failures while refreshing are ignored
                }
            }
        });
    }

    /**
     * Dispatches on which observable fired, comparing by identity, after the superclass has
     * handled it.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        Log.d("update()");
        super.update(observable, data);

        if (observable == listenApp.relatedAudiblesFeed)
        {
            Log.d("observable == relatedAudiblesFeed");
            refresh();
        }
        else if (observable == listenApp.currentStationFeed)
        {
            Log.d("SHA observable == listenApp.currentStationFeed");
            // Retries a share that was deferred because the station's list item had not loaded
            // yet.
            if (deferredShare)
            {
                deferredShare = false;
                onShareButtonListener(null);
            }

            // A station feed change redraws only in radio mode, because on-demand display does not
            // use that feed.
            if (listenApp.playlist.size() == 0)
            {
                updateNowPlaying();
            }
        }
        else if (observable == tracklistFeed)
        {
            android.util.Log.d("IMD", "observable == listenApp.tracklistFeed");
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    TextView txtTracklistEmpty = (TextView) findViewById(R.id.txtTracklistEmpty);
                    RecyclerView recTracklistItems = (RecyclerView) findViewById(R.id.recTracklistItems);

                    ArrayList<TracklistItem> tracklistItems = tracklistFeed.getItems();
                    // A null or empty tracklist shows the empty text instead of the list.
                    if (tracklistItems != null && tracklistItems.size() > 0)
                    {
                        tracklistAdapter.submitList(tracklistItems);
                        recTracklistItems.setVisibility(View.VISIBLE);
                        txtTracklistEmpty.setVisibility(View.GONE);
                    }
                    else
                    {
                        recTracklistItems.setVisibility(View.GONE);
                        txtTracklistEmpty.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void audioEventReceived(AudioEvent evt)
    {
        super.audioEventReceived(evt);

        // Only on-demand events are handled here; live events go to the superclass alone.
        if (evt.type == AudioEvent.AudioType.ON_DEMAND)
        {
            switch (evt.state)
            {
                // On stop the bar and labels return to 0 of the current duration.
                case STOPPED:
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setTimeOnDemandSeekBar(0, app.getOnDemandDuration());
                            setTimeOnDemandTimeInfo(0, app.getOnDemandDuration());
                        }
                    });
                    break;
                // A change of item switches the related list and tracklist setup, then redraws and
                // retints.
                case NEXT:
                case PREVIOUS:
                    android.util.Log.d("IMD", "NEXT/PREVIOUS");
                    initRelatedAudibles();
                    updateNowPlaying();
                    tint();
                    break;
                case PROGRESS:
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Progress events carry the position and duration in milliseconds in
                            // the event's data bundle under these keys.
                            int progressMs = evt.data.getInt("progressMs");
                            int durationMs = evt.data.getInt("durationMs");
                            setTimeOnDemandSeekBar(progressMs, durationMs);
                            setTimeOnDemandTimeInfo(progressMs, durationMs);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Re-applies the station branding after the superclass tint, since the colour depends on the
     * current station or audible.
     */
    @Override
    protected void tint()
    {
        Log.d("tint()");
        super.tint();

        updateStationBranding();
    }

    // CHROMECAST MONITORING

    private Runnable castMonitorTask = new Runnable()
    {
        // Polls the cast connection and sends a "cast" analytics event only on a change from
        // disconnected to connected. The task then reschedules itself; if isConnected throws, the
        // catch skips the reschedule and polling stops until setCastMonitorTimer is called again.
        @Override
        public void run()
        {
            Log.d("CON castMonitorTask()");
            try
            {
                // get current connection status
                boolean castConnected = AimChromecast.getInstance().isConnected();

                // check if previously it was not connected, now it connected - send analytics
                if (!chromecastConnected && castConnected)
                {
                    AnalyticsManager.getInstance().sendEvent("drawer", "cast", null, 0);
                }

                chromecastConnected = castConnected;

                setCastMonitorTimer();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Removing callbacks before posting keeps at most one castMonitorTask pending, even when
     * onResume and the task itself both schedule it.
     */
    private void setCastMonitorTimer()
    {
        Log.d("setCastMonitorTimer()");
        handler.removeCallbacks(castMonitorTask);
        handler.postDelayed(castMonitorTask, CAST_MONITOR_UPDATE_TIME_MS);
    }

    /**
     * Stops the poll by removing the pending castMonitorTask from the handler.
     */
    public void cancelCastMonitorTimer()
    {
        Log.d("CON cancelCastMonitorTimer()");
        // stop cast monitor task
        handler.removeCallbacks(castMonitorTask);
    }

    //***** Tracklist stuff

    private BottomSheetBehavior trackListBehaviour;
    /**
     * trackListBehaviour is non-null only between initTrackList and clearTracklist. The feed
     * object is created once and reconfigured with a new URL each time a tracklist is shown.
     */
    private TracklistAdapter tracklistAdapter;
    private TracklistFeed tracklistFeed = new TracklistFeed();

    /**
     * Live radio shows the related list only for app stations. "listenagain" items hide it and
     * show a tracklist instead. Every other on-demand item shows it. A refresh follows in every
     * case.
     */
    private void initRelatedAudibles()
    {
        android.util.Log.d("IMD", "initRelatedAudibles()");

        // check RADIO or PODCAST
        if (listenApp.playlist.size() == 0)
        {
            // RADIO
            if (listenApp.isCurrentStationAppStation())
            {
                recItems.setVisibility(View.VISIBLE);
            }
            else
            {
                recItems.setVisibility(View.GONE);
            }
            clearTracklist();
        }
        else if (((AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx)).type.equals("listenagain"))
        {
            recItems.setVisibility(View.GONE);

            AudibleOnDemandItem item = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
            initTrackList(item);
        }
        else
        {
            // PODCAST
            recItems.setVisibility(View.VISIBLE);
            clearTracklist();
        }
        refresh();
    }

    /**
     * Shows the bottom sheet, starts a tracklist feed for the item's id, and sets up the list that
     * update() fills when the feed notifies.
     */
    private void initTrackList(AudibleOnDemandItem item)
    {
        android.util.Log.d("IMD", "initTrackList(" + item.toString() + ")");

        LinearLayout lytTrackList = (LinearLayout) findViewById(R.id.lytTrackList);
        lytTrackList.setVisibility(View.VISIBLE);
        trackListBehaviour = BottomSheetBehavior.from(lytTrackList);
        trackListBehaviour.addBottomSheetCallback(trackListCallback);
        //Topcorners Rounded
        LinearLayout lytTrackListFrame = (LinearLayout) lytTrackList.findViewById(R.id.lytTrackListFrame);
        float curveRadius = getResources().getDimension(R.dimen.card_corner_radius);
        lytTrackListFrame.setOutlineProvider(new ViewOutlineProvider()
        {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline extends curveRadius below the view, which pushes the bottom corners
                // out of sight so only the top corners are rounded.
                outline.setRoundRect(0, 0, view.getWidth(), (int) (view.getHeight() + curveRadius), curveRadius);
            }
        });
        lytTrackListFrame.setClipToOutline(true);

        lytTrackListFrame.setBackgroundColor(getTracklistBackgroundColor(item));

        ImageButton btnOpenClose = lytTrackList.findViewById(R.id.btnOpenClose);
        btnOpenClose.setOnClickListener(onTracklistOpenClose);

        TextView txtTracklistTitle = lytTrackList.findViewById(R.id.txtTracklistTitle);
        txtTracklistTitle.setText(listenApp.getLanguageString("now_playing_tracklist_title"));
        txtTracklistTitle.setOnClickListener(onTracklistOpenClose);

        tracklistFeed.setUrl(APIManager.getTracklistUrl(item.id));
        tracklistFeed.setPubDate(item.getPubDateMs());
        // The offset is the stream delay of the item's station and is given together with the
        // publish time in milliseconds.
        tracklistFeed.setTracklistOffsetSecs(listenApp.allStationsFeed.getStationStreamDelaySecs(item.stationCode));

        android.util.Log.d("IMD", "url: " + tracklistFeed.getUrl());
        // Allows at most one load error for this feed.
        tracklistFeed.setMaxLoadErrors(1);
        tracklistFeed.addObserver(this);
        tracklistFeed.startFeed();

        TextView txtTracklistEmpty = (TextView) findViewById(R.id.txtTracklistEmpty);
        txtTracklistEmpty.setText(listenApp.getLanguageString("now_playing_tracklist_empty"));

        RecyclerView recTracklistItems = (RecyclerView) findViewById(R.id.recTracklistItems);
        tracklistAdapter = new TracklistAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recTracklistItems.setHasFixedSize(true);
        recTracklistItems.setLayoutManager(layoutManager);
        recTracklistItems.setAdapter(tracklistAdapter);
    }

    /**
     * The behaviour null check means callback removal is skipped when no tracklist was set up; the
     * feed is stopped, unobserved and hidden in every case.
     */
    private void clearTracklist()
    {
        if (trackListBehaviour != null)
        {
            trackListBehaviour.removeBottomSheetCallback(trackListCallback);
            trackListBehaviour = null;
        }

        tracklistFeed.stopFeed();
        tracklistFeed.deleteObserver(this);

        findViewById(R.id.lytTrackList).setVisibility(View.GONE);
    }

    /**
     * Keeps the open/close icon in step with the sheet: close when expanded, maximise when
     * collapsed. Dragging and settling states leave the icon unchanged.
     */
    public BottomSheetBehavior.BottomSheetCallback trackListCallback = new BottomSheetBehavior.BottomSheetCallback()
    {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState)
        {
            ImageButton btnOpenClose = (ImageButton) findViewById(R.id.btnOpenClose);

            switch (newState)
            {
                case BottomSheetBehavior.STATE_EXPANDED:
                    btnOpenClose.setImageResource(R.drawable.close);
                    break;
                case BottomSheetBehavior.STATE_COLLAPSED:
                    btnOpenClose.setImageResource(R.drawable.maximise);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset)
        {
        }
    };

    /**
     * Expands the sheet only from the collapsed state; any other state collapses it. This relies
     * on trackListBehaviour being set, which holds while the sheet is visible.
     */
    public View.OnClickListener onTracklistOpenClose = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Log.d("onTracklistOpenCLose()");

            if (trackListBehaviour.getState() == BottomSheetBehavior.STATE_COLLAPSED)
            {
                trackListBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            else
            {
                trackListBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    };

    /**
     * Chooses the colour the same way as updateStationBranding does for on-demand items, then
     * darkens it. The starting value is overwritten in every branch, so items without a known
     * stationCode get the darkened app background colour.
     */
    private int getTracklistBackgroundColor(AudibleOnDemandItem item)
    {
        int backgroundColor = listenApp.getCurrentStationBackgroundColor();

        // if current selected audible is for specific deeplinked station, or current station if no audible is playing
        if (item.stationCode != null)
        {
            // this audible belongs to specific station
            if (listenApp.initFeed.containsStation(item.stationCode))
            {
                StationItem deeplinkedStation = listenApp.initFeed.getStation(item.stationCode);
                backgroundColor = listenApp.getStationColor(deeplinkedStation.getId());
            }
            else
            {
                backgroundColor = listenApp.getAppBackgroundColor();
            }
        }
        else
        {
            backgroundColor = listenApp.getAppBackgroundColor();
        }

        return darkenColor(backgroundColor);
    }
}
