/*
 * Shows a countdown overlay that replaces its number once a second. start shows the view and calls
 * setCount, which updates the text, notifies the listener and posts message 1001 one second ahead.
 * CountdownHandler answers that message by calling setCount with one less, until zero hides the
 * view and fires onFinish. stop cancels the pending message, so the chain ends without onFinish.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TimerView extends FrameLayout {

    private TextView timerText;
    private int remaining = 0;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds the view.
     */
    private final Handler tickHandler = new CountdownHandler();
    private final RectF previewArea = new RectF();
    private TimerListener listener;

    public interface TimerListener {
        void onTick(int remaining);

        void onFinish();
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timerText = findViewById(com.rotating.onsiderate.Strive.R.id.tvNumber);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Each layout pass resets the area to this view's own bounds, replacing any value from
        // setPreviewArea.
        previewArea.set(l, t, r, b);
    }

    public boolean isRunning() {
        return remaining > 0;
    }

    public void setPreviewArea(RectF previewArea) {
        this.previewArea.set(previewArea);
    }

    /**
     * onTick fires for every count including 0, so start(3) reports 3, 2, 1, 0, and onFinish
     * follows about three seconds after start.
     */
    private void setCount(int count) {
        remaining = count;
        if (listener != null) {
            listener.onTick(remaining);
        }

        if (count == 0) {
            this.setVisibility(View.GONE);
            if (listener != null) {
                listener.onFinish();
            }
        } else {
            String countString = String.format(getResources().getConfiguration().locale, "%d", count);
            timerText.setText(countString);
            animateCountText();

            tickHandler.sendEmptyMessageDelayed(1001, 1000);
        }
    }

    private void animateCountText() {
        int w = timerText.getMeasuredWidth();
        int h = timerText.getMeasuredHeight();

        timerText.setScaleX(1.0f);
        timerText.setScaleY(1.0f);

        // Centres the text in the preview area. w / 2 is integer division, so odd widths round
        // down.
        timerText.setTranslationX(previewArea.centerX() - w / 2);
        timerText.setTranslationY(previewArea.centerY() - h / 2);
        timerText.setPivotX(w / 2);
        timerText.setPivotY(h / 2);
        timerText.setAlpha(1.f);

        // The 800 ms grow-and-fade ends before the next tick at 1000 ms, which resets scale and
        // alpha.
        timerText.animate().scaleX(2.5f).scaleY(2.5f).alpha(0.f).setDuration(800).start();
    }

    public void setTimerListener(TimerListener listener) {
        this.listener = listener;
    }

    public void start(int seconds) {
        if (seconds <= 0) {
            return;
        }

        // Stopping first removes the pending tick, so the old countdown's message cannot fire
        // alongside the new one.
        if (isRunning()) {
            this.stop();
        }

        setVisibility(View.VISIBLE);
        setCount(seconds);
    }

    public void stop() {
        if (remaining > 0) {
            remaining = 0;
            tickHandler.removeMessages(1001);
            setVisibility(View.GONE);
        }
    }

    private class CountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                setCount(remaining - 1);
            }
        }
    }
}
