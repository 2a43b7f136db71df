// Stand-in for the GL library: colour lookup table filter on the CPU. The table is the usual
// 8x8 grid of tiles (blue picks the tile, red and green the cell); a null table leaves the pixels.
package com.texelgl;

import android.graphics.Bitmap;

public class LookupFilter extends TexelFilter {
    private final Bitmap lut;
    private float intensity;

    public LookupFilter(Bitmap lut, float intensity) {
        this.lut = lut;
        this.intensity = intensity;
    }

    /** Strength in percent, 0..100. */
    public void setStrength(int percent) {
        intensity = percent / 100f;
    }

    @Override
    public void apply(int[] px, int w, int h) {
        if (lut == null || intensity <= 0) return;
        int tile = lut.getWidth() / 8;
        int[] table = new int[lut.getWidth() * lut.getHeight()];
        lut.getPixels(table, 0, lut.getWidth(), 0, 0, lut.getWidth(), lut.getHeight());
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int blue = (c & 0xff) * 63 / 255;
            int x = (blue % 8) * tile + ((c >> 16) & 0xff) * (tile - 1) / 255;
            int y = (blue / 8) * tile + ((c >> 8) & 0xff) * (tile - 1) / 255;
            px[i] = mix(c, table[Math.min(y, lut.getHeight() - 1) * lut.getWidth() + x], Math.min(intensity, 1f));
        }
    }
}
