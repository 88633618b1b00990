/*
 * Shows the user's bookmarked audible items in a vertical swipe-to-delete list, or an empty-state
 * panel when there are none. The list comes from the ListeningManager singleton, which this
 * fragment observes from view creation until view destruction; each notification resubmits the
 * bookmarks and switches between the list and the empty panel. The play listener, handed to the
 * adapter, stops any live stream and then either pauses or resumes the selected item, or builds a
 * one-item playlist and starts it a little before its saved position. A static instance reference
 * is held only while the view exists.
 */
package com.bratebex.listen.controller.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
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

public class BookmarksFragment extends ListenFragment implements Observer {

    /**
     * Set at the end of onCreateView and cleared in onDestroyView, so getInstance returns null
     * whenever no view is alive.
     */
    private static BookmarksFragment instance = null;

    public static BookmarksFragment newInstance() {

        BookmarksFragment f = new BookmarksFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    public static BookmarksFragment getInstance() { return instance; }

    // VIEWS
    private RecyclerView recItems;
    /**
     * Empty-state panel; it and recItems are toggled together so exactly one of them is visible.
     */
    private ScrollView lytEmpty;
    // VARS
    private MyListAdapter myListAdapter;
    @SuppressLint("ClickableViewAccessibility")
    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The clicked view must carry an AudibleOnDemandItem as its tag; the next log line
            // calls toString on it, so a null tag throws there.
            AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) v.getTag();
            Log.d("AUD onPlayButtonListener()");
            Log.d("AUD onDemandItem: " + onDemandItem.toString());
            // Expired bookmarks ignore taps entirely, with no haptic feedback or analytics.
            if (onDemandItem.isExpired())
                return;

            // stop linear if playing before continuing, (radio button pressed)
            if (app.isPlaying())
                app.stopStreaming();

