/*
 * LoadingView sizes itself to 50dp unless the parent's spec says otherwise, gives the drawable its
 * padded bounds, draws it in onDraw and stops it on detach. startLoading starts it. DotsLoading's
 * single repeating animator moves head around the ring and asks for a redraw on each step.
 */
package com.prinotra.android.BestieCam.libapi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

/**
 * The loading spinner shown by AppUtil.showLoading: a view that hosts a BaseLoading drawable and
 * runs its animators while attached.
 */
public class LoadingView extends View {

    /** A ring of eight dots whose brightness turns around the ring. */
    public static class DotsLoading extends BaseLoading {
        /**
         * Index of the brightest dot; the animator runs 0 to 8, and 8 lights the same dot as 0.
         */
        private int head;

        @Override
        public ArrayList<ValueAnimator> createAnimators() {
            ArrayList<ValueAnimator> list = new ArrayList<>();
            ValueAnimator anim = ValueAnimator.ofInt(0, 8);
            anim.setDuration(800);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            putUpdateListener(anim, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    head = (Integer) animation.getAnimatedValue();
                    redraw();
                }
            });
            list.add(anim);
            return list;
        }

        @Override
        public void drawContent(Canvas canvas, Paint paint) {
            float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
            float r = Math.min(getContentWidth(), getContentHeight()) / 2f;
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * 2 * i / 8;
                // Alpha drops by 28 for each step of rising index away from the head, taken mod 8.
                // With head 3, dot 3 gets 255, dot 4 gets 227 and dot 2, seven steps on, gets 255
                // - 196 = 59.
                paint.setAlpha(255 - ((i - head + 8) % 8) * 28);
                // Dots sit at 75% of half the smaller content side, each with a radius of one
                // sixth of that half.
                canvas.drawCircle(cx + (float) Math.cos(a) * r * 0.75f, cy + (float) Math.sin(a) * r * 0.75f, r / 6, paint);
            }
        }
    }

    private final BaseLoading loading = new DotsLoading();

    public LoadingView(Context context) {
        super(context);
        loading.setCallback(this);
    }

    public void startLoading() {
        loading.start();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // With this view set as the drawable's callback and accepted here, the drawable's
        // invalidations redraw this view.
        return who == loading || super.verifyDrawable(who);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = AppUtil.dp2Px(50);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        loading.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        loading.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        loading.stop();
        super.onDetachedFromWindow();
    }
}
