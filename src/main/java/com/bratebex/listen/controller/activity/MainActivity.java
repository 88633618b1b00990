/*
 * Runs the main tabbed screen: a bottom nav bar switches among home, shows, my list and settings,
 * each a root fragment in lytContentFrame, and detail pages are stacked above that root on the
 * fragment back stack. Tab history is kept apart in tabBackStack, so the back key pops detail
 * pages first, then earlier tabs, and finishes only when one tab is left. onCreate routes a
 * pending DeepLinkManager link through handleDeepLink or else restores the last station and
 * autoplay, and onNewIntent routes links that arrive later. Logout, init and audibles feeds report
 * through update, which finishes logout, refreshes the stream and completes episode deep links.
 * Toolbar look, menu and nav tint follow the top fragment and currentPage.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.transition.Fade;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.AllStationsFragment;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.BrandFragment;
import com.bratebex.listen.controller.fragment.BrandMoreStationsFragment;
import com.bratebex.listen.controller.fragment.BrandShowsFragment;
import com.bratebex.listen.controller.fragment.BrowserFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.controller.fragment.MoreStationsFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.ProgressDialogFragment;
import com.bratebex.listen.controller.fragment.RateDialogFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.controller.fragment.ShowsFragment;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.SettingsItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SourcepointManager;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.ChromecastMonitor;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.SerendipityManager;
import com.bratebex.listen.view.AnimationDrawableCallback;
import com.bratebex.listen.view.OnSwipeTouchListener;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.material.snackbar.Snackbar;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

/**
 * Implements Observer so the feeds it registers with (logout, init, audibles) call update(). The
 * other interfaces deliver rate-dialog choices, cast teardown, and requests to attach or remove a
 * consent view.
 */
public class MainActivity extends ListenActivity implements Observer, RateDialogFragment.RateDialogListener, ChromecastMonitor.ChromecastMonitorListener, SourcepointManager.SourcepointEventHandler {

    /**
     * Live instance for static access. It is assigned near the end of onCreate, inside the
     * initialised branch, even when setup threw and finish was called. onDestroy resets it to
     * null, so callers of getMainActivityInstance must handle null.
     */
    protected static MainActivity mainActivityInstance = null;

    public static MainActivity getMainActivityInstance(){
        return mainActivityInstance;
    }

    /**
     * Back-stack name shared by every tab root entry. setFragmentRoot pops inclusively to this
     * name before adding the next tab, so each tab switch discards any detail fragments stacked
     * above the old root.
     */
    protected static final String BACK_STACK_ROOT_TAG = "root_fragment";

    /**
     * Page ids also act as an ordering: switchPage slides left when moving to a lower id, e.g.
     * SETTINGS_PAGE (3) to SHOWS_PAGE (1). NO_PAGE marks that no tab has been shown yet, which
     * handleDeepLink checks before opening an episode.
     */
    public static final int NO_PAGE = -1;
    public static final int HOME_PAGE = 0;
    public static final int SHOWS_PAGE = 1;
    public static final int LATER_PAGE = 2;
    public static final int SETTINGS_PAGE = 3;

    /**
     * Duration in ms for fade transitions, and for the delay before overlay panels are hidden when
     * the consent privacy link is tapped.
     */
    protected static final long FADE_DEFAULT_TIME = 300L;
    protected static final long MOVE_DEFAULT_TIME = 1000L;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. checkRate divides elapsed ms by it and truncates, so
     * 1.9 days counts as 1.
     */
    protected static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

    protected Toolbar tlbMain;

    protected LinearLayout navMenu;
    /**
     * Nav bar labels and icons, looked up by initNavBar and recoloured by tint to mark the current
     * tab.
     */
    protected TextView txtMenuHome, txtMenuShows, txtMenuLater, txtMenuSettings;
    protected ImageView imgMenuHome, imgMenuShows, imgMenuLater, imgMenuSettings;

    /**
     * Tab now shown; starts at NO_PAGE and is changed only by switchPage.
     */
    protected int currentPage = NO_PAGE;
    protected FragmentManager fragmentManager;
    /**
     * History of tab ids for the back key, kept apart from the fragment back stack. Only
     * switchPage calls with addToBackStack true push onto it, and repeats are allowed: home,
     * shows, home gives [0, 1, 0].
     */
    protected Stack<Integer> tabBackStack = new Stack<>();


    /**
     * Record whether the consent banner and the play-bar hint are meant to be up. Back navigation
     * and closeFragmentOnTop read them to show the panels again after the privacy page hid them.
     */
    protected boolean gdprDialogDisplayed = false;
    protected boolean firstRunDialogDisplayed = false;

    /**
     * Menu resource inflated by onCreateOptionsMenu; updateToolbar and updateToolbarParent set it,
     * and invalidateOptionsMenu applies the change.
     */
    protected int toolbarMenuResourceId = R.menu.main_menu;

    /**
     * Created by logout and dismissed in update when the logout feed answers, on both success and
     * error.
     */
    protected ProgressDialogFragment loadingDialog;

    /**
     * True while a consent web view is attached to the root. onKeyDown then consumes back, so it
     * neither pops fragments nor closes the activity.
     */
    protected boolean disableBack = false;

    /**
     * Used only to resolve deep-linked episodes: startFeed points it at one show, and update
     * passes its result to deepLinkHandleAudible.
     */
    protected AudiblesFeed audiblesFeed = new AudiblesFeed();

    /**
     * Builds the screen only when the application object exists and its framework is initialised;
     * otherwise only the layout is set and no tab is shown. Order matters here: the fragment
     * manager, toolbar and nav bar must exist before any page switch, and a station must be chosen
     * before autoplay and the now-playing feed use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("DEEP onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (app != null && app.frameworkInitialised) {
            try {
                setTitle(" ");

                fragmentManager = getSupportFragmentManager();

                initToolbar();
                initNavBar();

                Log.d("DEEP DeepLinkManager.getInstance().hasLink(): " + DeepLinkManager.getInstance().hasLink());

                // A pending deep link takes priority and chooses the page itself. Otherwise
                // playback state is restored and the home tab is shown.
                if (DeepLinkManager.getInstance().hasLink()) {
                    handleDeepLink(DeepLinkManager.getInstance().getDeepLink());
                } else {
                    android.util.Log.d("IMD", "app.isPlaying(): " + app.isPlaying() + ", app.isOnDemandPlaying(): " + app.isOnDemandPlaying());
                    // stream is not currently playing
                    if (!app.isPlaying() && !app.isOnDemandPlaying()) {
                        // A station is restored only when nothing is playing. Fallback order: the
                        // last played station id, then this app id's configured default, then the
                        // first station. Aggregator apps skip both fallbacks, so currentStation
                        // can stay null.
                        listenApp.currentStation = listenApp.initFeed.getStation(listenApp.settings.getString("lastPlayedStationId"));
                        if (listenApp.currentStation == null && !listenApp.isAggregator()) {
                            listenApp.currentStation = listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation"));
                            if (listenApp.currentStation == null) {
                                listenApp.currentStation = listenApp.initFeed.getStation(0);
                            }
                        }
                        // handleAutoplay reads currentStation, so it must follow the selection
                        // above; it skips the station when it is null.
                        handleAutoplay();

                        // start now playing stopped updates
                        listenApp.startNowPlayingStoppedFeed(APIManager.getNowPlayingUrl(listenApp.currentStation));
                    }

                    // Pushes HOME_PAGE as the first tabBackStack entry. Back navigation never pops
                    // the last entry; it finishes instead.
                    switchPage(HOME_PAGE, true);
                }

                // Two-launch sequence: the first run stores displayPlayBarInfo below, so the
                // play-bar hint appears on the next launch that has a station. Deleting the key
                // then limits it to that one showing.
                if (listenApp.currentStation != null && app.settings.contains("displayPlayBarInfo")) {
                    showPlaybarInfoPanel();

                    app.settings.delete("displayPlayBarInfo");
                    app.settings.save();
                }

                // Consent is checked on every launch. The rate prompt is skipped on the very first
                // run, when firstRun is still absent and gets stored here.
                if (!app.settings.contains("firstRun")) {
                    checkGdprConsent();

                    app.settings.set("firstRun", true);
                    app.settings.set("displayPlayBarInfo", true);
                    app.settings.save();
                } else {
                    checkGdprConsent();
                    checkRate();
                }

                // A swipe up on the now-playing bar opens the now-playing screen, just like
                // tapping it. onPressDown passes the raw event back to the button so its own touch
                // handling still runs; a single tap is only logged here.
                View btnNowPlaying = findViewById(R.id.btnNowPlaying);
                if (btnNowPlaying != null) {
                    btnNowPlaying.setOnTouchListener(new OnSwipeTouchListener(MainActivity.this) {

                        @Override
                        public void onPressDown(MotionEvent e) {
                            Log.d("SWI onPressDown()");

                            btnNowPlaying.onTouchEvent(e);
                        }

                        @Override
                        public void onSingleTap() {
                            Log.d("SWI onSingleTap()");
                        }

                        @Override
                        public void onSwipeUp() {
                            Log.d("SWI onSwipeUp()");

                            onNowPlayingButtonListener(null);
                        }

                    });
                }

                // Accessibility label for the play bar, taken from the language strings.
                findViewById(R.id.btnNowPlaying).setContentDescription(listenApp.getLanguageString("access_playbar_button"));

            } catch (Exception e) {
                Log.e("Exception: " + e.getMessage());
                e.printStackTrace();
                app.frameworkInitialised = false;
                finish();
            }

            loadHiddenWebView();

            // Broadcasts the ACTION_CLEAR_ACTIVITY_STACK action to any receivers registered for
            // it.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
            sendBroadcast(broadcastIntent);

            mainActivityInstance = this;

            // Registers for cast teardown, which resets the current tab; onDestroy removes the
            // listener again.
            ChromecastMonitor.getInstance().setListener(this);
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

    /**
     * Detaches this activity from every feed it observes, so no callback reaches a destroyed
     * activity. It then decides whether the app stays initialised and whether it should exit.
     */
    @Override
    public void onDestroy() {
        Log.d("LOG onDestroy()");

        if (listenApp != null) {
            listenApp.showsFeed.stopFeed();

            audiblesFeed.deleteObserver(this);
            audiblesFeed.stopFeed();

            listenApp.logoutFeed.deleteObserver(thisActivity);
            listenApp.initFeed.deleteObserver(thisActivity);

            mainActivityInstance = null;

            ChromecastMonitor.getInstance().setListener(null);

            // The framework stays initialised if asked to, or while audio continues: a live
            // stream, or on-demand audio that is playing and not paused. Example: on-demand paused
            // and keepAppInitialised false makes the whole test true, so the flag is cleared.
            if (!listenApp.keepAppInitialised && !listenApp.isPlaying() && (!listenApp.isOnDemandPlaying() || listenApp.isOnDemandPaused())) {
                listenApp.frameworkInitialised = false;
            }
        }

        // Runs whether or not listenApp was set, and before super.onDestroy.
        handlePotentialAppExit();

        super.onDestroy();
    }

