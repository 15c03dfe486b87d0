/*
 * A tuning dialog with two seek bars, one for an EV step and one for a video bitrate choice, whose
 * indices are stored in settings.pid and passed to the DroneLink callback through onExtra. Besides
 * touch, a stick drives the dialog: onStickInput moves a highlight between the enabled seek bars
 * and nudges the highlighted one. It relies on countEnabledSeekBars and highlightSeekBar, which
 * walk the same view tree in the same order so their indices agree. setCallbacks must run before
 * populate, because populate reads settings when it restores both bars.
 */
package com.cyvefen.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.Settings;
import com.cyvefen.drone.DroneLink;
import com.cyvefen.utils.AppLogger;

public class TuneDialog extends BaseDialog {
	/**
	 * The seek bar that highlightSeekBar last marked; the stick's left and right moves act on it,
	 * and while it is null they do nothing.
	 */
	private SeekBar focusedSeekBar;
	private int focusIndex;
	private int focusableCount;
	/**
	 * Running count of enabled seek bars seen during one highlightSeekBar walk, compared against
	 * the wanted index.
	 */
	private int focusCounter;
	/**
	 * Set once the stick is back near the centre, so one full deflection moves the focus by one
	 * step instead of repeating on every input.
	 */
	private boolean verticalLatch;
	private boolean horizontalLatch;
	private DroneLink callback;
	private Settings settings;
	
	public TuneDialog(Context context, int theme) {
		super(context,R.style.NoTitledDialog);
		cancelled = false;
		focusIndex = 0;
		focusableCount = 0;
		focusedSeekBar = null;
	}
	
	/**
	 * Depth-first walk that adds each enabled SeekBar under v to focusableCount; disabled bars are
	 * not counted, so the stick can never focus them.
	 */
	private void countEnabledSeekBars(View v) {
		if (v instanceof SeekBar) {
			if (v.isEnabled()) {
				++focusableCount;
			}
		}
		else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for( int i=0; i<vg.getChildCount(); ++i) {
				countEnabledSeekBars(vg.getChildAt(i));
			}
		} 
	}

	/**
	 * Only the top call resets the counter, and the recursive calls pass false, so the count runs
	 * on across the whole tree. For enabled bars A, B and C with focusIndex 1, A loses its
	 * background, B becomes focusedSeekBar with the focus shape, and C loses its background.
	 */
	private void highlightSeekBar(View v, int focusIndex, boolean resetCounter) {
		if( resetCounter ) {
			focusCounter = 0;
		}
		if (v instanceof SeekBar) {
			SeekBar sb = (SeekBar) v;
			if (sb.isEnabled()) {
				if (focusCounter == focusIndex) {
					focusedSeekBar = sb;
					sb.setBackgroundResource(R.drawable.shape_focused);
				}
				else {
					sb.setBackgroundResource(0);
				}
				++focusCounter;
			}
		}
		else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for( int i=0; i<vg.getChildCount(); ++i) {
				highlightSeekBar(vg.getChildAt(i), focusIndex, false);
			}
		} 
	}
	
	public void setCallbacks(DroneLink callback,Settings settings) {
		this.callback=callback;
		this.settings=settings;
	}
	
	@Override
	public void populate(boolean replace) {
		getWindow().setDimAmount(0f);

		setContentView(R.layout.dialog_tello_tune);

		SeekBar sb;
		sb = (SeekBar) findViewById(R.id.seekBarEV);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Progress is an index into this table: progress 9 shows "0.0" and progress 10 shows
			// "0.3", so the bar's range must stay within these 19 entries.
			final float [] values = new float[] {-3,-2.7f,-2.3f,-2,-1.7f,-1.3f,-1,-0.7f,-0.3f,0,0.3f,0.7f,1,1.3f,1.7f,2,2.3f,2.7f,3};
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String text=String.format("%3.1f",values[progress]);
				if (seekBar.getId()==R.id.seekBarEV) {
					((TextView) findViewById(R.id.textViewEV)).setText(text);
					// The index, not the EV value, is stored and sent as extra 1.
					settings.pid.i=progress;
					if( callback!=null )
						callback.onExtra(1,settings.pid.i);
				}
			}
	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
				
		});
		// When the stored index differs from the bar's current progress, this runs the listener
		// above, which fills the label and sends the value.
		sb.setProgress(settings.pid.i);
		
		sb = (SeekBar) findViewById(R.id.seekBarVidBitrate);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			final String [] labels = new String[] {"Auto","0.5Mb","1Mb","1.5Mb","2Mb","3Mb","4Mb"};
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (seekBar.getId()==R.id.seekBarVidBitrate) {
					((TextView) findViewById(R.id.textViewVidBitrate)).setText(labels[progress]);
					settings.pid.d=progress;
					if( callback!=null )
						callback.onExtra(2,settings.pid.d);
				}
			}
	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
				
		});
		sb.setProgress(settings.pid.d);
		
		countEnabledSeekBars( this.findViewById(R.id.layoutControls) );
		if( replace )
			highlightSeekBar( this.findViewById(R.id.layoutControls), focusIndex, true );
	}
	
	@Override
	public boolean onStickInput(float X1,float Y1,float X2,float Y2,int buttons) {
		int tempIndex;

		// Up or down beyond 0.9 moves the focus one bar and wraps at both ends. With two bars,
		// index 1 plus one gives 0, and index 0 minus one gives -1 under Java's remainder, which
		// is then set to 1.
		if( verticalLatch ) {
			tempIndex = focusIndex;
			if (Y2 > 0.9f) {
				tempIndex = (tempIndex+1) % focusableCount;
				verticalLatch = false;
			}
			else if (Y2 < -0.9f) {
				tempIndex = (tempIndex - 1) % focusableCount;
				if(tempIndex < 0 ) 
					tempIndex = focusableCount - 1;
				verticalLatch = false;
			}
			if (tempIndex != focusIndex) {
				AppLogger.logDebug("%d / %d",tempIndex,focusableCount);
				highlightSeekBar(this.findViewById(R.id.layoutControls),tempIndex, true);
				focusIndex = tempIndex;
			}
		}
		else if( -0.1f<Y2 && Y2<0.1f ) {
			verticalLatch = true;
		}
		// Left or right beyond 0.9 changes the focused bar by one step; that runs its listener, so
		// the new value is saved and sent at once.
		if( horizontalLatch ) {
			if( focusedSeekBar!=null ) {
				if (X2 > 0.9f) {
					focusedSeekBar.incrementProgressBy(1);
					horizontalLatch=false;
				}
				else if (X2 < -0.9f) {
					focusedSeekBar.incrementProgressBy(-1);
					horizontalLatch=false;
				}
				if( !horizontalLatch )
					return true; // a change was made
			}
		}
		else if( -0.1f<X2 && X2<0.1f ) {
			horizontalLatch = true;
		}
		return true;
	}

	@Override
	public void show() {
		showFullscreen(false);
	}
}
