/*
 * Runs the photo editor's interactive tools on top of MEditorView. It tracks the active mode and
 * sub-mode, draws that mode's overlay, sends touch gestures to the matching region object, and
 * writes accepted edits back into editorView.photo. The usual call order is setMode to enter a
 * tool, then onItemSelected, setValue and onSliderReleased while the user works, and finally
 * finishEdit to commit or cancel. Regions are kept in screen coordinates, and the inverted photo
 * matrix maps them into photo pixels before any pixel work. Masked effects draw a path into an
 * alpha mask, copy it into a byte buffer, hand it to NativeFunc.procImageEffect, and read the
 * result back with nativeGetPhoto.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;

import java.nio.ByteBuffer;

public class ImageEdit {

    private MEditorView editorView;

    // 1 crop, 2 rotate, 3 adjust, 5 mask, 7 object remover, 8 brush, 9 pencil, 27 shape, -1 none
    private int mode = 0;
    private int subMode = -1;	// index of the selected item in the current mode

    /**
     * Crop rectangle edited in mode 1. It is placed by initCropRegion and reshaped by
     * setAspectRatio.
     */
    private CropOverlay cropRegion = new CropOverlay();
    /**
     * Horizontal band edited in mode 27, the rows that extendPhoto stretches. resetRegion places
     * it.
     */
    private CropOverlay secondaryRegion = new CropOverlay();
    /**
     * Stretch strength for mode 27, as a percent of the band height. At 0 the preview draws only
     * the band outline and extendPhoto returns without changes. It is reset to 0 on entering mode
     * 27 and on every touch down.
     */
    private int effectPercent = 0;

    /**
     * Movable shape used by modes 5 and 7, held in screen coordinates. refreshEffect turns it into
     * the effect mask.
     */
    private RegionView regionView = new RegionView();

    // Mask variables
    private boolean flipped = false;
    /**
     * Fills the region mask in refreshEffect. Its blur filter is rebuilt on each refresh from the
     * region's size.
     */
    private Paint fillPaint;
    /**
     * Alpha-only mask the size of the photo. It is created on first use and reused. finishEdit
     * recycles it so the next edit allocates one that matches the photo's current size.
     */
    private Bitmap maskBitmap = null;
    /**
     * Byte copy of maskBitmap handed to native code. It is reallocated only when a mask needs more
     * bytes than it can hold.
     */
    private ByteBuffer maskBuffer = null;

    // Object Remover variables
    private Path drawPath = new Path();
    /**
     * Outline for the object remover. Its width is slider/100 of 15dp, and finishEdit also uses it
     * to draw the outline into the photo.
     */
    private Paint strokePaint;

    // Brush Magic variables
    private Path brushPath = null;
    /**
     * Brush and pencil stroke paint. It is drawn semi-transparent on screen and fully opaque into
     * the mask.
     */
    private Paint brushPaint;
    /**
     * Stroke width in pixels at slider 100. The field is static, so every instance shares it, and
     * init sets it to 60dp.
     */
    private static float brushSize = 60.f;
    /**
     * Current on-screen stroke width, computed as slider/100 times brushSize.
     */
    private float brushRadius = 0;

    /**
     * Scratch rectangles reused by extendPhoto and drawExtendPreview so drawing does not allocate
     * a new one on each pass.
     */
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Rect tempRect = new Rect();
    private Paint textPaint;
    private Paint bitmapPaint;

    /**
     * Screen-space targets for the stretched band and the shifted lower part in the mode 27
     * preview.
     */
    private RectF topRect = new RectF();
    private RectF bottomRect = new RectF();

    // Mouse and Touch
    private Matrix lastMatrix = null;
    private static final int STATE_NONE = 0;
    private static final int STATE_DRAG = 1;
    private static final int STATE_ZOOM = 2;
    /**
     * STATE_DRAG follows a single finger. STATE_ZOOM is entered only when a second finger lands
     * far enough from the first.
     */
    private int touchState = STATE_NONE;

    /**
     * Position of the last touch. In brush modes it also serves as the previous smoothing point
     * and moves with each accepted step.
     */
    private PointF downPoint = new PointF();
    private PointF sparePoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger spacing when the second pointer went down. The zoom factor is current spacing divided
     * by this; for example, 200 px at start and 300 px now gives 1.5.
     */
    private float startSpacing = 1.f;
    /**
     * Angle between the two fingers at pinch start. Later rotation is measured relative to it.
     */
    private float startRotation = 0.f;

    ////////////////////////////////////////////////////////////////////

    public ImageEdit(MEditorView parent) {
        editorView = parent;
        init();
    }

    /**
     * Configures both regions and builds every paint. Any exception is printed and swallowed,
     * which leaves the paints created before the failure in place.
     */
    public void init() {
        try {
            touchState = STATE_NONE;
            cropRegion.setShape(0, false, true);
            cropRegion.setHighlightFlags(true, true);

            secondaryRegion.setShape(5, false, true);
            secondaryRegion.setHighlightFlags(false, true);

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(0xffffffff);		// White
            fillPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(0xffffffff);		// White
            strokePaint.setStrokeWidth(5);
            strokePaint.setStyle(Paint.Style.STROKE);

            textPaint = new Paint();
            textPaint.setColor(0xffffffff);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(26);

            // brushSize is converted from dp to pixels here. The first radius is half of it until
            // a brush mode sets one from the slider.
            brushSize = AppUtil.dp2Px(60);
            brushPaint = new Paint();
            brushPaint.setColor(0xffffffff);
            brushPaint.setAntiAlias(true);
            brushPaint.setDither(true);
            brushPaint.setStyle(Paint.Style.STROKE);
            brushPaint.setStrokeJoin(Paint.Join.ROUND);
            brushPaint.setStrokeCap(Paint.Cap.ROUND);

            brushRadius = brushSize/2.f;
            setBrushRadius(brushRadius);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws only the current mode's overlay. Modes 2 and 3 add nothing here, and any drawing
     * exception is printed and swallowed.
     */
    public void onDraw(Canvas canvas) {
        try {
            if (mode == 1) {
                cropRegion.draw(canvas);
            }
            else if (mode == 27) {
                drawExtendPreview(canvas);
            }
            else if (mode == 5 || mode == 7) {
                // The object-remover outline is drawn under the region handles so the user sees
                // the stroke that finishEdit will paint.
                if (mode == 7 && drawPath != null) {
                    canvas.drawPath(drawPath, strokePaint);
                }
                regionView.draw(canvas);
            }
            else if (mode == 8 || mode == 9) {
                // Alpha is set again on each draw because applyBrushStroke raises it to full
                // opacity while building the mask.
                brushPaint.setAlpha(100);
                if (brushPath != null) {
                    canvas.drawPath(brushPath, brushPaint);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters a tool. It snapshots the photo matrix, clears the gesture state and prepares that
     * mode's region, paint or slider.
     */
    public void setMode(int mode, int subMode) {
        this.mode = mode;
        this.subMode = subMode;

        // This snapshot is the baseline that onMatrixChanged uses to carry regions through later
        // pan and zoom.
        lastMatrix = new Matrix(editorView.getPhotoMatrix());
        touchState = STATE_NONE;

        // The current slider position seeds the stroke width in modes 7, 8 and 9.
        int value = editorView.getEditor().getSeekProgress();
        if (mode == 1) {
            initCropRegion();
        }
        else if (mode == 2) {
            // nothing to do
        }
        else if (mode == 3) {
            // Tone values are saved first so that finishEdit(false) can restore them.
            editorView.saveAdjust();
            if (subMode >= 0) {
                // A sub-mode outside 0 to 3 puts the slider at 50.
                value = 50;
                if (subMode == 0) {
                    value = editorView.getBrightness();
                }
                else if (subMode == 1) {
                    value = editorView.getContrast();
                }
                else if (subMode == 2) {
                    value = editorView.getSaturation();
                }
                else if (subMode == 3) {
                    value = editorView.getHueColor();
                }
                editorView.getEditor().setSeekProgress(value);
            }
        }
        else if (mode == 5) {
            showRegionPreset(true);
        }
        else if (mode == 7) {
            showRegionPreset(false);
            // Stroke width is slider/100 of 15dp. For example, a value of 50 gives half of 15dp in
            // pixels.
            float f = value / 100.f * AppUtil.dp2Px(15.f);
            strokePaint.setStrokeWidth(f);
        }
        else if (mode == 8) {
            // Starts a native effect in the background at strength 60 before brushing begins. The
            // brush width then follows the slider.
            runEffectAsync(3, 60);
            // For example, a slider value of 50 with brushSize 180 px gives 90 px.
            brushRadius = value / 100.f * brushSize;
            setBrushRadius(brushRadius);
        }
        else if (mode == 9) {
            runEffectAsync(1, 60);
            brushRadius = value / 100.f * brushSize;
            setBrushRadius(brushRadius);
        }
        else if (mode == 27) {
            // The slider and effectPercent start at 0 so the preview begins unstretched, and then
            // the band is placed.
            editorView.setup();
            value = 0;
            editorView.getEditor().setSeekProgress(value);
            effectPercent = value;

            resetRegion();
        }
        editorView.invalidate();
    }

    /**
     * The value becomes the full stroke width, and the edge blur is a quarter of it. For example,
     * 40 gives a blur of 10.
     */
    public void setBrushRadius(float radius) {
        brushPaint.setStrokeWidth(radius);
        brushPaint.setMaskFilter(new BlurMaskFilter(radius/4.f, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Commits or cancels the current tool and returns mode to -1. Region and outline state are
     * cleared on both paths.
     */
    public void finishEdit(boolean accepted) {
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }
        maskBitmap = null;

        // After a rotation the native photo and face detection are reinitialised even when the
        // edit is cancelled, because rotate and flip already changed photo in place.
        if (mode == 2) {
            BeautyEditor.nativeInitPhoto(editorView.photo);
            editorView.getEditor().detectFacesAsync(editorView.photo);
        }

        // Cancelling an adjust restores the saved tone values; the other modes have not touched
        // photo before this point, so only the working state is cleared.
        if (!accepted) {
            if (mode == 3) {
                editorView.restoreAdjust();
            }
            mode = -1;
            regionView.reset();
            drawPath.reset();
            return;
        }

        // The photo is drawn onto itself through the tone ColorMatrix, which bakes the adjustment
        // into its pixels. The result is sent to native code and the live tone values are reset.
        if (mode == 3) {
            Canvas canvas = new Canvas(editorView.photo);
            Paint paint = new Paint();
            ColorMatrix cm = editorView.getToneColor();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            canvas.drawBitmap(editorView.photo, 0, 0, paint);
            BeautyEditor.nativeSetPhoto(editorView.photo, 2);
            editorView.resetAdjust();
        }
        else if (mode == 1) {
            // The crop rectangle is converted to photo pixels. If cropBitmap fails and returns
            // null, the photo is left as it was.
            Rect rect = getCropRect();
            Bitmap bitmap = cropBitmap(editorView.photo, rect);
            if (null != bitmap) {
                editorView.setBitmap(bitmap);
                BeautyEditor.nativeInitPhoto(bitmap);
                editorView.getEditor().detectFacesAsync(bitmap);
            }
        }
        else if (mode == 27) {
            extendPhoto();
        }
        else if (mode == 7) {
            // The screen-space outline is mapped into photo coordinates and its width is scaled by
            // the inverse matrix, so it matches what was shown. For example, a photo displayed at
            // 2x with a 10 px stroke is drawn 5 px wide. The width is then restored for on-screen
            // drawing.
            Canvas canvas = new Canvas(editorView.photo);
            Matrix inverse = new Matrix();
            editorView.getPhotoMatrix().invert(inverse);
            drawPath.transform(inverse);
            float saveWidth = strokePaint.getStrokeWidth();
            float newWidth = inverse.mapRadius(saveWidth);
            strokePaint.setStrokeWidth(newWidth);
            canvas.drawPath(drawPath, strokePaint);
            strokePaint.setStrokeWidth(saveWidth);

            BeautyEditor.nativeSetPhoto(editorView.photo, 2);
        }
        mode = -1;
        regionView.reset();
        drawPath.reset();
    }

    /**
     * Inverts flipped, which refreshEffect passes to native code as 0 when set and -1 when not.
     * The region is shown and then hidden after 3 s, and the effect is recomputed.
     */
    public void toggleFlip(int mode) {
        flipped = ! flipped;
        postRefresh(false, 3000);
        refreshEffect();
    }

    /**
     * Applies a menu choice for the current mode. The item index becomes subMode and is read by
     * the later slider and region calls.
     */
    public void onItemSelected(BeautyEditor.EffectItem item) {
        subMode = item.index;
        int value = editorView.getEditor().getSeekProgress();
        if (mode == 1) {
            // In crop mode the item index selects the aspect ratio preset.
            setAspectRatio(subMode);
        }
        else if (mode == 2) {
            rotateOrFlip(subMode);
        }
        else if (mode == 3) {
            // The slider jumps to the newly chosen tone's stored value, or to 50 for an unknown
            // index.
            value = 50;
            if (subMode == 0) {
                value = editorView.getBrightness();
            }
            else if (subMode == 1) {
                value = editorView.getContrast();
            }
            else if (subMode == 2) {
                value = editorView.getSaturation();
            }
            else if (subMode == 3) {
                value = editorView.getHueColor();
            }
            editorView.getEditor().setSeekProgress(value);
        }
        else if (mode == 5) {
            // Index 0 selects shapeType 1 and index 1 selects shapeType 0. Any other index keeps
            // the current shape.
            if (subMode == 0) {
                regionView.shapeType = 1;
            }
            else if (subMode == 1){
                regionView.shapeType = 0;
            }
            editorView.invalidate();
            postRefresh(false, 3000);
            refreshEffect();
        }
        else if (mode == 7) {
            // Modes 7, 8 and 9 show a tip from a string resource. Mode 27 shows a picture dialog
            // instead.
            String tips = AppUtil.getStringRS(com.facebook.R.style.Base_Widget_AppCompat_ActionButton);
            Toast.makeText(editorView.context, tips, Toast.LENGTH_LONG).show();
        }
        else if (mode == 27) {
            BeautyEditor.showTipsDialog("Shape Leg Taller - Tips", com.rotating.onsiderate.Strive.R.drawable.img_tips_taller);
        }
        else if (mode == 8) {
            String tips = AppUtil.getStringRS(com.facebook.R.style.Base_Widget_AppCompat_ActionButton_CloseMode);
            Toast.makeText(editorView.context, tips, Toast.LENGTH_LONG).show();
        }
        else if (mode == 9) {
            String tips = AppUtil.getStringRS(com.facebook.R.style.Base_Widget_AppCompat_ActionBar_TabText);
            Toast.makeText(editorView.context, tips, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Live slider updates. Mode 27 only stores the percent here, and the preview reads it on the
     * redraw triggered below.
     */
    public void setValue(int value) {
        if (mode == 3) {
            if (subMode == 0) {
                editorView.setBrightness(value);
            }
            else if (subMode == 1) {
                editorView.setContrast(value);
            }
            else if (subMode == 2) {
                editorView.setSaturation(value);
            }
            else if (subMode == 3) {
                editorView.setHueColor(value);
            }
        }
        else if (mode == 27) {
            effectPercent = value;
        }
        else if (mode == 7) {
            float f = value / 100.f * AppUtil.dp2Px(15.f);
            strokePaint.setStrokeWidth(f);
        }
        editorView.invalidate();
    }

    /**
     * Costly work waits until the slider is let go. Mode 5 hides the region and reruns the effect
     * at the new strength, and brush modes resize the stroke.
     */
    public void onSliderReleased(int value) {
        if (mode == 5) {
            regionView.setVisible(false);
            runEffectAsync(1, value);
        }
        // Brush & Pencil...
        else if (mode == 8 || mode == 9) {
            brushRadius = value / 100.f * brushSize;
            setBrushRadius(brushRadius);
        }
        editorView.invalidate();
    }

    /**
     * Builds a taller bitmap with the band stretched. For example, a band spanning rows 400 to 600
     * at 30% gives sliceHeight 60. On a 1000-row photo the band is drawn into rows 400 to 660,
     * rows 600 to 1000 move to 660 to 1060, and the new height is 1060.
     */
    public void extendPhoto() {
        try {
            if (effectPercent == 0) {
                return;
            }
            RectF splitRect = secondaryRegion.getCropRect();
            Matrix inverse = new Matrix();
            editorView.getPhotoMatrix().invert(inverse);
            inverse.mapRect(splitRect);

            // The cast applies to the product before the division by 100, so the result is
            // truncated to whole rows.
            int sliceHeight = (int) (splitRect.height()*effectPercent)/100;
            int photoWidth = editorView.photo.getWidth();
            int photoHeight = editorView.photo.getHeight();

            int newHeight = photoHeight + sliceHeight;
            Bitmap newBitmap = Bitmap.createBitmap(photoWidth, newHeight, editorView.photo.getConfig());
            Canvas canvas = new Canvas(newBitmap);

            // The full photo is copied first, which keeps the rows above the band. The two scaled
            // draws below then overwrite the lower part.
            canvas.drawBitmap(editorView.photo, 0, 0, null);

            srcRect.set((int)splitRect.left, (int)splitRect.top, (int)splitRect.right, (int)splitRect.bottom);
            dstRect.set((int)splitRect.left, (int)splitRect.top, (int)splitRect.right, (int)splitRect.bottom+sliceHeight);
            canvas.drawBitmap(editorView.photo, srcRect, dstRect, bitmapPaint);

            srcRect.set((int)splitRect.left, (int)splitRect.bottom, (int)splitRect.right, photoHeight);
            dstRect.set((int)splitRect.left, (int)splitRect.bottom+sliceHeight, (int)splitRect.right, newHeight);
            canvas.drawBitmap(editorView.photo, srcRect, dstRect, bitmapPaint);

            // Native code and face detection are reinitialised on the new bitmap before it
            // replaces the photo in the view.
            BeautyEditor.nativeInitPhoto(newBitmap);
            editorView.getEditor().detectFacesAsync(newBitmap);

            editorView.setBitmap(newBitmap);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Previews the stretch in screen space without changing the photo. Unlike extendPhoto, it uses
     * float heights and is not truncated.
     */
    public void drawExtendPreview(Canvas canvas) {
        try {
            if (effectPercent == 0) {
                secondaryRegion.draw(canvas);
                return;
            }

            RectF photoRect = editorView.getPhotoRect();
            RectF splitRect = secondaryRegion.getCropRect();
            float sliceHeight = splitRect.height()*effectPercent/100.f;

            topRect.set(splitRect.left, splitRect.top, splitRect.right, splitRect.bottom+sliceHeight);
            // The lower part starts one pixel higher so it overlaps the stretched band and leaves
            // no gap at the seam.
            bottomRect.set(splitRect.left, splitRect.bottom + sliceHeight - 1, splitRect.right, photoRect.bottom + sliceHeight);

            Matrix inverse = new Matrix();
            editorView.getPhotoMatrix().invert(inverse);
            // mapRect overwrites splitRect in place, so the screen-space rectangles have to be
            // built before this line.
            inverse.mapRect(splitRect);

            srcRect.set((int) splitRect.left, (int) splitRect.top, (int) splitRect.right, (int) splitRect.bottom);
            // dstRect serves here as the source rectangle for the rows below the band, ending at
            // the photo's last row.
            dstRect.set((int) splitRect.left, (int) splitRect.bottom, (int) splitRect.right, editorView.photo.getHeight());
            canvas.drawBitmap(editorView.photo, srcRect, topRect, bitmapPaint);
            canvas.drawBitmap(editorView.photo, dstRect, bottomRect, bitmapPaint);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Indices 0 and 1 rotate by +90 and -90 degrees into a new bitmap. Indices 2 and 3 flip the
     * current bitmap in place, and any other index does nothing.
     */
    public void rotateOrFlip(int mode) {
        switch (mode) {
            case 0:
                try {
                    Bitmap newBitmap = BitmapHelper.getRotate(editorView.photo, 90);
                    if (null != newBitmap) editorView.setBitmap(newBitmap);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    Bitmap newBitmap = BitmapHelper.getRotate(editorView.photo, -90);
                    if (null != newBitmap) editorView.setBitmap(newBitmap);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2:	// flip horz
                try {
                    BitmapHelper.flipH(editorView.photo);
                    editorView.invalidate();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 3:	// flip vert
                try {
                    BitmapHelper.flipV(editorView.photo);
                    editorView.invalidate();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Places the band across the full photo width, from the vertical middle to three quarters of
     * the way down. For example, a photo shown at top 0 and height 800 gives rows 400 to 600.
     */
    public void resetRegion() {
        try {
            RectF photoRect = editorView.getPhotoRect();
            secondaryRegion.reset();
            secondaryRegion.setBounds(photoRect.left, photoRect.top, photoRect.right, photoRect.bottom);
            secondaryRegion.setCanDrag(true);
            secondaryRegion.setShowGuides(false);

            float middleY = photoRect.top + photoRect.height()/2.f;
            float bottomY = photoRect.bottom - photoRect.height()/4.f;
            secondaryRegion.setRect(photoRect.left, middleY, photoRect.right, bottomY);
            secondaryRegion.setEdgeFlags(true, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Insets the crop region by a sixth of the photo on each side, so a 600 px-wide view gives 100
     * px margins. It then applies the selected ratio.
     */
    public void initCropRegion() {
        try {
            RectF photoRect = editorView.getPhotoRect();
            cropRegion.reset();
            cropRegion.setBounds(photoRect.left, photoRect.top, photoRect.right, photoRect.bottom);
            cropRegion.setCanDrag(true);
            cropRegion.setShowGuides(true);
            // Set to middle
            float sw = photoRect.left + photoRect.width()/6.f;
            float ew = photoRect.right - photoRect.width()/6.f;
            float sh = photoRect.top + photoRect.height()/6.f;
            float eh = photoRect.bottom - photoRect.height()/6.f;
            cropRegion.setRect(sw, sh, ew, eh);
            cropRegion.setEdgeFlags(true, false);
            setAspectRatio(subMode);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the region around the detected face when there is one. fp is read as left, top, right
     * and bottom in photo coordinates and mapped to screen. Corners go in the order top-left,
     * top-right, bottom-right, bottom-left.
     */
    public void showRegionPreset(boolean anchorFace) {
        try{
            float[] rectPoints;
            if (editorView.facePoints != null) {
                float[] fp = editorView.facePoints;
                // Width grows by a tenth on each side and height by a quarter on each side. For
                // example, a face spanning x 100 to 300 becomes 80 to 320.
                float halfW = (fp[2]-fp[0])/10.f;
                float halfH = (fp[3]-fp[1])/4.f;
                float sx = fp[0]-halfW;
                float sy = fp[1]-halfH;
                float ex = fp[2]+halfW;
                float ey = fp[3]+halfH;
                rectPoints = new float[]{sx, sy, ex, sy, ex, ey, sx, ey};
                editorView.getPhotoMatrix().mapPoints(rectPoints);
            }
            else {
                // With no face detected, the region is inset by a fifth of the displayed photo on
                // every side.
                RectF photoRect = editorView.getPhotoRect();
                float sx = photoRect.left + photoRect.width()/5.f;
                float sy = photoRect.top + photoRect.height()/5.f;
                float ex = photoRect.right - photoRect.width()/5.f;
                float ey = photoRect.bottom - photoRect.height()/5.f;
                rectPoints = new float[]{sx, sy, ex, sy, ex, ey, sx, ey};
            }
            // Mode 5 passes true and gets a non-rotating shape, whose effect runs only once a
            // sub-mode is chosen. Mode 7 gets a rotatable shape and an effect at full strength.
            if (anchorFace) {
                regionView.setShape(rectPoints, 8, 1);
                regionView.dashed = false;
                regionView.resizable = true;
                regionView.rotatable = false;
                if (subMode >= 0) {
                    runEffectAsync(1, editorView.getEditor().getSeekProgress());
                }
            }
            else {
                regionView.setShape(rectPoints, 8, 0);
                regionView.dashed = false;
                regionView.resizable = true;
                regionView.rotatable = true;
                runEffectAsync(2, 100);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With visible false, the region is shown now and hidden after the delay. With visible true,
     * it is only shown once the delay has passed.
     */
    public void postRefresh(final boolean visible, int delay) {
        if (! visible) {
            regionView.setVisible(true);
        }
        editorView.postDelayed(new Runnable(){
            @Override
            public void run(){
                regionView.setVisible(visible);
                editorView.invalidate();
            }
        }, delay);
    }

    /**
     * The path must already be in photo coordinates. The mask and buffer are reused between calls.
     */
    public void calcImageMask(Path path, Paint paint) {
        Log.d("ImageEdit", "## calcImageMaskBuff...");
        try {
            int photoWidth = editorView.photo.getWidth();
            int photoHeight = editorView.photo.getHeight();
            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ALPHA_8);
            }
            Canvas canvas = new Canvas(maskBitmap);
            // The mask is cleared first because the bitmap persists between calls and would
            // otherwise keep earlier strokes.
            maskBitmap.eraseColor(0x00000000);
            canvas.drawPath(path, paint);

            int bytes = maskBitmap.getByteCount();
            if (maskBuffer==null || bytes>maskBuffer.capacity()) {
                maskBuffer = ByteBuffer.allocate(bytes);
            }
            // copyPixelsToBuffer writes from the buffer's position and advances it, so the buffer
            // is rewound to start at byte 0.
            maskBuffer.rewind();
            maskBitmap.copyPixelsToBuffer(maskBuffer);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the on-screen crop rectangle into photo pixels. The int casts truncate each edge toward
     * zero.
     */
    public Rect getCropRect() {
        RectF rect = cropRegion.getCropRect();
        Matrix inverse = new Matrix();
        editorView.getPhotoMatrix().invert(inverse);
        inverse.mapRect(rect);
        return new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
    }

    /**
     * Returns null on out-of-memory or any other failure, including an empty rectangle, which
     * createBitmap rejects.
     */
    public Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        Bitmap newBitmap = null;
        try {
            int width = rect.width();
            int height = rect.height();
            newBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
            Canvas canvas = new Canvas(newBitmap);
            Rect dstRect = new Rect(0, 0, width, height);
            canvas.drawBitmap(bitmap, rect, dstRect, null);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return newBitmap;
    }

    public void swapBitmaps(Bitmap btnBitmaps, Bitmap tabBitmap) {
        cropRegion.setIcons(btnBitmaps, tabBitmap);
        secondaryRegion.setIcons(btnBitmaps, tabBitmap);
    }

    /**
     * Sets the crop ratio preset. Presets 2, 3 and 4 only shrink the current region and keep its
     * top-left corner, so it stays inside its present bounds.
     */
    public void setAspectRatio(int menuIndex) {
        try{
            if (menuIndex == 0) {
                RectF photoRect = editorView.getPhotoRect();
                float margin = photoRect.width()/6.f;
                // The vertical margin is scaled so the region keeps the photo's shape. For
                // example, a 600x900 view gets margins of 100 and 150.
                float marginY = photoRect.height()*margin/photoRect.width();
                cropRegion.setRect(photoRect.left+margin, photoRect.top+marginY, photoRect.right-margin, photoRect.bottom-marginY);
                cropRegion.setEdgeFlags(true, true);
                cropRegion.setLabel("Original");
            }
            else if (menuIndex == 2) {
                RectF regionRect = cropRegion.getCropRect();
                float size = Math.min(regionRect.width(), regionRect.height());
                cropRegion.setRect(regionRect.left, regionRect.top, regionRect.left+size, regionRect.top+size);
                cropRegion.setEdgeFlags(true, true);
                cropRegion.setLabel("1:1");
            }
            else if (menuIndex == 3) {
                RectF photoRect = editorView.getPhotoRect();
                RectF regionRect = cropRegion.getCropRect();
                // 3:4
                float height = regionRect.height();
                // Width is derived from height for 3:4. If that is too wide, the width fills the
                // region and height follows; a 300x600 region gives 300x400.
                float width = height * 3.f/4;

                if (width > regionRect.width()) {
                    width = regionRect.width();
                    height = width * 4.f/3;
                }
                cropRegion.setRect(regionRect.left, regionRect.top, regionRect.left+width, regionRect.top+height);
                cropRegion.setEdgeFlags(true, true);
                cropRegion.setLabel("3:4");
            }
            else if (menuIndex == 4) {
                RectF photoRect = editorView.getPhotoRect();
                RectF regionRect = cropRegion.getCropRect();
                // 4:6
                float height = regionRect.height();
                // The preset labelled 4:6 uses a 2:3 width-to-height ratio, with the same fallback
                // as 3:4.
                float width = height * 2.f/3;

                if (width > regionRect.width()) {
                    width = regionRect.width();
                    height = width * 3.f/2;
                }
                cropRegion.setRect(regionRect.left, regionRect.top, regionRect.left+width, regionRect.top+height);
                cropRegion.setEdgeFlags(true, true);
                cropRegion.setLabel("4:6");
            }
            else if (menuIndex == 1) {
                cropRegion.setEdgeFlags(true, false);
                cropRegion.setLabel("Free X:Y");
            }
            editorView.invalidate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the photo is panned or zoomed. The active region is moved from the last snapshot
     * to the new matrix, and the new matrix becomes the snapshot.
     */
    public void onMatrixChanged(Matrix newMat) {
        if (mode == 1) {
            cropRegion.transform(lastMatrix, newMat);
        }
        else if (mode == 5 || mode == 7) {
            regionView.applyMatrix(lastMatrix, newMat);
        }
        else if(mode == 27){
            secondaryRegion.transform(lastMatrix, newMat);
        }
        lastMatrix = new Matrix(newMat);
        if (mode == 7) {
            // The object-remover outline is recopied from the region so it follows the moved
            // shape.
            drawPath.set(regionView.getPath());
        }
        editorView.invalidate();
    }

    /**
     * The work runs on the UI thread. synchronized covers only posting the runnable.
     */
    public synchronized void refreshEffect() {
        editorView.getEditor().runOnUiThread(new Runnable(){
            @Override
            public void run(){
                try{
                    Path path = regionView.getPath();
                    // The outline is copied before the path is mapped, so drawPath stays in screen
                    // coordinates.
                    drawPath.set(path);
                    Matrix inverse = new Matrix();
                    editorView.getPhotoMatrix().invert(inverse);
                    path.transform(inverse);    // map the region into photo coordinates

                    // Edge blur is a tenth of the region width in photo pixels. For example, a 400
                    // px region shown at 2x gives 200 px and a blur of 20.
                    float radius = inverse.mapRadius(regionView.getWidth());
                    fillPaint.setMaskFilter(new BlurMaskFilter(radius/10.f, BlurMaskFilter.Blur.NORMAL));

                    calcImageMask(path, fillPaint);
                    int flip = flipped? 0: -1;
                    NativeFunc.procImageEffect(-1, flip, maskBuffer.array());
                    BeautyEditor.nativeGetPhoto(editorView.photo, 2);
                    editorView.invalidate();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes one finished brush stroke into the photo through a mask built from it.
     */
    public synchronized void applyBrushStroke(final Path stroke) {
        editorView.getEditor().runOnUiThread(new Runnable(){
            @Override
            public void run(){
                try {
                    // The stroke is copied so mapping it into photo coordinates leaves the
                    // caller's path unchanged.
                    Path path = new Path(stroke);
                    Matrix inverse = new Matrix();
                    editorView.getPhotoMatrix().invert(inverse);
                    path.transform(inverse);
                    // Setting brush size...
                    float radius = inverse.mapRadius(brushRadius);
                    // Width is scaled to photo pixels and alpha set to full for the mask. The
                    // on-screen width is restored afterwards.
                    setBrushRadius(radius);
                    brushPaint.setAlpha(0xff);
                    calcImageMask(path, brushPaint);
                    setBrushRadius(brushRadius);

                    NativeFunc.procImageEffect(-2, 0, maskBuffer.array());
                    BeautyEditor.nativeGetPhoto(editorView.photo, 2);

                    editorView.invalidate();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs one native effect on a background thread while the loading indicator is shown.
     */
    public void runEffectAsync(final int effect, final int percent) {
        Log.d("ImageEdit", "# procImageEffect...");
        // A negative strength starts no task, so no loading indicator appears and no region
        // refresh follows. Zero runs, so the effect at no strength replaces a stronger one.
        if (percent < 0) {
            return;
        }
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return runEffect((Void[])params);
            }
            @Override
            protected void onPostExecute(Object result) {
                finishEffect((Boolean) result);
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(editorView.context);
            }
            // Internal Worker Functions...
            protected Boolean runEffect(Void... args) {
                NativeFunc.procImageEffect(effect, percent, new byte[]{1, 0});
                return true;
            }
            protected void finishEffect(Boolean retVal) {
                super.onPostExecute(retVal);
                AppUtil.hideLoading();
                // mode is read when the task finishes, so the region refresh depends on the tool
                // active at that time.
                if (mode == 5 || mode == 7) {
                    refreshEffect();
                }
            }

        }.execute(new Void[0]);
    }

    /**
     * Reports whether the user is moving the region in modes 5 and 7. In every other mode it
     * returns false.
     */
    public boolean hasActiveRegion() {
        if (mode == 5 || mode == 7) {
            return regionView.isTransforming();
        }
        return false;
    }

    ////////////////////////////////////////////////////////
    // Handle touch event

    public void onTouchEvent(MotionEvent event)
    {
        try{
            // Masking removes the pointer index so that a second finger shows up as
            // ACTION_POINTER_DOWN.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch(action){
                case MotionEvent.ACTION_DOWN :{
                    downPoint.set(event.getX(), event.getY());
                    if (mode == 1) {
                        cropRegion.onTouchDown(downPoint.x, downPoint.y);
                    }
                    else if (mode == 27) {
                        secondaryRegion.onTouchDown(downPoint.x, downPoint.y);
                        // Touching the band resets the stretch, so the user repositions it with
                        // the preview at zero.
                        effectPercent = 0;
                        editorView.getEditor().setSeekProgress(0);
                    }
                    else if(mode == 5 || mode == 7){
                        regionView.onTouchDown(downPoint.x, downPoint.y);
                        if(regionView.isTransforming()){
                            regionView.setVisible(true);
                        }
                    }
                    else if (mode == 8 || mode == 9) {
                        brushPath = new Path();
                        brushPath.moveTo(downPoint.x, downPoint.y);
                    }
                    touchState = STATE_DRAG;
                    break;
                }

                case MotionEvent.ACTION_UP :{
                    if (mode == 1) {
                        cropRegion.commitOffset();
                    }
                    else if (mode == 27) {
                        secondaryRegion.commitOffset();
                    }
                    else if(mode == 5 || mode == 7){
                        // The transform flag is read before commit so the refresh decision
                        // reflects the gesture that just ended.
                        boolean dirty = regionView.isTransforming();
                        regionView.commit();
                        if(dirty){
                            postRefresh(false, 3000);
                            refreshEffect();
                        }
                    }
                    else if (mode == 8 || mode == 9) {
                        if (brushPath != null) {
                            // The lift point ends the stroke, and the whole stroke is then written
                            // into the photo.
                            brushPath.lineTo(event.getX(), event.getY());
                            applyBrushStroke(brushPath);
                        }
                        brushPath = null;
                    }
                    touchState = STATE_NONE;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN:{
                    // Fingers 10 px apart or less do not start a pinch. Clearing brushPath cancels
                    // any stroke in progress so a pinch never paints.
                    startSpacing = AppUtil.spacing(event);
                    if(startSpacing > 10){
                        startRotation = AppUtil.rotation(event);
                        AppUtil.midPoint(midPoint, event);
                        touchState = STATE_ZOOM;
                    }
                    brushPath = null;
                    break;
                }

                case MotionEvent.ACTION_MOVE :{
                    if (touchState == STATE_DRAG) {
                        // X-Y direction...
                        if (mode == 1) {
                            cropRegion.onTouchMove(event.getX(), event.getY());
                        }
                        else if (mode == 27) {
                            secondaryRegion.onTouchMove(event.getX(), event.getY());
                        }
                        else if(mode == 5 || mode == 7){
                            regionView.onTouchMove(event.getX(), event.getY());
                        }
                        else if ((mode == 8 || mode == 9) && brushPath != null) {
                            float dx = Math.abs(event.getX()-downPoint.x);
                            float dy = Math.abs(event.getY()-downPoint.y);
                            // Moves under 4 px on both axes are skipped. Each accepted step curves
                            // to the midpoint, with the last point as control: from (100,100) to
                            // (110,104) gives quadTo(100,100,105,102).
                            if (dx >= 4 || dy >= 4) {
                                brushPath.quadTo(downPoint.x, downPoint.y, (event.getX()+downPoint.x)/2.f, (event.getY()+downPoint.y)/2.f);
                                downPoint.x = event.getX();
                                downPoint.y = event.getY();
                            }
                        }
                    }
                    else if(touchState == STATE_ZOOM){
                        // Zoom-In Zoom-Out...
                        float factor = 1;
                        float spacing = AppUtil.spacing(event);
                        if(spacing > 10){
                            // The factor is relative to pinch start, not cumulative. When spacing
                            // is 10 px or less it stays 1.
                            factor = spacing / startSpacing;
                        }
                        float rotation = AppUtil.rotation(event) - startRotation;
                        if (mode == 5 || mode == 7) {
                            regionView.onScaleRotate(factor, rotation, midPoint);
                        }
                    }
                    // The masked effect refreshes at most once per second during moves in modes 5
                    // and 7.
                    if ((mode == 5 || mode == 7) && System.currentTimeMillis()-lastRefresh>=1000) {
                        lastRefresh = System.currentTimeMillis();
                        refreshEffect();
                    }
                    if (regionView.isTransforming() && mode == 7) {
                        drawPath.set(regionView.getPath());
                    }
                    editorView.invalidate();
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time in milliseconds of the last refresh triggered by a move, used for the one-second limit
     * above.
     */
    private long lastRefresh = 0;

}
