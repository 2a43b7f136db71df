/*
 * Runs a set of twinkle particles scattered at random inside a rectangle. Each particle grows by a
 * step until it reaches its maximum size, then shrinks, and it is marked done once it shrinks to
 * zero often enough. setFrames must come before init, because each particle picks a frame index
 * from the frame array when it is reset. draw advances the particles at most about 30 times a
 * second and paints each live particle as a frame bitmap centered on its point. isFinished reports
 * when all particles are done.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

public class TwinkleAnim {

	private int count = 15;
	private TwinkleParticle[] particles;
	private Random random;
	/**
	 * Static, so each new instance replaces the context that dp2Px uses for every instance.
	 */
	private static Context appContext;
    private Rect bounds;
    private Bitmap[] frames = null;
    private long lastUpdate;
    /**
     * Integer division makes this 33 ms.
     */
    private int frameInterval = 1000 / 30;
    private long lastFrameTime = 0;
    
	public TwinkleAnim(Context context) {
        
		appContext = context;
        
		random = new Random(System.currentTimeMillis());
        lastUpdate = System.currentTimeMillis();                
	}

    public void init(int count, RectF rect) {
    		
    		this.count = count;
    		particles = new TwinkleParticle[this.count];
    		
        bounds = new Rect(Math.round(rect.left), Math.round(rect.top), 
        		Math.round(rect.right), Math.round(rect.bottom));
        
        for(int i = 0; i < count; i++) {
        		particles[i] = new TwinkleParticle();
        		particles[i].reset();
        }
    		
    }
    
    public void setFrames(Bitmap[] frames) {
    		this.frames = frames;
    }
    
    public boolean isFinished() {
    	
    		int finishCount = 0;
    		
    		for(int i = 0; i < count; i++){
    			if(particles[i].done)
    				finishCount++;
    		}
    		
    		return finishCount == count;
    }
    
    void draw(Canvas canvas) {

    		long currentTime = System.currentTimeMillis();
        
        // Updates are tied to wall time, not to how often draw is called, so faster redraws do not
        // speed up the growth.
        if(currentTime > (lastFrameTime + frameInterval)) {
        		lastFrameTime = currentTime;
        		update();
        }
        
        for(int i = 0; i < count; i++) {
    			
        		TwinkleParticle particle = particles[i];
        		
        		if(particle.done)
        			continue;
        		
    			int radius = particle.size;
    			int x = particle.x;
    			int y = particle.y;
    			// The bitmap fills a square about size pixels wide centered on the particle's
    			// point.
    			int offset = radius / 2;
    			
    			if(particle.frameIndex >= 0) {
    				
    				Bitmap bmap = frames[particle.frameIndex];
    				
            canvas.drawBitmap(bmap, 
            		new Rect(0, 0, bmap.getWidth(), bmap.getHeight()), 
            		new Rect(x - offset, y - offset, x + offset, y + offset), 
            		null);
    				
    			} else {
    				canvas.drawCircle(x, y, radius / 2, null);
    			}        		
        }
        
    }
    
    void update() {
    	
        lastUpdate = System.currentTimeMillis();
        
        for(int i = 0; i < count; i++) {
        		
        		if(particles[i].done)
        			continue;
        		
        		particles[i].size += particles[i].sizeStep;
            	
            // Reaching zero or below counts one grow-and-shrink cycle; the particle either stops
            // or turns to grow again.
            if(particles[i].size <= 0) {
            		
            		particles[i].cycles++;
            		
            		if(particles[i].cycles >= particles[i].maxCycles)
            			particles[i].done = true;
            		else
            			particles[i].sizeStep *= -1;
            }
            
            // This check runs after the shrink check, so a particle at its maximum turns to shrink
            // on this step.
            if(particles[i].size >= particles[i].maxSize)
            	particles[i].sizeStep *= -1;
        }
    }
    
    public static int dp2Px(float pixels) {
		// densityDpi / 160 is the dp scale; at 480 dpi, 20 dp is 60 px.
		return (int) ((pixels) * (appContext.getResources().getDisplayMetrics().densityDpi / 160f));
    }    
    
	class TwinkleParticle {
		
	    public boolean done;
	    public int x;
	    public int y;
	    public int frameIndex;
	    
	    public int cycles;
	    public int maxCycles;
	    
	    public int size;
	    public int sizeStep;
	    public int maxSize;
		
	    public TwinkleParticle() {
	    		
	    }
	    
	    void reset() {
	    		
	    		int cellSize = dp2Px(20);
	    		
	        x = bounds.left + random.nextInt(bounds.width());
	        y = bounds.top + random.nextInt(bounds.height());
	        
	        done = false;
	        
	        // frames must already be set, since a frame index is drawn from its length here.
	        int frameCount = frames != null ? frames.length : -1;
	        frameIndex = random.nextInt(frameCount);
	        
	        cycles = 0;
	        // nextInt(1) is always 0, so every particle gets exactly one cycle.
	        maxCycles = random.nextInt(2 - 1) + 1;
	        
	        // At 480 dpi the cell is 60 px, so the maximum size is 60..179, the start size is
	        // 0..29, and the step is 3 plus 0..14 px per update.
	        maxSize = cellSize + random.nextInt(cellSize * 2);
	        size = random.nextInt(cellSize / 2);
	        sizeStep = dp2Px(1) + random.nextInt(cellSize / 4);
	    }
	}
}
