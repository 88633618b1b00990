/*
 * Shows the audible items held by the ListeningManager singleton in a RecyclerView, with an
 * empty-state panel when there are none. Between onCreateView and onDestroyView the fragment
 * observes ListeningManager and is published as the static instance. On each notification it
 * resubmits the list and toggles the empty panel. The play listener either pauses or resumes the
 * selected item, or replaces the app playlist with the tapped item and starts it near its saved
 * position. The delete listener removes an item and pauses it if it was playing.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.MyListAdapter;
import com.bratebex.listen.controller.adapter.SwipeToDeleteCallback;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class ContinueListeningFragment extends ListenFragment implements Observer {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists.
     */
    private static ContinueListeningFragment instance;
    private ScrollView lytEmpty;

    private MyListAdapter myListAdapter;
    private RecyclerView recItems;

    // View.OnClickListener
    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The view's tag is expected to hold the item being played.
            final AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) v.getTag();

            Log.d("AUD onPlayButtonListener()");
            Log.d("AUD onDemandItem: " + onDemandItem.toString());

            // Expired items ignore the tap entirely.
            if (!onDemandItem.isExpired()) {

                // If the live stream is playing, stop it
                if (app.isPlaying())
                {
                    app.stopStreaming();
                }

                // Haptic feedback fires only when a different item is being selected.
                if (!app.isOnDemandSelected(onDemandItem)) {

                    // performHapticFeedback
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }

                // If the onDemandItem is already playing, pause/resume
                if (app.isOnDemandSelected(onDemandItem) && app.isOnDemandPlaying()) {
                    app.pauseResumeOnDemand();
                    if(!app.isOnDemandPaused()) {
                        AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(),0L);
                    }
                } else {

                    // Any other case starts fresh: the playlist becomes just this item at index 0.
                    AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(),0L);
                    app.stopOnDemand();
                    app.playlist.clear();
                    app.playlist.add(onDemandItem);
                    app.playlistIdx = 0;

                    // Update the nowPlaying info
                    ContinueListeningFragment.this.updateNowPlaying();
                    app.initOnDemand(app.playlist, 0, false);

                    // Get the onDemandPosition
                    int onDemandPosition = 0;
                    OnDemandInfo onDemandInfo = app.getOnDemandInfo(onDemandItem.id);
                    if (onDemandInfo != null) {
                        int position = onDemandInfo.position;

                        if (position > 15000) {

                            // Adjust the position so that the audio resumes from 15 seconds previous
                            position = position - 15000;

                            if (position <= (onDemandInfo.duration - 15000)) {
                                onDemandPosition = position;
                            }
                        }
                    }

                    app.startOnDemand(onDemandPosition);
                }
            }
        }
    };

    // View.OnClickListener
    public View.OnClickListener onDeleteButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) v.getTag();

            Log.d("AUD onDeleteButtonListener()");
            Log.d("AUD onDemandItem: " + onDemandItem.toString());

            // Remove the onDemandItem from the list
            ListeningManager.getInstance().deleteAudible(onDemandItem.id);

            // If the onDemandItem being removed is the same as what is playing, pause it
            if (app.isOnDemandSelected(onDemandItem) && app.isOnDemandPlaying() && !app.isOnDemandPaused()) {
                app.pauseResumeOnDemand();
            }
        }
    };

    // Constructor
    public ContinueListeningFragment() {

    }

    /**
     * Returns the fragment whose view currently exists, or null.
     */
    public static ContinueListeningFragment getInstance() {
        return instance;
    }

    public static ContinueListeningFragment newInstance() {

        ContinueListeningFragment fragment = new ContinueListeningFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_continue_listening, container, false);

        lytEmpty = rootView.findViewById(R.id.lytEmpty);

        // Update the text
        String tmp = app.getLanguageString("my_list_continue_empty_info1");
        ((TextView) lytEmpty.findViewById(R.id.txtInfo1)).setText(tmp);

        tmp = app.getLanguageString("my_list_continue_empty_info2");
        ((TextView) lytEmpty.findViewById(R.id.txtInfo2)).setText(tmp);

        myListAdapter = new MyListAdapter();

        recItems = rootView.findViewById(R.id.recItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);
        recItems.setAdapter(myListAdapter);

        // Swipe gestures on the list are handled by SwipeToDeleteCallback, which receives the
        // adapter.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(myListAdapter));
        itemTouchHelper.attachToRecyclerView(recItems);

        myListAdapter.setAudibleButtonListener(onPlayButtonListener);

        // The current list is shown before observing starts, so the first frame is not empty while
        // waiting for a notification.
        myListAdapter.submitList(ListeningManager.getInstance().getAudibles());

        // Observe audibles
        ListeningManager.getInstance().addObserver(this);

        // Only the empty case is set here; otherwise the layout's initial visibility is kept until
        // update runs.
        if (!ListeningManager.getInstance().containsAudibles()) {

            lytEmpty.setVisibility(View.VISIBLE);
            recItems.setVisibility(View.GONE);
        }

        instance = this;

        return rootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Stop observing audibles
        ListeningManager.getInstance().deleteObserver(this);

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
    }

    @Override
    public void update(Observable observable, Object arg) {

        // Notifications from any other Observable are ignored.
        if (observable == ListeningManager.getInstance()) {

            // Update the list
            myListAdapter.submitList(ListeningManager.getInstance().getAudibles());

            if (!ListeningManager.getInstance().containsAudibles()) {

                lytEmpty.setVisibility(View.VISIBLE);
                recItems.setVisibility(View.GONE);
            } else {

                lytEmpty.setVisibility(View.GONE);
                recItems.setVisibility(View.VISIBLE);
            }
        }
    }

    public void scrollToTop(){
        Log.d("SCR scrollToTop()");
    }
}
