/*
 * Holds one bitmap item in a canvas editor: the rectangle it is drawn in (bounds), a committed
 * rotation, and the touch state that moves, resizes or rotates it. A gesture runs onTouchDown,
 * which picks a drag mode from where the finger lands, then onTouchMove, which stores a pending
 * offset or rotation delta, then commitTransform, which folds those into bounds and rotation.
 * Until the commit, getDisplayRect returns bounds plus the pending offset, and draw and
 * drawTransformed paint from that rect, so a drag is previewed without changing bounds. dragMode,
 * offsetX/offsetY and rotationDelta are the state that all of these share.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.prinotra.android.BestieCam.libapi.AppUtil;

public class ItemView {
	/**
	 * Static, so it is shared by every item; it is added to handleRadius for handle hits and used
	 * alone for edge hits.
	 */
	public static float touchSlop = 20;	//touch allowing margin in pixels
	/**
	 * Static, and initPaints overwrites it with AppUtil.dp2Px(7f) each time an ItemView is built,
	 * so 12 only holds until the first item exists.
	 */
	public static float handleRadius = 12;	//drawn handle radius in pixels
	
	public Paint bitmapPaint;
	
	private Paint borderPaint;
	private Paint handleStrokePaint;
	private Paint handleFillPaint;
	private Paint textPaint;

	private RectF bounds = new RectF();	//NOT contains offset
	/**
	 * onTouchMove accepts a move or resize only while the dragged edges stay inside this rect;
	 * initPaints replaces it with -5000..5000 on both axes.
	 */
	private RectF limitRect = new RectF();
	private Rect srcRect = new Rect();
	/**
	 * getDisplayRect returns this instance itself and overwrites it on every call, so a caller
	 * that keeps the rect across calls must copy it.
	 */
	private RectF resultRect = new RectF();
	/**
	 * getDestRect returns this shared instance, and drawTransformed maps it in place.
	 */
	private RectF destRect = new RectF();

	public String label = "";
	public Bitmap bitmap = null;
	
	public float rotation = 0f;
	/**
	 * Pending rotation in degrees from the current gesture; draw adds it to rotation, and
	 * commitTransform folds it in and zeroes it.
	 */
	public float rotationDelta = 0f;
	
	public int alpha = 125;
	public boolean showSmallHandles = false;
	public boolean showDeleteHandle = false;
	public boolean showRotateHandle = false;
	public boolean enabled = true;
	
	//dragMode bitmask
	private int dragMode = 1;
	//bit 0: passive (no dragging), -1: hidden
	//bit 1: moving
	//bit 2,3: horizontal resizing (left, right)
	//bit 4,5: vertical resizing (top, bottom)
	
	private PointF downPoint = new PointF();
	/**
	 * downPoint is where the gesture started and currentPoint is the latest move; together they
	 * give the rotation angle and the rotate guide.
	 */
	private PointF currentPoint = new PointF();
	/**
	 * When true, getDestRect stretches the bitmap over the whole display rect instead of keeping
	 * its aspect ratio.
	 */
	private boolean stretchToFit = true;
	
	private boolean selected = false;
	private boolean resizable = false;
	private boolean keepAspectRatio = false;
	
	/**
	 * Pending displacement since touch down; getDisplayRect applies it according to dragMode, and
	 * commitTransform, setBounds, reset and onTouchDown clear it.
	 */
	private float offsetX = 0;
	private float offsetY = 0;
	
	public ItemView() {
		initPaints();
		
		dragMode = 1;	//default passive
	}

	/**
	 * Because handleRadius is static, building any new item resets the handle size used by every
	 * item.
	 */
	public void initPaints() {
		handleRadius = AppUtil.dp2Px(7f);
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(2.5f);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.WHITE);
		
		handleFillPaint = new Paint();
		handleFillPaint.setStyle(Paint.Style.FILL);
		handleFillPaint.setAntiAlias(true);
		handleFillPaint.setColor(Color.WHITE);
		
		handleStrokePaint = new Paint();
		handleStrokePaint.setStrokeWidth(2);
		handleStrokePaint.setStyle(Paint.Style.STROKE);
		handleStrokePaint.setAntiAlias(true);
		handleStrokePaint.setColor(Color.WHITE);
		
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
		bitmapPaint.setAlpha(alpha);	//alpha 0-255
		
		limitRect = new RectF(-5000,-5000,5000,5000);
	}
	
	public void draw(Canvas canvas) {
		// Hidden items, and items whose drag started on the delete corner, are not painted at all.
		if(isHidden() || isOverDeleteHandle()) {
			return;
		}
		
		try {
			// Gray while editing is enabled; otherwise blue during an active drag or rotation,
			// else white.
			if(enabled) {
				borderPaint.setColor(Color.GRAY);
			} else if(isActive() || isOverRotateHandle()) {
				borderPaint.setColor(Color.parseColor("#1FA9EE"));
			} else {
				borderPaint.setColor(Color.WHITE);
			}
			
			RectF displayRect = getDisplayRect();
			float width = displayRect.width();
			float height = displayRect.height();
			
			float centerX = displayRect.left + width/2f;
			float centerY = displayRect.top + height/2f;
			
			// The outline and handles appear only on a selected item that is not being rotated, so
			// while rotating only the guide lines show.
			if(!isOverRotateHandle() && selected) {	//not rotating
				Path path = new Path();
				path.addRect(displayRect, Path.Direction.CW);
				canvas.drawPath(path, borderPaint);
				
				if(enabled && resizable) {	//resize handles
					canvas.drawCircle(displayRect.left, displayRect.top + height/2f, 3f, handleFillPaint);
					canvas.drawCircle(displayRect.right, displayRect.top + height/2f, 3f, handleFillPaint);
					canvas.drawCircle(displayRect.left + width/2f, displayRect.top, 3f, handleFillPaint);
					canvas.drawCircle(displayRect.left + width/2f, displayRect.bottom, 3f, handleFillPaint);
					
					canvas.drawCircle(displayRect.left, displayRect.top + height/2f, handleRadius, handleStrokePaint);
					canvas.drawCircle(displayRect.right, displayRect.top + height/2f, handleRadius, handleStrokePaint);
					canvas.drawCircle(displayRect.left + width/2f, displayRect.top, handleRadius, handleStrokePaint);
					canvas.drawCircle(displayRect.left + width/2f, displayRect.bottom, handleRadius, handleStrokePaint);
				} else if(showSmallHandles) {
					canvas.drawCircle(displayRect.left, displayRect.top + height/2f, 7, handleFillPaint);
					canvas.drawCircle(displayRect.right, displayRect.top + height/2f, 7, handleFillPaint);
					canvas.drawCircle(displayRect.left + width/2f, displayRect.top, 7, handleFillPaint);
					canvas.drawCircle(displayRect.left + width/2f, displayRect.bottom, 7, handleFillPaint);
				}
				
				// The X sits on the top-left corner, the same corner isOverDeleteHandle detects
				// through the left and top bits.
				if(showDeleteHandle) {
					float circleSize = 18.0f;
					float circleX = displayRect.left;
					float circleY = displayRect.top;
					canvas.drawCircle(circleX, circleY, circleSize, handleFillPaint);
					textPaint.setColor(Color.RED);
					textPaint.setTextSize(24);
					canvas.drawText("X",circleX-8,circleY+8,textPaint);
				}
			}
			// The R sits on the bottom-right corner, matching the right and bottom bits that
			// isOverRotateHandle tests.
			if(showRotateHandle && selected) {
				float circleSize = 18.0f;
				float circleX = displayRect.right;
				float circleY = displayRect.bottom;
				canvas.drawCircle(circleX, circleY, circleSize, handleFillPaint);
				textPaint.setColor(Color.BLUE);
				textPaint.setTextSize(24);
				canvas.drawText("R",circleX-8,circleY+8,textPaint);
			}
			
			// The bitmap is painted over the border and handles, at bitmapPaint's alpha (125 of
			// 255 by default); the rotation is kept between save and restore, so the outline stays
			// axis-aligned.
			if(bitmap != null) {
				RectF dest = getDestRect();
				
				//draw the bitmap
				canvas.save();	//save the original canvas
				canvas.rotate(rotation + rotationDelta, centerX, centerY);
				
				srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				canvas.drawBitmap(bitmap, srcRect, dest, bitmapPaint);
				
				canvas.restore();	//restore the canvas
			}
			
			// One line runs from the center to the bottom-right corner where the rotation started,
			// and the other runs to the finger, which shows the angle.
			if(showRotateHandle && isOverRotateHandle()) {	//draw rotate guide
				canvas.drawLine(centerX, centerY, displayRect.right, displayRect.bottom, borderPaint);
				canvas.drawLine(centerX, centerY, currentPoint.x, currentPoint.y, borderPaint);
				canvas.drawCircle(currentPoint.x, currentPoint.y, 25, borderPaint);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Paints only the bitmap, with no outline or handles, into a canvas whose space is reached
	 * through matrix; the rotation pivots on the mapped center.
	 */
	public void drawTransformed(Canvas canvas, Matrix matrix) {
		if(bitmap == null) {
			return;
		}

		try {
			Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF destRect = getDestRect();
			// mapRect changes the shared destRect in place and gives the axis-aligned bounding box
			// of the mapped corners; the next getDestRect call rewrites it.
			matrix.mapRect(destRect);
			
			float centerX = destRect.left + destRect.width()/2f;
			float centerY = destRect.top + destRect.height()/2f;

			canvas.save();	//save the original canvas
			canvas.rotate(rotation + rotationDelta, centerX, centerY);
			
			canvas.drawBitmap(bitmap, srcRect, destRect, bitmapPaint);
			canvas.restore();	//restore the canvas
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Clears dragMode and the pending offset so the new rect is not shifted by an old drag;
	 * rotation and rotationDelta are left as they are.
	 */
	public void setBounds(float left, float top, float right, float bottom) {
		bounds.set(left, top, right, bottom);
		dragMode = 1;
		offsetX = 0;
		offsetY = 0;
	}
	
	public void setDecorations(boolean showDeleteHandle, boolean showSmallHandles, boolean showRotateHandle) {
		this.showDeleteHandle = showDeleteHandle;
		this.showSmallHandles = showSmallHandles;
		this.showRotateHandle = showRotateHandle;
	}
	
	public void setEditMode(boolean resizable, boolean keepAspectRatio, boolean enabled) {
		this.resizable = resizable;
		this.keepAspectRatio = keepAspectRatio;
		this.enabled = enabled;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		bitmapPaint.setAlpha(alpha);	//alpha 0-255
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setBitmap(Bitmap bitmap, boolean fitSize) {
		try {
			// The previous bitmap is recycled unless the same instance is passed in again.
			if(this.bitmap != null && this.bitmap != bitmap) {
				this.bitmap.recycle();
			}
			this.bitmap = bitmap;
			
			// Keeps the current display width and center and sets the height from the bitmap's
			// ratio; e.g. a 200-wide rect centered at (300,300) with a 400x100 bitmap becomes
			// (200,275,400,325).
			if(fitSize && this.bitmap != null) {
				float w0 = this.bitmap.getWidth();
				float h0 = this.bitmap.getHeight();
				
				RectF rect = getDisplayRect();
				float centerX = rect.left + rect.width()/2f;
				float centerY = rect.top + rect.height()/2f;
				float width = rect.width();
				bounds.set(
						centerX-width/2f,
						centerY-h0*width/w0/2f,
						centerX+width/2f,
						centerY+h0*width/w0/2f
						);
			}
			
			// With dragMode passive, getDisplayRect ignores any leftover offsets.
			dragMode = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void recycle() {
		if(bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
		
		reset();
	}
	
	/**
	 * Drops the bitmap reference without recycling it, while recycle() recycles it first; bounds
	 * and rotation are kept.
	 */
	public void reset() {
		try {
			dragMode = 1;
			offsetX = 0;
			offsetY = 0;
			bitmap = null;
			bitmapPaint.setColorFilter(null);
			
			selected = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves bounds from prevMatrix space into matrix space; e.g. with a scale of 2 then a scale of
	 * 3, (10,10,20,20) becomes (5,5,10,10) and then (15,15,30,30). If prevMatrix cannot be
	 * inverted, invMatrix stays the identity.
	 */
	public void mapBounds(Matrix prevMatrix, Matrix matrix) {
		try {
			Matrix invMatrix = new Matrix();
			prevMatrix.invert(invMatrix);
			invMatrix.mapRect(bounds);
			matrix.mapRect(bounds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private RectF getDestRect() {
		try {
			RectF displayRect = getDisplayRect();
			if(stretchToFit) {
				destRect.set(displayRect.left, displayRect.top, displayRect.right, displayRect.bottom);
			}
			else {	//maintain aspect ratio
				// Fits the bitmap on the shorter side; e.g. a 100x200 display rect and a 50x25
				// bitmap give w=100, h=50, centered. A null bitmap throws here, and the exception
				// is caught, so the previous destRect is returned.
				float centerX = displayRect.left + displayRect.width()/2f;
				float centerY = displayRect.top + displayRect.height()/2f;
				float w0 = bitmap.getWidth();
				float h0 = bitmap.getHeight();
				float w = 0;
				float h = 0;
				if(displayRect.width() < displayRect.height()) {	//width fixed
					w = displayRect.width();
					h = h0*w/w0;
				} else {	//height fixed
					h = displayRect.height();
					w = w0*h/h0;
				}
				
				destRect.set(centerX-w/2f, centerY-h/2f, centerX+w/2f, centerY+h/2f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return destRect;
	}
	
	public RectF getDisplayRect() {	//bounds included offset 
		float left = bounds.left;
		float top = bounds.top;
		float right = bounds.right;
		float bottom = bounds.bottom;

		// A move shifts all four edges; otherwise each resize bit shifts only its own edge.
		if((dragMode & 2) != 0) {	//moving
			left += offsetX;
			right += offsetX;
			top += offsetY;
			bottom += offsetY;
		}
		else if(resizable) {
			// The ratios use float division, so a zero-width or zero-height bounds gives infinite
			// or NaN values rather than an exception.
			float widthOffset = bounds.width() * offsetY / bounds.height();
			float heightOffset = bounds.height() * offsetX / bounds.width();
			
			//resizing
			if((dragMode & 4) != 0) {
				left += offsetX;
			}
			if((dragMode & 8) != 0) {
				right += offsetX;
			}
			if((dragMode & 0x10) != 0) {
				top += offsetY;
			}
			if((dragMode & 0x20) != 0) {
				bottom += offsetY;
			}
			
			//keep ratio: resize symmetrically around the center
			if(keepAspectRatio) {
				// Example with bounds of 200x100 and a left drag of +20: left +20 and right -20
				// give a width of 160, and heightOffset = 100*20/200 = 10 trims the top and bottom
				// to a height of 80, so the 2:1 ratio holds.
				if((dragMode & 4) != 0) {
					top += heightOffset;
					bottom -= heightOffset;
					right -= offsetX;
				}
				if((dragMode & 8) != 0) {
					top -= heightOffset;
					bottom += heightOffset;
					left -= offsetX;
				}
				if((dragMode & 0x10) != 0) {
					left += widthOffset;
					right -= widthOffset;
					bottom -= offsetY;
				}
				if((dragMode & 0x20) != 0) {
					left -= widthOffset;
					right += widthOffset;
					top -= offsetY;
				}
			}
		}
		
		resultRect.set(left, top, right, bottom);
		return resultRect;
	}
	
	/**
	 * Handle hits keep bit 0 set (e.g. 5 for the left handle), so any value other than 1 or -1
	 * counts as active.
	 */
	public boolean isActive() {
		return (dragMode != 1) && (dragMode != -1);	//filter out hidden mode
	}
	public boolean isOverDeleteHandle() {
		if(!showDeleteHandle) {
			return false;
		}
		return (dragMode & 0x4) != 0 && (dragMode & 0x10) != 0;
	}
	public boolean isOverRotateHandle() {
		if(!showRotateHandle) {
			return false;
		}
		return (dragMode & 0x8) != 0 && (dragMode & 0x20) != 0;
	}
	public boolean isHidden() {
		return dragMode == -1;
	}

	/**
	 * Mirrors getDisplayRect step by step so the committed bounds equal the rect that was
	 * previewed; change the two together.
	 */
	public void commitTransform() {
		if(isHidden()) {
			return;
		}
		
		if((dragMode & 2) != 0) {	//moving
			bounds.left += offsetX;
			bounds.right += offsetX;
			bounds.top += offsetY;
			bounds.bottom += offsetY;
		} else if(resizable) {
			// Both ratios are taken before bounds is mutated, so they come from the original width
			// and height.
			float widthOffset = bounds.width() * offsetY / bounds.height();
			float heightOffset = bounds.height() * offsetX / bounds.width();
			
			//resizing
			if((dragMode & 4) != 0) {
				bounds.left += offsetX;
			}
			if((dragMode & 8) != 0) {
				bounds.right += offsetX;
			}
			if((dragMode & 0x10) != 0) {
				bounds.top += offsetY;
			}
			if((dragMode & 0x20) != 0) {
				bounds.bottom += offsetY;
			}
			
			//keep ratio: resize symmetrically around the center
			if(keepAspectRatio) {
				if((dragMode & 4) != 0) {
					bounds.top += heightOffset;
					bounds.bottom -= heightOffset;
					bounds.right -= offsetX;
				}
				if((dragMode & 8) != 0) {
					bounds.top -= heightOffset;
					bounds.bottom += heightOffset;
					bounds.left -= offsetX;
				}
				if((dragMode & 0x10) != 0) {
					bounds.left += widthOffset;
					bounds.right -= widthOffset;
					bounds.bottom -= offsetY;
				}
				if((dragMode & 0x20) != 0) {
					bounds.left -= widthOffset;
					bounds.right += widthOffset;
					bounds.top -= offsetY;
				}
			}
		}
		rotation += rotationDelta;
		
		dragMode = 1;
		offsetX = 0;
		offsetY = 0;
		rotationDelta = 0;
	}
	
	/**
	 * Handle hits are ORed onto the passive value 1; e.g. the left and top handles together give
	 * 0x15. Hit tests use bounds, which equals the display rect here because the offsets were just
	 * zeroed.
	 */
	public void onTouchDown(float x, float y) {
		dragMode = 1;
		offsetX = offsetY = 0;
		downPoint.x = x;
		downPoint.y = y;
		
		if(resizable) {
			if(enabled) {
				// The handles sit at the middle of each edge; a hit is a spacing below
				// handleRadius + touchSlop, e.g. 12 + 20 = 32 px.
				if(AppUtil.spacing(x, y, bounds.left, (bounds.top+bounds.bottom)/2f) < handleRadius + touchSlop) {
					dragMode |= 4;
				}
				if(AppUtil.spacing(x, y, (bounds.left+bounds.right)/2f, bounds.top) < handleRadius + touchSlop) {
					dragMode |= 0x10;
				}
				if(AppUtil.spacing(x, y, bounds.right, (bounds.top+bounds.bottom)/2f) < handleRadius + touchSlop) {
					dragMode |= 0x8;
				}
				if(AppUtil.spacing(x, y, (bounds.left+bounds.right)/2f, bounds.bottom) < handleRadius + touchSlop) {
					dragMode |= 0x20;
				}
			} else {
				//edges
				boolean inRangeY = y >= bounds.top - touchSlop && y < bounds.bottom + touchSlop;
				boolean inRangeX = x >= bounds.left - touchSlop && x < bounds.right + touchSlop;
				
				// With editing disabled, any point within touchSlop of an edge line, and within
				// the extended span of that edge, grabs the edge.
				if(Math.abs(bounds.left - x) < touchSlop && inRangeY) {
					dragMode |= 4;
				}
				if(Math.abs(bounds.right - x) < touchSlop && inRangeY) {
					dragMode |= 0x8;
				}
				if(Math.abs(bounds.top - y) < touchSlop && inRangeX) {
					dragMode |= 0x10;
				}
				if(Math.abs(bounds.bottom - y) < touchSlop && inRangeX) {
					dragMode |= 0x20;
				}
			}
		}
		
		// Only a touch inside the item that hit no handle becomes a move; this replaces the value
		// with 2, so bit 0 is cleared.
		if(dragMode == 1 && bounds.contains(x, y)) {
			dragMode = 2;
		}
		
		// Any handle or move hit selects the item, and a miss deselects it.
		selected = dragMode != 1;
	}
	
	/**
	 * Applies an external right-edge drag of delta plus a rotation; a pending move is first folded
	 * into bounds so it is not lost when the mode changes.
	 */
	public void applyMoveDelta(float delta, float angleDelta) {
		try {
			if(delta != 0) {
				if((dragMode & 2) != 0) {	//moving
					bounds.left += offsetX;
					bounds.right += offsetX;
					bounds.top += offsetY;
					bounds.bottom += offsetY;
				}
				
				// Mode 8 alone sets neither bit 0 nor the move bit, so getDisplayRect applies
				// offsetX to the right edge only when the item is resizable.
				dragMode = 8;
				offsetX = delta;
			}
			
			rotationDelta = angleDelta;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateRotationAngle() {
		try {
			RectF rect = getDisplayRect();
			float width = rect.width();
			float height = rect.height();
			float centerX = rect.left + width/2f;
			float centerY = rect.top + height/2f;
			PointF centerPt = new PointF(centerX, centerY);
			
			// Example with center (0,0): a down point of (10,10) gives -135, a current point of
			// (-10,10) gives -45, so rotationDelta = 90.
			float originalAngle = angleBetween(centerPt, downPoint);
			float currentAngle = angleBetween(centerPt, currentPoint);
			rotationDelta = currentAngle - originalAngle;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onTouchMove(float x, float y) {
		if(isHidden() || isOverDeleteHandle()) {
			return;
		}
		
		currentPoint.x = x;
		currentPoint.y = y;
		
		if(isOverRotateHandle()) {	//rotating
			updateRotationAngle();
			return;
		}
		
		// The distances are measured from downPoint, so each call replaces the offset instead of
		// adding to it.
		float distanceX = x - downPoint.x;
		float distanceY = y - downPoint.y;
		
		// An exact match is needed because handle modes keep bit 0; each axis is accepted
		// separately, and a rejected axis keeps its previous offset.
		if (dragMode == 2) {	//moving
			if(bounds.left + distanceX >= limitRect.left && bounds.right + distanceX < limitRect.right) {	//check horizontal
				offsetX = distanceX;
			}
			if(bounds.top + distanceY >= limitRect.top && bounds.bottom + distanceY < limitRect.bottom) {	//check vertical
				offsetY = distanceY;
			}
		}
		
		// The width must stay above 50 and the height above 30; e.g. a width of 100 with a left
		// drag of 60 leaves 40, so offsetX keeps its prior value.
		if ((dragMode & 0x4) != 0 && bounds.right - bounds.left - distanceX > 50 && bounds.left + distanceX >= limitRect.left) {	//left
			offsetX = distanceX;
		}
		if ((dragMode & 0x8) != 0 && bounds.right - bounds.left + distanceX > 50 && bounds.right + distanceX <= limitRect.right) {	//right
			offsetX = distanceX;
		}
		if ((dragMode & 0x10) != 0 && bounds.bottom - bounds.top - distanceY > 30 && bounds.top + distanceY >= limitRect.top) {	//top
			offsetY = distanceY;
		}
		if ((dragMode & 0x20) != 0 && bounds.bottom - bounds.top + distanceY > 30 && bounds.bottom + distanceY <= limitRect.bottom) {	//bottom
			offsetY = distanceY;
		}
	}

	/**
	 * atan2 gives the angle in degrees from -180 to 180, so a delta can jump by 360 across that
	 * boundary, and the canvas draws that the same.
	 */
	private float angleBetween(PointF origin, PointF target) {	//angle in degrees of origin - target
		double a = (origin.x - target.x);
		double b = (origin.y - target.y);
		return (float) Math.toDegrees(Math.atan2(b, a));
	}
}
