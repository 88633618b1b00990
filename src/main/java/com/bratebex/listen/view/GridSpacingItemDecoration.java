package com.bratebex.listen.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the columns and rows of a grid. With includeEdge the outer edges get the
 * same spacing too. Items that span several columns (titles) are spaced as one wide cell.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int column = 0;
        int span = 1;
        boolean firstRow = parent.getChildAdapterPosition(view) == 0;
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams
                && parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            column = Math.max(params.getSpanIndex(), 0);
            span = Math.max(params.getSpanSize(), 1);
            int position = parent.getChildAdapterPosition(view);
            firstRow = position != RecyclerView.NO_POSITION && ((GridLayoutManager) parent.getLayoutManager())
                    .getSpanSizeLookup().getSpanGroupIndex(position, spanCount) == 0;
        }

        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + span) * spacing / spanCount;
            if (firstRow) outRect.top = spacing;
            outRect.bottom = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + span) * spacing / spanCount;
            if (!firstRow) outRect.top = spacing;
        }
    }
}
