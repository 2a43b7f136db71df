/*
 * Draws a movable, resizable crop frame on a Canvas, in one of several outline shapes, kept inside
 * a bounding rectangle. Touch input runs through onTouchDown, which picks a mode from where the
 * finger lands, then onTouchMove, which records a clamped pending offset, and commitOffset, which
 * folds that offset into cropRect. getDisplayRect applies the pending offset to produce the frame
 * that draw paints. When that frame would leave bounds, getDisplayRect rolls the offset back to
 * the last in-bounds value and commits it. dragMode, cropRect and the offset fields are shared by
 * all of these, and onTouchMove measures from the point stored by the last onTouchDown.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.prinotra.android.BestieCam.libapi.AppUtil;

public class CropOverlay {

	private Paint textPaint;
	private Paint bitmapPaint;
	private Paint borderPaint;
	private Paint handlePaint;
	private Paint strokePaint;
	private Paint shadePaint;
	private Bitmap handleIcon;
	private Bitmap handleIconPressed;
	private Bitmap spareBitmap;
	/**
	 * Committed frame in canvas coordinates; it changes only through setRect, transform and
	 * commitOffset, while a drag lives in the offset fields until committed.
	 */
	private RectF cropRect = new RectF();
	/**
	 * Area the frame must stay inside; it is also the rectangle shaded outside the shape when
	 * clipOutside is on.
	 */
	private RectF bounds = new RectF();
	/**
	 * Last frame from getDisplayRect that fitted inside bounds; it is returned by reference, so
	 * callers see it change on the next call.
	 */
	private RectF resultRect = new RectF();
	// 0 rect, 1 round rect, 2 circle, 3 oval, 4 round rect by sides, 5 top/bottom lines
	private int shape = 0;
	
	// -1 hidden, 1 idle, 2 moving; bits 4/8/0x10/0x20 resize left/right/top/bottom
	private int dragMode = -1;
	
	/**
	 * srcRect holds the handle icon's full size, set by setIcons; dstRect is rewritten for every
	 * bitmap handle drawn.
	 */
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	
	private boolean highlighted = false;
	private boolean clipOutside = false;
	private boolean showGuides = false;
	private boolean showHandles = true;
	private boolean showClose = true;
	private String label = "";

	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Finger position at onTouchDown; onTouchMove measures travel from it.
	 */
	private PointF touchOrigin = new PointF();
	
	private boolean canDrag = true;
	
	private boolean snapToEdges = true;
	private boolean scaleAroundCenter = false;
	/**
	 * Pending drag amount not yet folded into cropRect.
	 */
	private float offsetX = 0, offsetY = 0;
	/**
	 * Last offsets that gave an in-bounds frame, restored by getDisplayRect when the pending
	 * offsets overshoot.
	 */
	private float savedOffsetX = 0, savedOffsetY = 0;
	
	public CropOverlay() {
		initPaints();
		dragMode = -1;
	}
	
	public void initPaints() {
		spareBitmap = null;
		handleIconPressed = null;
		handleIcon = null;
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setDither(true);
		bitmapPaint.setFilterBitmap(true);
		
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(1.5f);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
		
		handlePaint = new Paint();
		handlePaint.setStyle(Paint.Style.FILL);
		handlePaint.setAntiAlias(true);
		handlePaint.setColor(Color.WHITE);
		
		strokePaint = new Paint();
		strokePaint.setStrokeWidth(3);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.WHITE);
		
		shadePaint = new Paint();
		shadePaint.setARGB(125, 50, 50, 50);
		
		// Default bounds
		this.bounds = new RectF(-5000, -5000, 5000, 5000);
		
		// Defaults to a plain rectangle with close button and handles, unhighlighted and without
		// outside shading.
		setShape(0, true, true);
		setHighlightFlags(false, false);
	}
	
	public void draw(Canvas canvas) {
		// Nothing is drawn while hidden or while the touch landed on the close corner.
		if (isHidden() || isCloseTouched())
			return;
		
		try {
			RectF displayRect = getDisplayRect();
			
			float displayWidth = displayRect.width();
			float displayHeight = displayRect.height();
			float centerX = displayRect.left + displayWidth / 2;
			float centerY = displayRect.top + displayHeight / 2;
			
			Path path = new Path();

			// The centred plus sign is drawn only for the curved shapes.
			boolean showPlus = false;
			if(shape == 0 || shape == 5)
				path.addRect(displayRect, Path.Direction.CW);
			else if(shape == 1) {
				// Corner radius is a quarter of the shorter side, so a 200 by 100 frame gets
				// radius 25.
				float maxD = Math.min(displayWidth, displayHeight);
				path.addRoundRect(displayRect, maxD/4, maxD/4, Path.Direction.CW);
				showPlus = true;
			}
			else if(shape == 4) {
				// Radii follow each side separately, so 200 by 100 gives 50 horizontally and 25
				// vertically.
				path.addRoundRect(displayRect, displayWidth/4, displayHeight/4, Path.Direction.CW);
				showPlus = true;
			}
			else if(shape == 2) {
				// Largest circle that fits, centred in the frame: its radius is half the shorter
				// side.
				float maxD = Math.min(displayWidth / 2, displayHeight / 2);
				path.addCircle(centerX, centerY, maxD, Path.Direction.CW);
				showPlus = true;
			}
			else if(shape == 3) {
				path.addOval(displayRect, Path.Direction.CW);
				showPlus = true;
			}
			
			if(clipOutside) {
				// DIFFERENCE clipping leaves only the area outside the shape, so the shade fills
				// bounds around the frame; save and restore keep that clip from affecting later
				// drawing.
				canvas.save();
				canvas.clipPath(path, Region.Op.DIFFERENCE);
				canvas.drawRect(this.bounds, this.shadePaint);
				canvas.restore();
			}
			
			// Resize, move and idle each get their own colour pair; the paints are shared, so
			// colours set here persist until the next draw.
			if(isResizing()) {
				strokePaint.setColor(Color.parseColor("#f9cc52"));
				borderPaint.setColor(Color.parseColor("#1FA9EE"));
			}
			else if(isInteracting()) {
				strokePaint.setColor(Color.parseColor("#1FA9EE"));
				borderPaint.setColor(Color.parseColor("#1FA9EE"));
			}
			else {
				strokePaint.setColor(Color.WHITE);
				borderPaint.setColor(Color.WHITE);
			}
			
			// Shape 5 shows only its top and bottom edges, not a closed outline.
			if(shape == 5) {
				canvas.drawLine(displayRect.left, displayRect.top, displayRect.right, displayRect.top, strokePaint);
				canvas.drawLine(displayRect.left, displayRect.bottom, displayRect.right, displayRect.bottom, strokePaint);
			}
			else {
				canvas.drawPath(path, (highlighted ? strokePaint : borderPaint));
			}
			
			if(showGuides) {
				drawGrid(canvas, displayRect, borderPaint);
			}
			
			if(showHandles) {
				if(shape == 5) {
					// Its two handles sit an eighth of the width in from the left, one on each
					// line.
					float offset = displayRect.width() / 8;
					drawHandle(canvas, displayRect.left + offset, displayRect.top, 1);
					drawHandle(canvas, displayRect.left + offset, displayRect.bottom, 1);
				}
				else {
					// sides
					drawHandle(canvas, displayRect.left, centerY, 0);
					drawHandle(canvas, displayRect.right, centerY, 0);
					drawHandle(canvas, centerX, displayRect.top, 1);
					drawHandle(canvas, centerX, displayRect.bottom, 1);
					
					// Corner handles appear only when highlighted and are always drawn as squares,
					// since drawHandle uses bitmaps only for types 0 and 1.
					if(highlighted) {
						// corners
						drawHandle(canvas, displayRect.left, displayRect.top, 2);
						drawHandle(canvas, displayRect.left, displayRect.bottom, 2);
						drawHandle(canvas, displayRect.right, displayRect.top, 2);
						drawHandle(canvas, displayRect.right, displayRect.bottom, 2);
					}
				}
			}
			
			if(showPlus) {
				textPaint.setColor(Color.WHITE);
				textPaint.setTextSize(26);
				// The glyph is drawn slightly left of and below the centre point.
				canvas.drawText("+", centerX - 8, centerY + 8, textPaint);
			}
			
			if(showClose) {
				// The close button sits on the top-right corner, the same spot where onTouchDown
				// sets both the right-edge and top-edge bits that isCloseTouched checks.
				float x = displayRect.right, y = displayRect.top;
				canvas.drawCircle(x, y, 15, handlePaint);
				
				textPaint.setColor(Color.RED);
				textPaint.setTextSize(20);
				canvas.drawText("X", x - 6, y + 6, textPaint);
			}
			
			if(label != null && !label.equals("")) {
				textPaint.setColor(Color.YELLOW);
				textPaint.setTextSize(30);
				canvas.drawText(label, centerX, centerY, textPaint);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void drawHandle(Canvas canvas, float x, float y, int handleType) {
		try {
			// Only side handles use bitmaps: type 0 (left and right) takes the pressed icon, type
			// 1 (top and bottom) the normal one; corners and a missing icon fall back to a
			// 16-pixel square.
			if(this.handleIcon != null && (handleType == 0 || handleType == 1)) {
				// Half the drawn icon size; the icon is stretched from srcRect into a square twice
				// this wide.
				int size = AppUtil.dp2Px(10.0f);
				dstRect.set((int)x - size, (int)y - size, (int)x + size, (int)y + size);
				canvas.drawBitmap(handleType == 0 ? handleIconPressed : handleIcon, srcRect, dstRect, bitmapPaint);
			}
			else {
				float radius = 8;
				canvas.drawRect(x - radius, y - radius, x + radius, y + radius, handlePaint);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void drawGrid(Canvas c, RectF r, Paint p) {
		
		float x0 = r.left;
		float y0 = r.top;
		float w = r.width(), h = r.height();
		// Three evenly spaced lines each way split the frame into a 4 by 4 grid.
		c.drawLine(x0 + w /4, y0, x0 + w/4, y0 + h, p);
		c.drawLine(x0 + w / 2, y0, x0 + w/2, y0 + h, p);
		c.drawLine(x0 + w*3/4, y0, x0 + w*3/4, y0 + h, p);
		
		c.drawLine(x0, y0 + h/4, x0 +w, y0 + h/4, p);
		c.drawLine(x0, y0 + h/2, x0 +w, y0 + h/2, p);
		c.drawLine(x0, y0 + h*3/4, x0 +w, y0 + h*3/4, p);
		
		
	}
	
	public void setRect(float cx, float cy, float cw, float ch) {
		// The last two arguments become the right and bottom edges, not a width and height;
		// setting a frame also makes the overlay visible in idle mode and drops any pending drag.
		this.cropRect = new RectF(cx, cy, cw, ch);
		this.dragMode = 1;
		offsetX = 0;
		offsetY = 0;
	}
	
	public void setBounds(float x0, float y0, float w, float h) {
		// Same edge convention as setRect: right and bottom, not width and height.
		this.bounds = new RectF(x0, y0, w, h);
	}

	public void setShape(int shape, boolean showClose, boolean showHandles) {
		this.shape = shape;
		this.showClose = showClose;
		this.showHandles = showHandles;
	}
	
	public void setHighlightFlags(boolean highlight, boolean clipOutside) {
		this.highlighted = highlight;
		this.clipOutside = clipOutside;
	}
	
	public void setShowGuides(boolean show) {
		showGuides = show;
	}
	
	public void setEdgeFlags(boolean snap, boolean scaleAroundCenter) {
		this.snapToEdges = snap;
		this.scaleAroundCenter = scaleAroundCenter;
	}

	public void setCanDrag(boolean canDrag) {
		this.canDrag = canDrag;
	}

	/**
	 * srcRect is taken from icon alone and is reused when drawing the pressed icon.
	 */
	public void setIcons(Bitmap icon, Bitmap iconPressed) {
		try {
			this.handleIcon = icon;
			this.handleIconPressed = iconPressed;
			
			// Save icon sizes
			this.srcRect.set(0, 0, icon.getWidth(), icon.getHeight());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void reset() {
		// Hides the overlay; draw and onTouchMove do nothing until setRect or onTouchDown sets a
		// visible mode.
		dragMode = -1;
		offsetX = 0;
		offsetY = 0;
	}
	
	public void transform(Matrix m0, Matrix m1) {
		try {
			Matrix inverse = new Matrix();
			// Maps both rectangles out of m0's space and into m1's, so the frame keeps its place
			// when the view transform changes; mapRect stores the bounding box, so a rotation
			// enlarges the rectangles.
			m0.invert(inverse);
			
			inverse.mapRect(this.cropRect);
			inverse.mapRect(this.bounds);
			
			m1.mapRect(this.cropRect);
			m1.mapRect(this.bounds);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public RectF getCropRect() {
		
		// Returns a copy, so changes made by callers do not touch cropRect.
		return new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
	}
	
	public boolean isInteracting() {
		
		// Any mode other than hidden or plain idle counts, including idle with edge bits such as 1
		// | 4 = 5.
		return dragMode != 1 && dragMode != -1;
	}
	
	public boolean isResizing() {
		
		// True when any edge bit is set; move mode 2 carries none of them.
		return ((dragMode & 4) != 0 || (dragMode & 8) != 0 ||
				(dragMode & 0x10) != 0 || (dragMode & 0x20) != 0);
	}
	
	public boolean isCloseTouched() {
		if(!showClose)
			return false;
		
		// Right edge plus top edge means the touch landed within 15 pixels of the top-right
		// corner, where the close button is drawn.
		return ((dragMode & 8) != 0 && (dragMode & 0x10) != 0);
	}
	
	public boolean isHidden() {
		return this.dragMode == -1;
	}
	
	public RectF getDisplayRect() {
		float left = cropRect.left, top = cropRect.top, right = cropRect.right, bottom = cropRect.bottom;
		// Moving shifts all four edges; otherwise each selected edge moves by the offset on its
		// own axis.
		if((dragMode & 2) != 0) {
			left += offsetX;
			right += offsetX;
			top += offsetY;
			bottom += offsetY;
		}
		else if(snapToEdges) {
			// Cross-axis changes that keep the aspect ratio: a horizontal offset scales by h/w and
			// a vertical one by w/h.
			float scaleY = cropRect.width() * offsetY / cropRect.height();
			float scaleX = cropRect.height() * offsetX / cropRect.width();
			
			if((dragMode & 4) != 0)
				left += offsetX;
			if((dragMode & 8) != 0)
				right += offsetX;
			if((dragMode & 0x10) != 0)
				top += offsetY;
			if((dragMode & 0x20) != 0)
				bottom += offsetY;
			
			// The other axis shrinks or grows evenly on both sides: for a 200 by 100 frame with
			// the left edge dragged right by 20, scaleX is 10, so top and bottom each move in by
			// 5, giving 180 by 90.
			if(scaleAroundCenter){
				if((dragMode & 4) != 0) {
					top += scaleX/2;
					bottom -= scaleX/2;
				}
				if((dragMode & 8) != 0) {
					top -= scaleX/2;
					bottom += scaleX/2;
				}
				if((dragMode & 0x10) != 0) {
					left += scaleY/2;
					right -= scaleY/2;
				}
				if((dragMode & 0x20) != 0) {
					left -= scaleY/2;
					right += scaleY/2;
				}
			}
		}
		
		// A frame outside bounds is rejected: the offsets return to the last accepted values and
		// are committed, which also ends the drag, and the previous in-bounds rectangle is
		// returned.
		if(bounds.contains(left, top, right, bottom)) {
			this.resultRect.set(left, top, right, bottom);
			this.savedOffsetX = this.offsetX;
			this.savedOffsetY = this.offsetY;
		}
		else {
			offsetX = savedOffsetX;
			offsetY = savedOffsetY;
			commitOffset();
		}
		
		return this.resultRect;
	}
	
	public void commitOffset() {
		// A hidden overlay has no frame to update.
		if(isHidden())
			return;
		
		// Same arithmetic as getDisplayRect, but written into cropRect permanently.
		if((dragMode & 2) != 0) {
			cropRect.left += offsetX;
			cropRect.right += offsetX;
			cropRect.top += offsetY;
			cropRect.bottom += offsetY;
		}
		else if(snapToEdges){
			float scaleY = cropRect.width() * offsetY / cropRect.height();
			float scaleX = cropRect.height() * offsetX / cropRect.width();
			if((dragMode & 4) != 0)
				cropRect.left += offsetX;
			if((dragMode & 8) != 0)
				cropRect.right += offsetX;
			if((dragMode & 0x10) != 0)
				cropRect.top += offsetY;
			if((dragMode & 0x20) != 0)
				cropRect.bottom += offsetY;
			
			if(scaleAroundCenter){
				if((dragMode & 4) != 0) {
					cropRect.top += scaleX/2;
					cropRect.bottom -= scaleX/2;
				}
				if((dragMode & 8) != 0) {
					cropRect.top -= scaleX/2;
					cropRect.bottom += scaleX/2;
				}
				if((dragMode & 0x10) != 0) {
					cropRect.left += scaleY/2;
					cropRect.right -= scaleY/2;
				}
				if((dragMode & 0x20) != 0) {
					cropRect.left -= scaleY/2;
					cropRect.right += scaleY/2;
				}
			}
		}
		
		// Back to idle with no pending or saved offset, so the next drag starts from the committed
		// frame.
		dragMode = 1;
		offsetX = offsetY = 0;
		savedOffsetX = savedOffsetY = 0;
	}
	
	public void onTouchDown(float x, float y) {
		// Each touch first makes the overlay visible and idle, then adds a bit for each edge
		// within 15 pixels of the finger.
		this.dragMode = 1;
		this.offsetX = this.offsetY = 0;
		
		touchOrigin.x = x;
		touchOrigin.y = y;
		
		if(snapToEdges) {
			// An edge hit also needs the finger within the frame's extent along that edge, widened
			// by the same 15-pixel margin.
			boolean y_ok = (y >= this.cropRect.top - 15 && y < this.cropRect.bottom + 15);
			boolean x_ok = (x >= this.cropRect.left - 15 && x < this.cropRect.right + 15);
			// Shape 5 exposes only its top and bottom lines, so side edges are never grabbed.
			if(shape != 5) {
				if(Math.abs(this.cropRect.left - x) < 15 && y_ok)
					dragMode |= 4;
				if(Math.abs(this.cropRect.right - x) < 15 && y_ok)
					dragMode |= 8;
			}
				
			if(Math.abs(this.cropRect.top - y) < 15 && x_ok)
				dragMode |= 0x10;
			if(Math.abs(this.cropRect.bottom - y) < 15 && x_ok)
				dragMode |= 0x20;
		}
		
		// Moving is chosen only when no edge was hit, the finger is inside the frame and dragging
		// is enabled; otherwise the mode stays idle.
		if(dragMode == 1 && this.cropRect.contains(x, y) && this.canDrag)
			dragMode = 2;
		
	}
	
	public void onTouchMove(float x, float y) {
		if(isHidden() | isCloseTouched())
			return;
		
		// These locals shadow the fields: raw finger travel is checked here before any of it is
		// stored as a pending offset.
		float offsetX = x - touchOrigin.x;
		float offsetY = y - touchOrigin.y;
		
		if(dragMode == 2) {
			// Shape 5 moves only vertically.
			if(shape != 5) {
				// Travel that would push the frame out of bounds is capped one pixel inside the
				// limit: with left 10, bounds.left 0 and travel -30, offsetX becomes -9.
				if(this.cropRect.left + offsetX >= this.bounds.left && 
						this.cropRect.right + offsetX <= this.bounds.right) {
					this.offsetX = offsetX;
				}
				else if(this.cropRect.left + offsetX < this.bounds.left) {
					this.offsetX = this.bounds.left - this.cropRect.left + 1;
				}
				else if(this.cropRect.right + offsetX > this.bounds.right) {
					this.offsetX = this.bounds.right - this.cropRect.right - 1;
				}
			}

			if(this.cropRect.top + offsetY >= this.bounds.top && 
					this.cropRect.bottom + offsetY <= this.bounds.bottom) {
				this.offsetY = offsetY;
			}
			else if(this.cropRect.top + offsetY < this.bounds.top) {
				this.offsetY = this.bounds.top - this.cropRect.top + 1;
			}
			else if(this.cropRect.bottom + offsetY > this.bounds.bottom) {
				this.offsetY = this.bounds.bottom - this.cropRect.bottom - 1;
			}
		}
		
		// An edge resize takes the new offset only if the frame stays wider or taller than 50
		// pixels and in bounds; a too-small result keeps the previous offset, while a bounds
		// overrun snaps one pixel inside the limit.
		if((dragMode & 4) != 0) {
			if(this.cropRect.right - this.cropRect.left - offsetX > 50 && 
					this.cropRect.left + offsetX >= this.bounds.left) {
				this.offsetX = offsetX;
			}
			else if(this.cropRect.left + offsetX < this.bounds.left) {
				this.offsetX = this.bounds.left - this.cropRect.left + 1;
			}
		}
		// Left and right bits share offsetX; when both are set, this right-edge check runs last
		// and decides.
		if((dragMode & 8) != 0) {
			if(this.cropRect.right - this.cropRect.left + offsetX > 50 && 
					this.cropRect.right + offsetX <= this.bounds.right) {
				this.offsetX = offsetX;
			}
			else if(this.cropRect.right + offsetX > this.bounds.right) {
				this.offsetX = this.bounds.right - this.cropRect.right - 1;
			}
		}
		if((dragMode & 0x10) != 0){
			if(this.cropRect.bottom - this.cropRect.top - offsetY > 50 && 
					this.cropRect.top + offsetY >= this.bounds.top) {
				this.offsetY = offsetY;
			}
			else if(this.cropRect.top + offsetY < this.bounds.top){
				this.offsetY = this.bounds.top - this.cropRect.top + 1;
			}
		}
		if((dragMode & 0x20) != 0) {
			if(this.cropRect.bottom - this.cropRect.top + offsetY > 50 && 
					this.cropRect.bottom + offsetY <= this.bounds.bottom) {
				this.offsetY = offsetY;
			}
			else if(this.cropRect.bottom + offsetY > this.bounds.bottom){
				this.offsetY = this.bounds.bottom - this.cropRect.bottom - 1;
			}
		}
	}
}