    /**
     * Exits the whole app only if nothing asked to keep it, this activity is the task root and the
     * app reports itself initialised. keepAppInitialised is reset every time, so the true set just
     * before finish in onKeyDown or update covers only this one destroy.
     */
    protected void handlePotentialAppExit() {
        Log.d("LOG handlePotentialAppExit()");

        if (!ListenMainApplication.getInstance().keepAppInitialised && isTaskRoot() && ListenMainApplication.getInstance().isAppInitialised()) {
            Log.d("LOG exit()");

            ListenMainApplication.getInstance().exit();
        }

        ListenMainApplication.getInstance().keepAppInitialised = false;
    }

    /**
     * Handles results from the login screen (request code 1234, started by the LOGIN deep link in
     * handleDeepLink) and the now-playing screen (1238, started by onNowPlayingButtonListener).
     * Consent is rechecked first after any result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d("LOG onActivityResult(" + requestCode + ", " + resultCode + ")");

        if (listenApp != null) {
            checkGdprConsent();
        }

        if (requestCode == 1234) {
            // After a successful login, a station saved before login wins over a saved redirect
            // URL. Each is cleared once used, so a later result does not repeat it. Nothing
            // happens if the user is still logged out.
            if (listenApp.isUserLoggedIn()) {
                if (listenApp.postLoginStation != null) {
                    changeStation(listenApp.postLoginStation, false);

                    listenApp.postLoginStation = null;
                } else {
                    Log.d("AUTH requestCode == LOGIN_ACTIVITY_ID");

                    String loginRedirectUrl = listenApp.getLoginRedirectUrl();

                    if (loginRedirectUrl != null) {
                        BrowserFragment browserFragment = BrowserFragment.newInstance();
                        browserFragment.setUrl(loginRedirectUrl);
                        browserFragment.setTitle("");
                        addFragmentOnTopWithFade(browserFragment, true);

                        listenApp.setLoginRedirectUrl(null);
                    }
                }
            }
        } else if (requestCode == 1238) {
            Log.d("MOR requestCode == NOW_PLAYING_ACTIVITY_ID");

            // NowPlayingActivity may return a page id and an optional show name. The first read
            // uses NO_PAGE as a marker for an absent page. Once a page is known to be present, the
            // SHOWS_PAGE default in the second read cannot apply.
            if (intent != null && intent.getIntExtra("page", NO_PAGE) != NO_PAGE) {
                final int page = intent.getIntExtra("page", SHOWS_PAGE);
                final String showName = intent.getStringExtra("show");

                // The navigation is queued on the UI thread from a new thread, so it runs after
                // this callback returns rather than inside it.
                new Thread(new Runnable() {
                    public void run() {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // With no show name the tab is switched. Otherwise the named show
                                // opens on top without its page animation, and an unknown name
                                // does nothing.
                                if (showName == null) {
                                    switchPage(page, true);
                                } else {
                                    ShowItem showItem = listenApp.showsFeed.getShowItemByName(showName);

                                    if (showItem != null) {
                                        // Pops at most one entry above the tab root, so the show
                                        // page replaces a single open detail page instead of
                                        // stacking on it.
                                        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                                            getSupportFragmentManager().popBackStackImmediate();
                                        }

                                        AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                                        audiblesFragment.setShow(showItem);
                                        audiblesFragment.setAnimEnabled(false);

                                        addFragmentOnTopWithFade(audiblesFragment, false);
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Handles deep links that arrive while the activity already exists. The work is posted to a
     * Handler, so it runs after onNewIntent returns. A link already held by DeepLinkManager wins.
     * Otherwise a notification's url extra, or app_url when url is missing, is parsed, stored in
     * DeepLinkManager and routed the same way.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        Log.d("DEEP onNewIntent()");

        super.onNewIntent(intent);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = intent.getExtras();

                if (DeepLinkManager.getInstance().hasLink()) {
                    handleDeepLink(DeepLinkManager.getInstance().getDeepLink());
                } else if (bundle != null) {
                    Log.d("DEEP extras: " + bundle.toString());

                    if (intent.hasExtra("url") || intent.hasExtra("app_url")) {
                        Log.d("DEEP Starting from intent (Notification)");

                        String url = intent.getStringExtra("url");

                        if (url == null) {
                            url = intent.getStringExtra("app_url");
                        }

                        Log.d("DEEP url: " + url);

                        DeepLinkManager.getInstance().setLink(Uri.parse(url));

                        handleDeepLink(DeepLinkManager.getInstance().getDeepLink());
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("onKeyDown()");

        // Back key order: consumed while a consent view blocks it; otherwise pop one detail
        // fragment; otherwise go to the previous tab; otherwise finish. Example: visiting home
        // then shows gives tabBackStack [0, 1]. Back pops it to [0] and shows home; the next back
        // finds one entry and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (disableBack) {
                return true;
            } else {
                // Restored before popping, because pages opened with hideNavMenu true hid it.
                navMenu.setVisibility(View.VISIBLE);

                // Lets an open show page set up its exit transition before any pop.
                if (AudiblesFragment.getInstance() != null) {
                    AudiblesFragment.getInstance().prepareExitTransition();
                }

                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getSupportFragmentManager().popBackStackImmediate();

                    // Panels hidden by the privacy link come back once that page is popped.
                    if (firstRunDialogDisplayed) {
                        findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);
                    }

                    if (gdprDialogDisplayed) {
                        findViewById(R.id.lytGdprConsent).setVisibility(View.VISIBLE);
                    }

                    // Restyles the toolbar for the new top fragment, or restores the tab look when
                    // only the tab root is left.
                    updateToolbarParent(getSupportFragmentManager().getBackStackEntryCount());
                } else {
                    if (tabBackStack.size() > 1) {
                        tabBackStack.pop();
                        // false keeps the previous tab from being pushed again, so repeated backs
                        // walk down the history.
                        switchPage(tabBackStack.peek(), false);

                        if (firstRunDialogDisplayed) {
                            findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);
                        }

                        if (gdprDialogDisplayed) {
                            findViewById(R.id.lytGdprConsent).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Keeps the app initialised, so handlePotentialAppExit does not exit it
                        // while this activity finishes from the last tab.
                        ListenMainApplication.getInstance().keepAppInitialised = true;

                        MainActivity.this.finish();
                    }
                }

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Nav bar click handlers. Tapping the tab already shown resets that tab instead of reloading
     * it (see switchPage).
     */
    public void onHomeButtonListener(View v) {
        switchPage(HOME_PAGE, true);
    }

