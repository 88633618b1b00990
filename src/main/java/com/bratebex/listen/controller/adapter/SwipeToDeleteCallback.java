/*
 * Turns a left swipe on a row into a call to MyListAdapter.deleteItem. While the row is dragged, a
 * red strip with a delete icon is painted in the space it uncovers. Dragging to reorder is turned
 * off.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.renvolia.framework.controller.MainApplication;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private MyListAdapter mAdapter;
    private Drawable icon;
    private final ColorDrawable background;

    public SwipeToDeleteCallback(MyListAdapter adapter) {
        // No drag directions are enabled, and left is the only swipe direction.
        super(0, ItemTouchHelper.LEFT);
        mAdapter = adapter;
        icon = ContextCompat.getDrawable(MainApplication.getInstance().getContext(),
                R.drawable.delete);
        background = new ColorDrawable(Color.RED);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Uses the holder's adapter position at the moment the swipe completes.
        int position = viewHolder.getAdapterPosition();
        mAdapter.deleteItem(position);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        int backgroundCornerOffset = 20;
        // Returns before painting anything when the holder has no adapter position (-1).
        if (viewHolder.getAdapterPosition() == -1) {
            return;
        }
        // The icon is centred vertically and kept the same distance from the side edge as from the
        // top; e.g. a 120 px row with a 48 px icon gives a 36 px margin.
        int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + ((itemView.getHeight() - icon.getIntrinsicHeight()) / 2);
        int iconBottom = iconTop + icon.getIntrinsicHeight();
        if (dX > 0) {
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = iconLeft + icon.getIntrinsicWidth();
            icon.setBounds(iconRight, iconTop, iconLeft, iconBottom);
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + backgroundCornerOffset, itemView.getBottom());
        } else if (dX < 0) {
            int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            // The strip covers the dragged distance plus 20 px; e.g. with the right edge at 1080
            // and dX of -200 it runs from 860 to 1080.
            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            // With no horizontal offset the background is collapsed to an empty rectangle, so it
            // paints nothing.
            background.setBounds(0, 0, 0, 0);
        }
        background.draw(c);
        icon.draw(c);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder viewHolder1) {
        return false;
    }
}
