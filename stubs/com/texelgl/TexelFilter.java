// Stand-in for the GL camera and filter library (com.texelgl), which is a renderer and is not
// rebuilt here. Filters do their pixel work on the CPU over ARGB int arrays.
package com.texelgl;

public class TexelFilter {

    /** Filters the pixels in place. The base filter passes them through. */
    public void apply(int[] pixels, int width, int height) {
    }

    /** Mixes each pixel towards a 3x3 box average by strength 0..1 (skin smoothing). */
    static void smooth(int[] px, int w, int h, float strength) {
        if (strength <= 0) return;
        if (strength > 1) strength = 1;
        int[] src = px.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= h) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= w) continue;
                        int c = src[yy * w + xx];
                        r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
                    }
                }
                px[y * w + x] = mix(src[y * w + x], (src[y * w + x] & 0xff000000) | (r / n) << 16 | (g / n) << 8 | (b / n), strength);
            }
        }
    }

    /** Mixes each pixel towards white by strength 0..1. */
    static void whiten(int[] px, float strength) {
        if (strength <= 0) return;
        for (int i = 0; i < px.length; i++)
            px[i] = mix(px[i], px[i] | 0x00ffffff, Math.min(strength, 1f));
    }

    static int mix(int c0, int c1, float a) {
        int r = Math.round(((c0 >> 16) & 0xff) * (1 - a) + ((c1 >> 16) & 0xff) * a);
        int g = Math.round(((c0 >> 8) & 0xff) * (1 - a) + ((c1 >> 8) & 0xff) * a);
        int b = Math.round((c0 & 0xff) * (1 - a) + (c1 & 0xff) * a);
        return (c0 & 0xff000000) | r << 16 | g << 8 | b;
    }
}