    public void onShowsButtonListener(View v) {
        switchPage(SHOWS_PAGE, true);
    }

    public void onLaterButtonListener(View v) {
        switchPage(LATER_PAGE, true);
    }

    public void onSettingsButtonListener(View v) {
        switchPage(SETTINGS_PAGE, true);
    }

    /**
     * Opens now playing with request code 1238, which onActivityResult reads back. While the
     * play-bar hint is up, the first tap or swipe only dismisses the hint. v is null when the call
     * comes from a swipe.
     */
    public void onNowPlayingButtonListener(View v) {
        Log.d("SWI onNowPlayingButtonListener()");

        if (findViewById(R.id.lytPlayBarInfo).getVisibility() == View.VISIBLE) {
            onClosePlayBarInfoButtonListener(v);
        } else {
            startTransitionActivity(new Intent(MainActivity.this, NowPlayingActivity.class), 1238);
        }
    }

    /**
     * Hides the hint, clears its flag and stores firstRun. It then forces the cast introduction
     * check, whatever the firstRun state.
     */
    public void onClosePlayBarInfoButtonListener(View v) {
        findViewById(R.id.lytPlayBarInfo).setVisibility(View.GONE);
        firstRunDialogDisplayed = false;

        app.settings.set("firstRun", true);
        app.settings.save();

        checkCastIntro(true);
    }

    /**
     * Shows the cast button introduction when forced or once firstRun is stored, and only if
     * casting is enabled and the media route item exists in the toolbar and is visible.
     * setSingleTime asks the Cast framework to show this overlay just once. tlbMain must already
     * be set, so this must run after initToolbar.
     */
    protected void checkCastIntro(boolean force) {
        Log.d("CAST checkCastIntro()");

        if (force || app.settings.contains("firstRun")) {
            Log.d("CAST app.settings.contains(\"castIntroDisplayed\") == false");

            MenuItem mediaRouteMenuItem = tlbMain.getMenu().findItem(R.id.media_route_menu_item);
            if (chromecastEnabled && mediaRouteMenuItem != null && mediaRouteMenuItem.isVisible()) {
                Log.d("CAST chromecastEnabled && mediaRouteMenuItem != null && mediaRouteMenuItem.isVisible() == true");

                new IntroductoryOverlay.Builder(MainActivity.this, mediaRouteMenuItem)
                        .setTitleText(listenApp.getLanguageString("main_cast_intro_info"))
                        .setOverlayColor(R.color.cast_intro_overlay)
                        .setSingleTime()
                        .build()
                        .show();
            }
        }
    }

    /**
     * Shows the play-bar hint with localised texts and starts the arrow's frame animation. The
     * arrow image's drawable must be an AnimationDrawable or the cast throws. setVisible(true,
     * true) restarts the animation from its first frame.
     */
    protected void showPlaybarInfoPanel() {
        findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);

        TextView txtPlayBarInfoTitle = (TextView) findViewById(R.id.txtPlayBarInfoTitle);
        txtPlayBarInfoTitle.setText(listenApp.getLanguageString("first_run_title"));

        TextView txtPlayBarInfoMessage = (TextView) findViewById(R.id.txtPlayBarInfoMessage);
        txtPlayBarInfoMessage.setText(listenApp.getLanguageString("first_run_message"));

        ImageView imgDownArrow = (ImageView) findViewById(R.id.imgDownArrow);
        AnimationDrawable frameAnimation = (AnimationDrawable) imgDownArrow.getDrawable();
        frameAnimation.setVisible(true, true);
        Log.d("FRA frameAnimation.start()");
        frameAnimation.start();

        Button btnOkGotIt = (Button) findViewById(R.id.btnOkGotIt);
        btnOkGotIt.setText(listenApp.getLanguageString("first_run_ok_got_it"));
        btnOkGotIt.setContentDescription(listenApp.getLanguageString("first_run_ok_got_it"));

