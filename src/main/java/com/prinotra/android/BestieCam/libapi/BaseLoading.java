/*
 * Abstract animated Drawable for loading indicators. Subclasses supply a list of ValueAnimators
 * and a drawContent routine, and this class owns the shared Paint, the alpha value and the current
 * bounds they draw with. start builds the animators on its first call only, attaches any listeners
 * registered through putUpdateListener and starts them. stop ends the started animators and strips
 * all their update listeners. Bounds changes flow from onBoundsChange through applyBounds into the
 * bounds field that getContentWidth and getContentHeight read.
 */
package com.prinotra.android.BestieCam.libapi;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseLoading extends Drawable implements Animatable {

    /**
     * Zero-size rect used until the first bounds change, so the content sizes read 0 instead of
     * failing on null.
     */
    private static final Rect EMPTY_RECT = new Rect();

    private ArrayList<ValueAnimator> animators;
    /**
     * Listeners keyed by animator. startAnimators attaches them on every start and stopAnimators
     * removes them, so each start re-adds them exactly once.
     */
    private HashMap<ValueAnimator, AnimatorUpdateListener> updateListeners = new HashMap<ValueAnimator, AnimatorUpdateListener>();
    private boolean animatorsCreated;

    /**
     * Stored and returned only; draw passes the Paint unchanged, so subclasses must read getAlpha
     * themselves to apply it.
     */
    private int alpha = 255;
    protected Rect bounds = EMPTY_RECT;

    private Paint paint = new Paint();

    public BaseLoading() {
        super();

        paint.setColor(0xffffffff);

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public void setPaintColor(int color){
        paint.setColor(color);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void draw(Canvas canvas) {
        drawContent(canvas, paint);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Do nothing by default
    }

    @Override
    public int getOpacity() {
        // The shapes are drawn over a transparent background.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        initAnimators();
        if (animators == null) {
            return;
        }
        // Only the first animator's state is checked; if it has started, the whole start call is
        // skipped.
        if (hasStartedAnimators()) {
            return;
        }
        startAnimators();
        invalidateSelf();
    }

    private void startAnimators() {
        try {
            for (int i = 0; i < animators.size(); i++) {
                ValueAnimator animator = animators.get(i);
                // If the developer has set an update listener, respect it.
                AnimatorUpdateListener updateListener = updateListeners
                        .get(animator);
                if (updateListener != null) {
                    animator.addUpdateListener(updateListener);
                }
                animator.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void stopAnimators() {
        try {
            if (animators != null) {
                for (ValueAnimator animator : animators) {
                    if (animator != null && animator.isStarted()) {
                        // Listeners are removed before end(), so the jump to the final value does
                        // not reach them; the next start re-adds the registered ones.
                        animator.removeAllUpdateListeners();
                        animator.end();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initAnimators() {
        if (!animatorsCreated) {
            // createAnimators is called once even if it returns null, and every later start then
            // returns early.
            animators = createAnimators();
            animatorsCreated = true;
        }
    }

    @Override
    public void stop() {
        stopAnimators();
    }

    private boolean hasStartedAnimators() {
        for (ValueAnimator animator : animators) {
            return animator.isStarted();
        }
        return false;
    }

    @Override
    public boolean isRunning() {
        // Reports the first animator only. Before the first start, animators is null and nothing
        // runs.
        if (animators == null) {
            return false;
        }
        for (ValueAnimator animator : animators) {
            return animator.isRunning();
        }
        return false;
    }

    public void putUpdateListener(ValueAnimator animator,
                                  AnimatorUpdateListener updateListener) {
        // Takes effect on the next start, because listeners are attached only in startAnimators.
        updateListeners.put(animator, updateListener);
    }

    /**
     * Allow subclass to change its default bound.
     * */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        applyBounds(bounds);
    }

    public void applyBounds(Rect bounds) {
        setBoundsRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public void setBoundsRect(int x1, int y1, int x2, int y2) {
        // Builds a new Rect from the coordinates, so later changes to the caller's rect do not
        // carry over into bounds.
        this.bounds = new Rect(x1, y1, x2, y2);
    }

    public void redraw(){
        invalidateSelf();
    }

    public int getContentWidth() {
        return bounds.width();
    }

    public int getContentHeight() {
        return bounds.height();
    }

    public abstract ArrayList<ValueAnimator> createAnimators();

    public abstract void drawContent(Canvas canvas, Paint paint);
}
