/*
 * Holds a closed polygon as a flat x,y float array plus integer copies of the coordinates used for
 * hit testing. setPoints and translate refresh the integer copies through splitCoords, so edits
 * made through the array from getPoints are not seen by the hit tests until splitCoords runs
 * again.
 */
package com.prinotra.android.BestieCam;

public class Polygon {

	private float [] points;
	private int count;
	private int [] xs, ys;
	
	private float [] scratchArray;
	
	public Polygon() {
		this.points = null;
		this.count = 0;
		this.scratchArray = null;
	}
	
	/**
	 * Copies the first npoints values; count is npoints/2, so an odd trailing value is kept in
	 * points but forms no vertex. The scratch buffer is dropped because its length may no longer
	 * match.
	 */
	public void setPoints(float[] sourcePoints, int npoints) {
		count = npoints/2;
		this.xs = new int[count];
		this.ys = new int[count];
		this.points = new float[npoints];
		for(int i=0; i<npoints; i++) {
			this.points[i] = sourcePoints[i];
		}
		this.scratchArray = null;
		splitCoords();
	}
	
	public void splitCoords() {
		int j=0;
		for(int i=0; i<count*2; i+=2) {
			// The cast truncates toward zero: 3.7 becomes 3 and -3.7 becomes -3.
			xs[j] = (int)this.points[i];
			ys[j++] = (int)this.points[i + 1];
		}
	}
	
	public void clear() {
		this.count = 0;
		this.points = null;
		this.xs = this.ys = null;
	}
	
	public boolean isEmpty() {
		return this.count == 0;
	}
	
	public void translate(float dx, float dy) {
		for(int i=0; i<this.points.length - 1; i+=2) {
			this.points[i] += dx;
			this.points[i + 1] += dy;
		}
		splitCoords();
	}
	
	public float [] getPoints() {

		return this.points;
	}
	
	/**
	 * One buffer is reused, so each call overwrites the array handed out by the previous call.
	 */
	public float [] copyPoints() {
		if(this.scratchArray == null)
			this.scratchArray = new float[this.points.length];
		
		for(int i=0; i<this.points.length; i++) {
			this.scratchArray[i] = this.points[i];
		}
		return this.scratchArray;
	}
	
	public boolean isNearEdgeMidpoint(float x, float y) {
		// With no vertices, the closing-edge lookup throws and the catch turns that into false.
		try {
			for(int i=0; i<count - 1; i++) {
				float x0, y0;
				// Midpoints use integer division before widening, so xs of 3 and 6 give 4, not
				// 4.5.
				x0 = (this.xs[i] + this.xs[i+1])/2;
				y0 = (this.ys[i] + this.ys[i+1])/2;
				if(Math.abs(x0 - x) <= 15.0f &&
						Math.abs(y0 - y) <= 15.0f) {
					return true;
				}
			}
			// closing edge between the last and the first point
			float x0, y0;
			x0 = (this.xs[0] + this.xs[count - 1])/2;
			y0 = (this.ys[0] + this.ys[count - 1])/2;
			if(Math.abs(x0 - x) <= 15.0f &&
					Math.abs(y0 - y) <= 15.0f) {
				return true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean containsPoint(float x, float y) {
		int j=count-1;
		boolean oddNodes=false;
		
		for (int i=0; i<count; i++) {
			// Even-odd rule: count the edges that span y and cross it left of x; an odd count
			// means inside, and the half-open test counts a shared vertex once.
			if (ys[i]<y && ys[j]>=y
			||  ys[j]<y && ys[i]>=y) {
				// y is a float, so this interpolation runs in floating point, and the vertical
				// span is never zero here because the edge straddles y.
				if (xs[i]+(y-ys[i])/(ys[j]-ys[i])*(xs[j]-xs[i])<x) {
					oddNodes=!oddNodes; 
				}
			}
			j=i; 
		}
		return oddNodes;
	}
}