        firstRunDialogDisplayed = true;
    }

    /**
     * Two consent paths. When SourcepointManager is enabled, its consent library runs with this
     * activity as handler and attaches its own view through showSourcepointView. Otherwise the
     * built-in banner is shown if the app says a consent message is needed, and set GONE if not.
     */
    public void checkGdprConsent() {
        android.util.Log.d("Sourcepoint", "checkGdprConsent()");

        if (SourcepointManager.getInstance().isEnabled()) {
            SourcepointManager.getInstance().buildGDPRConsentLib(this, true).run();
        } else {
            final LinearLayout lytGdprConsent = (LinearLayout) findViewById(R.id.lytGdprConsent);

            if (listenApp.displayGdprConsentMessage()) {
                TextView txtGdprConsent = (TextView) lytGdprConsent.findViewById(R.id.txtGdprConsent);
                txtGdprConsent.setText(Html.fromHtml(listenApp.getLanguageString("gdpr_consent_info")));
                // Tapping the text opens the privacy page. Panels that are up are hidden after
                // FADE_DEFAULT_TIME, but their flags stay true, so back or closeFragmentOnTop
                // shows them again.
                txtGdprConsent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (firstRunDialogDisplayed || gdprDialogDisplayed) {
                            navMenu.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (firstRunDialogDisplayed) {
                                        findViewById(R.id.lytPlayBarInfo).setVisibility(View.GONE);
                                    }

                                    if (gdprDialogDisplayed) {
                                        findViewById(R.id.lytGdprConsent).setVisibility(View.GONE);
                                    }
                                }
                            }, FADE_DEFAULT_TIME);
                        }

                        BrowserFragment browserFragment = BrowserFragment.newInstance();
                        browserFragment.setUrl(MainActivity.this.listenApp.getPrivacyUrl());
                        browserFragment.setTitle(listenApp.getLanguageString("settings_account_privacy"));

                        addFragmentOnTop(browserFragment, true);
                    }
                });

                Button btnGdprConsentDismiss = (Button) findViewById(R.id.btnGdprConsentDismiss);
                btnGdprConsentDismiss.setText(listenApp.getLanguageString("gdpr_consent_dismiss"));
                btnGdprConsentDismiss.setContentDescription(listenApp.getLanguageString("gdpr_consent_dismiss"));
                // Dismissing clears the flag, slides the banner away and records consent. It then
                // forces the cast intro and initialises SerendipityManager.
                btnGdprConsentDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gdprDialogDisplayed = false;

                        hideGdprConsent(lytGdprConsent);

                        app.settings.set("gdprConsent", true);
                        app.settings.save();

                        checkCastIntro(true);

                        SerendipityManager.getInstance().initialise(true);

                    }
                });

                // The flag is set at once, but the slide is posted to the view's queue, so
                // showGdprConsent reads the banner height later rather than during this call.
                gdprDialogDisplayed = true;

                lytGdprConsent.post(new Runnable() {
                    public void run() {
                        showGdprConsent(lytGdprConsent);
                    }
                });
            } else {
                lytGdprConsent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attaches the consent web view full screen over the root layout. A view that already has a
     * parent is not added again; the call only logs. Back is blocked while the view is shown, and
     * a consent message stops both on-demand and live playback.
     */
    @Override
    public void showSourcepointView(View sourcepointWebView, boolean isMessage) {
        android.util.Log.d("Sourcepoint", "showSourcepointView()");

        if (sourcepointWebView.getParent() == null) {
            android.util.Log.d("Sourcepoint", "view.getParent() == null");

            // New params are created, then set to MATCH_PARENT on both sides so the view fills the
            // root.
            sourcepointWebView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            sourcepointWebView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            sourcepointWebView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            sourcepointWebView.bringToFront();
            sourcepointWebView.requestLayout();

            ((ViewGroup) findViewById(R.id.root)).addView(sourcepointWebView);

            disableBack = true;

            if (isMessage) {
                listenApp.stopOnDemand();
                listenApp.stopStreaming();
            }
        } else {
            android.util.Log.e("Sourcepoint", "view.getParent() != null");
        }
    }

    /**
     * Reverses showSourcepointView: it removes the view, initialises SerendipityManager and
     * re-enables back. After a consent message, handleAutoplay runs again to prepare or start the
     * playback that was stopped.
     */
    @Override
    public void removeSourcepointView(View sourcepointWebView, boolean isMessage) {
        android.util.Log.d("Sourcepoint", "removeSourcepointView()");

        if (sourcepointWebView.getParent() != null) {
            android.util.Log.d("Sourcepoint", "view.getParent() != null");

            ((ViewGroup) findViewById(R.id.root)).removeView(sourcepointWebView);

            SerendipityManager.getInstance().initialise(true);

            disableBack = false;

            if (isMessage) {
                handleAutoplay();
            }
        } else {
            android.util.Log.e("Sourcepoint", "view.getParent() == null");
        }
    }

    /**
     * Slides the banner up by its own height over 500 ms and sets it GONE only when the slide
     * ends. It is made VISIBLE first so the slide is drawn.
     */
    public void hideGdprConsent(final View lytGdprConsent) {
        lytGdprConsent.setVisibility(View.VISIBLE);

        // slide up out of view
        TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, 0, -lytGdprConsent.getHeight());
        slideAnimation.setDuration(500);

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                lytGdprConsent.setVisibility(View.GONE);
            }
        });

        lytGdprConsent.startAnimation(slideAnimation);
    }

    /**
     * Slides the banner down from one height above its place into place over 500 ms. fillAfter
     * holds the end position, and a timer of the same 500 ms then clears the animation and marks
     * the view VISIBLE.
     */
    public void showGdprConsent(final View lytGdprConsent) {
        Log.d("GDPR showGdprConsent()");

        // slide down from the top
        TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, -lytGdprConsent.getHeight(), 0);
        slideAnimation.setDuration(500);
        slideAnimation.setFillAfter(true);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.d("GDPR onAnimationEnd()");

                lytGdprConsent.clearAnimation();

                lytGdprConsent.setVisibility(View.VISIBLE);
            }
        }, 500);

        lytGdprConsent.startAnimation(slideAnimation);
    }

    /**
     * Colours the toolbar with the app colour, makes it the action bar and loads the header logo
     * with a cross-fade.
     */
    protected void initToolbar() {
        tlbMain = (Toolbar) findViewById(R.id.tlbMain);
        tlbMain.setBackgroundColor(listenApp.getAppColor());

        setSupportActionBar(tlbMain);

        ImageView imgToolbar = (ImageView) findViewById(R.id.imgToolbar);

        GlideApp.with(MainActivity.this)
                .load(listenApp.getHeaderLogoUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imgToolbar);
    }

    /**
     * Picks the toolbar style from a back-stack count. Above 1 means a detail fragment is on top,
     * so the style follows that fragment's class. At 1 or 0 the tab look returns: logo, main menu,
     * no up arrow and no title. switchPage passes 1 to force the tab look.
     */
    protected void updateToolbarParent(int backstackCount) {
        if (backstackCount > 1) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);

            if (currentFragment != null) {
                updateToolbar(currentFragment);
            }
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            toolbarMenuResourceId = R.menu.main_menu;

            findViewById(R.id.imgToolbar).setVisibility(View.VISIBLE);

            TextView txtToolbar = (TextView) tlbMain.findViewById(R.id.txtToolbar);
            txtToolbar.setText(null);

            tlbMain.setBackgroundColor(listenApp.getAppColor());

            invalidateOptionsMenu();
        }
    }

    protected void updateToolbarChild(Fragment fragment) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        updateToolbar(fragment);
    }

    /**
     * Styles by exact class, so subclasses of the listed fragments get the defaults. Title text is
     * written only for brand pages; for other pages it keeps whatever was there, such as a title
     * set through updateToolbarText.
     */
    private void updateToolbar(Fragment fragment) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.imgToolbar).setVisibility(View.GONE);

        if (fragment.getClass().equals(BrowserFragment.class)) {
            toolbarMenuResourceId = R.menu.browser_menu;
        } else {
            toolbarMenuResourceId = R.menu.main_menu;
        }

        if (fragment.getClass().equals(MoreStationsFragment.class) || fragment.getClass().equals(AllStationsFragment.class) || fragment.getClass().equals(BrandMoreStationsFragment.class)) {
            tlbMain.setBackgroundColor(getResources().getColor(R.color.more_stations_toolbar));
        } else {
            tlbMain.setBackgroundColor(listenApp.getAppColor());
        }

        if (fragment.getClass().equals(BrandShowsFragment.class)) {
            TextView txtToolbar = (TextView) tlbMain.findViewById(R.id.txtToolbar);
            // Example: the brand name, one space, then the localised shows label.
            txtToolbar.setText(listenApp.getCurrentBrandName() + " " + listenApp.getLanguageString("home_shows_button"));
        } else if (fragment.getClass().equals(BrandFragment.class)) {
            TextView txtToolbar = (TextView) tlbMain.findViewById(R.id.txtToolbar);
            txtToolbar.setText(listenApp.getCurrentBrandName());
        }

        invalidateOptionsMenu();
    }

    public void updateToolbarText(String text) {
        TextView txtToolbar = (TextView) findViewById(R.id.txtToolbar);
        txtToolbar.setText(text);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu toolbarMenu) {
        return super.onPrepareOptionsMenu(toolbarMenu);
    }

    /**
     * Rebuilt each time the options menu is invalidated. The menu is cleared first so items from
     * the previous resource do not remain. The cast button is then added, and the cast intro check
     * runs without force.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu toolbarMenu) {
        Log.d("CC onCreateOptionsMenu()");

        toolbarMenu.clear();

        getMenuInflater().inflate(toolbarMenuResourceId, toolbarMenu);

        initCastButton(toolbarMenu);

        checkCastIntro(false);

        return true;
    }

    /**
     * The up arrow closes the top fragment. The open-external item hands the current web page URL
     * to another app. Any exception, such as there being no app to open it, is ignored, and the
     * click still counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                closeFragmentOnTop();
                return true;
            case R.id.menOpenExternal:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BrowserFragment.getCurrentWebsiteURL())));
                } catch (Exception e) {
                }

                return true;
        }
    }

    /**
     * Fills the nav labels and accessibility descriptions from language strings. When the shows
     * feed has no shows, the shows and my-list tabs are hidden and the weight sum drops to 2, so
     * the two remaining tabs share the bar.
     */
    protected void initNavBar() {
        navMenu = (LinearLayout) findViewById(R.id.navMenu);

        txtMenuHome = (TextView) navMenu.findViewById(R.id.txtMenuHome);
        txtMenuHome.setText(listenApp.getLanguageString("main_navbar_home"));
        txtMenuHome.setContentDescription(listenApp.getLanguageString("access_home_tab", "access_suffix_tab"));

        txtMenuShows = (TextView) navMenu.findViewById(R.id.txtMenuShows);
        txtMenuShows.setText(listenApp.getLanguageString("main_navbar_shows"));
        txtMenuShows.setContentDescription(listenApp.getLanguageString("access_shows_tab", "access_suffix_tab"));

        txtMenuLater = (TextView) navMenu.findViewById(R.id.txtMenuLater);
        txtMenuLater.setText(listenApp.getLanguageString("main_navbar_my_list"));
        txtMenuLater.setContentDescription(listenApp.getLanguageString("access_my_list_tab", "access_suffix_tab"));

        txtMenuSettings = (TextView) navMenu.findViewById(R.id.txtMenuSettings);
        txtMenuSettings.setText(listenApp.getLanguageString("main_navbar_settings"));
        txtMenuSettings.setContentDescription(listenApp.getLanguageString("access_settings_tab", "access_suffix_tab"));

        imgMenuHome = (ImageView) navMenu.findViewById(R.id.imgMenuHome);
        imgMenuShows = (ImageView) navMenu.findViewById(R.id.imgMenuShows);
        imgMenuLater = (ImageView) navMenu.findViewById(R.id.imgMenuLater);
        imgMenuSettings = (ImageView) navMenu.findViewById(R.id.imgMenuSettings);

        if (!listenApp.showsFeed.hasShows()) {
            navMenu.findViewById(R.id.lytMenuLater).setVisibility(View.GONE);
            navMenu.findViewById(R.id.lytMenuShows).setVisibility(View.GONE);

            navMenu.setWeightSum(2);
        }
    }

    /**
     * On a tab change it records direction and history, retints, installs the tab's root fragment
     * and sends analytics plus an accessibility announcement. Choosing the tab already shown calls
     * resetCurrentTab instead. Any id other than 0 to 2, NO_PAGE included, loads settings. In
     * every case the toolbar is reset to the tab look.
     */
    public void switchPage(int pageId, boolean addToBackStack) {
        if (currentPage != pageId) {
            boolean animLeft = false;

            // Example: from SETTINGS_PAGE (3) to HOME_PAGE (0), 3 > 0, so the new page slides in
            // from the left.
            if (currentPage > pageId) {
                animLeft = true;
            }

            // Updated before tint, which reads currentPage.
            currentPage = pageId;

            if (addToBackStack) {
                tabBackStack.add(currentPage);
            }

            // tint the appropriate nav item
            tint();

            // load the appropriate page
            if (pageId == HOME_PAGE) {
                setFragmentRoot(HomeFragment.newInstance(), pageId, animLeft);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "home", 0);
                AnalyticsManager.getInstance().sendPageView("/home/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_home_page"));
            } else if (pageId == SHOWS_PAGE) {
                setFragmentRoot(ShowsFragment.newInstance(), pageId, animLeft);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "shows", 0);
                AnalyticsManager.getInstance().sendPageView("/shows/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_shows_page"));
            } else if (pageId == LATER_PAGE) {
                setFragmentRoot(MyListFragment.newInstance(), pageId, animLeft);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "later", 0);
                AnalyticsManager.getInstance().sendPageView("/queue/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_my_list_page"));
            } else {
                setFragmentRoot(SettingsFragment.newInstance(), pageId, animLeft);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "settings", 0);
                AnalyticsManager.getInstance().sendPageView("/settings/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_settings_page"));
            }
        } else {
            resetCurrentTab();
        }

        updateToolbarParent(1);
    }

    /**
     * Pops every detail fragment down to the tab root. If none is stacked, it scrolls the tab to
     * its top instead.
     */
    private void resetCurrentTab(){
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        } else {
            scrollToTop(currentPage);
        }
    }

    /**
     * Shows a progress dialog, starts the logout and init feeds together and removes the stored
     * user id. update finishes the flow when the feeds answer.
     */
    public void logout() {
        Log.d("logout()");

        loadingDialog = new ProgressDialogFragment();
        loadingDialog.init(listenApp.getLanguageString("settings_logging_out"));
        loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

        startFeeds(APIManager.getLogoutUrl(listenApp.getUserId_2()), APIManager.getInitUrl(app.currentLocation, "-1"));

        listenApp.settings.delete("userIdv9");
        listenApp.settings.save();
    }

    /**
     * Each feed is stopped before it is reconfigured; then this activity is added as observer and
     * the feed is started. update stops each feed and drops its observers on its first answer. The
     * init feed's post data is cleared before reuse.
     */
    protected void startFeeds(String logoutUrl, String initUrl) {
        listenApp.logoutFeed.stopFeed();
        listenApp.logoutFeed.addObserver(thisActivity);
        listenApp.logoutFeed.setUpdateInterval(-1);
        listenApp.logoutFeed.setMaxLoadErrors(0);
        listenApp.logoutFeed.setUrl(logoutUrl);
        listenApp.logoutFeed.startFeed();

        listenApp.initFeed.stopFeed();
        listenApp.initFeed.addObserver(thisActivity);
        listenApp.initFeed.setUpdateInterval(-1);
        listenApp.initFeed.setMaxLoadErrors(1);
        listenApp.initFeed.clearPostData();
        listenApp.initFeed.setUrl(initUrl);
        listenApp.initFeed.startFeed();
    }

    /**
     * Feed callback; UI work is wrapped in runOnUiThread. It returns at once if the application
     * objects are gone. Whichever feed answered, the settings page's account buttons are
     * refreshed, and the base class update runs last.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (app == null || listenApp == null) {
            return;
        }

        if (observable == listenApp.logoutFeed) {
            android.util.Log.d("Sourcepoint", "observable == listenApp.logoutFeed");

            // deleteObservers removes every observer of this shared feed, not only this activity.
            listenApp.logoutFeed.stopFeed();
            listenApp.logoutFeed.deleteObservers();

            // An error shows the feed's message and dismisses the dialog. If neither error nor
            // loggedOut is set, nothing else happens here.
            if (listenApp.logoutFeed.error) {
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(thisActivity, listenApp.logoutFeed.popupMessage, Toast.LENGTH_SHORT).show();

                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                });
            } else if (listenApp.logoutFeed.loggedOut) {
                Log.d("LOG Logged out");

                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(null);

                        checkGdprConsent();

                        // Mandatory login: playback stops, both feeds are released and the
                        // activity finishes into LoginActivity. keepAppInitialised is set so that
                        // this destroy does not exit the app.
                        if (listenApp.initFeed.settingsItem.appLoginType == SettingsItem.AppLoginType.ENABLED) {
                            Log.d("LOG App login enabled (not optional");

                            listenApp.initFeed.stopFeed();
                            listenApp.initFeed.deleteObserver(thisActivity);

                            listenApp.logoutFeed.stopFeed();
                            listenApp.logoutFeed.deleteObserver(thisActivity);

                            if (app.isOnDemandPlaying()) {
                                app.stopOnDemand();
                            }

                            if (app.isPlaying()) {
                                app.stopStreaming();
                            }

                            listenApp.keepAppInitialised = true;
                            MainActivity.this.finish();

                            Intent intent = new Intent(thisActivity, LoginActivity.class);
                            MainActivity.this.startActivity(intent);
                        } else if (listenApp.currentStation != null && listenApp.currentStation.getAttribute("loginRequired") != null && listenApp.currentStation.getAttribute("loginRequired").equalsIgnoreCase("yes")) {
                            // Login is optional but the current station needs it. Playback stops,
                            // and the first station whose loginRequired is missing, no or optional
                            // (any case) is selected. If none matches, the station is not changed.
                            listenApp.initFeed.stopFeed();
                            listenApp.initFeed.deleteObserver(thisActivity);

                            listenApp.logoutFeed.stopFeed();
                            listenApp.logoutFeed.deleteObserver(thisActivity);

                            if (app.isOnDemandPlaying()) {
                                app.stopOnDemand();
                            }

                            if (app.isPlaying()) {
                                app.stopStreaming();
                            }

                            for (StationItem item : listenApp.initFeed.getStations()) {
                                if (item.getAttribute("loginRequired") == null || item.getAttribute("loginRequired").equalsIgnoreCase("no") || item.getAttribute("loginRequired").equalsIgnoreCase("optional")) {
                                    changeStation(item, false);
                                    break;
                                }
                            }
                        }
                    }
                });
            }
        } else if (observable == listenApp.initFeed) {
            android.util.Log.d("Sourcepoint", "observable == listenApp.initFeed");

            listenApp.initFeed.stopFeed();
            listenApp.initFeed.deleteObservers();

            app.setUserAgent(APIManager.getAppId());

            boolean hq = listenApp.isHq();
            Log.d("HQ/LQ: HQ: " + hq);

            // The init feed returns fresh station objects, so the current one is swapped for the
            // one with the same id. If that id is gone, the old object is kept.
            StationItem refreshedStation = listenApp.currentStation != null ? listenApp.initFeed.getStation(listenApp.currentStation.getId()) : null;
            if (refreshedStation != null) {
                listenApp.currentStation = refreshedStation;
            }

            // The stream is re-initialised with the current quality choice. A playing stream is
            // stopped first and started again afterwards, while a stopped one is only prepared.
            if (listenApp.currentStation != null && app.isPlaying()) {
                stopStreaming();

                app.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), hq, true);

                startStreaming();
            } else if (listenApp.currentStation != null) {
                app.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), hq, true);
            }
        } else if (observable == audiblesFeed) {
            Log.d("observable == audiblesFeed");

            // One answer per request: the observer is removed before handling, so a later refresh
            // of this feed does not handle the same link again.
            audiblesFeed.deleteObserver(this);

            deepLinkHandleAudible();
        }

        final SettingsFragment settingsFragment = SettingsFragment.getInstance();
        if (settingsFragment != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    settingsFragment.updateAccountButtons();
                }
            });
        }

        super.update(observable, data);
    }

    /**
     * Marks the current tab in the app colour and the other three in grey_555. Any currentPage
     * other than 0 to 2, NO_PAGE included, highlights settings. The nav bar is set up on demand if
     * tint runs before initNavBar.
     */
    @Override
    protected void tint() {
        super.tint();

        if (navMenu == null) {
            initNavBar();
        }

        if (currentPage == HOME_PAGE) {
            imgMenuHome.setColorFilter(listenApp.getAppColor());
            txtMenuHome.setTextColor(listenApp.getAppColor());

            imgMenuShows.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuShows.setTextColor(getResources().getColor(R.color.grey_555));

            imgMenuLater.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuLater.setTextColor(getResources().getColor(R.color.grey_555));

            imgMenuSettings.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuSettings.setTextColor(getResources().getColor(R.color.grey_555));
        } else if (currentPage == SHOWS_PAGE) {
            imgMenuShows.setColorFilter(listenApp.getAppColor());
            txtMenuShows.setTextColor(listenApp.getAppColor());

            imgMenuHome.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuHome.setTextColor(getResources().getColor(R.color.grey_555));

            imgMenuLater.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuLater.setTextColor(getResources().getColor(R.color.grey_555));

            imgMenuSettings.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuSettings.setTextColor(getResources().getColor(R.color.grey_555));
        } else if (currentPage == LATER_PAGE) {
            imgMenuLater.setColorFilter(listenApp.getAppColor());
            txtMenuLater.setTextColor(listenApp.getAppColor());

            imgMenuShows.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuShows.setTextColor(getResources().getColor(R.color.grey_555));

            imgMenuHome.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuHome.setTextColor(getResources().getColor(R.color.grey_555));

            imgMenuSettings.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuSettings.setTextColor(getResources().getColor(R.color.grey_555));
        } else {
            imgMenuSettings.setColorFilter(listenApp.getAppColor());
            txtMenuSettings.setTextColor(listenApp.getAppColor());

            imgMenuShows.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuShows.setTextColor(getResources().getColor(R.color.grey_555));

            imgMenuLater.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuLater.setTextColor(getResources().getColor(R.color.grey_555));

            imgMenuHome.setColorFilter(getResources().getColor(R.color.grey_555));
            txtMenuHome.setTextColor(getResources().getColor(R.color.grey_555));
        }
    }

    /**
     * Rate prompt logic, skipped for good once rateDisable is stored. Before the first Later
     * choice it waits for a use count; after one it waits for days. Example with usesUntilPrompt
     * 5: the stored count is compared before it is raised, so checks with counts 0 to 4 pass
     * silently and the check with count 5 shows the dialog.
     */
    protected void checkRate() {
        Log.d("RATE checkRate()");

        if (!app.settings.contains("rateDisable")) {
            try {
                long currentTime = System.currentTimeMillis();

                long lastDisplayTime = app.settings.getLong("rateLastDisplayTime");
                int usesUntilPrompt = Integer.parseInt(listenApp.globalConfigFeed.getValue("all", "rateUsesUntilPrompt"));
                int daysBeforeReminding = Integer.parseInt(listenApp.globalConfigFeed.getValue("all", "rateDaysBeforeReminding"));

                // Whole days since the last Later choice, truncated. For example, 3.5 days gives
                // 3, which meets a daysBeforeReminding of 3.
                int daysSinceReminding = (int) ((currentTime - lastDisplayTime) / DAY_IN_MS);
                boolean testMode = Boolean.parseBoolean(listenApp.globalConfigFeed.getValue("all", "rateTestMode"));

                int rateUsesSinceLastDisplay = 0;
                if (app.settings.contains("rateUsesSinceLastDisplay")) {
                    rateUsesSinceLastDisplay = app.settings.getInt("rateUsesSinceLastDisplay");
                } else {
                    app.settings.set("rateUsesSinceLastDisplay", 0);
                }

                Log.d("RATE rateUsesSinceLastDisplay: " + rateUsesSinceLastDisplay);
                Log.d("RATE rateLastDisplayTime: " + lastDisplayTime);
                Log.d("RATE currentTime: " + currentTime);
                Log.d("RATE rateUsesUntilPrompt: " + usesUntilPrompt);
                Log.d("RATE rateDaysSinceReminding: " + daysSinceReminding);
                Log.d("RATE rateDaysBeforeReminding: " + daysBeforeReminding);
                Log.d("RATE rateTestMode: " + testMode);

                // Until onRateLaterClick stores rateLastDisplayTime, only the use count matters;
                // once it is stored, only the days count.
                if ((!app.settings.contains("rateLastDisplayTime") && rateUsesSinceLastDisplay >= usesUntilPrompt) || (app.settings.contains("rateLastDisplayTime") && daysSinceReminding >= daysBeforeReminding)) {
                    RateDialogFragment rateDialog = new RateDialogFragment();
                    rateDialog.setRateDialogListener(MainActivity.this);
                    rateDialog.setRateTitle(listenApp.initFeed.settingsItem.appRateMeTitle);
                    rateDialog.setRateMessage(listenApp.initFeed.settingsItem.appRateMeMessage);
                    rateDialog.setRateYes(listenApp.initFeed.settingsItem.appRateMeYes);
                    rateDialog.setRateNo(listenApp.initFeed.settingsItem.appRateMeNo);
                    rateDialog.setRateLater(listenApp.initFeed.settingsItem.appRateMeLater);
                    rateDialog.show(getSupportFragmentManager(), listenApp.initFeed.settingsItem.appRateMeTitle);
                }

                // The count rises on every check, including one that shows the dialog.
                app.settings.set("rateUsesSinceLastDisplay", ++rateUsesSinceLastDisplay);
                app.settings.save();
            } catch (Exception e) {
                Log.d("RATE Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the rating page through rateThisApp, then disables the prompt for good.
     */
    @Override
    public void onRateYesClick() {
        Log.d("RATE onRateYesClick()");

        onRateButtonListener(null);

        app.settings.set("rateDisable", true);
        app.settings.save();
    }

    @Override
    public void onRateNoClick() {
        Log.d("RATE onRateNoClick()");

        app.settings.set("rateDisable", true);
        app.settings.save();
    }

    /**
     * Restarts the count and stores the time, so later prompts follow the days rule.
     */
    @Override
    public void onRateLaterClick() {
        Log.d("RATE onRateLaterClick()");

        app.settings.set("rateUsesSinceLastDisplay", 0);
        app.settings.set("rateLastDisplayTime", System.currentTimeMillis());
        app.settings.save();
    }

    public void onRateButtonListener(View v) {
        listenApp.rateThisApp(thisActivity);
    }

    /**
     * Routes a parsed link to a tab, plus an optional page on top. Most cases clear the link once
     * routed. Episode links keep it for deepLinkHandleAudible, which clears it after the audibles
     * feed answers. Unknown actions do nothing and keep the link.
     */
    public void handleDeepLink(DeepLink deepLink) {
        Log.d("DEEP handleDeepLink()");
        Log.d("DEEP deepLink:" + deepLink.toString());

        switch (deepLink.action) {
            case PODCAST:
            case BOX_SET:
            case LISTEN_AGAIN:
                // No episode segment: open the shows tab, and also the show page unless segment1
                // just repeats the host.
                if (deepLink.segment2 == null) {
                    switchPage(SHOWS_PAGE, true);

                    if (!deepLink.segment1.equals(deepLink.getHost())) {
                        deepLinkShow(deepLink);
                    }

                    DeepLinkManager.getInstance().clearLink();
                } else {
                    // Episode link: on a cold start (no tab yet), home and the show page are
                    // opened first. The show's episodes are then loaded to find the episode.
                    if (currentPage == NO_PAGE) {
                        switchPage(HOME_PAGE, true);

                        deepLinkShow(deepLink);
                    }

                    deepLinkEpisode(deepLink);
                }
                break;
            case RADIO:
                switchPage(HOME_PAGE, true);

                // Same host check: a link naming no station opens the full station list instead of
                // playing.
                if (deepLink.segment1.equals(deepLink.getHost())) {
                    addFragmentOnTopWithFade(MoreStationsFragment.newInstance(), false);
                } else {
                    deepLinkPlayStation(deepLink.segment1);

                    DeepLinkManager.getInstance().clearLink();
                }
                break;
            case STATION_CODE:
                switchPage(HOME_PAGE, true);

                deepLinkPlayStation(deepLink.segment1);

                DeepLinkManager.getInstance().clearLink();

                break;
            case BRAND:
                switchPage(HOME_PAGE, true);

                String brandCode = deepLink.segment1;

                addFragmentOnTop(BrandFragment.newInstance(brandCode), false);

                // A second segment also opens that brand's shows, filtered by the ids of the
                // brand's stations.
                if (deepLink.segment2 != null) {
                    ArrayList<StationListItem> brandStations = listenApp.appStationsFeed.getStationsByBrand(brandCode);
                    ArrayList<Integer> stationIds = new ArrayList<>();
                    for (StationListItem brandStation : brandStations) {
                        stationIds.add(brandStation.stationId);
                    }

                    addFragmentOnTop(BrandShowsFragment.newInstance(brandCode, stationIds), false);
                }

                DeepLinkManager.getInstance().clearLink();

                break;
            case NONE:
                switchPage(HOME_PAGE, true);
                DeepLinkManager.getInstance().clearLink();
                break;
            case HOME:
                switchPage(HOME_PAGE, true);
                DeepLinkManager.getInstance().clearLink();
                break;
            case SHOWS:
                switchPage(SHOWS_PAGE, true);
                DeepLinkManager.getInstance().clearLink();
                break;
            case QUEUE:
                switchPage(LATER_PAGE, true);
                DeepLinkManager.getInstance().clearLink();
                break;
            case SETTINGS:
                switchPage(SETTINGS_PAGE, true);

                DeepLinkManager.getInstance().clearLink();
                break;
            case LOGIN:
                switchPage(HOME_PAGE, true);

                String redirectUrl = deepLink.getUrl();

                // startsWith("http") accepts both http and https addresses. A stored userIdv9
                // means the user is logged in, so the page opens directly. Otherwise the URL is
                // saved and login starts with request code 1234, and onActivityResult opens the
                // page after login.
                if (redirectUrl != null && redirectUrl.startsWith("http")) {
                    if (listenApp.settings.contains("userIdv9")) {       // user logged in.  go straight to the web page
                        Log.d("AUTH User logged in, so go straight to the web page");

                        BrowserFragment browserFragment = BrowserFragment.newInstance();
                        browserFragment.setUrl(redirectUrl);
                        browserFragment.setTitle("");
                        addFragmentOnTopWithFade(browserFragment, true);
                    } else {    // user not logged in.  log in first and then redirect to web page
                        Log.d("AUTH User not logged in, so log in first and then redirect to web page");

                        listenApp.setLoginRedirectUrl(redirectUrl);
                        Intent intent = new Intent(thisActivity, LoginActivity.class);
                        intent.putExtra("fromSettings", true);

                        startActivityForResult(intent, 1234);
                    }
                }

                DeepLinkManager.getInstance().clearLink();
                break;
            case WEB:
                switchPage(HOME_PAGE, true);

                String url = deepLink.getUrl();

                // Only http or https addresses open; anything else just leaves the home tab
                // showing.
                if (url != null && url.startsWith("http")) {
                    BrowserFragment browserFragment = BrowserFragment.newInstance();
                    browserFragment.setUrl(url);
                    browserFragment.setTitle("");
                    addFragmentOnTopWithFade(browserFragment, true);
                }
                DeepLinkManager.getInstance().clearLink();
                break;
            default:
                break;
        }
    }

    /**
     * Plays the station for the code. On aggregator apps the station's brand page also opens when
     * the code maps to a brand.
     */
    public void deepLinkPlayStation(String stationCode) {
        Log.d("DEEP deepLinkPlayStation(" + stationCode + ")");

        changeStation(listenApp.initFeed.getStation(stationCode), false);

        if (listenApp.isAggregator()) {
            String brandCode = listenApp.appStationsFeed.getStationBrandCodeByStationCode(stationCode);

            if (brandCode != null) {
                switchToBrand(brandCode);
            }
        }
    }

    /**
     * Finds the show for segment1 by trying, in order: the show key, then the box-set station with
     * that key and its show, then a show whose app URL matches. A found show opens without the
     * page animation; otherwise an error message is shown.
     */
    public void deepLinkShow(DeepLink deepLink) {
        Log.d("DEEP deepLinkShow(" + deepLink.toString() + ")");

        ShowItem showItem = null;

        Log.d("DEEP segment1: " + deepLink.segment1);
        showItem = listenApp.showsFeed.getShowItem(deepLink.segment1);

        if (showItem == null) {
            StationListItem station = listenApp.boxSetStationsFeed.getStationListItem(deepLink.segment1);
            Log.d("DEEP station: " + station);

            if (station != null) {
                showItem = listenApp.showsFeed.getShowItemByStationId(station.stationId);
            }

            if (showItem == null) {
                showItem = listenApp.showsFeed.getShowItemByAppUrl(deepLink.segment1);
            }
        }

        if (showItem != null) {
            Log.d("DEEP show: " + showItem.toString());

            AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
            audiblesFragment.setShow(showItem);
            audiblesFragment.setAnimEnabled(false);

            addFragmentOnTopWithFade(audiblesFragment, false);
        } else {
            displayMessage(listenApp.getLanguageString("show_search_error"));
        }
    }

    /**
     * Same three-step lookup as deepLinkShow, but a found show starts the audibles feed. Its
     * answer reaches update and then deepLinkHandleAudible.
     */
    public void deepLinkEpisode(DeepLink deepLink) {
        Log.d("DEEP deepLinkEpisode(" + deepLink.toString() + ")");

        ShowItem showItem = null;

        showItem = listenApp.showsFeed.getShowItem(deepLink.segment1);

        if (showItem == null) {
            StationListItem station = listenApp.boxSetStationsFeed.getStationListItem(deepLink.segment1);

            if (station != null) {
                showItem = listenApp.showsFeed.getShowItemByStationId(station.stationId);
            }

            if (showItem == null) {
                showItem = listenApp.showsFeed.getShowItemByAppUrl(deepLink.segment1);
            }
        }

        if (showItem != null) {
            startFeed(showItem);
        } else {
            displayMessage(listenApp.getLanguageString("show_search_error"));
        }
    }

    /**
     * Runs from update once the audibles feed has loaded. With play set, the episode starts now.
     * Otherwise it is added to the listen-later list, unless it has expired, in which case it is
     * skipped without a message.
     */
    public void deepLinkHandleAudible() {
        Log.d("DEEP deepLinkHandleAudible()");

        DeepLink deepLink = DeepLinkManager.getInstance().getDeepLink();

        Log.d("DEEP deepLink: " + deepLink.toString());

        // segment2 must be a decimal episode id. Anything else finds no episode, so the search
        // error is shown and the link is cleared.
        if (deepLink.segment2 != null) {
            final AudibleItem audibleItem = getAudibleByEpisodeSegment(deepLink.segment2);
            Log.d("DEEP audibleItem: " + audibleItem);

            if (audibleItem != null) {
                if (deepLink.play) { // Play
                    Log.d("DEEP play");

                    listenApp.playAudible(audibleItem);

                    // The analytics category is feed for links from the blocks feed, otherwise the
                    // episode's own category.
                    AnalyticsManager.getInstance().sendEvent(deepLink.isFromBlocksFeed() ? "feed" : audibleItem.getCategory(), "play", String.valueOf(audibleItem.getAnalyticsId()), 0);
                } else { // Add to Listen Later
                    Log.d("DEEP listenlater");

                    final AudibleOnDemandItem onDemandItem = audibleItem.toAudibleOnDemandItem();

                    Log.d("DEEP onDemandItem.isExpired(): " + onDemandItem.isExpired());

                    if (!onDemandItem.isExpired()) {
                        AnalyticsManager.getInstance().sendEvent(deepLink.isFromBlocksFeed() ? "feed" : onDemandItem.getCategory(), "later", onDemandItem.getAnalyticsId(), 0);

                        // The bookmark change and the snackbar run on the UI thread. An episode
                        // that is already bookmarked only shows the snackbar.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (ListeningManager.getInstance().containsBookmarkAudible(onDemandItem.id)) {
                                    Log.d("DEEP Already added");

                                    Snackbar.make(findViewById(R.id.root), listenApp.getLanguageString("later_already_added"), Snackbar.LENGTH_LONG).show();
                                } else {
                                    Log.d("DEEP addListenLater(" + onDemandItem.toString() + ")");

                                    ListeningManager.getInstance().addBookmarkAudible(onDemandItem);

                                    startLaterAddedAnim();
                                }
                            }
                        });
                    }
                }

                // Runs for both play and listen later once an episode is found.
                updateNowPlaying();
            } else {
                displayMessage(listenApp.getLanguageString("episode_search_error"));
            }
        }

        DeepLinkManager.getInstance().clearLink();
    }

    /**
     * Example: "123" looks up episode 123, while "12a" or a number beyond int range throws
     * NumberFormatException and gives null.
     */
    private AudibleItem getAudibleByEpisodeSegment(String segment) {
        try {
            return audiblesFeed.getAudibleByEpisodeId(Integer.parseInt(segment));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Configures and starts the audibles feed for one show. addObserver ignores an observer
     * already in the set, and update removes this activity after one answer, so each call leads to
     * one handling of the link.
     */
    protected void startFeed(ShowItem show) {
        Log.d("DEEP startFeed()");

        audiblesFeed.setShow(show);
        audiblesFeed.stopFeed();
        audiblesFeed.setUpdateInterval(-1);
        audiblesFeed.setMaxLoadErrors(0);
        audiblesFeed.setUrl(APIManager.getAudiblesUrl(show));
        Log.d("DEEP audiblesUrl: " + APIManager.getAudiblesUrl(show));
        audiblesFeed.addObserver(this);
        audiblesFeed.startFeed();
    }

    /**
     * Plays the listen-later badge animation over the nav bar; the callback hides the badge when
     * the animation completes. Nothing happens if the layout has no badge view.
     */
    public void startLaterAddedAnim() {
        Log.d("FRA startLaterAddedAnim()");

        final ImageView imgMenuLaterAdded = (ImageView) findViewById(R.id.imgMenuLaterAdded);
        if (imgMenuLaterAdded != null) {
            Log.d("FRA imgMenuLaterAdded != null");

            imgMenuLaterAdded.setVisibility(View.VISIBLE);
            imgMenuLaterAdded.setImageResource(R.drawable.anim_add_later);
            AnimationDrawable frameAnimation = (AnimationDrawable) imgMenuLaterAdded.getDrawable();
            frameAnimation.setCallback(new AnimationDrawableCallback(frameAnimation, imgMenuLaterAdded) {
                @Override
                public void onAnimationComplete() {
                    Log.d("FRA onAnimationComplete()");

                    findViewById(R.id.imgMenuLaterAdded).setVisibility(View.GONE);
                }
            });
            frameAnimation.setVisible(true, true);
            Log.d("FRA frameAnimation.start()");
            frameAnimation.start();
        }
    }

    /**
     * Installs a tab's root fragment, tagged with its page id as text (e.g. "1" for shows). The
     * first call, with an empty back stack, just adds the root entry. Later calls pop inclusively
     * to BACK_STACK_ROOT_TAG, dropping the old root and everything above it, then add the new root
     * with a slide whose side follows animLeft. popBackStack and commit are both queued and run in
     * that order.
     */
    public void setFragmentRoot(Fragment fragment, int pageId, boolean animLeft) {
        Log.d("FRA setFragmentRoot()");

        if (fragmentManager.getBackStackEntryCount() == 0) {
            Log.d("FRA Set first tab");

            fragmentManager.beginTransaction()
                    .replace(R.id.lytContentFrame, fragment, String.valueOf(pageId))
                    .addToBackStack(BACK_STACK_ROOT_TAG)
                    .commit();
        } else {
            Log.d("FRA Pop back stack and set next tab");

            fragmentManager.popBackStack(BACK_STACK_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            fragmentManager.beginTransaction()
                    .setCustomAnimations((animLeft ? R.anim.slide_in_left : R.anim.slide_in_right), (animLeft ? R.anim.slide_out_left : R.anim.slide_out_right))
                    .replace(R.id.lytContentFrame, fragment, String.valueOf(pageId))
                    .addToBackStack(BACK_STACK_ROOT_TAG)
                    .commit();

            updateToolbarParent(getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    /**
     * Replaces the content with a detail fragment and names the entry after its class, so each
     * back press removes one page. Returns early once the activity is destroyed, so late callers
     * do nothing.
     */
    public void addFragmentOnTop(Fragment fragment, boolean hideNavMenu) {
        Log.d("FRA addFragmentOnTop(" + fragment.getClass().getSimpleName() + ")");

        if (isDestroyed()) {
            return;
        }

        if (hideNavMenu) {
            navMenu.setVisibility(View.GONE);
        }

        fragmentManager.beginTransaction()
                .replace(R.id.lytContentFrame, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();

        updateToolbarChild(fragment);
    }

    /**
     * Unlike addFragmentOnTop, this adds rather than replaces, so the page below stays in place
     * while the new one fades in over FADE_DEFAULT_TIME. commitAllowingStateLoss lets it commit
     * even after the activity state has been saved, as can happen when it is called from an
     * activity result or a deep link.
     */
    public void addFragmentOnTopWithFade(Fragment fragment, boolean hideNavMenu) {
        Log.d("FRA addFragmentOnTopWithFade(" + fragment.getClass().getSimpleName() + ")");

        if (isDestroyed()) {
            return;
        }

        if (hideNavMenu) {
            navMenu.setVisibility(View.GONE);
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fade fade = new Fade();
        fade.setDuration(FADE_DEFAULT_TIME);

        fragment.setEnterTransition(fade);

        fragmentTransaction.add(R.id.lytContentFrame, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        fragmentTransaction.commitAllowingStateLoss();

        updateToolbarChild(fragment);
    }

    /**
     * Opens a page with the given logo as a shared element, matched by its transition name, while
     * the current content fades out. A fragment must already be in the content frame. The enter
     * fade is set after commit, because commit only schedules the transaction.
     */
    public void addFragmentOnTopShow(Fragment fragment, ImageView imgLogo) {
        Log.d("ANI addFragmentOnTopShow(" + fragment.getClass().getSimpleName() + ")");

        if (isDestroyed()) {
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment exitingFragment = fragmentManager.findFragmentById(R.id.lytContentFrame);
        Fade exitTransaction = new Fade();
        exitTransaction.setDuration(FADE_DEFAULT_TIME);
        exitingFragment.setExitTransition(exitTransaction);

        fragmentTransaction.replace(R.id.lytContentFrame, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        fragmentTransaction.addSharedElement(imgLogo, imgLogo.getTransitionName());
        fragmentTransaction.commitAllowingStateLoss();

        Log.d("ANI transitionName: " + imgLogo.getTransitionName());

        Fade enterTransaction = new Fade();
        enterTransaction.setDuration(FADE_DEFAULT_TIME);

        fragment.setEnterTransition(enterTransaction);

        updateToolbarChild(fragment);
    }

    /**
     * Pops one page above the tab root, after restoring the nav bar and any flagged panels. With
     * only the root left, nothing is popped, but the toolbar is still reset.
     */
    public void closeFragmentOnTop() {
        Log.d("FRA closeFragmentOnTop()");

        navMenu.setVisibility(View.VISIBLE);

        if (firstRunDialogDisplayed) {
            findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);
        }

        if (gdprDialogDisplayed) {
            findViewById(R.id.lytGdprConsent).setVisibility(View.VISIBLE);
        }

        Log.d("FRA fragmentManager.getBackStackEntryCount(): " + fragmentManager.getBackStackEntryCount());

        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate();
        }

        Log.d("FRA fragmentManager.getBackStackEntryCount(): " + fragmentManager.getBackStackEntryCount());

        updateToolbarParent(fragmentManager.getBackStackEntryCount());
    }

    public void switchToBrand(String newBrandCode) {
        addFragmentOnTop(BrandFragment.newInstance(newBrandCode), false);
    }

    /**
     * Relies on each tab fragment's static instance being set; ids other than 0 to 2 scroll
     * settings.
     */
    public void scrollToTop(int pageId) {
        if (pageId == HOME_PAGE) {
            HomeFragment.getInstance().scrollToTop();
        } else if (pageId == SHOWS_PAGE) {
            ShowsFragment.getInstance().scrollToTop();
        } else if (pageId == LATER_PAGE) {
            MyListFragment.getInstance().scrollToTop();
        } else {
            SettingsFragment.getInstance().scrollToTop();
        }
    }

    /**
     * When casting ends, the current tab is reset to its root or scrolled to its top.
     */
    @Override
    public void onChromecastTeardown() {
        android.util.Log.d("ChromecastMonitor", "onChromecastTeardown()");

        resetCurrentTab();
    }


    /**
     * autoplay 0 plays at once: the last on-demand episode if it has not expired, otherwise the
     * current station. Any other value, or none, only prepares playback. Either the station stream
     * is initialised without starting, or the last episode is loaded as a one-item playlist and
     * sought to its resume point.
     */
    private void handleAutoplay() {
        if (listenApp.settings.contains("autoplay") && (listenApp.settings.getInt("autoplay") == 0)) {// play last playing
            AudibleOnDemandItem audibleOnDemandItem = listenApp.retrieveLastPlayedOnDemand();
            if (audibleOnDemandItem != null && !audibleOnDemandItem.isExpired()) {
                listenApp.playAudibleOnDemand(audibleOnDemandItem);
            } else if (listenApp.currentStation != null) {
                changeStation(listenApp.currentStation, false);
            }
        } else {
            AudibleOnDemandItem audibleOnDemandItem = listenApp.retrieveLastPlayedOnDemand();
            if (audibleOnDemandItem == null || audibleOnDemandItem.isExpired()) {
                boolean hq = listenApp.isHq();
                Log.d("HQ/LQ: HQ: " + hq);

                if (listenApp.currentStation != null) {
                    listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), hq, true);
                }
            } else {
                // The playlist is replaced by this one episode, and its index is set to 0 before
                // initOnDemand reads it.
                listenApp.playlist.clear();
                listenApp.playlist.add(audibleOnDemandItem);
                listenApp.playlistIdx = 0;

                listenApp.initOnDemand(listenApp.playlist, 0, false);

                OnDemandInfo onDemandInfo = app.getOnDemandInfo(audibleOnDemandItem.id);
                Log.d("AUT info: " + (onDemandInfo != null ? onDemandInfo.toString() : "null"));

                // The resume point rewinds 15000 from the saved position. Examples with duration
                // 300000: position 60000 gives 45000; position 10000 gives 0; position 301000
                // gives 286000, which exceeds 285000 and so resets to 0. With no saved info,
                // playback starts at 0.
                int startPosition = 0;
                if (onDemandInfo != null) {
                    startPosition = onDemandInfo.position;

                    Log.d("AUT startPosition: " + startPosition);
                    Log.d("AUT duration: " + onDemandInfo.duration);

                    // Handle the rewind time - check that we won't set the seek to before 0 or beyond the duration
                    if (startPosition > 15000) {
                        startPosition -= 15000;
                        if (startPosition > (onDemandInfo.duration - 15000)) {                   // we're close to the end
                            startPosition = 0;
                        }
                    } else {
                        startPosition = 0;
                    }
                }

                listenApp.seekOnDemand(startPosition);
            }
        }
    }
}
