/*
 * Shows one episode in a bottom sheet with its artwork, title, info, show notes, an optional
 * expiry line, and play, listen-later and share buttons. onCreateView fills the static views once
 * from the show and episode. It then calls updateButtons, which rebuilds every button's icon,
 * description and listener from the current playback and bookmark state. updateButtons runs again
 * after each on-demand audio event and after each listen-later click. Audio events reach the sheet
 * only between onResume and onPause. The play click itself is left to the listener passed in,
 * which finds the episode in the button's tag.
 */
package com.bratebex.listen.controller.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.utils.Log;

/**
 * Bottom-sheet preview of one episode. Call setShow and setEpisode before the sheet is shown. A
 * sheet that the system recreates has neither and closes. The play button follows playback through
 * audio events from the app and from Chromecast.
 */
public class EpisodePreviewDialogFragment extends BottomSheetDialogFragment implements AudioEventListener {
    /**
     * Set in the constructor from the application singleton and read by almost every method; the
     * null checks in onPause and onResume guard its use there.
     */
    private ListenMainApplication app = null;
    private View rootView;
    private ShowItem show = null;
    private AudibleItem episode = null;
    /**
     * Attached to the play button in updateButtons, so it must be set before the view is created.
     * If it stays null, the play button gets no click handler.
     */
    private View.OnClickListener onPlayClickListener;

    public static EpisodePreviewDialogFragment newInstance() {
        EpisodePreviewDialogFragment fragment = new EpisodePreviewDialogFragment();
        return fragment;
    }

    public EpisodePreviewDialogFragment() {
        this.app = ListenMainApplication.getInstance();
    }

    public void setShow(ShowItem show) {
        this.show = show;
    }

    public void setEpisode(AudibleItem episode) {
        this.episode = episode;
    }

    public void setOnPlayClickListener(View.OnClickListener onPlayClickListener) {
        this.onPlayClickListener = onPlayClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated before the null check so the early return still hands the dialog a view while
        // it dismisses.
        rootView = inflater.inflate(R.layout.fragment_episode_preview, container, false);

        if (show == null || episode == null) {
            dismissAllowingStateLoss();
            return rootView;
        }

        AnalyticsManager.getInstance().sendPageView(show.getAnalyticsType(), show.id, episode.id);

        DisplayMetrics displayMetrics = app.getResources().getDisplayMetrics();

        // The sheet is two thirds of the screen height, with the multiplication done first in
        // integer arithmetic: a 1920 px high screen gives 1920 * 2 / 3 = 1280 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, displayMetrics.heightPixels * 2 / 3);

        rootView.setLayoutParams(params);

        ImageView imgEpisode = (ImageView) rootView.findViewById(R.id.imgEpisode);

        String episodeImgUrl = episode.getImageUrl();

        // The episode's own image is preferred and the show's image is the fallback. When both are
        // null, no load starts and the view keeps what the layout gives it.
        if(episodeImgUrl != null){
            GlideApp.with(app).load(episodeImgUrl).transition(DrawableTransitionOptions.withCrossFade()).into(imgEpisode);
        }else{
            String showImgUrl = show.getImageUrl();
            if(showImgUrl != null) {
                GlideApp.with(app).load(showImgUrl).transition(DrawableTransitionOptions.withCrossFade()).into(imgEpisode);
            }
        }

        ((TextView) rootView.findViewById(R.id.txtEpisodeTitle)).setText(episode.title);

        ((TextView) rootView.findViewById(R.id.txtEpisodeInfo)).setText(episode.getInfoNoExpiry());

        TextView txtShowNotesTitle = (TextView) rootView.findViewById(R.id.txtShowNotesTitle);
        txtShowNotesTitle.setTextColor(app.getAppColor());

        ((TextView) rootView.findViewById(R.id.txtEpisodeDescription)).setText(episode.getDescription());

        TextView txtExpiry = (TextView) rootView.findViewById(R.id.txtEpisodeExpiry);
        // The expiry line is the localised label, a space, then the expiry info. It is hidden
        // entirely when the episode reports no expiry.
        if(episode.getExpiryInfo() != null){
            txtExpiry.setVisibility(View.VISIBLE);
            txtExpiry.setText(app.getLanguageString("episode_preview_expires_in") + " " + episode.getExpiryInfo());
        }else{
            txtExpiry.setVisibility(View.GONE);
        }

        txtShowNotesTitle.setText(app.getLanguageString("episode_preview_show_notes"));

        // Button state is not set here directly so that this first pass and every later refresh
        // share one code path.
        updateButtons();

        return rootView;
    }

