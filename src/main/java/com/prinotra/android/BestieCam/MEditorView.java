/*
 * Shows a photo in an editable view and sends edit, draw and touch calls to one of three helpers
 * (ImageEdit, ImageProc or ItemController), chosen by the integer etMode. The frame and scene
 * bitmaps are drawn over the photo here. Brightness, contrast, saturation and hue are combined
 * into one ColorMatrix filter. After every change, updateMatrix passes the combined photo matrix
 * (getPhotoMatrix) to each helper. Pinch gestures edit supportMatrix, and the helpers follow
 * through updateMatrix. setup uses getWidth and getHeight, so it must run after layout;
 * applyModeParam must set a mode before the helpers act, and confirmEdit returns the mode to 0.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.ResMgr;

public class MEditorView extends MatrixImageView {
    /**
     * Each constructor overwrites this, so it always holds the most recently built view;
     * getFacePts and the face-point callback read it.
     */
    public static MEditorView instance = null;

    public Context context = null;

    public ImageView hintView = null;
    Animation hintAnimation = null;

    public TwinkleAnim twinkleAnim = null;
    public Bitmap[] animBitmaps = null;

    public Paint framePaint, strokePaint, scenePaint;
    public ImageEdit imageEdit;
    public ItemController overlayEditor;
    public ImageProc imageProc;

    public RectF photoRect = new RectF();
    public RectF faceRect = new RectF();
    public int faceCount = 0;
    public float[] facePoints = null;

    public Rect srcRect = new Rect();

    public Bitmap frameBitmap = null;
    public Bitmap sceneBitmap = null;
    public int sceneAlpha = 128;

    /**
     * These defaults leave colours unchanged. Through the getters they read as brightness 50,
     * contrast 50, saturation 50 and hue 0 on a 0–100 scale.
     */
    public float contrast = 0, brightness = 0, saturation = 1, hueColor = 0;
    /**
     * Stored in the order contrast, brightness, saturation, hue; saveAdjust writes it and
     * restoreAdjust reads it back.
     */
    private float[] savedAdjust = new float[4];
    public boolean skipDraw = false;

    /**
     * Mode 0 matches none of the uses* groups, so the routing methods do nothing until
     * applyModeParam sets a mode.
     */
    public int etMode = 0;
    public int extraMode = 0;

    // Touch Events
    private Matrix savedMatrix = new Matrix();
    /**
     * 0 means idle, 1 means one finger is down, 2 means a pinch started with fingers more than 10
     * px apart.
     */
    private int touchState = 0;					        // touch Activity State
    private PointF touchStart = new PointF();
    private PointF touchMid = new PointF();
    private float startSpacing = 1;
    private float startRotation = 0;



    public MEditorView(Context context) {
        // Create the superclass.
        super(context);
        etMode = 0;
        this.context = context;
        MEditorView.instance = this;	// Single instance

        // Initialize Fields
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setDither(true);
        framePaint.setFilterBitmap(true);

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(2);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);

        scenePaint = new Paint();
        scenePaint.setAntiAlias(true);
        scenePaint.setDither(true);
        scenePaint.setFilterBitmap(true);
        // SCREEN blending can only lighten the pixels under the scene bitmap; its strength is set
        // by sceneAlpha.
        scenePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        hintAnimation = AnimationUtils.loadAnimation(this.context, androidx.core.R.attr.fontProviderAuthority);

        Bitmap bmpSize = BitmapFactory.decodeResource(context.getResources(), com.rotating.onsiderate.Strive.R.drawable.ic_crop_height);
        Bitmap bmpPos = BitmapFactory.decodeResource(context.getResources(), com.rotating.onsiderate.Strive.R.drawable.ic_crop_width);

        // instance was assigned just above, so each helper receives this view.
        overlayEditor = new ItemController(instance);
        imageEdit = new ImageEdit(instance);
        imageEdit.swapBitmaps(bmpSize, bmpPos);
        imageProc = new ImageProc(instance);
    }

    @Override public void refreshItems() {
        super.refreshItems();
        try {
            invalidate();
        } catch(Exception e) { e.printStackTrace(); }
    }

    public void setBitmap(Bitmap bitmap) { showPhoto(bitmap, true); }
    public void setListener(Callback callback) { this.callback = callback; }
    public void setHintView(ImageView imageView) { hintView = imageView; }
    public void setAnimBitmaps(Bitmap[] bitmaps) { animBitmaps = bitmaps; }

    public void setEtMode(int value) { etMode = value; }
    public int getEtMode() { return etMode; }
    /**
     * Throws ClassCastException unless the view was created with a BeautyEditor context;
     * setFacePoints depends on this cast.
     */
    public BeautyEditor getEditor() { return (BeautyEditor)context; }


    /**
     * Replaces supportMatrix with a 0.9 scale about the view centre, so the photo starts at 90% of
     * its base fit. Before layout the centre would be (0,0).
     */
    public void setup() {															// Editor setup
        try {
            float cx = ((float)getWidth()) / 2.0f;
            float cy = ((float)getHeight()) / 2.0f;

            supportMatrix = new Matrix();
            supportMatrix.postScale(0.9f, 0.9f, cx, cy);
            setImageMatrix(getPhotoMatrix());
            updateMatrix();
        } catch(Exception e) { e.printStackTrace(); }
    }


    //----------------------------------------------------------------------------------------------
    // Zoom Functions
    //----------------------------------------------------------------------------------------------
    public int getZoomVal() {
        // Zoom is the product of the base and support scales, as a percentage. For example, base
        // 0.5 and support 0.9 give 45.
        return Math.round(getMatrixScale(baseMatrix) * getMatrixScale(supportMatrix) * 100);
    }

    public void setZoomVal(int zoomVal) {
        try {
            // The ratio is taken from the matrices as they stand before centerPhoto. For example,
            // a current zoom of 45 and a request of 90 give a scale of 2, applied about the view
            // centre.
            float scale = ((float)zoomVal) / (getMatrixScale(baseMatrix) * getMatrixScale(supportMatrix) * 100);
            centerPhoto(true, true);
            float cx = ((float)getWidth()) / 2.0f;
            float cy = ((float)getHeight()) / 2.0f;
            supportMatrix.postScale(scale, scale, cx, cy);
            setImageMatrix(getPhotoMatrix());
            updateMatrix();
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Modes 42 and 50 use frameBitmap and mode 43 uses sceneBitmap, as applyItem and confirmEdit
     * show.
     */
    public boolean isFrameOrSceneMode() {
        return (etMode == 42 || etMode == 50 || etMode == 43);
    }

    /**
     * The mode sets tested by the three uses* methods do not overlap, so at most one helper is
     * active. Callers test image edit first, then image proc, then the overlay editor.
     */
    public boolean usesImageEdit() {
        boolean isSip = (etMode == 2 || etMode == 3);
        boolean isLpf = (etMode == 1 || etMode == 27);
        boolean isDirt = (etMode == 5 || etMode == 7 || etMode == 8 || etMode == 9);

        return isSip || isLpf || isDirt;
    }

    public boolean usesImageProc() {
        boolean isWhiteBalance = (etMode == 4);
        boolean isNature = (etMode == 20 || etMode == 21 || etMode == 22);
        boolean isQuality = (etMode == 24 || etMode == 23 || etMode == 25 || etMode == 26);
        boolean isFilter = isModeFilter(etMode);

        return isWhiteBalance || isNature || isQuality || isFilter;
    }

    public boolean usesOverlayEditor() {
        return (etMode == 40 || etMode == 45);
    }

    public static boolean isModeFilter(int mode) {
        return (mode == 60 || mode == 61 || mode == 62);
    }



    //----------------------------------------------------------------------------------------------
    // Show zoomed photo rect
    //----------------------------------------------------------------------------------------------
    public RectF getPhotoRect() {
        // photo must already be set. The same photoRect field is filled and returned on each call,
        // so a caller's reference changes on the next call.
        int photoWidth = this.photo.getWidth();
        int photoHeight = this.photo.getHeight();

        Matrix photoMatrix = getPhotoMatrix();
        photoRect.set(0,0, photoWidth, photoHeight);
        photoMatrix.mapRect(photoRect);
        return photoRect;
    }

    //----------------------------------------------------------------------------------------------
    // Show zoomed photo rect
    //----------------------------------------------------------------------------------------------
    public Rect getBoundsRect() {
        Matrix photoMatrix = getPhotoMatrix();

        // The float edges are cast to int, which drops the fraction toward zero rather than
        // rounding.
        RectF rect1 = new RectF(new Rect(0, 0, this.photo.getWidth(), this.photo.getHeight()));
        photoMatrix.mapRect(rect1); return new Rect((int)rect1.left, (int)rect1.top, (int)rect1.right, (int)rect1.bottom);
    }


    //----------------------------------------------------------------------------------------------
    // Face Recognition
    //----------------------------------------------------------------------------------------------
    public static float[] getFacePts() { return instance.facePoints; }
    /**
     * Posts to the UI thread, so it can be called from any thread. points holds four floats per
     * face (left, top, right, bottom) in photo coordinates, and onDraw reads faceCount*4 of them.
     */
    public void setFacePoints(final int faceCount, final float[] points) {
        getEditor().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    MEditorView.this.faceCount = faceCount;
                    MEditorView.this.facePoints = points; instance.invalidate();
                } catch(Exception e) { e.printStackTrace(); }
            }
        });
    }


    public void applyEffect(int index) {
        if (usesImageEdit()) { imageEdit.toggleFlip(index); }
        else if (usesImageProc()) { imageProc.resetPhoto(index); }
    }

    public void applySticker(String path) {
        if (usesOverlayEditor()) { overlayEditor.addItemFromResource(path); }
    }

    /**
     * The frame or scene branch runs on its own, after the helper routing. Item index 0 clears the
     * bitmap; any other index loads item.path through ResMgr.
     */
    public void applyItem(BeautyEditor.EffectItem item) {
        if (usesImageEdit()) { imageEdit.onItemSelected(item); }
        else if (usesImageProc()) { imageProc.applyEffectItem(item); }
        else if (usesOverlayEditor()) { overlayEditor.selectTool(item); }

        if (etMode == 42 || etMode == 50) {
            if (item.index == 0) {
                if (frameBitmap != null) {
                    frameBitmap.recycle();
                }
                frameBitmap = null;
            } else {
                setFrameBitmap(ResMgr.getBitmapPath(item.path, 1));
            }
        } else if (etMode == 43) {
            if (item.index == 0) {
                if (sceneBitmap != null) {
                    sceneBitmap.recycle();
                }
                sceneBitmap = null;

            } else {
                setSceneBitmap(ResMgr.getBitmapPath(item.path, 1));
            }
        }
    }

    /**
     * For the scene mode, level 0–100 becomes alpha 0–255. For example, 50 gives 127.5, cast to
     * 127.
     */
    public void applyIntensity(int level) {
        if (usesImageEdit()) { imageEdit.setValue(level); }
        else if (usesImageProc()) { imageProc.reserved(level); }

        if (etMode == 43) {
            sceneAlpha = (int)(((float)level / 100.0f) * 255.0f);
            invalidate();
        }
    }

    public void applyLevel(int level) {
        // Only the upper end is capped, at 99; values below 100 pass through unchanged.
        if (level >= 100) level = 99;

        if (usesImageEdit()) { imageEdit.onSliderReleased(level); }
        else if (usesImageProc()) { imageProc.applyStrength(level); }
    }


    /**
     * The overlay editor always gets the new matrix, but at most one of the other two helpers
     * does, depending on the mode.
     */
    public void updateMatrix() {
        Matrix photoMatrix = getPhotoMatrix();

        overlayEditor.applyMatrix(photoMatrix);
        if (usesImageEdit()) { imageEdit.onMatrixChanged(photoMatrix); }
        else if (usesImageProc()) { imageProc.setPhotoMatrix(photoMatrix); }

        // callback is told to reset after every matrix change, so anything it keeps in
        // screen coordinates follows the new transform.
        if (callback != null) { callback.onReset(); }
        invalidate();
    }

    /**
     * x and y become the top-left margins inside a RelativeLayout parent. A null hintView throws,
     * and the catch block logs it.
     */
    public void showHint(float x, float y, int drawableId) {
        try {
            hintView.setImageResource(drawableId);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins((int)x, (int)y, 0, 0);

            hintView.setLayoutParams(params);
            hintView.setVisibility(View.VISIBLE);
            hintView.startAnimation(hintAnimation);
        } catch(Exception e) { e.printStackTrace(); }
    }

    public void hideHint() {
        try {
            hintView.setAnimation(null);
            hintView.setVisibility(View.GONE);
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * The mode is stored first, so the uses* checks below route to the helper for the new mode.
     */
    public void applyModeParam(int mode, int param) {
        setEtMode(mode);
        if (usesImageEdit()) { imageEdit.setMode(mode, param); }
        else if (usesImageProc()) { imageProc.setMode(mode, param); }
        else if (usesOverlayEditor()) { overlayEditor.beginEdit(mode, param); }
        invalidate();
    }

    /**
     * The helper finishes while etMode still holds the edit's mode; only then is the mode reset to
     * 0.
     */
    public void confirmEdit(boolean applied) {
        try {
            if (usesImageEdit()) { imageEdit.finishEdit(applied); }
            else if (usesImageProc()) { imageProc.finishEdit(applied); }
            else if (usesOverlayEditor()) { overlayEditor.endEdit(applied); }
            // The flag is whether the edit was applied, so only a cancelled edit drops the frame or
            // scene bitmap. setFrameBitmap(null) and setSceneBitmap(null) recycle the old bitmap
            // first.
            if (!applied) {
                if (isFrameOrSceneMode()) {
                    if (etMode == 42 || etMode == 50) {
                        setFrameBitmap(null);
                    } else if (etMode == 43) {
                        setSceneBitmap(null);
                    }
                }
            }
            setEtMode(0);
            hideHint();
        } catch(Exception e) { e.printStackTrace(); }
    }



    //----------------------------------------------------------------------------------------------
    // Brightness, Contrast, Saturation & Hue
    //----------------------------------------------------------------------------------------------
    public int getBrightness() { return (int)(((brightness + 128.0f) / 255.0f) * 100); }
    public int getContrast() { return (int)(((contrast + 128.0f) / 255.0f) * 100); }
    public int getSaturation() { return (int)((saturation / 2.0f) * 100); }
    public int getHueColor() { return (int)((hueColor / 180.0f) * 100); }

    /**
     * The setters invert the getters. For example, setBrightness(50) gives 127.5 - 128 = -0.5, and
     * each setter rebuilds the colour filter.
     */
    public void setBrightness(int value) { brightness = ((value / 100.0f) * 255.0f) - 128.0f; applyColorFilter(); }
    public void setContrast(int value) { contrast = ((value / 100.0f) * 255.0f) - 128.0f; applyColorFilter(); }
    public void setSaturation(int value) { saturation = ((value / 100.0f) * 2.0f); applyColorFilter(); }
    public void setHueColor(int value) { hueColor = ((value / 100.0f) * 180.0f); applyColorFilter(); }

    /**
     * The input is in degrees, limited to ±180 and turned into radians. 0 returns the identity.
     * The luminance weights add up to 1, so each row sums to 1 and greys stay grey. For example,
     * hue 90 rotates by π/2.
     */
    public ColorMatrix hueRotationMatrix(float value) {
        ColorMatrix matrix = new ColorMatrix();
        value = (clamp(value, 180f) / 180f) * (float) Math.PI;
        if (value == 0) return matrix;
        final float cosVal = (float) Math.cos(value);
        final float sinVal = (float) Math.sin(value);
        final float lumR = 0.213f;
        final float lumG = 0.715f;
        final float lumB = 0.072f;
        float[] mat = new float[] {
                lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };

        matrix.postConcat(new ColorMatrix(mat));
        return matrix;
    }


    /**
     * Limits value to the range -threshold..threshold.
     */
    private float clamp(float value, float threshold) { return Math.min(threshold, Math.max(-threshold, value)); }

    /**
     * resetAdjust restores neutral values. restoreAdjust returns to the last saveAdjust snapshot;
     * the snapshot is all zeros if saveAdjust was never called.
     */
    public void resetAdjust() { contrast = 0; brightness = 0; saturation = 1; hueColor = 0; applyColorFilter(); }
    public void restoreAdjust() { contrast = savedAdjust[0]; brightness = savedAdjust[1]; saturation = savedAdjust[2]; hueColor = savedAdjust[3]; applyColorFilter(); }
    public void saveAdjust() {
        savedAdjust[0] = contrast;
        savedAdjust[1] = brightness;
        savedAdjust[2] = saturation;
        savedAdjust[3] = hueColor;
    }

    /**
     * postConcat applies each step after the previous one, in this order: contrast, then
     * brightness, then saturation, then hue.
     */
    public ColorMatrix getToneColor() {
        ColorMatrix cm = new ColorMatrix();

        // Exec Contrast
        float t1 = (contrast / 100.0f);
        // Scales each channel by 1+t1 about mid-grey. When contrast is 100, t1 is 1, the scale is
        // 2, the offset is -127.5, and 127.5 stays at 127.5; at 0 the matrix changes nothing.
        float t2 = (-0.5f * (1 + t1) + 0.5f) * 255.0f;
        float[] contrastMatrix = new float[] { (1 + t1), 0, 0, 0, t2,
                0, (1 + t1), 0, 0, t2,
                0, 0, (1 + t1), 0, t2,
                0, 0, 0,  1, 0
        };
        cm.set(contrastMatrix);

        // Brightness
        ColorMatrix brt = new ColorMatrix();
        // Brightness is a flat offset added to each colour channel in 0–255 units; alpha is
        // untouched.
        float[] brightnessMatrix = new float[] { 1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0
        };

        brt.set(brightnessMatrix);
        cm.postConcat(brt);

        // Exec Saturation
        ColorMatrix satur = new ColorMatrix();
        {
            // A saturation of 1 leaves colours unchanged, 0 turns them grey, and values up to 2
            // strengthen them.
            satur.setSaturation(saturation);
            cm.postConcat(satur);
        }

        // Exec Hue Color
        ColorMatrix hue = hueRotationMatrix(hueColor);
        cm.postConcat(hue);

        return cm;
    }

    /**
     * The whole matrix is rebuilt from the four fields on each call, so the order in which the
     * setters are called does not matter.
     */
    public void applyColorFilter() {
        clearColorFilter();
        ColorMatrix cm = getToneColor();
        setColorFilter( new ColorMatrixColorFilter(cm) );
    }




    /**
     * The old bitmap is recycled before the new one is stored; after this call the view owns the
     * new bitmap.
     */
    public void setFrameBitmap(Bitmap bitmap) {
        try {
            if (frameBitmap != null) {
                frameBitmap.recycle();
            }
            frameBitmap = bitmap; invalidate();
        } catch(Exception e) { e.printStackTrace(); }
    }

    public void setSceneBitmap(Bitmap bitmap) {
        try {
            if (sceneBitmap != null) {
                sceneBitmap.recycle();
            }
            sceneBitmap = bitmap; invalidate();
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * A new animation replaces any earlier one and covers the photo's current screen rect; onDraw
     * keeps redrawing until it finishes.
     */
    public void startTwinkle(int count) {
        // Create Twinkle Animation
        try {
            twinkleAnim = new TwinkleAnim(this.context);
            if (animBitmaps != null) { twinkleAnim.setFrames(animBitmaps); }
            RectF rect = getPhotoRect();
            twinkleAnim.init(count, rect);
            invalidate();
        } catch(Exception e) { e.printStackTrace(); }
    }

    public void setSkipDraw(boolean value) { skipDraw = value; invalidate(); }


    /**
     * Layers are drawn in this order: the base image, the twinkle, the active helper, overlay
     * items, the scene, the frame on top, then face boxes. skipDraw keeps only the base image.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            if (skipDraw) return;

            if (twinkleAnim != null && !twinkleAnim.isFinished()) {
                twinkleAnim.draw(canvas);
                // Requesting another frame while the animation runs is what drives it forward.
                invalidate();
            }

            if (usesImageEdit()) { imageEdit.onDraw(canvas); }
            else if (usesImageProc()) { imageProc.draw(canvas); }

            overlayEditor.drawItems(canvas);

            if (sceneBitmap != null) {
                RectF photoRect = getPhotoRect();
                srcRect.set(0, 0, sceneBitmap.getWidth(), sceneBitmap.getHeight());
                scenePaint.setAlpha(sceneAlpha);
                canvas.drawBitmap(sceneBitmap, srcRect, photoRect, scenePaint);
            }

            if (frameBitmap != null) {
                RectF photoRect = getPhotoRect();
                srcRect.set(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
                canvas.drawBitmap(frameBitmap, srcRect, photoRect, framePaint);
            }

            // Face boxes are drawn only when AppMain.isGold() is false.
            if (!AppMain.isGold()) {
                int index = 0;
                while (index < faceCount) {
                    int idx = index * 4;
                    float p1 = facePoints[idx + 0];
                    float p2 = facePoints[idx + 1];
                    float p3 = facePoints[idx + 2];
                    float p4 = facePoints[idx + 3];

                    faceRect.set(p1, p2, p3, p4);
                    // The face rect is in photo coordinates; the current photo matrix maps it to
                    // screen coordinates.
                    getPhotoMatrix().mapRect(faceRect);
                    canvas.drawRect(faceRect, strokePaint);
                    index++;
                }
            }
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Draws overlay items, the scene and the frame into photo itself, using photo-sized rects
     * instead of screen rects, so photo must be a mutable bitmap. Twinkle and face boxes are not
     * drawn here.
     */
    public void renderToBitmap() {
        try {
            Canvas canvas = new Canvas(this.photo);
            overlayEditor.drawItemsInPhoto(canvas);

            if (sceneBitmap != null) {
                RectF photoRect = new RectF(0, 0, this.photo.getWidth(), this.photo.getHeight());
                srcRect.set(0, 0, sceneBitmap.getWidth(), sceneBitmap.getHeight());
                scenePaint.setAlpha(sceneAlpha);
                canvas.drawBitmap(sceneBitmap, srcRect, photoRect, scenePaint);
            }

            if (frameBitmap != null) {
                RectF photoRect = new RectF(0, 0, this.photo.getWidth(), this.photo.getHeight());
                srcRect.set(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
                canvas.drawBitmap(frameBitmap, srcRect, photoRect, framePaint);
            }


        } catch(Exception e) { e.printStackTrace(); }
    }


    /**
     * Recycles the frame and scene bitmaps and sets the fields to null, so a later release or draw
     * skips them.
     */
    public void releaseBitmaps() {
        overlayEditor.releaseItems();

        if (frameBitmap != null) { frameBitmap.recycle(); }
        frameBitmap = null;

        if (sceneBitmap != null) { sceneBitmap.recycle(); }
        sceneBitmap = null;
    }

    /**
     * The active helper sees the event first. If it reports an active region or selection, the
     * event stops there and pan/zoom below does not run.
     */
    public void handleTouch(MotionEvent ev) {
        try {
            if (usesImageEdit()) { imageEdit.onTouchEvent(ev); if (imageEdit.hasActiveRegion()) return; }
            else if (usesImageProc()) { imageProc.handleTouch(ev); if (imageProc.isActive()) return; }
            else if (usesOverlayEditor()) { overlayEditor.onTouchEvent(ev); if (overlayEditor.hasSelection()) { invalidate(); if (getParent() != null) { ((ViewGroup) getParent()).invalidate(); } return; } }

            switch(ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    float touchX = ev.getX();
                    float touchY = ev.getY();

                    // The matrix is captured at touch start so each move rebuilds from it and
                    // changes do not pile up.
                    savedMatrix.set(supportMatrix);
                    touchStart.set(ev.getX(), ev.getY());
                    hideHint();
                    touchState = 1;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    startSpacing = AppUtil.spacing(ev);
                    // A pinch starts only when the fingers are more than 10 px apart, which keeps
                    // the spacing ratio away from tiny divisors.
                    if (startSpacing > 10f) {
                        savedMatrix.set(supportMatrix);
                        AppUtil.midPoint(touchMid, ev);
                        touchState = 2;
                    }
                    startRotation = AppUtil.rotation(ev);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // When the scale is at most 1, lifting a finger re-centres the photo and
                    // pushes the matrix to the helpers.
                    if (getScale() <= 1.f) {
                        centerPhoto(true, true);
                        updateMatrix();
                    }
                    touchState = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1) {
                    }
                    else if (touchState == 2) {
                        float newDist = AppUtil.spacing(ev);
                        if (newDist > 10f) {
                            // The scale is current spacing over start spacing. For example,
                            // 300/200 gives 1.5. The first finger's drift from touchStart is
                            // applied first, then the scale about the recorded midpoint.
                            float sScale = newDist / startSpacing;
                            supportMatrix.set(savedMatrix);
                            float tx = ev.getX(0) - touchStart.x;
                            float ty = ev.getY(0) - touchStart.y;
                            supportMatrix.postTranslate(tx, ty);
                            supportMatrix.postScale(sScale, sScale, touchMid.x, touchMid.y);
                            setImageMatrix(getPhotoMatrix());
                            updateMatrix();
                        }
                    }
                    break;
            }
            // The parent is invalidated as well, so anything it draws over this view refreshes.
            invalidate();
            if (getParent() != null) {
                ((ViewGroup)getParent()).invalidate();
            }
        } catch(Exception e) { e.printStackTrace(); }
    }
}
