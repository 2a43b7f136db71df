// Stand-in for the GL library's off-screen surface: the image is copied at once, rotated
// clockwise, mirrored left-right in output space, then filtered on the CPU.
package com.texelgl;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class PixelSurface {
    private int width, height;
    private Bitmap image;
    private TexelFilter filter;
    private int[] result;

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setImage(Bitmap src, int rotation, boolean mirror, boolean flipV) {
        Matrix m = new Matrix();
        m.postRotate(rotation);
        if (mirror) m.postScale(-1, 1);
        if (flipV) m.postScale(1, -1);
        image = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        if (image == src) image = src.copy(Bitmap.Config.ARGB_8888, true);
        if (width == 0) setSize(image.getWidth(), image.getHeight());
    }

    public void setFilter(TexelFilter f) {
        filter = f;
    }

    public void render() {
        Bitmap src = image.getWidth() == width && image.getHeight() == height ? image
                : Bitmap.createScaledBitmap(image, width, height, true);
        result = new int[width * height];
        src.getPixels(result, 0, width, 0, 0, width, height);
        if (filter != null) filter.apply(result, width, height);
    }

    public Bitmap getBitmap() {
        return Bitmap.createBitmap(result, width, height, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        image = null;
        result = null;
    }

    /** Writes the result back into the given mutable bitmap. */
    public void getBitmap(Bitmap dst) {
        dst.setPixels(result, 0, width, 0, 0, width, height);
    }
}