    @Override
    public void onPause() {
        // Listeners are removed from both the app and Chromecast, matching the two registrations
        // in onResume, so a paused sheet gets no updates.
        super.onPause();
        if (app != null) {
            app.removeAudioEventListener(this);
            AimChromecast.getInstance().removeAudioEventListener(this);
        }
    }

    @Override
    public void onResume() {
        // Registered before super.onResume. State changes made while paused are not replayed, so
        // the play icon only corrects itself on the next event.
        if (app != null) {
            app.addAudioEventListener(this);
            AimChromecast.getInstance().addAudioEventListener(this);
        }

        super.onResume();
    }

    @Override
    public void audioEventReceived(AudioEvent event) {
        // Only on-demand events matter here, and every listed state triggers the same refresh.
        // Events may arrive off the main thread, so the refresh is posted to the UI thread, and it
        // is skipped when the fragment has no activity.
        if (event.type == AudioEvent.AudioType.ON_DEMAND) {
            switch (event.state) {
                case IDLE:
                case STOPPED:
                case PAUSED:
                case BUFFERING:
                case PLAYING:
                case ERROR:
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateButtons();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Safe to call repeatedly: each call re-reads playback and bookmark state and reassigns the
     * listeners. The play button shows pause only when the app reports this exact episode as
     * playing.
     */
    private void updateButtons() {
        Log.d("AUD updateButtons()");

        FloatingActionButton btnPlay = (FloatingActionButton) rootView.findViewById(R.id.btnPlay);

        btnPlay.setBackgroundColor(app.getAppColor());
        btnPlay.setBackgroundTintList(ColorStateList.valueOf(app.getAppColor()));

        Log.d("AUD isAudiblePlaying: " + app.isAudiblePlaying(episode));

        if(app.isAudiblePlaying(episode)){
            btnPlay.setImageResource(R.drawable.pause_small);
            btnPlay.setContentDescription(app.getLanguageString("access_audibles_pause_button", "access_suffix_button"));
        } else{
            btnPlay.setImageResource(R.drawable.play_small);
            btnPlay.setContentDescription(app.getLanguageString("access_audibles_play_button", "access_suffix_button"));
        }

        // The episode travels in the tag because the play listener is supplied from outside and
        // has no other way to know which episode was tapped.
        btnPlay.setTag(episode);
        btnPlay.setOnClickListener(onPlayClickListener);

        ImageButton btnListenLater = (ImageButton) rootView.findViewById(R.id.btnListenLater);
        btnListenLater.setOnClickListener(onListenLaterButtonListener);

        // Bookmarks are keyed by the id of the on-demand form of the episode, and the listen-later
        // listener uses the same id.
        AudibleOnDemandItem onDemandEpisode = episode.toAudibleOnDemandItem();

        // Check whether episode is already book marked
        if(ListeningManager.getInstance().containsBookmarkAudible(onDemandEpisode.id)) {
            btnListenLater.setImageResource(R.drawable.episode_preview_added_to_playlist);
            // System click haptics are off once the episode is bookmarked; adding instead gives an
            // explicit haptic in the click listener.
            btnListenLater.setHapticFeedbackEnabled(false);
            btnListenLater.setContentDescription(app.getLanguageString("access_episode_preview_remove_from_to_later_button", "access_suffix_button"));
        } else {
            btnListenLater.setImageResource(R.drawable.episode_preview_add_to_playlist);
            btnListenLater.setHapticFeedbackEnabled(true);
            btnListenLater.setContentDescription(app.getLanguageString("access_episode_preview_add_to_later_button", "access_suffix_button"));
        }

        rootView.findViewById(R.id.btnShare).setOnClickListener(onShareButtonListener);
        rootView.findViewById(R.id.btnShare).setContentDescription(app.getLanguageString("access_episode_preview_share_button", "access_suffix_button"));

    }

    /**
     * Toggles the bookmark. An expired episode returns before anything happens, so it sends no
     * analytics and causes no change. The icon set directly in each branch is then set again to
     * the same value by updateButtons.
     */
    public View.OnClickListener onListenLaterButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Click listen later button
            ImageButton btnListenLater = (ImageButton) v;

            AudibleOnDemandItem onDemandEpisode = episode.toAudibleOnDemandItem();

            if(onDemandEpisode.isExpired())
                return;

            AnalyticsManager.getInstance().sendEvent(onDemandEpisode.getCategory(), "later", onDemandEpisode.getAnalyticsId(), 0l);

            // Check whether episode is already book marked
            if(ListeningManager.getInstance().containsBookmarkAudible(onDemandEpisode.id)) {
                Log.d("AUD deleteBookmarkAudible(" + onDemandEpisode.id + ")");
                // Remove from bookmarks
                ListeningManager.getInstance().deleteBookmarkAudible(onDemandEpisode.id);
                // Update episode preview button
                btnListenLater.setImageResource(R.drawable.episode_preview_add_to_playlist);
            }
            else {
                Log.d("AUD addBookmarkAudible(" + onDemandEpisode + ")");
                // The haptic pulse and the animation happen only on adding, not on removing.
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Add to bookmarks
                ListeningManager.getInstance().addBookmarkAudible(onDemandEpisode);
                // Update episode preview button
                btnListenLater.setImageResource(R.drawable.episode_preview_added_to_playlist);
                // Start Listen later added animation
                startLaterAddedAnim();
            }
            updateButtons();
        }
    };

    /**
     * The subject comes from the share_subject template with #APP# replaced by the app name. For
     * the text, podcast and box-set episodes each have their own template. Any other type uses the
     * handle template when a handle exists, or the no-handle one otherwise. #SHOW# and
     * #SHUTTLE_LINK# are then filled in every case, and the smart link is also passed as the URL.
     */
    public View.OnClickListener onShareButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsManager.getInstance().sendEvent("drawer", "share", null, 0l);

            String shareSubject = app.getLanguageString("share_subject").replace("#APP#", getString(R.string.app_name));
            String shareText = null;
            String url = null;

            AudibleOnDemandItem onDemandEpisode = episode.toAudibleOnDemandItem();

            // If there is no on-demand form, share is called with only the subject, and the text
            // and URL are null.
            if(onDemandEpisode != null) {

                if (onDemandEpisode.type.equals("podcast_episode")) {
                    shareText = app.getLanguageString("share_podcast_episode").replace("#TITLE#", onDemandEpisode.title);
                } else if (onDemandEpisode.type.equals("boxset_episode")) {
                    shareText = app.getLanguageString("share_box_set_episode").replace("#TITLE#", onDemandEpisode.title).replace("#BOX_SET#", onDemandEpisode.show);
                } else if (onDemandEpisode.handle != null) {
                    shareText = app.getLanguageString("share_listen_again_show").replace("#HANDLE#", onDemandEpisode.handle);
                } else {
                    shareText = app.getLanguageString("share_listen_again_show_no_handle");
                }

                shareText = shareText.replace("#SHOW#", onDemandEpisode.show).replace("#SHUTTLE_LINK#", onDemandEpisode.smartLink);
                url = onDemandEpisode.smartLink;

            }
            app.share(shareSubject, shareText, url);
        }
    };

    /**
     * The host activity is cast to MainActivity, which plays the listen-later added animation.
     * Nothing happens once the fragment is detached.
     */
    protected void startLaterAddedAnim() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).startLaterAddedAnim();
        }
    }
}
