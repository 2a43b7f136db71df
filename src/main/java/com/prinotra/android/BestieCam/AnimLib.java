/*
 * Each public method builds an animation and hands it to run, which sets the duration and starts
 * it on the view. For the outgoing kinds, run also attaches a listener that sets the view GONE
 * when the animation ends. Flights come from edge as translations measured in parent sizes.
 */
package com.prinotra.android.BestieCam;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * View animations: fades and flights from or to an edge. fadeOut and flyOut leave the view GONE.
 */
public class AnimLib {

    public enum Direction { LEFT, RIGHT, BOTTOM }

    public static void fadeIn(View v, long ms) {
        run(v, new AlphaAnimation(0f, 1f), ms, false);
    }

    public static void fadeOut(View v, long ms) {
        // Made visible first, so a hidden view still shows the fade before it ends GONE.
        v.setVisibility(View.VISIBLE);
        run(v, new AlphaAnimation(1f, 0f), ms, true);
    }

    public static void flyIn(View v, long ms, Direction from) {
        run(v, edge(from, true), ms, false);
    }

    public static void flyOut(View v, long ms, Direction to) {
        run(v, edge(to, false), ms, true);
    }

    private static Animation edge(Direction d, boolean in) {
        // Offsets are fractions of the parent: LEFT gives -1, one parent width to the left, and
        // BOTTOM gives dy 1, one parent height below. A fly-in starts there and ends at 0, and a
        // fly-out runs the other way.
        float dx = d == Direction.LEFT ? -1f : d == Direction.RIGHT ? 1f : 0f;
        float dy = d == Direction.BOTTOM ? 1f : 0f;
        int rel = Animation.RELATIVE_TO_PARENT;
        return in ? new TranslateAnimation(rel, dx, rel, 0f, rel, dy, rel, 0f)
                : new TranslateAnimation(rel, 0f, rel, dx, rel, 0f, rel, dy);
    }

    private static void run(final View v, Animation anim, long ms, final boolean goneAtEnd) {
        anim.setDuration(ms);
        if (goneAtEnd) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
        }
        v.startAnimation(anim);
    }
}
