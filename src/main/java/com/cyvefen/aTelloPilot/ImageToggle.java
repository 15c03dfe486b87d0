/*
 * Wraps an ImageView found by id as a two-state toggle button. init records the off and on
 * background drawables, adds an image named by the view's tag when it resolves, and paints the off
 * state. toggle and setChecked change the state only while the control is toggleable. They repaint
 * the background and grey filter through applyState and report to the listener, either at once or,
 * with a positive delay, as a momentary press that flips back after that delay. setImageIndex and
 * setBackgroundIndex pick entries from the image and background lists directly.
 */
package com.cyvefen.aTelloPilot;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.List;

public class ImageToggle {
	public interface ToggleListener {
		public void onToggled(boolean on);
	}

	private ImageView view;
	private int onBackground, offBackground, imageIndex, backgroundIndex;
	private boolean toggleable, checked;
	private ToggleListener listener;
    /**
     * Images chosen by setImageIndex; entry 0 is the tag drawable when the tag names one.
     */
    private final List<Integer> imageResIds = new LinkedList<Integer>();
    /**
     * init fills this with the off background at index 0 and the on background at index 1.
     */
    private final List<Integer> backgroundResIds = new LinkedList<Integer>();
    /**
     * Zero or below makes listeners hear the new state at once; a positive value makes setChecked
     * a momentary action.
     */
    private final int delayMs;
    
    public ImageToggle(Activity activity, int viewId, int offBg, int onBg, boolean onOff) {
    	delayMs = 0;
    	init(activity, viewId, offBg, onBg, onOff);
    }
	
    public ImageToggle(Activity activity, int viewId, int offBg, int onBg, int delayMs, boolean onOff) {
    	this.delayMs = delayMs;
    	init(activity, viewId, offBg, onBg, onOff);
    }
    
    private void init(Activity activity, int viewId, int offBg, int onBg, boolean onOff) {
		view = (ImageView)activity.findViewById(viewId);
		onBackground = onBg;
		offBackground = offBg;
		imageIndex = 0;
		backgroundIndex = 0;
		checked = false;
		backgroundResIds.add(offBackground);
		backgroundResIds.add(onBackground);
		
		// A tag, when set, must be a String naming a drawable; getIdentifier returns 0 for an
		// unknown name, and then no image is added.
		Object tag = view.getTag();
		if (tag != null) {
			String tagName = (String)tag;
			int resId = activity.getResources().getIdentifier(tagName, "drawable", activity.getPackageName());
			if (resId != 0)
				imageResIds.add(resId);
		}
		// setToggleable runs first so that applyState below knows whether to draw the grey filter.
		setToggleable(onOff);
		applyState(checked);

	}
	
	private void applyState(boolean toggled) {
		// Backgrounds are left alone when either resource id is 0.
		if (onBackground != 0 && offBackground != 0)
			view.setBackgroundResource(toggled ? onBackground:offBackground);
		// A control that is not toggleable keeps the full grey from setToggleable; a toggleable
		// one shows off as partly desaturated (0.7) and on as unfiltered.
		if (toggleable)
		applyColorFilter(toggled ? 0 : 2, 0.7f);
	}

	public void removeListener() {
		listener = null;
	}
	
	public void setVisibility(int visibility) {
		view.setVisibility(visibility);
	}

	   // filter type 0: none, 1: green and alpha channels only, 2: desaturated by greyColor
	   public void applyColorFilter(int imageFilterType, float greyColor) {
	      // Any other filter type leaves matrix null, and a null filter clears any earlier filter
	      // from the view.
	      ColorMatrix matrix = null;
	      ColorMatrixColorFilter filter = null;
	      
	      switch(imageFilterType) {
	         case 1:
	            // Keeps only the green and alpha channels and zeroes red and blue.
	            matrix = new ColorMatrix(new float[] {
	                     0,0,0,0,0,
	                     0,1,0,0,0,
	                     0,0,0,0,0,
	                     0,0,0,1,0});
	            break;
	         case 2:
	            matrix = new ColorMatrix();
	            matrix.setSaturation(greyColor);
	            break;
	      }
	        
	      if ( matrix != null )
	         filter = new ColorMatrixColorFilter( matrix );
	      
	      view.setColorFilter(filter);
	   }
	
	public void setListener (ToggleListener listener) {
		this.listener = listener;
	}
	
	public void setToggleable (boolean onOff) {
		// Saturation 0 draws the view fully grey while it cannot be toggled; enabling it removes
		// the filter.
		applyColorFilter(onOff ? 0 : 2, 0);
		this.toggleable = onOff;
	}
	
	public void addImageResources(int ... resIds) {
		for (int i=0; i<resIds.length; i++)
			imageResIds.add(resIds[i]);
	}
	
	public void setImageIndex(int imageIndex) {
		// Indices at or above the list size are ignored, and the current image stays.
		if (imageIndex >= imageResIds.size())
			return;
		this.imageIndex = imageIndex;
		view.setImageResource(imageResIds.get(imageIndex));
	}

	public boolean toggle() {
		if (!toggleable)
			return false;
		setChecked(!checked);
		return true;
	}
	
	/**
	 * Returns false with no change when the control is not toggleable.
	 */
	public boolean setChecked(boolean checked) {
		if (!toggleable)
			return false;
		
		this.checked = checked;
		applyState(checked);
		
		if (delayMs <= 0) {
			if (listener != null)
				this.listener.onToggled(this.checked);
		} else {
			// momentary toggle: revert to the opposite state after the delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// checked here is the parameter. With a delay of 500 and setChecked(true), the
					// view shows on; 500 ms later it shows off, the listener hears false, and
					// isChecked becomes false.
					boolean on = !checked;
					applyState(on);
					if (listener != null)
						listener.onToggled(on);
					ImageToggle.this.checked = on;
				}			
			}, delayMs);			
		}
		return true;
	}

	public int getImageIndex() {
		return imageIndex;
	}
	
	public void setBackgroundIndex(int backgroundIndex) {
		// Valid indices are 0 for off and 1 for on; larger ones are ignored.
		if (backgroundIndex >= backgroundResIds.size())
			return;
		this.backgroundIndex = backgroundIndex;
		view.setBackgroundResource(backgroundResIds.get(backgroundIndex));
	}

	public boolean isToggleable() {
		return toggleable;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public View getView() {
		return view;
	}

}
