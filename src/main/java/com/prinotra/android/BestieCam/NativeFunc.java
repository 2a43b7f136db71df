package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

/**
 * The editor's photo buffers and pixel operations, in plain Java. Slots: 0 the original (as
 * loaded, or after crop, rotate or extend), 1 the committed photo, 2 the open tool's working
 * result, 3 the effect layer and undo base. Writing slot 0 also seeds slots 1 to 3.
 */
public class NativeFunc {

    /**
     * All state is static and every public method is synchronized on the class, so only one photo
     * is held at a time.
     */
    private static int width, height;
    private static final int[][] slots = new int[4][];
    private static int[] layer;

    public static synchronized void init(int w, int h) {
        width = w;
        height = h;
        // Reallocates all four slots at w*h ints each and drops the effect layer. For example,
        // 1000x800 gives 800,000 ints (3.2 MB) per slot, 12.8 MB in all. Earlier contents are
        // lost.
        for (int i = 0; i < 4; i++) slots[i] = new int[w * h];
        layer = null;
    }

    public static synchronized void setRowPixels(int slot, int y, int[] row) {
        checkRow(y, row);
        // Slot 0 copies the row into slots 0 to 3. Any other slot gets only itself. The slot must
        // be 0 to 3, as checkRow does not check it.
        for (int i = slot; i <= (slot == 0 ? 3 : slot); i++)
            System.arraycopy(row, 0, slots[i], y * width, width);
    }

    public static synchronized void getRowPixels(int slot, int y, int[] row) {
        checkRow(y, row);
        System.arraycopy(slots[slot], y * width, row, 0, width);
    }

    private static void checkRow(int y, int[] row) {
        if (y < 0 || y >= height || row.length != width)
            throw new IllegalArgumentException("row " + y + " of " + row.length + " is outside the " + width + "x" + height + " photo");
    }

