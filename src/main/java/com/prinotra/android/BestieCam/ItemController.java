/*
 * Manages the stickers placed over a photo in the editor. It creates items from bitmaps, either
 * one at a random spot or one over each rectangle in the view's face points, and draws them. It
 * also turns touch events into picking, dragging, pinch-scaling and rotating the selected item.
 * The list order is the draw order, so the last item is on top, and a picked item is moved to the
 * end. Only one item is selected at a time. beginEdit must run before applyMatrix because it seeds
 * lastMatrix, which applyMatrix uses to carry every item along when the photo's matrix changes.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ItemController {
	
	private MEditorView editorView;
	private Paint paint = null;
	
	/**
	 * Set by beginEdit; the value 45 makes addItemFromResource place one item per face instead of
	 * one at a random spot.
	 */
	private int mode = 0;
	/**
	 * -1 until a tool is chosen; selectTool compares against it, and addItemsRow uses 0 to choose
	 * wider placement that sits higher above the face.
	 */
	private int toolType = -1;
	
	private List<ItemView> items = new ArrayList<ItemView>();
	private ItemView selected = null;
	/**
	 * Cleared by beginEdit and set again by endEdit.
	 */
	private boolean editing = true;
	/**
	 * Photo matrix that item bounds currently match; applyMatrix maps from it to the new matrix
	 * and then replaces it.
	 */
	private Matrix lastMatrix = null;
	
	private PointF downPoint = new PointF();

	/**
	 * 0 is idle, 1 is a one-finger drag after ACTION_DOWN, and 2 is a pinch after a second finger
	 * goes down.
	 */
	private int touchMode = 0;
	
	/**
	 * Finger spacing and angle recorded at ACTION_POINTER_DOWN; move events send their difference
	 * from these values.
	 */
	private float startSpacing = 1f;
	private float startRotation = 0f;
	
	public ItemController(MEditorView editorView)
	{
		this.editorView = editorView;
		initPaint();
	}
	
	public void initPaint()
	{
		// Also clears any touch gesture in progress, so calling this mid-gesture drops it.
		touchMode = 0;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}
	
	public void releaseItems()
	{
		try {

			// Each item is recycled before the list is cleared, so no item may be used after this
			// call; selected is cleared too so it cannot point at a recycled item.
			for(int i = 0; i < items.size(); i++) {
				items.get(i).recycle();
			}
			
			items.clear();			
			selected = null;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	public void drawItems(Canvas canvas)
	{
		try {

			for(int i = 0; i < items.size(); i++) {
				items.get(i).draw(canvas);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// add item from bitmap
	public void addItem(Bitmap itemBitmap, String path)
	{
		try {

			int itemWidth = itemBitmap.getWidth();
			int itemHeight = itemBitmap.getHeight();
			
			Random rand = new Random();
			// nextInt() can be negative, and Java's % keeps the sign, so x ranges from about
			// screenWidth/4 - screenWidth/3 to screenWidth/4 + screenWidth/3; with a 1080 width
			// that is roughly -90 to 629. y is shifted down an extra 50 dp.
			int x = (int) (AppMain.screenWidth / 4 + rand.nextInt() % (AppMain.screenWidth / 3));
			int y = (int) (AppMain.screenHeight / 4 + rand.nextInt() % (AppMain.screenHeight / 4) + AppUtil.dp2Px(50));
			
			int width;
			
			// The width is at least a third of the screen and at most 1.5 screens; with a 1080
			// width, a 200 px bitmap gets 360 and a 2000 px bitmap gets 1620.
			if(AppMain.screenWidth / 3 < itemWidth)
				width = itemWidth;
			else
				width = AppMain.screenWidth / 3;
			
			if(width > ((float) AppMain.screenWidth / 2 * 3))
				width = (int) ((float) AppMain.screenWidth / 2 * 3);
			
			// The height follows the bitmap's aspect ratio; for a 200x100 bitmap stretched to 360,
			// the height is 180.
			int height = (int) ((float) width * (float) itemHeight / (float) itemWidth);
			
			int dir = (rand.nextInt() % 2 == 0) ? 1 : -1;
			// Precedence makes this (15 * nextInt()) % 4, so the angle is one of -3..3 degrees.
			int angle = dir * (15 * rand.nextInt() % 4);
			
			ItemView item = new ItemView();
			
			item.setDecorations(true, true, true);
			item.setEditMode(true, true, false);
			
			item.setAlpha(255);
			item.setLabel(path);
			item.setBounds(x, y, x + width, y + height);
			item.setBitmap(itemBitmap, true);
			item.setRotation((float) angle);
			
			items.add(item);
			
			// The new item takes the selection, so the previous one loses its highlight first.
			if(selected != null)
				selected.setSelected(false);
			
			selected = item;
			selected.setSelected(true);
			
			editorView.invalidate();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public void addItemsRow(Bitmap itemBitmap, String path)
	{
		try {
			
			// With no faces, this falls back to a single randomly placed item.
			if(editorView.faceCount <= 0) {
				
				addItem(itemBitmap, path);
				return;
			}
			
			int faceCount = editorView.faceCount;
			float[] facePoints = editorView.facePoints;
			
			int itemWidth = itemBitmap.getWidth();
			int itemHeight = itemBitmap.getHeight();
			
			for(int i = 0; i < faceCount; i++) {
				
				ItemView item = new ItemView();
				
				item.setDecorations(true, true, true);
				item.setEditMode(true, true, false);
				item.setAlpha(255);
				item.setLabel(path);
				
				// The first face reuses the given bitmap; each later face gets its own mutable
				// copy, so no two items share a Bitmap object.
				if(i == 0)
					item.setBitmap(itemBitmap, true);
				else
					item.setBitmap(itemBitmap.copy(itemBitmap.getConfig(), true), true);
				
				// Each face takes four floats; the first three are read here as left, top and
				// right in photo coordinates.
				int cidx = i * 4;

				float fw = facePoints[cidx + 2] - facePoints[cidx + 0];
				float dx = (toolType == 0) ? fw / 8 : 0;
				float dy = (toolType == 0) ? fw / 4 : fw / 8;
				
				float[] bounds = new float[4];
				
				bounds[0] = facePoints[cidx + 0] - dx;
				bounds[2] = facePoints[cidx + 2] + dx;
				
				bounds[1] = facePoints[cidx + 1] - dy;
				// For a face spanning 100..300 with toolType 0, dx is 25 and dy is 50, so the item
				// spans 75..325 and starts 50 above the face top. Its height is 250 * itemHeight /
				// itemWidth. For other tools, dx is 0 and dy is 25.
				bounds[3] = bounds[1] + (bounds[2] - bounds[0]) * itemHeight / itemWidth;
				
				// Face points are in photo space; mapping through the photo matrix puts the bounds
				// in view space, where items are drawn and touched.
				editorView.getPhotoMatrix().mapPoints(bounds);
				
				item.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
				
				items.add(item);
				
				// Each new item takes the selection in turn, so the item for the last face ends up
				// selected.
				if(selected != null)
					selected.setSelected(false);
				
				selected = item;
				selected.setSelected(true);
			}			
			
			editorView.invalidate();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public void addItemFromResource(String path)
	{
		try {
			
			Bitmap itemBitmap = ResMgr.getBitmapPath(path, 1);

			if(itemBitmap != null) {

				// A null bitmap from ResMgr adds nothing.
				if(mode == 45)
					addItemsRow(itemBitmap, path);
				else
					addItem(itemBitmap, path);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void selectTool(BeautyEditor.EffectItem toolItem)
	{
		try {
			
			// Choosing the active category again toggles the sticker bar.
			if(toolType == toolItem.index) {
				editorView.getEditor().showStickers(-1);
			} else {
				toolType = toolItem.index;
				editorView.getEditor().showStickers(toolType);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void beginEdit(int mode, int toolType)
	{
		try {
			
			this.mode = mode;
			this.toolType = toolType;
			this.editing = false;
			
			touchMode = 0;
			
			// The matrix is copied so that later changes to the view's matrix don't alter this
			// baseline.
			lastMatrix = new Matrix(editorView.getPhotoMatrix());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void endEdit(boolean confirmed)
	{
		try {
			
			editing = true;

			// The confirmed flag does not change this; either way the selection highlight is
			// cleared.
			if(selected != null) {
				selected.setSelected(false);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void applyMatrix(Matrix newMatrix)
	{
		try {

			// Each item is moved from where lastMatrix put it to where newMatrix puts it, so
			// stickers follow the photo when it is panned or zoomed.
			for(int i = 0; i < items.size(); i++) {
				items.get(i).mapBounds(lastMatrix, newMatrix);
			}
			
			// The matrix is stored as a copy so that the next call maps relative to this one.
			lastMatrix = new Matrix(newMatrix);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void drawItemsInPhoto(Canvas canvas)
	{
		try {
			
			Matrix inverse = new Matrix();
			Matrix matrix = editorView.getPhotoMatrix();
			
			// The inverse takes view coordinates back to the photo's own pixel space, so items
			// appear at the same spot on the bitmap as they did on screen.
			matrix.invert(inverse);
			
			for(int i = 0; i < items.size(); i++) {
				items.get(i).drawTransformed(canvas, inverse);
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void pickItem(float x, float y)
	{
		try {

			// A touch that hits no item leaves nothing selected.
			selected = null;
			
			// The loop walks from the end because later items are drawn on top, so the topmost hit
			// wins; items below it never receive onTouchDown.
			for(int i = items.size() - 1; i >= 0; i--) {
				
				ItemView item = items.get(i);
				
				item.onTouchDown(x, y);
				
				if(item.isActive()) {
					
					selected = item;
					// Moving the hit item to the end brings it to the front of the draw order.
					items.remove(i);
					items.add(selected);
					
					break;
				}
			}
			
			if(selected != null) {
				
				// The selected item is now last, so removing the last index removes exactly it
				// before it is recycled.
				if(selected.isOverDeleteHandle()) {
					
					int last = items.size() - 1;
					
					items.remove(last);
					
					selected.recycle();					
					selected = null;				
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * onTouchEvent passes the pointer's absolute position here, not a difference from the previous
	 * point.
	 */
	public void dragSelected(float dx, float dy)
	{
		try {

			if(selected != null) {
				
				selected.onTouchMove(dx, dy);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void transformSelected(float scaleDelta, float rotationDelta)
	{
		try {
			
			if(selected != null) {
				// The highlight is turned off while scaling or rotating; finishTransform commits
				// the change and restores it.
				selected.setSelected(false);
				selected.applyMoveDelta(scaleDelta, rotationDelta);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void finishTransform()
	{
		try {
			
			if(selected != null) {
				
				selected.commitTransform();
				selected.setSelected(true);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean hasSelection()
	{
		return selected != null;
	}
	
	public void onTouchEvent(MotionEvent event)
	{
		try {
			
			// Masking removes the pointer index bits, so a second finger's down and up arrive as
			// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
			int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action)
            {            
		            case MotionEvent.ACTION_DOWN:
		            		
		            		downPoint.set(event.getX(), event.getY());
		            		
		            		pickItem(event.getX(), event.getY());
		            		
		            		touchMode = 1;
		            		
		                break;
		
		            case MotionEvent.ACTION_MOVE:
		            		
		            		if(touchMode == 1) {

			            		dragSelected(event.getX(), event.getY());
			            		
		            		} else if(touchMode == 2) {

		            			float scaleDelta = 0;
		            			float rotationDelta = 0;
		            			
		                		float newSpacing = AppUtil.spacing(event);
		                		
                    			// Deltas are measured from the values recorded when the second
                    			// finger landed; with a start spacing of 200 and a current spacing
                    			// of 260, scaleDelta is 60. A spacing of 10 px or less sends 0.
                    			scaleDelta = (newSpacing > 10f) ? newSpacing - startSpacing : 0;
                    			
                    			// Rotation needs two pointers; with fewer, only the scale changes.
                    			if(event.getPointerCount() >= 2) {
                    				
                    				float newRotation = AppUtil.rotation(event);
        	            			rotationDelta = newRotation - startRotation;
                    			}
                    			
		            			transformSelected(scaleDelta, rotationDelta);
		            		}
		            		
		                break;
		
		            case MotionEvent.ACTION_UP:
		            // Lifting any finger ends the gesture and returns to idle, so the remaining
		            // finger no longer drags until a new ACTION_DOWN.
		            case MotionEvent.ACTION_POINTER_UP:
		            		
		            		finishTransform();
		            		
		            		touchMode = 0;
		                break;
		
		            case MotionEvent.ACTION_POINTER_DOWN:
		            	
		            		touchMode = 2;
		            		
		            		// These baselines must be taken here, before the first pinch move, or
		            		// the first delta would jump.
		            		startSpacing = AppUtil.spacing(event);
							startRotation = AppUtil.rotation(event);
		            		
		                break;		
            }
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
}
