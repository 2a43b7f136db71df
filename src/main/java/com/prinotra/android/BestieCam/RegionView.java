/*
 * Draws and edits an on-screen selection shape, either an oval or a closed polygon, held in a
 * Polygon and driven by touch callbacks. onTouchDown picks a gesture mode from where the finger
 * lands. onTouchMove and onScaleRotate then record temporary offsets, scales and a rotation, and
 * draw rebuilds the path each frame by applying those values to a copy of the stored points.
 * commit writes the gesture into the stored points and clears the temporary values, so the shape
 * changes for good only at that call. The state field is a bit mask that all of these share: -1
 * means no shape, 1 means a shape with no gesture, and the MOVE, RESIZE and ROTATE_SCALE bits mark
 * the active gesture.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

public class RegionView {
    private Path path = new Path();
    /**
     * Value 1 makes the path an oval fitted between the first and third points; any other value
     * gives a polygon.
     */
    public int shapeType = 0;
    private Polygon points = new Polygon();
    private RectF bounds = new RectF();
    /**
     * Shared scratch output for getMaxWH, reused by every instance, so a result must be read right
     * after the call that wrote it.
     */
    static PointF sizeTemp = new PointF();
    /**
     * Holds -1 until setShape and 1 when a shape is idle. During a gesture it is 1 ORed with
     * gesture bits, or a single gesture bit. isIdle and isTransforming read it.
     */
    private int state = -1;
    private boolean pathOnly = true;
    private boolean shadeOutside = false;
    private boolean showShadow = false;
    private Paint dashedPaint;
    private Paint strokePaint;
    private Paint handlePaint;
    private Paint shadePaint;
    private PointF touchDown = new PointF();
    private PointF center = new PointF();
    public boolean dashed = true;
    public boolean visible = true;
    public boolean scalable = true;
    public boolean movable = true;
    public boolean rotatable = false;
    public boolean resizable = false;
    /**
     * Rebuilt from scratch on each frame and in commit; onTouchDown does not reset it.
     */
    Matrix transform = new Matrix();
    /**
     * Distinct bits so onTouchDown can combine MOVE and ROTATE_SCALE, e.g. 1|2|8 = 11 when a touch
     * inside the shape allows both.
     */
    private final static int MOVE = 2,
            RESIZE = 4,
            ROTATE_SCALE = 8;
    /**
     * A zero in scaleFactor, rotation, scaleX or scaleY means no change is requested, so that
     * transform step is skipped rather than applied with a factor of zero.
     */
    private float scaleFactor = 0f;
    private float rotation = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    private float scaleX = 0f;
    private float scaleY = 0f;

    public RegionView() {
        initPaints();
        state = -1;
    }

    public void initPaints() {
        dashedPaint = new Paint();
        dashedPaint.setStrokeWidth(2.5f);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setAntiAlias(true);
        dashedPaint.setColor(Color.WHITE);
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(2.5f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);

        handlePaint = new Paint();
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(Color.WHITE);

        shadePaint = new Paint();
        shadePaint.setARGB(150, 50, 50, 50);

        // Very large rect used as the area to fill when shading outside the path or drawing the
        // frame; applyMatrix maps it along with the points.
        bounds = new RectF(-5000, -5000, 5000, 5000);
    }

    public void setShape(float[] newPoints, int count, int shape) {
        points.setPoints(newPoints, count);
        shapeType = shape;
        // Marks the shape present and idle; any offsets or scales left from earlier stay as they
        // were.
        state = 1;
    }

    public void reset() {
        state = -1;
        offsetX = 0;
        offsetY = 0;
        points.clear();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Builds the on-screen path from a copy of the stored points plus the pending gesture, leaving
     * the stored points untouched so draw can call it every frame. It returns the transformed
     * copy, which draw passes on to drawHandles.
     */
    private float[] updatePath() {
        float[] pts = null;
        try {
            pts = points.copyPoints();
            if ((state & ROTATE_SCALE) != 0) {
                transform.reset();
                // Scale is applied before rotation, both around the pinch pivot that onScaleRotate
                // stored in center.
                if (scaleFactor != 0) {
                    transform.postScale(scaleFactor, scaleFactor, center.x, center.y);
                }
                if (rotation != 0) {
                    transform.postRotate(rotation, center.x, center.y);
                }
                transform.mapPoints(pts);
            } else if ((state & RESIZE) != 0) {
                // Resizing scales about the bounding-box centre of the current points. Storing it
                // in center also feeds onTouchMove's choice of drag direction.
                getMidPoint(pts, center);
                transform.reset();
                // An axis whose factor is zero or negative is left at 1, so dragging past the
                // opposite edge cannot flip or collapse the shape.
                if (scaleX > 0 && scaleY > 0) {
                    transform.postScale(scaleX, scaleY, center.x, center.y);
                } else if (scaleX > 0) {
                    transform.postScale(scaleX, 1f, center.x, center.y);
                } else if (scaleY > 0) {
                    transform.postScale(1f, scaleY, center.x, center.y);
                }
                transform.mapPoints(pts);
            }
            //update path as it is on screen
            path.reset();
            if (shapeType == 1) {
                // Uses points 0 and 2 as opposite corners, so an oval needs at least three points.
                // The offsets are nonzero only during a move.
                RectF rect = new RectF(pts[0] + offsetX, pts[1] + offsetY, pts[4] + offsetX, pts[5] + offsetY);
                path.addOval(rect, Path.Direction.CW);
            } else {
                path.moveTo(pts[0] + offsetX, pts[1] + offsetY);
                for (int i = 2; i < pts.length; i += 2) {
                    float x = pts[i] + offsetX;
                    float y = pts[i + 1] + offsetY;
                    path.lineTo(x, y);
                }
                // After closing back to the first vertex, the path goes on to the midpoint of the
                // first edge, retracing half of that edge.
                path.lineTo(pts[0] + offsetX, pts[1] + offsetY);
                float centerX = (pts[0] + pts[2]) / 2.0f + offsetX;
                float centerY = (pts[1] + pts[3]) / 2.0f + offsetY;
                path.lineTo(centerX, centerY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pts;
    }

    public void draw(Canvas canvas) {
        // Nothing is drawn before setShape or after reset. A hidden region is still drawn while a
        // gesture is under way.
        if (isIdle() || points.isEmpty()) {
            return;
        }
        if (!visible && !isTransforming()) {
            return;
        }
        try {
            // The shadow is drawn first, from the untransformed stored points, so it marks where
            // the shape was before the gesture.
            if (showShadow && isTransforming()) {
                drawShadow(canvas);
            }
            float[] pts = updatePath();
            Paint paint = (dashed) ? dashedPaint : strokePaint;
            // The stroke colour is chosen after drawShadow has set dashedPaint to black, so that
            // black never reaches the main stroke. With no scale or resize pending, a transforming
            // shape gets the first highlight colour and an idle one white; any scale or resize
            // gets the second highlight colour.
            if (scaleFactor == 0 && (state & RESIZE) == 0) {
                if (isTransforming()) {
                    paint.setColor(Color.parseColor("#1FA9EE"));
                } else {
                    paint.setColor(Color.WHITE);
                }
            } else {
                paint.setColor(Color.parseColor("#f9cc52"));
            }
            //draw shade
            if (shadeOutside && pathOnly) {
                canvas.save();
                // Clipping with DIFFERENCE excludes the path's interior, so filling the large
                // bounds darkens only the area outside the shape.
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawRect(bounds, shadePaint);
                canvas.restore();
            }
            //draw stroke
            canvas.drawPath(path, paint);
            //draw handles
            if (resizable) {
                drawHandles(pts, canvas);
            }
            if (!pathOnly) {
                //draw shade
                if (shadeOutside) {
                    canvas.drawPath(path, shadePaint);
                }
                if (!showShadow) {
                    canvas.drawRect(bounds, paint);
                } else {
                    RectF roundRect = new RectF(bounds.left + offsetX, bounds.top + offsetY, bounds.right + offsetX, bounds.bottom + offsetY);
                    canvas.drawRect(roundRect, paint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the stored points as they were at the last commit, with no offsets or pending
     * transforms, in black dashes.
     */
    public void drawShadow(Canvas canvas) {
        try {
            float[] pts = points.getPoints();
            Path shadowPath = new Path();
            //draw path
            if (shapeType == 1) {
                RectF rect = new RectF(pts[0], pts[1], pts[4], pts[5]);
                shadowPath.addOval(rect, Path.Direction.CW);
            } else {
                shadowPath.moveTo(pts[0], pts[1]);
                for (int i = 2; i < pts.length; i += 2) {
                    float x = pts[i];
                    float y = pts[i + 1];
                    shadowPath.lineTo(x, y);
                }
                shadowPath.lineTo(pts[0], pts[1]);
            }
            dashedPaint.setColor(Color.BLACK);
            canvas.drawPath(shadowPath, dashedPaint);
            //draw dashed rect
            if (!pathOnly) {
                canvas.drawRect(bounds, dashedPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a dot at the midpoint of each edge. For four points (eight floats) the loop runs for i
     * = 0, 2 and 4, and the closing edge from the last vertex back to the first adds the fourth
     * dot. Dot positions include the move offsets, matching updatePath.
     */
    public void drawHandles(float[] pts, Canvas canvas) {
        try {
            float r = 6.5f;
            //draw handles at mid points
            for (int i = 0; i < pts.length - 3; i += 2) {
                float midX = (pts[i] + pts[i + 2]) / 2.0f + offsetX;
                float midY = (pts[i + 1] + pts[i + 3]) / 2.0f + offsetY;
                canvas.drawCircle(midX, midY, r, handlePaint);
            }
            //mid point for line x0y0 and xnyn
            float midX = (pts[0] + pts[pts.length - 2]) / 2.0f + offsetX;
            float midY = (pts[1] + pts[pts.length - 1]) / 2.0f + offsetY;
            canvas.drawCircle(midX, midY, r, handlePaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The path is rebuilt on each call, so the returned path reflects any gesture still pending.
     */
    public Path getPath() {
        this.updatePath();
        return this.path;
    }

    /**
     * Width of the bounding box of the stored points, ignoring any pending gesture.
     */
    public float getWidth() {
        RegionView.getMaxWH(points.getPoints(), sizeTemp);
        return sizeTemp.x;
    }

    /**
     * Moves the points and bounds from the space of matrix into the space of transform: each point
     * is mapped by matrix's inverse, then by transform. If matrix cannot be inverted, Android's
     * invert leaves the new matrix as identity, so only transform is applied.
     */
    public void applyMatrix(Matrix matrix, Matrix transform) {
        try {
            Matrix invert = new Matrix();
            matrix.invert(invert);
            //invert transform points
            if (!points.isEmpty()) {
                invert.mapPoints(points.getPoints());
            }
            invert.mapRect(bounds);
            //apply transform to points
            if (!points.isEmpty()) {
                transform.mapPoints(points.getPoints());
                points.splitCoords();
            }
            transform.mapRect(bounds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isTransforming() {
        // True for any gesture bits. That includes state 1 with MOVE or ROTATE_SCALE set after a
        // touch inside the shape, even before the finger moves.
        return (state != 1 && state != -1);
    }

    public boolean isIdle() {
        return (state == -1);
    }

    /**
     * Writes the pending gesture into the stored points and returns to state 1. MOVE is tested
     * first, so a touch that allowed both move and scale applies its offsets. Once onScaleRotate
     * has run, the state holds only ROTATE_SCALE, because it has already folded the offsets in.
     */
    public void commit() {
        if (isIdle()) {
            return;
        }
        if ((state & MOVE) != 0) {
            //set new path coor with offsets
            points.translate(offsetX, offsetY);
        } else if ((state & ROTATE_SCALE) != 0) {
            //set new coor with temp matrix
            transform.reset();
            // Rebuilds the same matrix as updatePath, so the committed shape matches what was last
            // drawn.
            if (scaleFactor != 0) {
                transform.postScale(scaleFactor, scaleFactor, center.x, center.y);
            }
            if (rotation != 0) {
                transform.postRotate(rotation, center.x, center.y);
            }
            transform.mapPoints(points.getPoints());
        } else if ((state & RESIZE) != 0) {
            //set new coor with temp matrix
            transform.reset();
            if (scaleX > 0 && scaleY > 0) {
                transform.postScale(scaleX, scaleY, center.x, center.y);
            } else if (scaleX > 0) {
                transform.postScale(scaleX, 1, center.x, center.y);
            } else if (scaleY > 0) {
                transform.postScale(1, scaleY, center.x, center.y);
            }
            transform.mapPoints(points.getPoints());
        }
        points.splitCoords();
        //reset gesture states
        state = 1;
        offsetX = 0;
        offsetY = 0;
        scaleFactor = 0f;
        rotation = 0;
        scaleX = 0f;
        scaleY = 0f;
    }

    /**
     * Clears all pending values before choosing a mode, so a gesture never inherits numbers from
     * the previous one. A hit from isNearEdgeMidpoint on a resizable shape wins and replaces the
     * state with RESIZE alone. A touch outside the shape leaves state 1.
     */
    public void onTouchDown(float x, float y) {
        state = 1;
        offsetX = offsetY = 0;
        scaleFactor = 0;
        rotation = 0;
        scaleX = 0f;
        scaleY = 0f;
        touchDown.x = x;
        touchDown.y = y;
        if (points.isNearEdgeMidpoint(x, y) && resizable) {
            state = RESIZE;
        }
        else if (points.containsPoint(x, y)) {
            if (movable) {
                state |= MOVE;
            }
            if (scalable || rotatable) {
                state |= ROTATE_SCALE;
            }
        }
    }

    public void onScaleRotate(float s, float r, PointF pivot) {
        // Ignored unless the current touch began inside the shape with scaling or rotation
        // allowed.
        if (isIdle() || (state & ROTATE_SCALE) == 0) {
            return;
        }
        if (!scalable && !rotatable) {
            return;
        }
        // Factors of 0.25 or below are dropped and the previous factor is kept, so one gesture
        // cannot shrink the shape to a quarter of its size or less.
        if (s <= 0.25) {
            return;
        }
        try {
            //commit move offset first
            if ((state & MOVE) != 0) {
                points.translate(offsetX, offsetY);
                offsetX = offsetY = 0;
            }
            // updatePath re-applies scaleFactor and rotation to the unchanged points each frame,
            // so s and r must be totals since the gesture began, not per-event steps.
            state = ROTATE_SCALE;
            if (scalable) {
                scaleFactor = s;
            }
            if (rotatable) {
                rotation = r;
            }
            center.set(pivot.x, pivot.y);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTouchMove(float x, float y) {
        if (isIdle()) {
            return;
        }
        // Deltas are measured from the touch-down point, not the last move, so offsets and scales
        // are totals for the whole gesture.
        float dx = x - touchDown.x;
        float dy = y - touchDown.y;
        if ((state & MOVE) != 0) {
            this.offsetX = dx;
            this.offsetY = dy;
        } else if ((state & RESIZE) != 0) {
            // Scale is relative to the shape's bounding box. With a box 200 wide and the touch
            // right of center, dx = 50 gives scaleX = 1 + 50/200 = 1.25. With the touch left of
            // center, dx = -50 also gives 1.25, so dragging away from the centre enlarges either
            // way. center holds whatever updatePath or onScaleRotate last stored.
            getMaxWH(points.getPoints(), sizeTemp);
            if (touchDown.x > center.x) {
                scaleX = 1.0f + (dx / sizeTemp.x);
            } else {
                scaleX = 1.0f - (dx / sizeTemp.x);
            }
            if (touchDown.y > center.y) {
                scaleY = 1.0f + (dy / sizeTemp.y);
            } else {
                scaleY = 1.0f - (dy / sizeTemp.y);
            }
        }
    }

    /**
     * Scans the flattened x,y pairs for the bounding box; for (0,0), (100,0), (100,50) it writes
     * 100 by 50. The loop bound length - 1 skips a trailing unpaired value.
     */
    public static void getMaxWH(float[] points, PointF sizeOut) {
        float left = points[0];
        float right = points[0];
        float top = points[1];
        float bottom = points[1];
        for (int i = 2; i < points.length - 1; i += 2) {
            left = Math.min(left, points[i]);
            right = Math.max(right, points[i]);
            top = Math.min(top, points[i + 1]);
            bottom = Math.max(bottom, points[i + 1]);
        }
        sizeOut.x = right - left;
        sizeOut.y = bottom - top;
    }

    /**
     * Same scan as getMaxWH but writes the box centre; for the example above, (50, 25).
     */
    public static void getMidPoint(float[] points, PointF centerOut) {
        float left = points[0];
        float right = points[0];
        float top = points[1];
        float bottom = points[1];
        for (int i = 2; i < points.length - 1; i += 2) {
            left = Math.min(left, points[i]);
            right = Math.max(right, points[i]);
            top = Math.min(top, points[i + 1]);
            bottom = Math.max(bottom, points[i + 1]);
        }
        centerOut.x = left + (right - left) / 2.0f;
        centerOut.y = top + (bottom - top) / 2.0f;
    }
}
