/*
 * Provides random-number helpers and a shared 40×40 cell size, plus a particle type that holds
 * only an age.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Rect;

public class Explosion {

    class Particle {

        private int age;

    }

    private Rect bounds;
    public static int cellWidth = 40;
    public static int cellHeight = 40;

    /**
     * Gives an inclusive range for non-negative bounds. For example, rndInt(1,3) computes 1 plus a
     * value in [0,3), which truncates to 1, 2 or 3.
     */
    public static int rndInt(int from, int to) {
        return (int)(from + (Math.random() * ((to - from) + 1)));
    }

    public static double rndDbl(double from , double to) {
        return from + (Math.random() * (to - from));
    }

}
