package com.bratebex.listen.view;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager whose smooth scrolls run at a given speed, in milliseconds per inch
 * (higher is slower). Without one it scrolls at the RecyclerView default of 25.
 */
public class SpeedLinearLayoutManager extends LinearLayoutManager {

    private static final int DEFAULT_MILLISECONDS_PER_INCH = 25;

    private final float millisecondsPerInch;

    public SpeedLinearLayoutManager(Context context) {
        this(context, DEFAULT_MILLISECONDS_PER_INCH);
    }

    public SpeedLinearLayoutManager(Context context, int millisecondsPerInch) {
        super(context);
        this.millisecondsPerInch = millisecondsPerInch;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return millisecondsPerInch / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
