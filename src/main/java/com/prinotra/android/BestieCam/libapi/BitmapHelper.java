/*
 * Each size-limited decoder reads the image bounds first and lets prepare pick a power-of-two
 * sample. It then decodes at that sample and passes the result to fit, which scales it down to the
 * limits. modifyOrientation applies the EXIF turn or flip, and the save methods write JPEG or PNG,
 * throwing IOException when writing fails.
 */
package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap loading, orientation, flips and saving. The decoders return mutable ARGB_8888 bitmaps,
 * as the editor draws into them and writes their pixels, or null on failure.
 */
public class BitmapHelper {

    public static Bitmap decodeBitmapFromURI(Uri uri, int maxW, int maxH) {
        try {
            Context ctx = AppUtil.getContext();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The stream is opened twice, since the bounds pass consumes it; any exception,
            // including a missing URI, ends in null.
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            prepare(opts, maxW, maxH);
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                return fit(BitmapFactory.decodeStream(in, null, opts), maxW, maxH);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap decodeBitmapFromFile(String path, int maxW, int maxH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        prepare(opts, maxW, maxH);
        // decodeFile gives null for an unreadable file, and fit passes null through.
        return fit(BitmapFactory.decodeFile(path, opts), maxW, maxH);
    }

    /**
     * Takes the caller's sample as is and skips fit, so the size is not limited; running out of
     * memory gives null.
     */
    public static Bitmap decodeBitmapFromFile(String path, int sample) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inMutable = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap decodeBitmapFromData(byte[] data, int maxW, int maxH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        prepare(opts, maxW, maxH);
        return fit(BitmapFactory.decodeByteArray(data, 0, data.length, opts), maxW, maxH);
    }

    /** Picks the largest power-of-two sample that keeps the image at least the size asked. */
    private static void prepare(BitmapFactory.Options opts, int maxW, int maxH) {
        int sample = 1;
        // Halves while either dimension would still reach its limit after another halving.
        // Example: 4000x3000 with limits 1000x1000 tries 2 (2000 ≥ 1000), then 4 (1000 ≥ 1000),
        // then stops, as 500 and 375 are both below, so the decode is 1000x750. If the bounds pass
        // failed, outWidth is -1 and the sample stays 1.
        while (opts.outWidth / (sample * 2) >= maxW || opts.outHeight / (sample * 2) >= maxH)
            sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        opts.inMutable = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /** Scales down, keeping the aspect ratio, to fit within maxW x maxH. */
    private static Bitmap fit(Bitmap bmp, int maxW, int maxH) {
        if (bmp == null) return null;
        // Never above 1, so small images are not enlarged; 1000x750 within 800x800 gives 0.8, and
        // so 800x600.
        float scale = Math.min(1f, Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight()));
        // Kept as is only when no scaling is needed and it is already mutable ARGB_8888. Otherwise
        // it is redrawn into a new bitmap, which also converts immutable or other-format results.
        if (scale >= 1f && bmp.isMutable() && bmp.getConfig() == Bitmap.Config.ARGB_8888) return bmp;
        int w = Math.max(1, Math.round(bmp.getWidth() * scale));
        int h = Math.max(1, Math.round(bmp.getHeight() * scale));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bmp, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        // The input is recycled, so callers use only the returned bitmap.
        bmp.recycle();
        return out;
    }

    /** Turns the bitmap upright as the file's EXIF orientation says. */
    public static Bitmap modifyOrientation(Bitmap bitmap, String filePath) {
        if (bitmap == null) return null;
        try {
            // An unreadable EXIF block leaves the bitmap unchanged, as do orientations not listed,
            // such as transpose. Rotations give a new bitmap, while flips change this one in place
            // and return it.
            int orientation = new ExifInterface(filePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return getRotate(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180: return getRotate(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270: return getRotate(bitmap, 270);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: flipH(bitmap); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: flipV(bitmap); break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap getRotate(Bitmap bitmap, int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        // Copied to a mutable ARGB_8888 bitmap when createBitmap returns an immutable one; the
        // source bitmap is not recycled.
        return rotated.isMutable() ? rotated : rotated.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static void flipH(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int i = 0; i < w / 2; i++) {
                int t = row[i]; row[i] = row[w - 1 - i]; row[w - 1 - i] = t;
            }
            bitmap.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    public static void flipV(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] top = new int[w], bottom = new int[w];
        // Swaps row y with its mirror over the top half; the middle row of an odd height stays
        // put.
        for (int y = 0; y < h / 2; y++) {
            bitmap.getPixels(top, 0, w, 0, y, w, 1);
            bitmap.getPixels(bottom, 0, w, 0, h - 1 - y, w, 1);
            bitmap.setPixels(bottom, 0, w, 0, y, w, 1);
            bitmap.setPixels(top, 0, w, 0, h - 1 - y, w, 1);
        }
    }

    public static void saveBitmapJPG(Bitmap bitmap, String path) throws IOException {
        save(bitmap, path, Bitmap.CompressFormat.JPEG, 95);
    }

    public static void saveBitmapPNG(Bitmap bitmap, String path) throws IOException {
        save(bitmap, path, Bitmap.CompressFormat.PNG, 100);
    }

    private static void save(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A false return from compress becomes an IOException; try-with-resources closes the
            // stream either way.
            if (!bitmap.compress(format, quality, out))
                throw new IOException("Could not write " + path);
        }
    }

    public static boolean isExistContentUri(Context context, File file) {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
                new String[] { file.getAbsolutePath() }, null)) {
            // True when MediaStore has a row whose DATA column equals the file's absolute path; a
            // null cursor or any query error gives false.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    /** Draws the text as a sticker: one line in the typeface and colour, with a soft shadow. */
    public static Bitmap text2Bitmap(String text, Typeface typeface, int color, boolean shadow) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setTextSize(AppUtil.dp2Px(40));
        if (shadow) paint.setShadowLayer(4, 2, 2, Color.BLACK);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Empty text has empty bounds and gives null.
        if (bounds.width() <= 0 || bounds.height() <= 0) return null;
        int pad = 8;
        Bitmap bmp = Bitmap.createBitmap(bounds.width() + pad * 2, bounds.height() + pad * 2, Bitmap.Config.ARGB_8888);
        // bounds.top is negative above the baseline, so y = pad - top puts the glyph tops pad
        // pixels down; with left 2 and top -30, the text is drawn at (6, 38). The pad also leaves
        // room for the shadow's 2-pixel offset and 4-pixel radius.
        new Canvas(bmp).drawText(text, pad - bounds.left, pad - bounds.top, paint);
        return bmp;
    }
}
