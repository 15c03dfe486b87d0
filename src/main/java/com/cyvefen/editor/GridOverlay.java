/*
 * Draws a labelled coordinate grid centred on the canvas and maps between screen pixels and grid
 * units, where one cell of getCellPixels() pixels spans zoom grid units. The pixel scroll offset
 * lives in a TouchScroller, and every grid-offset reading and conversion derives from its snapped
 * X and Y values. draw() records the view size that toGridX, toGridY, ensureVisible and the origin
 * getters rely on, so those give stale or zero-based results before the first draw. drawTrail
 * paints a minimap of a Pose trail inside selectionRect. onTouch either steps the pan from drags
 * inside that rectangle or forwards events inside panRect to the scroller.
 */
package com.cyvefen.editor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.geometry.Pose;

import java.util.Iterator;
import java.util.LinkedList;

public class GridOverlay extends GraphicOverlay.Graphic {
    private int viewWidth;
    private int viewHeight;
    
    private float cellSize = 50f;
    private TouchScroller panZoom = null;
    private float touchX;
    private float touchY;
    /**
     * A value of 1 draws every grid line; any other value draws only the two centre axes, though
     * labels are still drawn at every cell.
     */
    private int lineMode = 1;
    /**
     * Grid units per cell, changed in 0.5 steps and kept between 0.5 and 5 by zoomIn and zoomOut.
     */
    private float zoom = 1;

    private Rect selectionRect = null;
    private Rect panRect = null;
    /**
     * Time of the previous ACTION_DOWN inside selectionRect, used to detect a double tap within
     * 300 ms.
     */
    private long lastTapTime = 0;
    private Paint gridPaint = new Paint();
    private Paint highlightPaint;
    
    /**
     * Sets up the paints and creates the scroller with a step of one cell, so scrolling moves in
     * whole cells, and redraws whenever the scroller reports a scroll.
     */
    public GridOverlay(GraphicOverlay overlay) {
        super(overlay);

        gridPaint.setColor(Color.DKGRAY);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setStrokeWidth(1);
        gridPaint.setTextSize(18);
        highlightPaint = new Paint();
        highlightPaint.setStrokeWidth(2);
    
        panZoom = new TouchScroller(overlay.getContext());
        panZoom.setScale(1);
        panZoom.setStep((int)(cellSize*1));
        panZoom.setListener(new TouchScroller.ScrollListener() {
			@Override
			public void onScrolled() {
				invalidate();
			}
        });
    }

    /**
     * Takes an absolute position in grid units, not a delta, and converts it to pixels as grid *
     * cellPixels / zoom; at cell 50 and zoom 1.5, panBy(3, 0) sets the X offset to 100.
     */
    private void panBy(float deltaX, float deltaY) {
    	panZoom.setOffsetX(deltaX*getCellPixels()/zoom);
    	panZoom.setOffsetY(deltaY*getCellPixels()/zoom);
    }
    
   
    /**
     * Labels increase to the right and upward from the centre. With width 400 and cell 50 the X
     * loop runs for sx = 0, 50, 100, 150, and at zoom 1.5 with no offset the label at ox+100 reads
     * 3.0.
     */
    private void drawGrid(Canvas canvas) {
    	int ox = canvas.getWidth()/2;
        int oy = canvas.getHeight()/2;

        Path path = new Path();
        float goffx = getGridOffsetX();
        float goffy = getGridOffsetY(); 
        int cellPixels = getCellPixels();
        
        int xx = canvas.getWidth()/2;
        // cn == 0 draws only the centre line, so a maxLines of 1 leaves just the axis.
        int maxLines = (lineMode == 1 ? xx/cellPixels+1 : 1);
        gridPaint.setColor(Color.DKGRAY);
        int cn = 0;
        for ( int sx=0; sx<xx ; sx+=cellPixels, cn++ ) {
        	if ( cn < maxLines ) {
        		canvas.drawLine(ox+sx, 0, ox+sx, canvas.getHeight(), gridPaint);
        		if ( cn > 0 ) 
        			canvas.drawLine(ox-sx,0, ox-sx, canvas.getHeight(), gridPaint);
        	}
        	canvas.drawText( String.format("%3.1f", cn*zoom+goffx), ox+sx, oy, gridPaint);
        	canvas.drawText( String.format("%3.1f", goffx-cn*zoom), ox-sx, oy, gridPaint);
        }
        
        xx = canvas.getHeight()/2;
        maxLines = (lineMode == 1 ? xx/cellPixels+1 : 1);
        gridPaint.setColor(Color.GRAY);
        cn=0;
        for ( int sy=0; sy<xx ; sy+=cellPixels, cn++ ) {
        	if ( cn < maxLines ) {
        		canvas.drawLine(0,oy+sy, canvas.getWidth(), oy+sy, gridPaint);
        		if ( cn > 0 ) 
        			canvas.drawLine(0,oy-sy, canvas.getWidth(), oy-sy, gridPaint);
        	}
        	// The Y labels are negated below the centre so that values grow northward, matching
        	// toGridY; the 20-pixel shift drops the text below its line.
        	canvas.drawText( String.format("%3.1f", goffy-cn*zoom), ox, oy+sy+20, gridPaint);
        	canvas.drawText( String.format("%3.1f", cn*zoom+goffy), ox, oy-sy+20, gridPaint);
        	
        }     
    }

