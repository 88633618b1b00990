/*
 * Builds and refreshes the settings screen: it fills labels with localized strings, shows or hides
 * sections based on app state, and wires buttons and switches to listeners. Those listeners save
 * preferences, restart the stream, open in-app browser pages, send mail intents or start other
 * activities. onCreateView sets the static parts once, and onResume re-applies switch tints and
 * rebuilds the account, region and station-info sections. Everything goes through the shared app
 * object from ListenFragment, which holds settings, feeds and playback state. The static instance
 * is only non-null between view creation and view destruction.
 */
package com.bratebex.listen.controller.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.CarModeActivity;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.adapter.SettingsRegionStationsAdapter;
import com.bratebex.listen.model.SourcepointManager;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.view.AimSwitch;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public class SettingsFragment extends ListenFragment implements MessageDialogFragment.MessageDialogListener {

    /**
     * Points at the fragment whose view currently exists, so other code can reach it through
     * getInstance; it is set at the end of onCreateView and cleared in onDestroyView.
     */
    private static SettingsFragment instance;

    /* Components */
    private RecyclerView recItems;
    /**
     * A new adapter replaces this on every updateRegionSettings call that finds regional entries,
     * so it never carries state across resumes.
     */
    private SettingsRegionStationsAdapter regionalStationsAdapter;

    /* New instance */
    public static SettingsFragment newInstance() {
        // The arguments bundle is attached empty; nothing in this class reads from it.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /* Current instance */
    public static SettingsFragment getInstance() {
        // Returns null before onCreateView finishes and after onDestroyView, so callers must check
        // for null before using the result.
        return instance;
    }

    public SettingsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later findViewById call in this class goes through rootView, so this inflation
        // must happen before any of the update methods run.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);

        ((TextView) rootView.findViewById(R.id.txtHeader)).setText(app.getLanguageString("settings_header"));

        // Also called again in onResume, so the station-info section reflects the current station
        // each time the screen is shown, not only when the view is first built.
        updateStationInfoButtons();

        // SETTINGS
        ((TextView) rootView.findViewById(R.id.txtSettingsHeader)).setText(app.getLanguageString("settings_settings_title"));

        // DEVICE OPTIONS
        ((TextView) rootView.findViewById(R.id.txtDeviceOptionsTitle)).setText(app.getLanguageString("settings_device_options_title"));
        Button btnCarMode = rootView.findViewById(R.id.btnCarMode);
        btnCarMode.setText(app.getLanguageString("settings_car_mode"));
        btnCarMode.setOnClickListener(onCarModeClickListener);

        Button btnSleepTimer = rootView.findViewById(R.id.btnSleepTimer);
        btnSleepTimer.setText(app.getLanguageString("settings_sleep_timer"));
        btnSleepTimer.setOnClickListener(onSleepTimerClickListener);

        // AUDIO
        ((TextView) rootView.findViewById(R.id.txtAudioTitle)).setText(app.getLanguageString("settings_audio_title"));

        SwitchCompat autoplaySwitch = (SwitchCompat) rootView.findViewById(R.id.swiAutoplay);
        autoplaySwitch.setText(app.getLanguageString("settings_audio_auto_play"));
        // Autoplay is stored as an int rather than a boolean: the switch is checked for any stored
        // value other than 2, and onAutoplayListener writes 0 or 2.
        autoplaySwitch.setChecked(app.settings.getInt("autoplay")!=2);
        autoplaySwitch.setOnCheckedChangeListener(onAutoplayListener);

        SwitchCompat hqOnMobileSwitch = (SwitchCompat) rootView.findViewById(R.id.swiHqOnMobileData);
        hqOnMobileSwitch.setText(app.getLanguageString("settings_audio_hq_on_mobile"));
        hqOnMobileSwitch.setChecked(app.settings.getBoolean("hqOnMobileData"));
        hqOnMobileSwitch.setOnCheckedChangeListener(onHqOnMobileListener);
        // This first visibility is only provisional; updateAccountButtons, run from onResume, sets
        // it again using the login state.
        hqOnMobileSwitch.setVisibility((app.initFeed.isUserLoggedIn()) ? View.VISIBLE : View.GONE);

        // REGION SETTINGS
        ((TextView) rootView.findViewById(R.id.txtRegionTitle)).setText(app.getLanguageString("settings_region_title"));
        ((TextView) rootView.findViewById(R.id.txtRegionInfo)).setText(app.getLanguageString("settings_region_info"));

        // GENERAL SETTINGS
        Button btnGeneralRate = rootView.findViewById(R.id.btnGeneralRate);
        btnGeneralRate.setText(app.getLanguageString("settings_general_rate"));
        btnGeneralRate.setOnClickListener(onRateClickListener);

        Button btnGeneralFeedback = rootView.findViewById(R.id.btnGeneralFeedback);
        btnGeneralFeedback.setText(app.getLanguageString("settings_general_feedback"));
        btnGeneralFeedback.setOnClickListener(onFeedbackClickListener);

        Button btnNielsen = rootView.findViewById(R.id.btnGeneralNielsen);
        // When the feature is disabled the button is hidden and gets no listener, so
        // onNielsenClickListener can only fire when it is enabled.
        if(app.isNielsenEnabled()) {
            btnNielsen.setText(app.getLanguageString("settings_general_nielsen"));
            btnNielsen.setOnClickListener(onNielsenClickListener);
        }
        else {
            btnNielsen.setVisibility(View.GONE);
        }

        ((TextView) rootView.findViewById(R.id.txtGeneralVersion)).setText(app.getLanguageString("settings_general_version"));
        ((TextView) rootView.findViewById(R.id.txtGeneralVersionNo)).setText("v" + Utils.getVersionName(getContext(), getClass()));

        // Set only after the whole view is populated, so a caller going through getInstance never
        // sees a fragment whose rootView is half set up.
        instance = this;


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing this keeps getInstance from handing out a fragment whose rootView no longer
        // belongs to a live screen.
        instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the fragment is not the visible page, tinting and section rebuilding are skipped;
        // they run on the next resume that happens while it is visible.
        if(!getUserVisibleHint() )
            return;

        tint();

        updateAccountButtons();
        updateRegionSettings();
        updateStationInfoButtons();
    }

    /**
     * Colors both switches from the app's current color: the thumb uses the app color when checked
     * and grey otherwise, and the track uses a lightened app color when checked and a lighter grey
     * otherwise.
     */
    private void tint() {
        Log.d("tint()");
        SwitchCompat autoplaySwitch = (SwitchCompat) rootView.findViewById(R.id.swiAutoplay);
        SwitchCompat hqOnMobileSwitch = (SwitchCompat) rootView.findViewById(R.id.swiHqOnMobileData);

        // A ColorStateList uses the first state set that matches, so the checked entry must come
        // before the empty set, which matches every state and works as the default.
        ColorStateList thumbStates = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        app.getAppColor(),
                        app.getResources().getColor(R.color.grey_555)
                }
        );

        // Both thumb and track tints are applied only on API 24 and above; on older versions the
        // switches keep their default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ColorStateList trackStates = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{
                            lightenColor(app.getAppColor()),
                            app.getResources().getColor(R.color.grey_ccc)
                    }
            );

            autoplaySwitch.setThumbTintList(thumbStates);
            hqOnMobileSwitch.setThumbTintList(thumbStates);

            autoplaySwitch.setTrackTintList(trackStates);
            // MULTIPLY blends the tint with the track drawable's own colors rather than replacing
            // them.
            autoplaySwitch.setTrackTintMode(PorterDuff.Mode.MULTIPLY);
            hqOnMobileSwitch.setTrackTintList(trackStates);
            hqOnMobileSwitch.setTrackTintMode(PorterDuff.Mode.MULTIPLY);
        }
    }

    public void updateAccountButtons() {
        // A URL counts only if it is non-null and starts with "http", the same check the terms and
        // privacy listeners use, so a visible button always leads to a page.
        boolean hasTerms = app.getTermsUrl() != null && app.getTermsUrl().startsWith("http");
        boolean hasPrivacy = app.getPrivacyUrl()!=null && app.getPrivacyUrl().startsWith("http");

        // ACCOUNT
        TextView txtAccountTitle = ((TextView) rootView.findViewById(R.id.txtAccountTitle));
        // The account heading is hidden only when there is nothing to show under it from login,
        // privacy or terms.
        if(!app.isUserLogInEnabled() && !hasPrivacy && !hasTerms) {
            txtAccountTitle.setVisibility(View.GONE);
        }
        else {
            txtAccountTitle.setText(app.getLanguageString("settings_account_title"));
            txtAccountTitle.setVisibility(View.VISIBLE);
        }

        Button btnAccountLogin = rootView.findViewById(R.id.btnAccountLogin);
        Button btnAccountLogout = rootView.findViewById(R.id.btnAccountLogout);
        Button btnAccountPreferences = rootView.findViewById(R.id.btnAccountPreferences);
        Button btnAccountPrivacy = rootView.findViewById(R.id.btnAccountPrivacy);
        Button btnAccountTerms = rootView.findViewById(R.id.btnAccountTerms);
        Button btnAccountPrivacyPreferences = rootView.findViewById(R.id.btnAccountPrivacyPreferences);
        AimSwitch hqOnMobileSwitch = (AimSwitch) rootView.findViewById(R.id.swiHqOnMobileData);

        // With login disabled and no logged-in user, the login, logout, preferences and HQ switch
        // controls are all hidden. If a user is logged in, the branch below still runs even when
        // login is disabled, so they can still log out.
        if (!app.isUserLogInEnabled() && !app.isUserLoggedIn()) {
            btnAccountLogin.setVisibility(View.GONE);
            btnAccountLogout.setVisibility(View.GONE);
            btnAccountPreferences.setVisibility(View.GONE);
            hqOnMobileSwitch.setVisibility(View.GONE);
        } else {
            btnAccountLogin.setText(app.getLanguageString("settings_account_login"));
            btnAccountLogin.setOnClickListener(onLoginClickListener);

            btnAccountLogout.setText(app.getLanguageString("settings_account_logout"));
            btnAccountLogout.setOnClickListener(onLogoutClickListener);

            btnAccountPreferences.setText(app.getLanguageString("settings_account_preferences"));
            btnAccountPreferences.setOnClickListener(onPreferencesClickListener);

            if(app.isUserLoggedIn()) {
                btnAccountLogin.setVisibility(View.GONE);
                btnAccountLogout.setVisibility(View.VISIBLE);
                btnAccountPreferences.setVisibility(View.VISIBLE);
                hqOnMobileSwitch.setVisibility(View.VISIBLE);
            }
            else {
                btnAccountLogin.setVisibility(View.VISIBLE);
                btnAccountLogout.setVisibility(View.GONE);
                btnAccountPreferences.setVisibility(View.GONE);
                hqOnMobileSwitch.setVisibility(View.GONE);
            }
        }

        if(hasPrivacy) {
            btnAccountPrivacy.setText(app.getLanguageString("settings_account_privacy"));
            btnAccountPrivacy.setOnClickListener(onPrivacyClickListener);
            btnAccountPrivacy.setVisibility(View.VISIBLE);
        }
        else {
            btnAccountPrivacy.setVisibility(View.GONE);
        }

        if(hasTerms) {
            btnAccountTerms.setText(app.getLanguageString("settings_account_terms"));
            btnAccountTerms.setOnClickListener(onTermsClickListener);
            btnAccountTerms.setVisibility(View.VISIBLE);
        }
        else {
            btnAccountTerms.setVisibility(View.GONE);
        }

        // The privacy-preferences button depends only on whether the consent manager is enabled,
        // independent of login state.
        if (SourcepointManager.getInstance().isEnabled()) {
            btnAccountPrivacyPreferences.setVisibility(View.VISIBLE);
            btnAccountPrivacyPreferences.setOnClickListener(onPrivacyPreferencesButtonListener);
        } else {
            btnAccountPrivacyPreferences.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the stations stored in locationSettings as buttons. With no stored entries the whole
     * region block is hidden.
     */
    private void updateRegionSettings() {
        ArrayList<StationItem> regionalStations = new ArrayList<>();

        // Each key in this map is used as a station code and turned into a StationItem via
        // initFeed.getRootStation; the stored value is only logged.
        Map<String, ?> regionStations = app.locationSettings.getAll();
        if(!regionStations.isEmpty()) {
            Iterator regionStationsIterator = regionStations.entrySet().iterator();
            while(regionStationsIterator.hasNext()) {
                Map.Entry pair = (Map.Entry) regionStationsIterator.next();
                Log.d("LOC regionStationCode: " + (String) pair.getKey() + ", " + (String) pair.getValue());
                StationItem station = app.initFeed.getRootStation((String) pair.getKey());
                regionalStations.add(station);
                regionStationsIterator.remove();
            }

            // The section is made visible before the list is attached; tapping a row goes to
            // onStationButtonListener through the adapter.
            rootView.findViewById(R.id.lytRegion).setVisibility(View.VISIBLE);

            recItems = (RecyclerView) rootView.findViewById(R.id.recItems);
            regionalStationsAdapter = new SettingsRegionStationsAdapter(regionalStations);
            regionalStationsAdapter.setStationButtonListener(onStationButtonListener);
            LinearLayoutManager llm = new LinearLayoutManager(app);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recItems.setHasFixedSize(true);
            recItems.setLayoutManager(llm);
            recItems.setAdapter(regionalStationsAdapter);
        }
        else {
            rootView.findViewById(R.id.lytRegion).setVisibility(View.GONE);
        }
    }

    /**
     * For aggregator builds the whole station-info block is hidden. Otherwise the playlist and
     * message buttons are each shown only when the current station has a playlist URL or a studio
     * email.
     */
    private void updateStationInfoButtons() {
        if(app.isAggregator()) {
            rootView.findViewById(R.id.lytStationInfo).setVisibility(View.GONE);
        }
        else {
            boolean hasPlaylist = app.hasCurrentStationPlaylistUrl();
            boolean hasEmail = app.hasCurrentStationStudioEmail();

            TextView txtStationInfoTitle = (TextView) rootView.findViewById(R.id.txtStationInfoTitle);
            View vieStationInfoDivider = rootView.findViewById(R.id.vieStationInfoDivider);

            Button btnPlaylist = rootView.findViewById(R.id.btnPlaylist);
            Button btnMessage = (Button) rootView.findViewById(R.id.btnMessage);

            // When neither a playlist nor an email exists, the title and divider are hidden as
            // well, so no empty heading is left behind.
            if(!hasEmail && !hasPlaylist) {
                txtStationInfoTitle.setVisibility(View.GONE);
                vieStationInfoDivider.setVisibility(View.GONE);
                btnPlaylist.setVisibility(View.GONE);
                btnMessage.setVisibility(View.GONE);
            }
            else {
                txtStationInfoTitle.setText(app.getLanguageString("settings_station_info_title"));

                txtStationInfoTitle.setVisibility(View.VISIBLE);
                vieStationInfoDivider.setVisibility(View.VISIBLE);


                // The #STATION# placeholder is replaced with the current station name; for example
                // "#STATION# playlist" with station "Radio One" becomes "Radio One playlist".
                btnPlaylist.setText(app.getLanguageString("settings_playlist").replace("#STATION#", app.getCurrentStationName()));
                btnPlaylist.setOnClickListener(onPlaylistClickListener);
                btnPlaylist.setVisibility((hasPlaylist) ? View.VISIBLE : View.GONE);

                btnMessage.setText(app.getLanguageString("settings_message").replace("#STATION#", app.getCurrentStationName()));
                btnMessage.setOnClickListener(onMessageClickListener);
                btnMessage.setVisibility((hasEmail) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Autoplay switch listener
     */
    public CompoundButton.OnCheckedChangeListener onAutoplayListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked) {
            AnalyticsManager.getInstance().sendEvent("settings", "auto start", (checked) ? "on" : "off", 0);
            // The settings change only lasts once save() is called below; set alone only changes
            // the in-memory value.
            if(checked) app.settings.set("autoplay", 0);
            else        app.settings.set("autoplay", 2);

            app.settings.save();
        }
    };

    /**
     * HQ on mobile switch listener
     */
    public CompoundButton.OnCheckedChangeListener onHqOnMobileListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked) {
            AnalyticsManager.getInstance().sendEvent("settings", "hq audio", (checked) ? "on" : "off", 0);

            // The new preference is pushed to the app and persisted before the stream is rebuilt
            // below, so the rebuilt stream is set up after the change.
            app.setHighQualityOnMobileData(checked);
            app.settings.set("hqOnMobileData", checked);
            app.settings.save();

            // The stream restarts only while playing on a non-WiFi connection. It is stopped, the
            // user agent is reset, and it is re-initialised with the current station's HQ and LQ
            // URLs and the quality from isHq, then started again.
            if(app.isPlaying()) {
                if(!Utils.isNetworkWiFi(app)) {
                    app.stopStreaming();
                    app.setUserAgent(APIManager.getAppId());
                    boolean isHighQuality = app.isHq();
                    com.renvolia.framework.utils.Log.d("HQ/LQ: HQ: " + isHighQuality);
                    app.initStream(app.currentStation.getName(), app.currentStation.getDescription(),
                            app.currentStation.getHqUrl(), app.currentStation.getLqUrl(), isHighQuality, true);
                    app.startStreaming();
                }
            }
        }
    };

    /**
     * Playlist click listener
     */
    public View.OnClickListener onPlaylistClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("onPlaylistTimerClickListener()");
            // The analytics label is the current station's id, so app.currentStation must be set
            // for this button to work.
            AnalyticsManager.getInstance().sendEvent("settings", "playlist", app.currentStation.getId(), 0);

            BrowserFragment newFragment = BrowserFragment.newInstance();
            newFragment.setUrl(app.getCurrentStationPlaylistUrl());
            newFragment.setTitle(app.getCurrentStationName() + " " + app.getLanguageString("settings_playlist_title"));
            newFragment.setHeaderColor(app.getCurrentStationBackgroundColor());
            addFragmentOnTopWithFade( newFragment, true );
        }
    };

    /**
     * Message click listener
     */
    public View.OnClickListener onMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("onMessageClickListener()");
            AnalyticsManager.getInstance().sendEvent("settings", "message studio", app.currentStation.getId(), 0);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // The message/rfc822 type limits the chooser to apps that handle mail.
            intent.setType("message/rfc822");
            String emailAddress = app.getCurrentStationStudioEmail();
            // When the station has no studio email, a fixed fallback address is used instead.
            if(emailAddress==null) emailAddress = "studio@radio.example";
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            try {
                // If no app can handle the chooser intent, the exception is caught and a localized
                // toast is shown instead of the app crashing.
                startActivity(Intent.createChooser(intent, "Send Mail"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), app.getLanguageString("no_email_app_text"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Car mode click listener
     */
    public View.OnClickListener onCarModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("onCarModeClickListener()");
            AnalyticsManager.getInstance().sendEvent("settings", "car mode", null, 0);
            Intent intent = new Intent(getActivity(), CarModeActivity.class);
            // The request code lets this fragment tell the car-mode result apart from the login
            // result, which uses 1234.
            startActivityForResult(intent, 1238);
        }
    };

    /**
     * Sleep timer click listener
     */
    public View.OnClickListener onSleepTimerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("onSleepTimerClickListener()");
            // The host activity is cast to ListenActivity, so this fragment must only be hosted by
            // that activity or a subclass of it.
            AnalyticsManager.getInstance().sendEvent("settings", "sleep timer", null, 0);
            ((ListenActivity) getActivity()).startSleepTimerActivity();
        }
    };

    /**
     * Log in click listener
     */
    public View.OnClickListener onLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("onLoginClickListener()");
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // The extra tells LoginActivity that it was opened from settings.
            intent.putExtra("fromSettings", true);
            startActivityForResult(intent, 1234);
        }
    };

    /**
     * Account logout click listener
     */
    public View.OnClickListener onLogoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("onLogoutClickListener()");
            MessageDialogFragment warningDialog = new MessageDialogFragment();
            // The dialog asks the user to confirm logout; the actual logout happens only in
            // onDialogPositiveClick, which casts the host to MainActivity.
            warningDialog.init(app.getLanguageString("settings_logout_dialog_title"), app.getLanguageString("settings_logout_dialog_message"), true, 5);
            warningDialog.show(getChildFragmentManager(), "LogoutCheckDialog");
            // The listener is attached right after show; that is enough because button clicks are
            // delivered later on the main thread.
            warningDialog.setListener(SettingsFragment.this);
        }
    };

    /**
     * Account preferences click listener
     */
    public View.OnClickListener onPreferencesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String url = null;
            // The URL comes from an app-specific config key if one exists. Otherwise a shared
            // "all" key is chosen by comparing the package name with a fixed value. A missing or
            // non-http result means the click does nothing.
            if (app.globalConfigFeed.hasValue(APIManager.getBaseAppId(), "appPreferencesUrl")) {
                url = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "appPreferencesUrl");
            } else if (app.getPackageName().equals("com.android.abr")) {
                url = app.globalConfigFeed.getValue("all", "absolutePreferencesUrl");
            } else {
                url = app.globalConfigFeed.getValue("all", "bauerPreferencesUrl");
            }
            if (url!=null && url.startsWith("http")) {
                BrowserFragment newFragment = BrowserFragment.newInstance();
                newFragment.setUrl(url);
                newFragment.setTitle(app.getLanguageString("settings_account_preferences"));
                addFragmentOnTopWithFade(newFragment, true);
            }
        }
    };

    /**
     * Terms click listener
     */
    public View.OnClickListener onTermsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String url = app.getTermsUrl();
            if (url!=null && url.startsWith("http")) {
                BrowserFragment newFragment = BrowserFragment.newInstance();
                newFragment.setUrl(url);
                newFragment.setTitle(app.getLanguageString("settings_account_terms"));
                addFragmentOnTopWithFade(newFragment, true);
            }
        }
    };

    /**
     * Privacy click listener
     */
    public View.OnClickListener onPrivacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String url = app.getPrivacyUrl();
            // Same check as updateAccountButtons uses for hasPrivacy, so the button is only
            // visible when this check passes.
            if (url!=null && url.startsWith("http")) {
                android.util.Log.d("IMD", "url: " + url);
                BrowserFragment newFragment = BrowserFragment.newInstance();
                newFragment.setUrl(url);
                newFragment.setTitle(app.getLanguageString("settings_account_privacy"));
                addFragmentOnTopWithFade(newFragment, true);
            }
        }
    };

    /**
     * Nielsen opt-out click listener
     */
    public View.OnClickListener onNielsenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The opt-out page opens in the in-app browser only when the configured URL starts
            // with "http"; otherwise the click is ignored.
            String url = app.getNielsenOptOutUrl();
            if (url!=null && url.startsWith("http")) {
                android.util.Log.d("IMD", "url: " + url);
                BrowserFragment newFragment = BrowserFragment.newInstance();
                newFragment.setUrl(url);
                newFragment.setTitle(app.getLanguageString("settings_general_nielsen"));
                addFragmentOnTopWithFade(newFragment, true);
            }
        }
    };

    /**
     * Rate this app listener
     */
    public View.OnClickListener onRateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // All rating behaviour is handled by the app object; this fragment only passes in the
            // current activity.
            app.rateThisApp(getActivity());
        }
    };

    /**
     * Feedback listener (opens email client)
     */
    public View.OnClickListener onFeedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Subject and body are built from localized templates by getFeedbackSubject and
            // getFeedbackMessage, with placeholders filled in from device and app state.
            intent.putExtra(Intent.EXTRA_SUBJECT, getFeedbackSubject());
            intent.putExtra(Intent.EXTRA_TEXT, getFeedbackMessage());
            intent.setType("message/rfc822");

            // The recipient comes from the current station's feedbackEmail attribute, with the
            // same fixed fallback as the studio message when it is null.
            String emailAddress = app.currentStation.getAttribute("feedbackEmail");
            if (emailAddress == null)
                emailAddress = "studio@radio.example";
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            try {
                startActivity(Intent.createChooser(intent, "Send Mail"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), app.getLanguageString("no_email_app_text"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /*
    LOGOUT DIALOG LISTENERS
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        ((MainActivity) getActivity()).logout();
    }

    /**
     * Cancelling the logout dialog needs no action, so this is left empty on purpose.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    /**
     * Station button listener
     */
    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("onStationButtonListener()");
            // The adapter stores each row's StationItem as the view tag; this cast depends on
            // that, and a null tag would throw at the toString call below.
            StationItem station = (StationItem) view.getTag();
            Log.d("station: " + station.toString());
            final String stationId = station.getId();
            AnalyticsManager.getInstance().sendEvent("settings", "region selection", stationId, 0);
            ((ListenActivity) getActivity()).startRegionActivity(station, true);
        }
    };

    /**
     * Privacy Preferences button listener
     */
    public View.OnClickListener onPrivacyPreferencesButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("onPrivacyPreferencesButtonListener()");
            // The consent UI is built against the main activity instance rather than this
            // fragment's host.
            SourcepointManager.getInstance().buildGDPRConsentLib(MainActivity.getMainActivityInstance(), false).showPm();
        }
    };

    /*
    EMAIL HELPER FUNCTIONS
    */
    private String getFeedbackSubject() {
        // Replaces #PLATFORM# with "Android" and #APP_NAME# with the app_name string resource; any
        // placeholder not in the template is simply left alone.
        String emailSub = app.getLanguageString("feedback_email_subject");
        emailSub = emailSub.replace("#PLATFORM#", "Android");
        emailSub = emailSub.replace("#APP_NAME#", getString(R.string.app_name));
        return emailSub;
    }

    private String getFeedbackMessage() {
        // Templates mark line breaks with '~'. They are turned into newlines first, so later
        // replacements can match placeholders followed by a newline.
        String emailMsg = app.getLanguageString("feedback_email_message").replace('~', '\n');
        try {
            PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            emailMsg = emailMsg.replace("#APP_VERSION#", pInfo.versionName);
        } catch (Exception e) {
            // If version lookup fails, the placeholder is removed together with its newline; for
            // example "Version: #APP_VERSION#\nDevice" becomes "Version: Device". This only works
            // because '~' was already turned into "\n".
            emailMsg = emailMsg.replace("#APP_VERSION#\n", "");
        }
        emailMsg = emailMsg.replace("#DEVICE#", Build.MANUFACTURER + " " + Build.MODEL);
        emailMsg = emailMsg.replace("#OS_VERSION#", Utils.getOsVersion());
        // No address is found when the device has no network connection
        String ipAddress = getLocalIpAddress();
        emailMsg = emailMsg.replace("#IP_ADDRESS#", (ipAddress != null) ? ipAddress : "");
        boolean network = Utils.isNetworkWiFi(app);
        // With a non-empty playlist, the item at playlistIdx is used and its hqUrl is always
        // reported. Otherwise the current station's high- or low-quality URL attribute is chosen
        // by isHq.
        if(app.playlist.size()!=0) emailMsg = emailMsg.replace("#LAST_STREAM#", app.playlist.get(app.playlistIdx).hqUrl);
        else emailMsg = emailMsg.replace("#LAST_STREAM#", (app.isHq()) ? app.currentStation.getAttribute("highQualityStreamUrl") : app.currentStation.getAttribute("lowQualityStreamUrl"));
        emailMsg = emailMsg.replace("#NETWORK#", (network) ? "WiFi" : "Mobile");
        // The listener id is the stored userIdv9 setting when it exists, and otherwise the
        // advertising id converted with String.valueOf.
        emailMsg = emailMsg.replace("#LISTENER_ID#", ((app.settings.contains("userIdv9")) ? app.settings.getString("userIdv9") : String.valueOf(app.androidAdvertisingID)));

        return emailMsg;
    }

    public String getLocalIpAddress() {
        try {
            // Walks every network interface and every address on each one, in the order the
            // platform returns them.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback address found, which may be IPv4 or IPv6
                    // depending on the order. If every address is loopback, or listing the
                    // interfaces fails, the result is null and the feedback field is left blank.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
            return null;
        } catch (SocketException ex) {
            return null;
        }
    }

    /*
    HELPER METHODS
     */
    public void scrollToTop() {
        // Scrolls the settings NestedScrollView smoothly to its origin; rootView must exist, so
        // callers should reach this through a non-null getInstance.
        Log.d("SCR scrollToTop()");
        ((NestedScrollView) rootView.findViewById(R.id.scrSettings)).smoothScrollTo(0, 0);
    }
}
