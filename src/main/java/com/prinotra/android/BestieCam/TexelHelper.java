/*
 * Static helpers that build TexelGL filters and run one over a bitmap. A filter from
 * getBeautyFilter, getSmoothFilter, getLookupFilter or getTexelFilter is passed to
 * applyFilterOnImage, which renders it through a PixelSurface. init stores the context that
 * getAssetBitmap needs.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.texelgl.CrayonFilter;
import com.texelgl.DeformFilter;
import com.texelgl.LookupFilter;
import com.texelgl.PixelSurface;
import com.texelgl.SketchFilter;
import com.texelgl.SmoothFilter;
import com.texelgl.TexelFilter;
import com.texelgl.WhitenFilter;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.io.InputStream;

public class TexelHelper {
    public static TexelHelper instance = null;

    private static Context context = null;
    private static String licenseKey = "";

    public TexelHelper() {
    }

    public static TexelHelper getInstance() {
        if (instance == null) {
            instance = new TexelHelper();
        }
        return instance;
    }

    public static void init(Context c, String key) {
        context = c;
        licenseKey = key;
    }

    /**
     * Overwrites the given bitmap with the filtered result and returns true; any exception makes
     * it return false.
     */
    public static boolean applyFilterOnImage(TexelFilter filter, Bitmap bitmap) {
        try {
            PixelSurface surface = new PixelSurface();
            surface.setImage(bitmap, 0, false, false);
            surface.setFilter(filter);
            surface.render();
            surface.getBitmap(bitmap);
            surface.release();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null if the asset cannot be opened or decoded. init must have run first.
     */
    private static Bitmap getAssetBitmap(String filename) {
        Bitmap bitmap = null;
        try {
            InputStream stream = context.getResources().getAssets().open(filename);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static TexelFilter getBeautyFilter(int value) {
        // Maps value to a smoothing strength in steps of 0.2: 0 gives 0.2, 2 gives 0.6 and 4 gives
        // 1.0.
        return new SmoothFilter((value + 1) * 20f / 100);
    }

    public static TexelFilter getSmoothFilter(int value) {
        // Treats value as a percentage, so 50 gives 0.5.
        return new SmoothFilter((float) value / 100);
    }

    public static LookupFilter getLookupFilter(String name, float intensity) {
        Bitmap lookupBitmap = ResMgr.getBitmapPath(name, 1);
        return new LookupFilter(lookupBitmap, intensity);
    }

    public static TexelFilter getTexelFilter(String name, float intensity) {
        TexelFilter filter = null;
        // Any name not listed, as well as "Original", yields the plain TexelFilter. Only Whiten
        // uses intensity, and a null name throws.
        if (name.equals("Original")) {
            filter = new TexelFilter();
        } else if (name.equals("Deform")) {
            filter = new DeformFilter();
        } else if (name.equals("Crayon")) {
            filter = new CrayonFilter(2.5f);
        } else if (name.equals("Sketch")) {
            filter = new SketchFilter(1.0f * 0.5f);
        } else if (name.equals("Whiten")) {
            filter = new WhitenFilter(intensity);
        } else {
            filter = new TexelFilter();
        }
        return filter;
    }
}
