/*
 * An ImageView base class that shows one photo through a matrix built in two parts. baseMatrix
 * fits and centers the photo in the view, and supportMatrix holds the pan and zoom applied after
 * it. getPhotoMatrix joins the two, and the methods here push the result to the view with
 * setImageMatrix. showPhoto waits for layout when the view has no width yet, storing a retry in
 * pendingLayout for onLayout to run. The view owns its photo, so replacing it recycles the
 * previous bitmap.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

abstract class MatrixImageView extends android.widget.ImageView {
	
    public Callback callback = null;
    
    protected Bitmap photo = null;
    protected Matrix baseMatrix = new Matrix();
    protected Matrix supportMatrix = new Matrix();
    private float minScale;
    /**
     * Scratch buffer reused by every getMatrixValue call, so a value must be read before the next
     * call overwrites it.
     */
    private final float[] matrixValues = new float[3 * 3];
    
    public int viewWidth = -1;
    public int viewHeight = -1;
    
    /**
     * Created on the thread that constructs the view.
     */
    protected android.os.Handler handler = new android.os.Handler();
    
    public interface Callback {
            void onReady();
            void onReset();
    }
    
    private Runnable pendingLayout = null;

    public MatrixImageView(Context context) {
            super(context);
            setup();
    }
    
    private void setup() {
            setScaleType(ScaleType.MATRIX);
    }
    
    protected float getMatrixValue(Matrix matrix, int valueIndex) {
            matrix.getValues(matrixValues);
            return matrixValues[valueIndex];
    }
    
    public Bitmap getBitmap() {
            return photo;
    }
    
    protected float getMatrixScale(Matrix matrix) {
            // MSCALE_X is the pure scale only while the matrix has no rotation.
            return getMatrixValue(matrix, Matrix.MSCALE_X);
    }
    
    public float getScale() {
            return getMatrixScale(supportMatrix);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            
    	super.onLayout(changed, left, top, right, bottom);

        viewWidth = right - left;
        viewHeight = bottom - top;
        
        // The runnable is cleared before it runs, so a retry that defers again can store a new one
        // without being wiped out.
        Runnable r = pendingLayout;
        
        if(r != null) {
        	
        		pendingLayout = null;
        		r.run();
        }
    }
    
    @Override
    public void setImageBitmap(Bitmap bitmap) {
            // Routing the public setter through setPhotoBitmap means that any bitmap set on the
            // view replaces and recycles the old photo.
            setPhotoBitmap(bitmap);
    }
    
    private void setPhotoBitmap(Bitmap newPhoto) {

        super.setImageBitmap(newPhoto);
        
        Drawable d = getDrawable();
        
        if(d != null) {
        	
            d.setDither(true);
        }
        
        Bitmap oldPhoto = photo;
        photo = newPhoto;
        
        // Setting the same bitmap again must not recycle it while it is still shown.
        if(oldPhoto != null && oldPhoto != newPhoto) {
        	
                oldPhoto.recycle();
        }
    }
    
    public void refreshItems() {
    	
        if(callback != null) {
        	
            callback.onReady();
        }
        
        invalidate();
    }    
    
    public void showPhoto(final Bitmap newPhoto, final boolean firstTime) {
            
        // Before layout, the fit matrix would be computed against a zero size, so the call is
        // replayed from onLayout with the same arguments.
        if(getWidth() <= 0) {
        	
        		pendingLayout = new Runnable() {
        			
	                public void run() {
	                        
	                		showPhoto(newPhoto, firstTime);
	                }
        		};
                
                return;
        }
        
        if(newPhoto != null) {
            
            computeFitMatrix(newPhoto, baseMatrix);
            setPhotoBitmap(newPhoto);
            
        } else {
            
            baseMatrix.reset();
            // Clearing the image also recycles the previous photo through setPhotoBitmap.
            setImageBitmap(null);
        }
        
        if(firstTime) {
        	
                // Only the first showing resets the user's pan and zoom; later calls keep them
                // over the new fit.
                supportMatrix.reset();
        }
        
        setImageMatrix(getPhotoMatrix());
        
        // Needs viewWidth and viewHeight to be set by layout, which the deferral above makes sure
        // of; with no photo there is nothing to zoom, and the scale is left as it was.
        if (photo != null) minScale = computeMinScale();
        
        refreshItems();
    }

    protected void centerPhoto(boolean horizontal, boolean vertical) {
            
    	// For each axis, a photo smaller than the view is centered, and a larger one has any gap
    	// at an edge closed. For example, a 500 px tall image inside an 800 px view with its top
    	// at 0 moves down by 150.
    	if(photo == null) return;
            
        Matrix m = getPhotoMatrix();
        RectF rect = new RectF(0, 0, photo.getWidth(), photo.getHeight());
        
        m.mapRect(rect);
        
        float height = rect.height();
        float width = rect.width();
        
        float deltaX = 0, deltaY = 0;
        
        if(vertical) {
                
            float drawableHeight = getHeight();
            
            if(height < drawableHeight) {
            	
                deltaY = (drawableHeight - height) / 2 - rect.top;
                
            } else if(rect.top > 0) {
            	
                deltaY = -rect.top;
                
            } else if(rect.bottom < drawableHeight) {
            	
                deltaY = getHeight() - rect.bottom;
            }
        }
        
        if(horizontal) {
        	
                float drawableWidth = getWidth();
                
                if(width < drawableWidth) {
                        
                    deltaX = (drawableWidth - width) / 2 - rect.left;
                    
                } else if(rect.left > 0) {
                        
                    deltaX = -rect.left;
                    
                } else if(rect.right < drawableWidth) {
                        
                    deltaX = drawableWidth - rect.right;
                }
        }
        
        translatePhoto(deltaX, deltaY);
        
        setImageMatrix(getPhotoMatrix());
    }
    
    protected void computeFitMatrix(Bitmap photo, Matrix matrix) {
            
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        final float photoWidth = photo.getWidth();
        final float photoHeight = photo.getHeight();

        matrix.reset();
        
        // Each scale is capped at 2, so small photos are not enlarged more than twice. For a
        // 1080x1920 view and a 4000x3000 photo, the scale is 0.27 and the photo is offset 555 px
        // down to center its 810 px height.
        final float widthScale = Math.min(viewWidth / photoWidth, 2f);
        final float heightScale = Math.min(viewHeight / photoHeight, 2f);
        final float scale = Math.min(widthScale, heightScale);
        
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - photoWidth * scale) / 2, (viewHeight - photoHeight * scale) / 2);
    }
    
    protected Matrix getPhotoMatrix() {
            
        Matrix result = new Matrix();
        result.set(baseMatrix);
        // Base fitting is applied first and the user's pan and zoom second, in view coordinates.
        result.postConcat(supportMatrix);
        
        return result;
    }

    protected float computeMinScale() {
            // For a 4000x3000 photo in a 1080x1920 view, the ratios are about 3.70 and 1.56,
            // giving 14.8.
            return Math.max(photo.getWidth() / (float) viewWidth, photo.getHeight() / (float) viewHeight) * 4;
    }

    protected void translatePhoto(float deltaX, float deltaY) {
            // postTranslate moves in view pixels, after the base and zoom have been applied.
            supportMatrix.postTranslate(deltaX, deltaY);
            setImageMatrix(getPhotoMatrix());
    }
}
