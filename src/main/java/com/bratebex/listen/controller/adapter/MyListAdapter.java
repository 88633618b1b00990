/*
 * Shows saved on-demand audio items in a RecyclerView, either as bookmarks or as a listening list,
 * and ListAdapter diffs each submitted list with MyListDiffCallback. The host sets isHome,
 * isBookmarks and the click listener before rows are created and bound, then submits lists; while
 * the adapter is attached, each list change schedules a scroll back to the top. Binding draws
 * artwork and text, applies an expired or active style, and shows playback progress read from the
 * application. Deleting a row removes the item through ListeningManager, not from the adapter's
 * list, may pause playback, and offers an undo snackbar that re-adds the item.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.MyListDiffCallback;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.util.List;

public class MyListAdapter extends
        ListAdapter<AudibleOnDemandItem, RecyclerView.ViewHolder> {

    // Fields
    private static final int AUDIBLE_TYPE = 0;
    private ListenMainApplication app;
    /**
     * Set on the button of each active row at bind time, so it must be set before rows are bound;
     * expired rows get no listener at all.
     */
    private OnClickListener audibleButtonListener;
    private OnClickListener onDeleteButtonListener;
    /**
     * Holds only the latest deleted item; the undo action re-adds whatever is stored here at the
     * moment it runs.
     */
    private AudibleOnDemandItem recentlyDeletedItem = null;
    /**
     * Non-null only between attach and detach from a RecyclerView; the snackbar and the delayed
     * scroll both use it.
     */
    private RecyclerView recItems;

    /**
     * In bookmarks mode, deletes and undos go to the bookmark list, progress bars are hidden, and
     * the per-row progress timers are never started or stopped.
     */
    private boolean isBookmarks = false;
    /**
     * Chooses the row layout in onCreateViewHolder, so changing it affects only holders created
     * afterwards.
     */
    private boolean isHome = false;

    // Setters
    public void setAudibleButtonListener(OnClickListener audibleButtonListener) {
        this.audibleButtonListener = audibleButtonListener;
    }

    public void setBookmarks(boolean isBookmarks) {
        this.isBookmarks = isBookmarks;
    }

    public void setHome(boolean isHome) {
        this.isHome = isHome;
    }

    // Constructor
    public MyListAdapter() {
        // The delete listener set up below looks up the item stored in the button's tag in the
        // current list, so the index reflects the list at click time; an item no longer present
        // gives -1, which deleteItem ignores.
        super(new MyListDiffCallback());

        // Delete button listener
        onDeleteButtonListener = view -> deleteItem(this.getCurrentList().indexOf((AudibleOnDemandItem) view.getTag()));

        // Define app reference
        app = ListenMainApplication.getInstance();
    }

    // Overridden methods
    @Override
    public void onCurrentListChanged(List<AudibleOnDemandItem> previousList, List<AudibleOnDemandItem> currentList) {
        // Runs after each submitted list has been diffed; with no attached RecyclerView there is
        // nothing to scroll.
        if (recItems == null) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked again because the adapter can be detached during the one-second delay.
                if (recItems != null)
                    recItems.getLayoutManager().smoothScrollToPosition(recItems, new RecyclerView.State(), 0);
            }
        };
        recItems.postDelayed(runnable, 1000);
    }

    @Override
    public int getItemViewType(int position) {
        return AUDIBLE_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == AUDIBLE_TYPE) {
            // Home rows use the continue-listening layout and every other screen uses the my-list
            // layout; both bind through the same holder type.
            if (isHome) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_continue_listening_audible, parent, false);
                return new AudibleViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_list_audible, parent, false);
                return new AudibleViewHolder(view);
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudibleOnDemandItem item = getItem(position);
        // The cast holds because onCreateViewHolder builds only this holder type.
        setAudible((AudibleViewHolder) holder, item);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // A row's progress timer runs only while the row is on screen: it starts on attach and
        // stops on detach, and it never runs in bookmarks mode.
        if (!isBookmarks && holder instanceof AudibleViewHolder)
            ((AudibleViewHolder) holder).startProgressTimer();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (!isBookmarks && holder instanceof AudibleViewHolder)
            ((AudibleViewHolder) holder).stopProgressTimer();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recItems = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recItems = null;
    }

    // Private methods
    private void setAudible(AudibleViewHolder holder, AudibleOnDemandItem item) {
        GlideApp.with(app)
                .load(item.imageUrl)
                .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(16)))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imgAudible);
        holder.txtTitle.setText(item.title.trim());
        holder.txtInfo.setText(item.getDurationHoursMins());
        holder.txtDate.setText(item.getPubDate());
        holder.setAudible(item);
        // The inflated layout may lack a delete button; when the button is present, its tag
        // carries the item that the delete listener looks up.
        if (holder.btnDelete != null) {
            holder.btnDelete.setOnClickListener(onDeleteButtonListener);
            holder.btnDelete.setTag(item);
        }

        // Starts as the identity matrix; the saturation set below shows the artwork either in grey
        // (0) or in full colour (1).
        ColorMatrix x = new ColorMatrix();

        int textColor;
        // Both branches set every styled property because holders are recycled: an expired row's
        // grey style, cleared listener and zero progress must be undone when its holder is reused
        // for an active item.
        if (item.isExpired()) {
            textColor = app.getResources().getColor(R.color.grey_777);
            holder.txtTitle.setTextColor(textColor);
            holder.txtInfo.setTextColor(textColor);
            holder.txtDate.setTextColor(textColor);
            x.setSaturation(0);
            holder.prgListen.setProgress(0);
            if (isBookmarks) holder.prgListen.setVisibility(View.GONE);
            holder.lytButton.setOnClickListener(null);
            holder.lytButton.setTag(null);
            holder.lytButton.setContentDescription(null);
        } else {
            textColor = app.getResources().getColor(R.color.grey_555);
            holder.txtTitle.setTextColor(textColor);
            holder.txtInfo.setTextColor(textColor);
            holder.txtDate.setTextColor(textColor);
            x.setSaturation(1.0f);
            if (isBookmarks) holder.prgListen.setVisibility(View.GONE);

            Log.d("STATE " + item.title + ": " + app.isAudiblePlaying(item));

            // Get progress percentage
            int p = 0;
            OnDemandInfo onDemandInfo = app.getOnDemandInfo(String.valueOf(item.id));
            // A zero duration is skipped so the division cannot fail, and progress stays at 0.
            if (onDemandInfo != null && onDemandInfo.duration != 0) {
                // The percentage is an integer rounded down, so position 45 of duration 60 gives
                // 75; 98 or more counts as complete, so 49 of 50 gives 98 and becomes 100.
                p = onDemandInfo.position * 100 / onDemandInfo.duration;
                if (p >= 98) p = 100;
            }
            holder.prgListen.setProgress(p);
            holder.lytButton.setOnClickListener(audibleButtonListener);
            holder.lytButton.setTag(item);
            String contentDescription = app.getLanguageString("access_audibles_audible_button", "access_suffix_button").replace("#TITLE#", item.title);
            holder.lytButton.setContentDescription(contentDescription);
        }

        ColorMatrixColorFilter cmColorFilter = new ColorMatrixColorFilter(x);
        holder.imgAudible.setColorFilter(cmColorFilter);
    }

    // Public methods
    public void deleteItem(int position) {
        // A negative position, such as the -1 from a failed indexOf, does nothing.
        if (position >= 0) {
            // The item is read from the current list but not removed from it here; the rows change
            // only when a new list is submitted.
            recentlyDeletedItem = getCurrentList().get(position);
              if (isBookmarks)
                  ListeningManager.getInstance().deleteBookmarkAudible(recentlyDeletedItem.id);
              else
                  ListeningManager.getInstance().deleteAudible(recentlyDeletedItem.id);

            // Pauses only when the deleted item is the selected one and is actually playing, so
            // the toggle call cannot resume a paused item.
            if (app.isOnDemandSelected(recentlyDeletedItem) &&
                    app.isOnDemandPlaying() && !app.isOnDemandPaused())
                app.pauseResumeOnDemand();

            showUndoSnackbar();
        }
    }

    private void showUndoSnackbar() {
        Snackbar undoSnackBar = Snackbar.make(recItems, app.getLanguageString("my_list_undo_info"), Snackbar.LENGTH_LONG);
        undoSnackBar.setAction(app.getLanguageString("my_list_undo_button"), v -> undoDelete());
        undoSnackBar.setActionTextColor(app.getAppColor());
        undoSnackBar.show();
    }

    /**
     * Re-adds the stored item to the bookmark list or the audible list according to the current
     * mode.
     */
    private void undoDelete() {
        if (isBookmarks)
            ListeningManager.getInstance().addBookmarkAudible(recentlyDeletedItem);
        else
            ListeningManager.getInstance().addAudible(recentlyDeletedItem);
    }
}