    /** Finds up to max faces in slot 0; each box (left, top, right, bottom) reaches the chin. */
    public static synchronized int facialDetect(float[] rects, int max) {
        // The face detector needs an even width, so an odd width drops its last column (1001
        // becomes 1000). setPixels still steps by the full row width.
        int w = width & ~1;
        if (w <= 0 || height <= 0) return 0;
        // The platform face detector takes RGB_565 bitmaps only.
        Bitmap bmp = Bitmap.createBitmap(w, height, Bitmap.Config.RGB_565);
        bmp.setPixels(slots[0], 0, width, 0, 0, w, height);
        // max must be at least 1, and rects must hold 4 * max floats.
        FaceDetector.Face[] faces = new FaceDetector.Face[max];
        int count = new FaceDetector(w, height, max).findFaces(bmp, faces);
        bmp.recycle();
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            faces[i].getMidPoint(mid);
            float eyes = faces[i].eyesDistance();
            // The box spans 1.2 eye distances to each side of the midpoint, 1 above it and 1.8
            // below, clamped to the photo. For mid (200,150) with eyes 50 it is (140,100,260,240).
            rects[i * 4] = Math.max(0, mid.x - eyes * 1.2f);
            rects[i * 4 + 1] = Math.max(0, mid.y - eyes);
            rects[i * 4 + 2] = Math.min(width, mid.x + eyes * 1.2f);
            rects[i * 4 + 3] = Math.min(height, mid.y + eyes * 1.8f);
        }
        return count;
    }

    public static synchronized void onStartEditor(int mode) {
        // The working result and the undo base both start from the committed photo.
        System.arraycopy(slots[1], 0, slots[2], 0, slots[1].length);
        System.arraycopy(slots[1], 0, slots[3], 0, slots[1].length);
        layer = null;
    }

    /** 1 commits the working result, 0 drops it. */
    public static synchronized void onEndEditor(int applied) {
        // Either way, slot 2 equals slot 1 afterwards.
        if (applied == 1) System.arraycopy(slots[2], 0, slots[1], 0, slots[2].length);
        else System.arraycopy(slots[1], 0, slots[2], 0, slots[1].length);
    }

    /** slot 2 = base blended with slot 3 by intensity 0..255. */
    public static synchronized void procMergeFilter(int baseSlot, int intensity) {
        // The intensity is clamped to 0..255. For example, 128 gives a weight of about 0.502 for
        // slot 3.
        float a = Math.max(0, Math.min(255, intensity)) / 255f;
        int[] base = slots[baseSlot], top = slots[3], out = slots[2];
        for (int i = 0; i < out.length; i++) out[i] = mix(base[i], top[i], a);
    }

    /** Step 0 starts the retouch from the original into slot 2; step -1 ends it. */
    public static synchronized void procAutoRetouch(int step, int p1, int p2) {
        // Only step 0 changes the slots.
        if (step == 0) System.arraycopy(slots[0], 0, slots[2], 0, slots[0].length);
    }

    /** slot 2 = the source with its skin whitened (1) or its exposure raised (2), level 0..99. */
    public static synchronized void procBeautySkin(int srcSlot, int skinMode, int level) {
        int[] src = slots[srcSlot], out = slots[2];
        // Level 50 gives a = 0.5. Whitening then moves skin 25% of the way to white. Exposure
        // multiplies each channel by 1.5, capped at 255, so 100 becomes 150 and 200 becomes 255.
        float a = level / 100f;
        for (int i = 0; i < out.length; i++) {
            int c = src[i];
            if (skinMode == 1) {
                out[i] = isSkin(c) ? mix(c, c | 0x00ffffff, a * 0.5f) : c;
            } else if (skinMode == 2) {
                // Alpha is kept. gain masks each shifted channel to its low 8 bits.
                out[i] = (c & 0xff000000) | gain(c >> 16, a) << 16 | gain(c >> 8, a) << 8 | gain(c, a);
            } else {
                out[i] = c;
            }
        }
    }

    private static int gain(int channel, float a) {
        return Math.min(255, Math.round((channel & 0xff) * (1 + a)));
    }

    private static boolean isSkin(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        // A fixed RGB rule: the pixel counts as skin when red is bright and clearly above green
        // and blue.
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
    }

    /**
     * Pushes the content at (x1,y1) towards (x2,y2) within a radius of twice the drag. Flag 0 and
     * 2 go on from slot 2; flag 1 starts again from the undo base in slot 3.
     */
    public static synchronized void procImageSlim(int x1, int y1, int x2, int y2, int flag) {
        // With flag 1, slot 2 is reset even when the drag turns out too short to move anything.
        if (flag == 1) System.arraycopy(slots[3], 0, slots[2], 0, slots[3].length);
        int dx = x2 - x1, dy = y2 - y1;
        // The radius is twice the drag length. A drag of (3,4) gives r = 10.
        float r = (float) Math.hypot(dx, dy) * 2;
        if (r < 1) return;
        // The reads come from a copy of the pre-stroke image, not from pixels already moved in
        // this pass.
        int[] src = slots[2].clone(), out = slots[2];
        for (int y = Math.max(0, (int) (y1 - r)); y < Math.min(height, y1 + r); y++) {
            for (int x = Math.max(0, (int) (x1 - r)); x < Math.min(width, x1 + r); x++) {
                float d2 = ((x - x1) * (x - x1) + (y - y1) * (y - y1)) / (r * r);
                if (d2 >= 1) continue;
                // k falls from 1 at the centre to 0 at the rim. The centre takes content from a
                // full drag back, and the rim does not move.
                float k = (1 - d2) * (1 - d2);
                int sx = clamp(Math.round(x - k * dx), width), sy = clamp(Math.round(y - k * dy), height);
                out[y * width + x] = src[sy * width + sx];
            }
        }
    }

    /**
     * Heals on slot 2 through the size x size mask. With x1 = y1 = 0 the spot at (x2,y2) takes the
     * colour of the skin around it; otherwise the square at (x1,y1) takes the square at (x2,y2).
     */
    public static synchronized void procImageHeal(int x1, int y1, int x2, int y2, int size, int flag, byte[] mask) {
        // The copy keeps overlapping source and target squares from reading pixels this pass has
        // already written.
        int[] out = slots[2], src = out.clone();
        // Because (0,0) means spot mode, a source square at the top-left corner cannot be chosen.
        boolean spot = x1 == 0 && y1 == 0;
        int fill = 0;
        if (spot) {
            x1 = x2 - size / 2;
            y1 = y2 - size / 2;
            // The ring is a one-pixel border two pixels outside the square. Size 10 gives a 14x14
            // ring.
            fill = ringAverage(src, x1 - 2, y1 - 2, size + 4);
        }
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                int tx = x1 + i, ty = y1 + j, m = j * size + i;
                // The mask is size x size, row by row. Targets outside the photo or past the
                // mask's end are skipped. Source coordinates are clamped to the photo instead.
                if (tx < 0 || ty < 0 || tx >= width || ty >= height || m >= mask.length) continue;
                int from = spot ? fill : src[clamp(y2 + j, height) * width + clamp(x2 + i, width)];
                out[ty * width + tx] = mix(src[ty * width + tx], from, (mask[m] & 0xff) / 255f);
            }
        }
    }

    private static int ringAverage(int[] px, int x0, int y0, int size) {
        long r = 0, g = 0, b = 0, n = 0;
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                if (j > 0 && j < size - 1 && i > 0 && i < size - 1) continue;
                int x = x0 + i, y = y0 + j;
                if (x < 0 || y < 0 || x >= width || y >= height) continue;
                int c = px[y * width + x];
                r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
            }
        }
        // When no ring pixel lies inside the photo, the fill is opaque black.
        if (n == 0) return 0xff000000;
        return 0xff000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    /**
     * effect > 0 builds the effect layer from slot 1 (1 blur, 2 grey, 3 whiten, at param percent).
     * -1 mixes slot 1 with the layer through the photo-size mask (outside it with param -1,
     * inside with 0); -2 brushes the layer onto slot 2 through the mask.
     */
    public static synchronized void procImageEffect(int effect, int param, byte[] mask) {
        if (effect > 0) {
            // The blur radius is 1 + param/10, so param 35 gives radius 4 and param 0 gives no
            // blur. Effects other than 1 and 2 whiten.
            layer = slots[1].clone();
            float a = param / 100f;
            if (effect == 1) {
                if (param > 0) blur(layer, 1 + param / 10);
            } else {
                for (int i = 0; i < layer.length; i++) {
                    int c = layer[i];
                    // Grey uses weights 30/59/11 per 100. (200,100,50) gives (6000 + 5900 + 550) /
                    // 100 = 124.
                    int grey = (((c >> 16) & 0xff) * 30 + ((c >> 8) & 0xff) * 59 + (c & 0xff) * 11) / 100;
                    layer[i] = effect == 2 ? mix(c, (c & 0xff000000) | grey * 0x010101, a) : mix(c, c | 0x00ffffff, a * 0.5f);
                }
            }
            return;
        }
        // Without a built layer, slot 1 stands in for it.
        int[] lay = layer != null ? layer : slots[1];
        int[] base = effect == -1 ? slots[1] : slots[2];
        int[] out = slots[2];
        for (int i = 0; i < out.length; i++) {
            // Pixels beyond the mask's length count as 0 and keep the base, or take the full layer
            // when inverted.
            float m = i < mask.length ? (mask[i] & 0xff) / 255f : 0;
            if (effect == -1 && param == -1) m = 1 - m;
            out[i] = mix(base[i], lay[i], m);
        }
    }

    /** Box blur of the given radius, rows then columns. */
    private static void blur(int[] px, int r) {
        // The blur is separable, with one horizontal and one vertical pass through tmp. Each pass
        // averages 2r+1 pixels per pixel.
        int[] tmp = new int[px.length];
        boxPass(px, tmp, height, width, 1, width, r);
        boxPass(tmp, px, width, height, width, 1, r);
    }

    private static void boxPass(int[] in, int[] out, int lines, int len, int step, int lineStep, int r) {
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, rr = 0, g = 0, b = 0, n = 0;
                // Near an edge the window shrinks to the pixels inside. It always includes k = i,
                // so n is never 0.
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = in[start + k * step];
                    a += c >>> 24; rr += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
                }
                out[start + i * step] = (a / n) << 24 | (rr / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    private static int clamp(int v, int size) {
        return v < 0 ? 0 : v >= size ? size - 1 : v;
    }

    /**
     * The result keeps c0's alpha. a = 0 gives c0's colour and a = 1 gives c1's colour.
     */
    private static int mix(int c0, int c1, float a) {
        int r = Math.round(((c0 >> 16) & 0xff) * (1 - a) + ((c1 >> 16) & 0xff) * a);
        int g = Math.round(((c0 >> 8) & 0xff) * (1 - a) + ((c1 >> 8) & 0xff) * a);
        int b = Math.round((c0 & 0xff) * (1 - a) + (c1 & 0xff) * a);
        return (c0 & 0xff000000) | r << 16 | g << 8 | b;
    }
}