    /**
     * With viewWidth 400, cell 50, no scroll and zoom 1, x = 300 becomes 100 pixels from the
     * centre and yields 2.0; round snaps to the nearest whole cell before scaling by zoom.
     */
    public float toGridX(boolean round, int x) {
        int cellSize = getCellPixels();
        

        // Add in the origin offset so we are relative to the origin
        x = x-viewWidth/2+panZoom.getSnappedX();
        if (round) 
            return Math.round((float) x / cellSize)*zoom;
        else
            return (float) x / cellSize*zoom;
    }
 
    public float toGridY(boolean round, int y) {
        int cellSize = getCellPixels();

        // Make y relative to the origin, then negate the result so that grid
        // values increase going north instead of south
        y = y-viewHeight/2-panZoom.getSnappedY();
        if (round) 
            return -Math.round((float) y / cellSize)*zoom;
        else
            return -((float) y / cellSize)*zoom;
    }
 
    public int getLineMode() {
		return lineMode;
	}

	public void setCellSize(float cellSize) {
		this.cellSize = cellSize;
		panZoom.setStep((int)(cellSize*1));
	}

	public void setLineMode(int lineMode) {
		this.lineMode = lineMode;
	}

	/**
	 * Scrolls just enough whole cells to bring a grid point inside a window of 70% of the
	 * half-view around the current scroll. With width 400 the range is 140, so at zero scroll,
	 * cell 50 and zoom 1, gx = 4 maps to 200 pixels, 60 past the high bound, and dx = ceil(60/50)
	 * = 2.
	 */
	public void ensureVisible(int gx, int gy ) {
    	int mgx = gridToPixels(gx);
    	int mgy = gridToPixels(gy);
    	int range = (int) (viewWidth/2f*0.7f);
    	int low = panZoom.getSnappedX()-range;
    	int high = panZoom.getSnappedX()+range;
    	int dx=0;
    	int dy=0;
    	if ( mgx < low ) {
    		dx = (int) -Math.ceil((float)(low-mgx)/getCellPixels());
    	} else if ( mgx <= high ) {
    		dx = 0;
    	} else {
    		dx = (int) Math.ceil((float)(mgx-high)/getCellPixels());
    	}
    	
    	range = (int) (viewHeight/2f*0.7f);
    	low = panZoom.getSnappedY()-range;
    	high = panZoom.getSnappedY()+range;
    	if ( mgy < low ) {
    		dy = (int) -Math.ceil((float)(low-mgy)/getCellPixels());
    	} else if ( mgy > high ) {
    		dy = (int) Math.ceil((float)(mgy-high)/getCellPixels());
    	}
    	
    	// The scroller is only called when a move is needed; dx and dy are counts of cells.
    	if ( dx != 0 || dy != 0 ) {
    		panZoom.scrollBy(dx, dy);
    	}
    }
    
    /**
     * Caches the canvas size for the conversion methods before drawing.
     */
    @Override
    public void draw(Canvas canvas) {
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        
        drawGrid(canvas);
    }
    /**
     * The trail is iterated while holding its own lock, so writers to the list must synchronise on
     * the same list object. Each element is cast to Pose, and anything else throws
     * ClassCastException.
     */
    public void drawTrail(Canvas canvas, LinkedList<?> trail) {
    	if ( selectionRect == null )
    		return;
    	highlightPaint.setColor(Color.argb(70, Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK)));
    	highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    	canvas.drawRect(selectionRect, highlightPaint);
    	int ox = selectionRect.left + selectionRect.width()/2;
    	int oy = selectionRect.top + selectionRect.height()/2;
    	
