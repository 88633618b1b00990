package com.bratebex.listen.view;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Set as the callback of a frame animation shown in a view: it passes the drawing calls on to the
 * view and calls onAnimationComplete once, when the animation reaches its last frame.
 */
public abstract class AnimationDrawableCallback implements Drawable.Callback {

    private final Drawable lastFrame;
    private final Drawable.Callback view;
    private boolean completed = false;

    public AnimationDrawableCallback(AnimationDrawable animationDrawable, View view) {
        int frames = animationDrawable.getNumberOfFrames();
        this.lastFrame = frames > 0 ? animationDrawable.getFrame(frames - 1) : null;
        this.view = view;
    }

    public abstract void onAnimationComplete();

    @Override
    public void invalidateDrawable(Drawable who) {
        if (view != null) view.invalidateDrawable(who);
        if (!completed && lastFrame != null && lastFrame == who.getCurrent()) {
            completed = true;
            onAnimationComplete();
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (view != null) view.scheduleDrawable(who, what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (view != null) view.unscheduleDrawable(who, what);
    }
}