            // pause or play based on state
            if (!app.isOnDemandSelected(onDemandItem))
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            // Only the currently selected item that is playing is toggled; any other item, or a
            // selected one that is not playing, goes through the full restart path below.
            if (app.isOnDemandSelected(onDemandItem) && app.isOnDemandPlaying()) {

                // pause or resume
                app.pauseResumeOnDemand();

                // pauseResumeOnDemand toggles, so checking the paused state afterwards tells a
                // resume from a pause; only a resume is logged as a play event.
                if (!app.isOnDemandPaused()) AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0);
            }
            else {

                // new on demand item to prepare to play
                AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0);

                // stop current if playing
                app.stopOnDemand();

                // init new
                app.playlist.clear();
                // The playlist is replaced rather than appended to, so playback covers only this
                // one bookmark, at index 0.
                app.playlist.add(onDemandItem);
                app.playlistIdx = 0;

                updateNowPlaying();

                app.initOnDemand(app.playlist, 0, false);

                // determine start pos
                int startPos = 0;
                // Without saved info for this id, playback starts at 0.
                OnDemandInfo onDemandInfo = app.getOnDemandInfo(onDemandItem.id);
                if (onDemandInfo != null) {
                    startPos = onDemandInfo.position;
                    // Rewinds the saved position by 15000. Example with duration 300000: position
                    // 60000 gives 45000; position 12000 gives 0. The inner test only resets to 0
                    // when the saved position is past the duration, e.g. 310000 gives 295000,
                    // which exceeds 285000.
                    if (startPos > 15000) {
                        startPos = startPos - 15000;
                        if (startPos > (onDemandInfo.duration - 15000)) startPos = 0;
                    }
                    else startPos = 0;
                }

                // start
                app.startOnDemand(startPos);
            }
        }
    };
    @SuppressLint("ClickableViewAccessibility")
    public View.OnClickListener onDeleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Same tag contract as the play listener: the view's tag must be the
            // AudibleOnDemandItem.
            AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) v.getTag();
            Log.d("AUD onDeleteButtonListener()");
            Log.d("AUD onDemandItem: " + onDemandItem.toString());

            // delete from my listening
            ListeningManager.getInstance().deleteBookmarkAudible(onDemandItem.id);

            // pause if playing
            if (app.isOnDemandSelected(onDemandItem) && app.isOnDemandPlaying() && !app.isOnDemandPaused()) {

                // pause
                app.pauseResumeOnDemand();
            }
        }
    };

    /* *****************************************************************************************************************
       FRAGMENT
    */
    public BookmarksFragment() { }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up on each inflate, so the fields always refer to the current layout.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_bookmarks, container, false);

        // views
        lytEmpty = rootView.findViewById(R.id.lytEmpty);
        TextView txtInfo1 = lytEmpty.findViewById(R.id.txtInfo1);
        txtInfo1.setText(app.getLanguageString("my_list_bookmarks_empty_info1"));

        // add later inline image
        String txtLater = app.getLanguageString("my_list_bookmarks_empty_info2");
        // The empty text replaces the part from the first '#' to the last '#' with an icon. If the
        // string has no '#', indexOf returns -1 and setSpan throws; the catch then leaves txtInfo2
        // with its layout text.
        try {

            SpannableString ssb = new SpannableString(txtLater);
            Drawable drawableLater = getResources().getDrawable(R.drawable.add_to_playlist);

            float width = getResources().getDimension(R.dimen.later_text_icon_width);
            float height = getResources().getDimension(R.dimen.later_text_icon_height);

            // An ImageSpan draws its drawable at the drawable's bounds, so the size must be set
            // here from the dimension resources.
            drawableLater.setBounds(0, 0, (int) width, (int) height);
            ImageSpan imageSpanLater = new ImageSpan(drawableLater, ImageSpan.ALIGN_BASELINE);

            // For "Tap # to save", the span covers just the '#' character; with two markers it
            // covers both and everything between.
            ssb.setSpan(imageSpanLater, txtLater.indexOf('#'), txtLater.lastIndexOf('#') + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            TextView txtInfo2 = lytEmpty.findViewById(R.id.txtInfo2);
            txtInfo2.setText(ssb);

        } catch (Exception e) { }

        myListAdapter = new MyListAdapter();

        recItems = rootView.findViewById(R.id.recItems);

        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);

        recItems.setAdapter(myListAdapter);

        // Swipes on a row are handled by the callback, which is given the same adapter that shows
        // the list.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(myListAdapter));
        itemTouchHelper.attachToRecyclerView(recItems);

        myListAdapter.setBookmarks(true);
        myListAdapter.setAudibleButtonListener(onPlayButtonListener);

        // The first list is submitted before the observer is registered, so a change between the
        // two calls would only show up on the next notification.
        myListAdapter.submitList(ListeningManager.getInstance().getBookmarkAudibles());
        ListeningManager.getInstance().addObserver(this);

        // see if there are any
        if (!ListeningManager.getInstance().containsBookmarkAudibles()) {

            // nope - show empty
            lytEmpty.setVisibility(View.VISIBLE);
            recItems.setVisibility(View.GONE);
        }

        instance = this;

        return rootView;
    }
    @Override
    public void onDestroyView() {

        // Removing the observer here keeps notifications from reaching views of a destroyed
        // layout; the fragment itself may outlive its view.
        super.onDestroyView();

        // remove observer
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

    /* *****************************************************************************************************************
       OBSERVABLE
    */
    @Override
    public void update(Observable o, Object obj) {

        // Only ListeningManager notifications are acted on; any other Observable is ignored.
        if (o == ListeningManager.getInstance()) {

            myListAdapter.submitList(ListeningManager.getInstance().getBookmarkAudibles());

            // see if there are any
            if (!ListeningManager.getInstance().containsBookmarkAudibles()) {

                // nope - show empty
                lytEmpty.setVisibility(View.VISIBLE);
                recItems.setVisibility(View.GONE);

            }
            else {

                // show non-empty
                lytEmpty.setVisibility(View.GONE);
                recItems.setVisibility(View.VISIBLE);
            }
        }
    }

    /* *****************************************************************************************************************
       TOOLBAR
    */
    public void scrollToTop() {

        Log.d("SCR scrollToTop()");
    }
}