        highlightPaint.setStyle(Paint.Style.STROKE);  
        float cx=0;
        float cy=0;
        int modx = 1;
        synchronized (trail) {
	        if ( trail.size() > 0 ) {
	        	int max = 0;
	        	for(Iterator<?> i = trail.iterator(); i.hasNext(); ) {
	    	        Pose pose = (Pose) i.next();
	    	        max = (int) Math.max(Math.abs(pose.getX()), max);
	    	        max = (int) Math.max(Math.abs(pose.getY()), max);
	    		}
	        	// Scale factor so that large trails still fit inside the rectangle
	        	modx = (int) (max/10000f)+1;
		    	Pose start = (Pose) trail.getFirst();
		    	cx = start.getX()/modx;
		    	cy = start.getY()/modx;
		        highlightPaint.setColor(Color.argb(70, Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE)));
		    	for(Iterator<?> i = trail.iterator(); i.hasNext(); ) {
		    	    Pose pose = (Pose) i.next(); 
		    	    float nx = pose.getX()/modx;
		    	    float ny = pose.getY()/modx;
		    	    
		    	    // Points outside the rectangle are skipped without moving the pen, so the next
		    	    // in-bounds point is joined to the last one drawn. Y is subtracted because
		    	    // screen Y grows downward.
		    	    if ( -selectionRect.width()/2 < nx && nx < selectionRect.width()/2 &&
		    	        	-selectionRect.height()/2 < ny && ny < selectionRect.height()/2	) {
		    	    	canvas.drawLine(cx+ox,oy-cy, nx+ox,oy-ny, highlightPaint);
		    	    	cx = nx;
		    	    	cy = ny;
		    	    }
		    	}
	        }
        }
    	int gcx = getCellPixels();
        float goffx = getGridOffsetX();
        float goffy = getGridOffsetY(); 
        
        // hs and vs are the half-extents of the visible grid in grid units, divided by modx to
        // match the trail scale. The translucent yellow box drawn from them is clamped to
        // selectionRect.
        float hs =  viewWidth/(float)gcx/2f*getZoom();
        float vs =  viewHeight/(float)gcx/2f*getZoom()/modx;
        float cgox =  ox + ((goffx)/modx);
        float cgoy =  oy - ((goffy)/modx);
        hs = Math.round(hs/(float)modx);
        vs = Math.round(vs);
        highlightPaint.setColor(Color.YELLOW);
        highlightPaint.setStyle(Paint.Style.STROKE);  
        canvas.drawRect(selectionRect, highlightPaint);
       
        highlightPaint.setColor(Color.argb(70, Color.red(Color.YELLOW), Color.green(Color.YELLOW), Color.blue(Color.YELLOW)));
    	highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    	int xo = selectionRect.left;
    	int yo = selectionRect.top;
    	int lx = xo+selectionRect.width();
    	int ly = yo+selectionRect.height();
    
    	
    	canvas.drawRect( Math.max(xo, cgox-hs),Math.max(yo,cgoy-vs ), Math.min(lx, cgox+hs), Math.min(ly, cgoy+vs ), highlightPaint);
    	
    		highlightPaint.setColor(Color.argb(90, Color.red(Color.RED), Color.green(Color.RED), Color.blue(Color.RED)));
        	// One small red bar is stacked up from the bottom-left for each scale step above 1, so
        	// modx 3 shows two bars.
        	for(int i=0; i<modx-1; i++ ) {
        		canvas.drawRect(
        						selectionRect.left+5,
        						selectionRect.bottom - 8-i*10,
        						selectionRect.left+35,
        						selectionRect.bottom - 2-i*10,
        						highlightPaint);
        	}    	
    
    }
    

    public void setPanRect(Rect rect) {
		this.panRect = rect;
	}

	@Override
    public boolean onTouch(MotionEvent event) {
    	float x = event.getX();
    	float y = event.getY();
    	// Touches inside selectionRect are always consumed here. Touches inside panRect go to the
    	// scroller, and anything else returns false.
    	if ( selectionRect != null && selectionRect.contains((int)x,(int)y) ) {
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	long tapTime = System.currentTimeMillis();
	            long diff = tapTime - lastTapTime;
	
	            // A second tap within 300 ms moves the view back to the grid origin.
	            if (diff < 300) {
	            	// Double-tap occurred
	            	panBy(0, 0);
	            	invalidate();
	            } 
	
	            touchX = x;
	            touchY = y;
	            lastTapTime = tapTime;
	
	        } else if(event.getAction() == MotionEvent.ACTION_MOVE){
	            float dx = x-touchX;
	            float adx = Math.abs(dx);
	            // The sign is reversed for Y so that dragging upward increases the Y offset.
	            float dy = touchY-y;
	            float ady = Math.abs(dy);
	            float distX =0;
	            float distY =0;
	            // The drag distance since the last event is quantised into pan steps: under 2 px
	            // gives none, under 6 gives one zoom unit, under 9 gives two, and more gives
	            // three. A 7-pixel drag right at zoom 1 adds 2 grid units.
	            if ( adx < 2  ) {
	            	distX = 0;
	            } else if ( adx < 6  ) {
	            	distX = zoom;
	            } else  if ( adx < 9  ) {
	            	distX = zoom*2;
	            } else {
	            	distX = zoom*3;
	            } 
	            if ( dx < 0  ) distX = -distX;
	

	            if ( ady < 2  ) {
	            	distY = 0;
	            } else if ( ady < 6  ) {
	            	distY = zoom;
	            } else  if ( ady < 9  ) {
	            	distY = zoom*2;
	            } else {
	            	distY = zoom*3;
	            }
	
	            if ( dy < 0 ) distY = -distY;
	            
	            if ( distX != 0 || distY != 0 ) {
	            	panBy(getGridOffsetX()+distX, getGridOffsetY()+distY);
	            	invalidate();
	            }
	
	            // The reference point is updated on every move, so each step measures only the
	            // latest segment of the drag.
	            touchX = x;
	            touchY = y;
	        }
	        return true;
    	} else if ( panRect != null && panRect.contains((int)event.getX(), (int)event.getY())) {
    		return panZoom.onTouchEvent(event);
    	}
    	return false;
    }
    
    public float getZoom() {
		return zoom;
	}

	/**
	 * This is the inverse of the grid scaling, truncated toward zero.
	 */
	public int gridToPixels(float gridPoint) {
    	return (int) (gridPoint*getCellPixels()/zoom);
    }

	public void setSelectionRect(Rect selectionRect) {
		this.selectionRect = selectionRect;
	}

	public Rect getSelectionRect() {
		return selectionRect;
	}

	public boolean canZoomOut() {
		return zoom > 0.5f;
	}
	@Override
	public void onRemoved() {
		
	}

	@Override
	public void onAdded() {
		
	}

	/**
	 * The grid offset is read before zoom changes and then reapplied, so the same grid value stays
	 * at the centre. An offset of 4 units sits at 200 pixels at zoom 1 and at 133 pixels after
	 * zooming to 1.5. The step and pan are reapplied even when the zoom is already at its limit.
	 */
	public boolean zoomOut() {
		float goffx = getGridOffsetX();
        float goffy = getGridOffsetY(); 
		boolean ret = false;
		if ( zoom > 0.5f ) {
			zoom -= 0.5f;
			ret = true;
		}
		panZoom.setStep((int)(cellSize*1));
		panBy(goffx, goffy);
		invalidate();
		return ret;
	}
	public boolean canZoomIn() {
		return zoom < 5f;
	}

	/**
	 * Raising zoom makes each cell span more grid units; the offset handling and return value
	 * mirror zoomOut.
	 */
	public boolean zoomIn() {
		float goffx = getGridOffsetX();
        float goffy = getGridOffsetY(); 
		boolean ret = false;
		if ( zoom < 5f ) {
			zoom += 0.5f;
			ret = true;
		}
		panZoom.setStep((int)(cellSize*1));
		panBy(goffx, goffy);
		invalidate();
		return ret;
	}

	/**
     * @return The x grid origin
     */
    public int getOriginX() {
        // Pixel position of grid X 0 on the view, shifted opposite to the scroll.
        return viewWidth / 2 - panZoom.getSnappedX();
    }

    /**
     * @return The y grid origin
     */
    public int getOriginY() {
        return viewHeight / 2 + panZoom.getSnappedY();
    }

    public int getCellPixels() {
        return (int)(cellSize * 1);
    }
    
    public float getGridOffsetX() {
        // Converts the scroller's pixel offset to grid units as pixels / cellPixels * zoom, the
        // inverse of panBy.
        return panZoom.getSnappedX()/getCellPixels()*zoom;
    }
    
    public float getGridOffsetY() {
        return (panZoom.getSnappedY()/getCellPixels())*zoom;
    }
    
    public void resetOffset() {
        panZoom.setOffsetX(0);
        panZoom.setOffsetY(0);
    }
}
