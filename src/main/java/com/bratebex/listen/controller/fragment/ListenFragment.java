/*
 * Base fragment that gives subclasses the app singleton, its application context and the shared
 * handler. Its helpers forward navigation, now-playing, deep-link and station-change calls to the
 * hosting activity. References are set in onCreate and onAttach and cleared in onDestroy and
 * onDetach; each helper checks parentActivity and does nothing while detached. Audio event
 * listening is registered in onResume and removed in onPause, and subclasses override
 * audioEventReceived. It also keeps a logged-in snapshot from a settings key, plus color and
 * scroll utilities.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.StationItem;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.fragment.AimFragment;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.utils.Log;

public class ListenFragment extends AimFragment implements AudioEventListener {

    /**
     * Null before onCreate, after onDestroy, or when the application singleton is unavailable. In
     * those cases the lifecycle methods skip their registrations.
     */
    protected ListenMainApplication app;
    protected Context appContext;
    protected Handler handler;

    protected ViewGroup rootView = null;
    protected ListenActivity parentActivity = null;

    /**
     * Snapshot of whether settings hold the "userIdv9" key. It is taken in onCreate and in each
     * onPause, and compared by isLoggedInStateChangedSincePause.
     */
    protected boolean loggedIn = false;

    public static ListenFragment newInstance() {
        ListenFragment fragment = new ListenFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ListenMainApplication.getInstance();
        if (app != null && app.getApplicationContext() != null) {
            appContext = app.getApplicationContext();
            handler = app.handler;
            loggedIn = app.settings.contains("userIdv9");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Code that runs after destruction, such as posted runnables, sees a null app and must
        // check for it.
        app = null;
        appContext = null;
        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (app != null) {
            app.removeAudioEventListener(this);
            AimChromecast.getInstance().removeAudioEventListener(this);
            loggedIn = app.settings.contains("userIdv9");
        }
    }

    @Override
    public void onResume() {
        // Listeners are registered before super.onResume. Nothing is registered when app is null.
        if (app != null) {
            app.addAudioEventListener(this);
            AimChromecast.getInstance().addAudioEventListener(this);
        }
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment becomes visible while already resumed, onResume is called again
        // directly so visibility-gated subclass work runs. No onPause precedes this call.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void audioEventReceived(AudioEvent audioEvent) {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a ListenActivity, and the helpers below further cast it to
        // MainActivity.
        parentActivity = (ListenActivity)getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity =  null;
    }

    protected void addFragmentOnTop(Fragment fragment, boolean replace) {
        if (parentActivity != null)
            ((MainActivity)parentActivity).addFragmentOnTop(fragment, replace);
    }

    protected void addFragmentOnTopWithFade(Fragment fragment, boolean replace) {
        if (parentActivity != null)
            ((MainActivity)parentActivity).addFragmentOnTopWithFade(fragment, replace);
    }

    protected void addFragmentOnTopShow(Fragment fragment, ImageView img) {
        if (parentActivity != null)
            ((MainActivity)parentActivity).addFragmentOnTopShow(fragment, img);
    }

    protected void closeFragment() {
        if (parentActivity != null)
            ((MainActivity)parentActivity).closeFragmentOnTop();
    }

    protected void updateNowPlaying() {
        if (parentActivity != null)
            ((MainActivity)parentActivity).updateNowPlaying();
    }

    protected void startLaterAddedAnim() {
        if (parentActivity != null)
            ((MainActivity)parentActivity).startLaterAddedAnim();
    }

    protected void handleDeepLink(DeepLink deepLink) {
        if (parentActivity != null)
            ((MainActivity)parentActivity).handleDeepLink(deepLink);
    }

    protected void updateToolbarText(String currentStationName) {
        if(parentActivity != null)
            ((MainActivity)parentActivity).updateToolbarText(currentStationName);
    }

    public void switchToBrand(String brandId) {
        if (parentActivity != null)
            this.addFragmentOnTop(BrandFragment.newInstance(brandId), false);
    }

    protected int darkenColor(int color) {
        // Scales the HSV value by 0.8, so a value of 0.5 becomes 0.4. The single-argument
        // HSVToColor returns an opaque color, so the input alpha is lost.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    protected int lightenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // A value of 0.9 becomes 1.08, which HSVToColor pins to 1.0. The result is opaque, as in
        // darkenColor.
        hsv[2] *= 1.2f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    protected void changeStation(StationItem station, boolean resume)  {
        if (parentActivity != null)
            parentActivity.changeStation(station, resume);
    }

    protected void changeStation(StationItem station, boolean resume, String analyticSuffix)  {
        if (parentActivity != null)
            parentActivity.changeStation(station, resume, analyticSuffix);
    }

    protected boolean isLoggedInStateChangedSincePause() {
        // Returns whether the login key's presence differs from the snapshot, then updates the
        // snapshot, so a second call returns false until the state changes again. It requires a
        // non-null app.
        boolean result = loggedIn != app.settings.contains("userIdv9");
        loggedIn = app.settings.contains("userIdv9");
        return result;
    }

    protected void scrollToTop(RecyclerView recyclerView)  {
        Log.d("SCR scrollToTop()");
        try {
            // SNAP_TO_START aligns row 0 with the top edge instead of scrolling only until it
            // becomes visible. Any failure, such as a missing layout manager, is swallowed.
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(this.getContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };

            smoothScroller.setTargetPosition(0);
            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
        } catch (Exception e) {}
    }
}
