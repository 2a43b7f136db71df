/*
 * Runs the beauty tools of a photo editor view: it keeps the current tool mode and turns
 * effect-item taps, slider progress and touch gestures into calls on NativeFunc, the texel filters
 * and BeautyEditor's numbered photo slots, then draws brush feedback over the view. setMode picks
 * the tool and clears its per-tool state, after which applyEffectItem, applyStrength and
 * handleTouch branch on that same mode value. Slow work runs in AsyncTasks, which do the image
 * step on a background thread and invalidate the view or show an error toast on the UI thread.
 * Shared state is the mode, the brush size, the cached heal mask in pixelData and the static
 * selectedFilterName, which applyStrength needs before it will re-merge a filter. finishEdit
 * clears this state when the tool is left.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.rotating.onsiderate.Strive.R;
import com.texelgl.SkinSmoothFilter;
import com.texelgl.TexelFilter;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.Log;

import java.nio.ByteBuffer;

public class ImageProc {
    /**
     * Tool id set by setMode and tested by nearly every method; 0 after finishEdit, where no
     * branch here matches and touches change nothing.
     */
    private int mode=0;

    private int selectedIndex=-1;
    /**
     * Static, so it is shared by every instance and can be written by the static
     * nativeAutoRetouch; applyStrength only re-merges while it is non-null.
     */
    private static String selectedFilterName=null;
    /**
     * Blurred brush mask built by calcHealMask, brushSize pixels square; draw also paints it on
     * screen when the user is not gold.
     */
    private Bitmap overlayBitmap=null;
    private Matrix savedMatrix;  // saved photo matrix of image view

    // member vars
    private MEditorView editorView;
    private Paint strokePaint;
    private Paint textPaint;
    private Paint dashPaint;
    private RectF tempRect=new RectF();
    /**
     * Brush edge in image pixels; applyStrength sets it to 15 + seek/3, so seek 0 gives 15, seek
     * 60 gives the default 35 and seek 100 gives 48.
     */
    private int brushSize=35;

    // for data processing
    private static final String []filterNames={"Spark","Fancy","Elegant","Mellow","Dean"};
    /**
     * Cached copy of the mask bytes passed to procImageHeal; set back to null wherever the brush
     * size may change so healAt rebuilds it at the new size.
     */
    public byte[] pixelData=null;

    // for touch intercepting
    private int touchState=0; // 1:valid touch   2:multitouch draw
    private PointF downPoint=new PointF(), movePoint=new PointF();

    public ImageProc(MEditorView mv){
        editorView=mv;
        initPaints();
    }

    public void initPaints(){
        touchState=0;

        strokePaint=new Paint();
        strokePaint.setStrokeWidth(2);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xffffffff);

        textPaint = new Paint();
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(26);

        dashPaint=new Paint();
        dashPaint.setStrokeWidth(2);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(0xffffffff);
        // Dash pattern of 10 pixels drawn then 5 skipped, used for the start point and path of a
        // heal drag.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
    }

    public void draw(Canvas canvas){
        try{
            if(!AppMain.isGold() && overlayBitmap!=null)
                canvas.drawBitmap(overlayBitmap, 100, 100, null);
            if(touchState==1 && mode==25){
                // mapRadius scales the image-space brush size to screen pixels and half of it is
                // drawn as the radius, so the circle's diameter matches the brush; brushSize 35 at
                // zoom 2 gives r 70 and a 70-pixel circle.
                int r=(int)editorView.getPhotoMatrix().mapRadius(brushSize);
                canvas.drawCircle(movePoint.x, movePoint.y, r/2, strokePaint);
            }else if(touchState==1 && mode==26){
                int r=(int)editorView.getPhotoMatrix().mapRadius(brushSize);
                // Mode 26 shows where the drag began (dashed), the path, and the brush at the
                // finger (solid).
                canvas.drawCircle(downPoint.x, downPoint.y, r/2, dashPaint);
                canvas.drawLine(downPoint.x, downPoint.y, movePoint.x, movePoint.y, dashPaint);
                canvas.drawCircle(movePoint.x, movePoint.y, r/2, strokePaint);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setMode(int modeNew, int selIndex){
        mode=modeNew;
        selectedIndex = selIndex;
        selectedFilterName=null;
        // Snapshot of the view's current photo matrix when the tool starts.
        savedMatrix=new Matrix(editorView.getPhotoMatrix());
        touchState = 0;

        if(mode==20 || mode==21){
            // nothing to prepare for these modes
        }else if(mode==24){
            // Show edit hints
            showSlimHint(false);
        }else if(mode==25){
            // Dropping the mask cache makes the next healAt rebuild it from the current brushSize.
            pixelData = null;
        }else if(mode==26){
            pixelData = null;
            showSlimHint(false);
        }
    }

    public boolean isActive(){
        return false;
    }

    public void releaseOverlay(boolean redraw){
        if(overlayBitmap!=null){
            overlayBitmap.recycle();
        }
        overlayBitmap=null;
        editorView.invalidate();
    }

    public void calcHealMask(){
        Log.d("ImageProc", "## calcHealMask...");
        try{
            // The mask is a soft white rounded square with alpha 180, blurred by a sixth of the
            // brush, so healing fades out toward its edges.
            Paint bgPaint = new Paint();
            bgPaint.setAntiAlias(true);
            bgPaint.setColor(0xffffffff);
            bgPaint.setAlpha(180);

            float blur=(float)brushSize/6f;
            BlurMaskFilter mf = new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL);
            bgPaint.setMaskFilter(mf);

            if(overlayBitmap!=null)
                overlayBitmap.recycle();
            // ALPHA_8 holds one byte per pixel, which healAt copies out as the mask for
            // procImageHeal; brushSize 35 gives blur about 5.83, corner radius about 11.67 and a
            // shape from 5.83 to 29.17 on both axes.
            overlayBitmap=Bitmap.createBitmap(brushSize, brushSize, Bitmap.Config.ALPHA_8);
            Canvas canvas=new Canvas(overlayBitmap);
            // Clears the new bitmap to fully transparent so only the drawn shape carries alpha.
            overlayBitmap.eraseColor(0);

            float radius=(float)brushSize/3f;
            // The rect is inset by blur on every side, so the shape sits in the middle of the mask.
            RectF rect=new RectF(blur, blur, brushSize-blur, brushSize-blur);
            canvas.drawRoundRect(rect, radius, radius, bgPaint);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void resetPhoto(int level){
        if(mode==24){
            // Slim, blemish and acne modes reset the same way, getting slot 3 onto the photo and
            // setting slot 2 from it; they differ only in which extra button (1 for slim, 2 for
            // the heal modes) is turned off.
            BeautyEditor.nativeGetPhoto(editorView.photo, 3);
            BeautyEditor.nativeSetPhoto(editorView.photo, 2);
            editorView.getEditor().setExtraButton(1, false);
            editorView.invalidate();
        }else if(mode==25){
            BeautyEditor.nativeGetPhoto(editorView.photo, 3);
            BeautyEditor.nativeSetPhoto(editorView.photo, 2);
            editorView.getEditor().setExtraButton(2, false);
            editorView.invalidate();
        }else if(mode==26){
            BeautyEditor.nativeGetPhoto(editorView.photo, 3);
            BeautyEditor.nativeSetPhoto(editorView.photo, 2);
            editorView.getEditor().setExtraButton(2, false);
            editorView.invalidate();
        }
    }

    public void applyEffectItem(final BeautyEditor.EffectItem item){
        selectedIndex = item.index;
        selectedFilterName=null;

        // Mode 20 item 0 restores from slot 0 and hides the slider; any other item runs auto
        // beauty with that index and a midpoint of 50.
        if(mode==20){
            if(item.index==0){
                editorView.getEditor().setSeekVisible(false);
                BeautyEditor.nativeGetPhoto(editorView.photo, 0);
                BeautyEditor.nativeSetPhoto(editorView.photo, 2);
                editorView.invalidate();
            } else{
                editorView.getEditor().setSeekProgress(50);
                // selectedIndex becomes the filterIndex of nativeAutoRetouch, so item 1 picks
                // "Fancy"; an index past the five names throws inside that method's try and ends
                // with the error toast.
                runAutoBeauty(selectedIndex, 50);
            }
        }else if(MEditorView.isModeFilter(mode)){
            int progress=editorView.getEditor().getSeekProgress();
            if(item.index==0){
                editorView.getEditor().showMessage(item.name);
                editorView.getEditor().setSeekVisible(false);
                selectedFilterName=null;
                // Filter item 0 restores from slot 1 instead, and selectedFilterName stays null so
                // the slider does nothing until a real filter is chosen.
                BeautyEditor.nativeGetPhoto(editorView.photo, 1);
                BeautyEditor.nativeSetPhoto(editorView.photo, 2);
                editorView.invalidate();
            } else{
                editorView.getEditor().setSeekVisible(true);
                progress=editorView.getEditor().getSeekProgress();
                // Recorded before the background filter runs so a later slider move in
                // applyStrength can re-merge this filter.
                selectedFilterName=item.name;
                runPhotoFilter(item.name, progress);
            }
        }else if(mode==21){
            String msg=AppUtil.getStringRS(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle);
            Toast.makeText(editorView.context, msg, Toast.LENGTH_LONG).show();
        }else if(mode==22){
            String msg=AppUtil.getStringRS(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title);
            Toast.makeText(editorView.context, msg, Toast.LENGTH_LONG).show();
        }else if(mode==23){
            String msg=AppUtil.getStringRS(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title);
            Toast.makeText(editorView.context, msg, Toast.LENGTH_LONG).show();
        }else if(mode==24){
            BeautyEditor.showTipsDialog("Beauty Slim - Tips", R.drawable.img_tips_slim);
        }else if(mode==25){
            BeautyEditor.showTipsDialog("Blemish removal - Tips", R.drawable.img_tips_blemish);
        }else if(mode==26){
            BeautyEditor.showTipsDialog("Healing Acnes - Tips", R.drawable.img_tips_healacne);
        }else if(mode==4){
            String msg=AppUtil.getStringRS(com.facebook.R.style.Base_Widget_AppCompat_ActionBar_TabView);
            Toast.makeText(editorView.context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public void applyStrength(int progress){
        if(MEditorView.isModeFilter(mode)){
            // Filter modes map 0–100 onto 0–255: progress 50 gives 127, progress 100 gives 255.
            int intensity=(int)(progress/100f*255f);
            if(selectedFilterName!=null){
                NativeFunc.procMergeFilter(1, intensity);
                BeautyEditor.nativeGetPhoto(editorView.photo, 2);
            }
        }else if(mode==20){
            // Auto beauty uses 180 as the full scale, the same as nativeAutoRetouch, so progress
            // 90 gives 127 and progress 100 gives 141.
            int intensity=(int)(progress/180f*255f);
            if(selectedFilterName!=null){
                NativeFunc.procMergeFilter(0, intensity);
                BeautyEditor.nativeGetPhoto(editorView.photo, 2);
            }
        }else if(mode==21){
            runSkinBeauty(0, progress);
        }else if(mode==22){
            runSkinBeauty(1, progress);
        }else if(mode==23){
            runFaceReshape(progress);
        }else if(mode==25){
            pixelData = null;
            // The mask cache was cleared above because the brush size changes here; healAt
            // rebuilds it on the next stroke.
            brushSize=15+editorView.getEditor().getSeekProgress()/3;
        }else if(mode==26){
            pixelData = null;
            brushSize=15+editorView.getEditor().getSeekProgress()/3;
        }else if(mode==4){
            runSkinBeauty(2, progress);
        }
        editorView.invalidate();
    }

    public void setPhotoMatrix(Matrix newMatrix){
        // Keeps its own copy so later changes to the caller's matrix do not reach it.
        savedMatrix=new Matrix(newMatrix);
        editorView.invalidate();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  Touch
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public void showSlimHint(boolean showMsg){
        RectF photo=editorView.getPhotoRect();
        // Places the hint a quarter of the way in from the photo's left and top; a photo rect from
        // (0,0) to (800,1200) puts it at (200,300).
        float ww=photo.width()/4;
        float hh=photo.height()/4;
        float mx=photo.left+ww, my=photo.top+hh;
        editorView.showHint(mx, my, R.drawable.hints_slim);
        if(showMsg) {
            String msg = AppUtil.getStringRS(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse);
            Toast.makeText(editorView.context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public void handleTouch(MotionEvent event){
        try{
            // ACTION_MASK drops the pointer index bits so a second finger arrives as
            // ACTION_POINTER_DOWN rather than an unknown action.
            switch(event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                downPoint.set(event.getX(), event.getY());
                editorView.hideHint();
                touchState=1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the gesture into state 2, so its ACTION_UP applies no
                // edit.
                touchState=2;
                break;
            case MotionEvent.ACTION_MOVE:
                movePoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if(touchState==1){
                    if(mode==24){
                        // Slimming pushes pixels along the drag from the down point to the release
                        // point.
                        runSlimAsync(downPoint.x, downPoint.y, event.getX(), event.getY());
                    }else if(mode==25){
                        // Blemish mode passes (0,0) as the start, which healAt reads as a single
                        // tap at the release point.
                        runHealBlemish(0, 0, event.getX(), event.getY());
                    }else if(mode==26){
                        runHealBlemish(downPoint.x, downPoint.y, event.getX(), event.getY());
                    }
                }
                // Back to idle so draw stops showing the brush and the next gesture starts fresh.
                touchState=0;
                break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean slimAt(float fromX, float fromY, float toX, float toY){
        try{
            Matrix matrix=new Matrix();
            // Inverting the photo matrix maps screen points to image pixels; with scale 2 and
            // translation (40,0), screen (240,100) becomes image (100,50).
            editorView.getPhotoMatrix().invert(matrix);

            float[] pts = new float[]{ fromX, fromY, toX, toY };
            matrix.mapPoints(pts);
            // The mapped floats are truncated to ints for the native call.
            NativeFunc.procImageSlim((int)pts[0], (int)pts[1], (int)pts[2], (int)pts[3], 0);
            // Runs on the AsyncTask background thread; the UI-side update is done in finish.
            BeautyEditor.nativeGetPhoto(editorView.photo, 2);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public void runSlimAsync(final float x1, final float y1, final float x2, final float y2){
        Log.d("ImageProc", "# procImageSlim...");
        AsyncTask task;

        task = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Object doInBackground(Object[] params){
                // The task is raw, and execute gets a Void[] as the whole varargs array, so the
                // cast to Void[] here holds.
                return process((Void[])params);
            }
            @Override
            protected void onPostExecute(Object result){
                finish((Boolean)result);
            }

            protected Boolean process(Void... args){
                return slimAt(x1, y1, x2, y2);
            }
            protected void finish(Boolean result){
                // Called from onPostExecute, so it runs on the UI thread and may touch views and
                // show toasts.
                super.onPostExecute(result);
                if(result){
                    editorView.invalidate();
                    // Turns on extra button 1 once a slim has been applied; resetPhoto turns it
                    // off again.
                    editorView.getEditor().setExtraButton(1, true);
                }else{
                    Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
        };

        task.execute(new Void[0]);
    }

    public boolean healAt(float fromX, float fromY, float toX, float toY){
        try{
            if(pixelData==null){
                // Built lazily on the background thread the first time after a brush change, then
                // reused for every later stroke.
                calcHealMask();
                // The buffer is sized from the bitmap's own byte count so copyPixelsToBuffer fills
                // it exactly, and array() hands out its backing bytes.
                ByteBuffer byteBuffer=ByteBuffer.allocate(overlayBitmap.getByteCount());
                overlayBitmap.copyPixelsToBuffer(byteBuffer);
                pixelData=byteBuffer.array();
            }

            Matrix matrix=new Matrix();
            editorView.getPhotoMatrix().invert(matrix);
            float[] pts = new float[]{ fromX, fromY, toX, toY };
            matrix.mapPoints(pts);

            // procImageHeal
            int x1=0, y1=0, x2=0, y2=0;
            // fromX and fromY both 0 is how the single-tap blemish mode (25) is told apart,
            // because runHealBlemish is called with (0,0) as the start. A real drag that starts
            // at the screen's top-left corner would be taken the same way.
            if(fromX==0 && fromY==0){
                x2=(int)pts[2];
                y2=(int)pts[3];
            } else{
                // Shifting by half the brush makes each mapped point the top-left corner of the
                // brush square; brushSize 35 moves image point (200,300) to (182,282).
                x1=(int)(pts[0]-brushSize/2f);
                y1=(int)(pts[1]-brushSize/2f);
                x2=(int)(pts[2]-brushSize/2f);
                y2=(int)(pts[3]-brushSize/2f);
            }

            // In blemish mode the start stays (0,0) and the end is unshifted, while drags pass
            // shifted start and end.
            NativeFunc.procImageHeal(x1, y1, x2, y2, brushSize, 0, pixelData);
            BeautyEditor.nativeGetPhoto(editorView.photo, 2);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public void runHealBlemish(final float fromX, final float fromY, final float toX, final float toY){
        Log.d("ImageProc", "# procHealBlemish...");
        AsyncTask task;

        task = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Object doInBackground(Object[] params){
                return process((Void[])params);
            }
            @Override
            protected void onPostExecute(Object result){
                finish((Boolean)result);
            }

            protected Boolean process(Void... args){
                return healAt(fromX, fromY, toX, toY);
            }

            protected void finish(Boolean result){
                super.onPostExecute(result);
                if(result){
                    editorView.invalidate();
                    // Turns on extra button 2, the same one resetPhoto turns off for modes 25 and
                    // 26.
                    editorView.getEditor().setExtraButton(2, true);
                }else{
                    Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
        };

        task.execute(new Void[0]);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  High level Image Processing
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public void runFaceReshape(final int level){
        AsyncTask task = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows the loading indicator on the UI thread before the background step runs;
                // finish hides it.
                AppUtil.showLoading(editorView.context);
            }
            @Override
            protected Object doInBackground(Object[] params){
                return process((Void[])params);
            }
            @Override
            protected void onPostExecute(Object result){
                finish((Boolean)result);
            }

            protected Boolean process(Void... args){
                // Without detected face points the reshape is skipped but the photo is still
                // refreshed from slot 2.
                if(editorView.facePoints!=null)
                    nativeFaceReshape(editorView.facePoints, level);
                BeautyEditor.nativeGetPhoto(editorView.photo, 2);
                return true;
            }
            protected void finish(Boolean result){
                super.onPostExecute(result);
                AppUtil.hideLoading();
                editorView.invalidate();
            }
        };

        task.execute(new Void[0]);
    }

    public static void nativeFaceReshape(float[] facePoints, int level){
        try{
			// The two anchors sit an eighth of the box width in from the left and right edges and
			// a sixth of its height up from facePoints[3]; box (100,100,300,340) gives (125,300)
			// and (275,300).
			float mx1=facePoints[0]+(facePoints[2]-facePoints[0])/8;
			float my1=facePoints[3]-(facePoints[3]-facePoints[1])/6;
			float mx2=facePoints[2]-(facePoints[2]-facePoints[0])/8;
			float my2=facePoints[3]-(facePoints[3]-facePoints[1])/6;

			// Size
			float nShortSize=(facePoints[2]-facePoints[0])/4;
			// Stroke length runs from a quarter of nShortSize at level 0 to all of it at level
			// 100; for a width of 200, nShortSize is 50 and level 50 gives 12.5 + 18.75, truncated
			// to 31.
			int nLongSize=(int)(nShortSize/4+(level/100f)*(nShortSize*3/4));

			// Each side is pushed inward and up by half the length, so the example moves (125,300)
			// to (156,285) and (275,300) to (244,285).
			NativeFunc.procImageSlim((int)mx1, (int)my1, (int)mx1+nLongSize, (int)my1-nLongSize/2, 1);
			NativeFunc.procImageSlim((int)mx2, (int)my2, (int)mx2-nLongSize, (int)my2-nLongSize/2, 2);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void runAutoBeauty(final int level, final int progress){
        Log.d("ImageProc", "# processAutoBeauty  level = "+level);
        AsyncTask task = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(editorView.context);
            }
            @Override
            protected Object doInBackground(Object[] params){
                return process((Void[])params);
            }
            @Override
            protected void onPostExecute(Object result){
                finish((Boolean)result);
            }

            protected Boolean process(Void... args){
                return nativeAutoRetouch(editorView.photo, level, progress);
            }
            protected void finish(Boolean result){
                super.onPostExecute(result);
                AppUtil.hideLoading();
                editorView.invalidate();
                if(result){
                    // Only a successful retouch starts the twinkle animation.
                    editorView.startTwinkle(20);
                }else{
                    Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
        };

        task.execute(new Void[0]);
    }

    public static boolean nativeAutoRetouch(Bitmap bmp, int filterIndex, int progress)
    {
        try{
            /// Auto Retouching (pass 1)
            NativeFunc.procAutoRetouch(0, 0, 0);
            // Pass 1 retouches natively, takes the result onto the bitmap, smooths skin at
            // strength 60 and stores it in slot 3 before the next native step.
            BeautyEditor.nativeGetPhoto(bmp, 2);
            SkinSmoothFilter filter;
            filter=new SkinSmoothFilter(0);
            filter.setStrength(60);
            TexelHelper.applyFilterOnImage(filter, bmp);
            BeautyEditor.nativeSetPhoto(bmp, 3);
            NativeFunc.procAutoRetouch(-1, 0, 0);

            /// Apply LookupTable Filter (pass 2)
            selectedFilterName=filterNames[filterIndex];
            // Writing selectedFilterName here lets applyStrength in mode 20 re-merge later; index
            // 1 builds the path "texfilter_beauty1/Fancy.png".
            String filterpath=String.format("%s/%s.png", "texfilter_beauty1", selectedFilterName);
            TexelFilter lookupFilter=TexelHelper.getLookupFilter(filterpath, 1.0f);
            TexelHelper.applyFilterOnImage(lookupFilter, bmp);
            BeautyEditor.nativeSetPhoto(bmp, 3);

            /// Merge Pass 1:Retouch 2:Effect  by the ratio
            int intensity=(int)(progress/180f*255f);
            // Blends the two passes by the slider ratio on the same 180-based scale as
            // applyStrength, so progress 50 gives 70.
            NativeFunc.procMergeFilter(0, intensity);
            BeautyEditor.nativeGetPhoto(bmp, 2);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public void runSkinBeauty(final int skinMode, final int progress){
        Log.d("ImageProc", "# processBeautySkin  progress = "+progress);
        AsyncTask task = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(editorView.context);
            }
            @Override
            protected Object doInBackground(Object[] params){
                return process((Void[])params);
            }
            @Override
            protected void onPostExecute(Object result){
                finish((Integer)result);
            }

            protected Integer process(Void... args){
                // skinMode 0 (mode 21) smooths in Java from slot 1 at strength equal to progress;
                // modes 1 and 2 (from modes 22 and 4) go to procBeautySkin.
                if(skinMode==0){
                    BeautyEditor.nativeGetPhoto(editorView.photo, 1);
                    SkinSmoothFilter filter;
                    filter=new SkinSmoothFilter(0);
                    filter.setStrength(progress);
                    TexelHelper.applyFilterOnImage(filter, editorView.photo);
                    // Stored in slot 2, the slot the other tools read their current result from.
                    BeautyEditor.nativeSetPhoto(editorView.photo, 2);
                } else{
                    NativeFunc.procBeautySkin(1, skinMode, progress);
                    BeautyEditor.nativeGetPhoto(editorView.photo, 2);
                }
                return 1;
            }
            protected void finish(Integer result){
                super.onPostExecute(result);
                AppUtil.hideLoading();
                if(result==1){
                    editorView.invalidate();
                }else{
                    Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
        };

        task.execute(new Void[0]);
    }

    public void runPhotoFilter(final String filterName, final int intensity){
        Log.d("ImageProc", "# processPhotoFilter... "+filterName);
        AsyncTask task = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(editorView.context);
            }
            @Override
            protected Object doInBackground(Object[] params){
                return process((Void[])params);
            }
            @Override
            protected void onPostExecute(Object result){
                finish((Boolean)result);
            }

            protected Boolean process(Void... args){
                TexelFilter filter=null;
                String filterpath=null;
                // Mode 60 reads lookup tables from texfilter_beauty1 and mode 61 from
                // texfilter_beauty2; mode 62 builds no filter and so returns false.
                if(mode!=62){
                    if(mode==60){
                        filterpath=String.format("%s/%s.png", "texfilter_beauty1", filterName);
                    }else if(mode==61){
                        filterpath=String.format("%s/%s.png", "texfilter_beauty2", filterName);
                    }
                    filter=TexelHelper.getLookupFilter(filterpath, 1.0f);
                }
                if(filter==null)
                    return false;

                // The filter always starts from slot 1, so choosing another filter does not stack
                // on the last one.
                BeautyEditor.nativeGetPhoto(editorView.photo, 1);
                TexelHelper.applyFilterOnImage(filter, editorView.photo);
                BeautyEditor.nativeSetPhoto(editorView.photo, 3);
                // Merges at the same 0–255 scale applyStrength uses, so the slider's later value
                // blends the same way.
                NativeFunc.procMergeFilter(1, (int)(intensity/100f*255f));
                BeautyEditor.nativeGetPhoto(editorView.photo, 2);
                return true;
            }
            protected void finish(Boolean result){
                super.onPostExecute(result);
                AppUtil.hideLoading();
                if(result){
                    // Shows the filter name only once the filtered photo is ready.
                    editorView.getEditor().showMessage(filterName);
                    editorView.invalidate();
                }else{
                    Toast.makeText(editorView.context, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
        };

        task.execute(new Void[0]);
    }

    public void reserved(int selIndex){
    }

    /**
     * Ends the tool's state (overlay, mask, touch, selected filter). Every result is already in
     * slot 2 and the photo, so the commit or the cancel is left to the editor.
     */
    public void finishEdit(boolean accepted){
        // Recycles the overlay mask and invalidates the view.
        releaseOverlay(false);
        pixelData = null;
        touchState = 0;
        selectedFilterName = null;
        // With mode 0, draw shows no brush and touch releases start no edit until setMode is
        // called again.
        mode = 0;
    }
}
