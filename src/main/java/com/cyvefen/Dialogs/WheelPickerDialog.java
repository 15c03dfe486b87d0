/*
 * A picker dialog around a CircleSeekBar for a float value with a fractional step. setRange turns
 * the float range into integer ticks by finding a power-of-ten scale that makes the step whole.
 * setValue and the change listener convert between user values and ticks with that scale. populate
 * sets the range before the value so the value uses the new scale, and showDialog builds the
 * window from these fields; callers read getValue and isCancelled after it closes.
 */
package com.cyvefen.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;

public class WheelPickerDialog {
	private boolean cancelled;
	private final Context context;
	/**
	 * Holds the value times scale after setValue, and the plain value once the bar's listener has
	 * run.
	 */
	private float value;
	private int tickStep;
	private int tickSpan;
	private int minProcess;
	private int maxProcess;
	private String valueFormat;
	private int scale;
	private String title;
	public WheelPickerDialog(Context context,String title) {
		this.context = context;
		this.scale = 1;
		this.title = title;
		this.valueFormat = "%f";
		this.cancelled = false;
	}
	
	public float getValue() {
		return value;
	}
	
	public void setValue(float value) {
		this.value = value * scale;
	}
     
	/**
	 * Example: step 0.5 is not whole, so scale becomes 10 and the step becomes 5 ticks. With span
	 * 2, min 0 and max 10 this gives tickSpan 20, minProcess 0 and maxProcess 100 plus 4, that is
	 * 104. The loop stops once scale passes 10000, so a step that no power of ten makes whole ends
	 * with scale 100000.
	 */
	public void setRange( float min, float max, float step, float span ) {
		scale = 1;
		float v = step*scale;
		int si = (int) v;
		while( si!=v ) {
			scale *= 10;
			v = step*scale;
			si = (int) v;
			if( scale > 10000 )
				break;
		}
		tickStep = (int) (step*scale);
		tickSpan = (int) (span*scale);
		minProcess = (int) (min*scale);
		maxProcess = (int) (max*scale) + ((scale/2)-1);
	}
     
	public void populate(String valueFormat,float min, float max, float step, float span, float currentValue ) {
		this.valueFormat = valueFormat;
		setRange(min, max, step, span);
		setValue(currentValue);
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public Dialog showDialog() {
		final Dialog dialog = new Dialog(context, R.style.NoTitledDialog);

		final View decorView = dialog.getWindow().getDecorView();
        decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                // Go back to immersive fullscreen mode (same as initial setup)
            	decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setDimAmount(0.1f);
		dialog.setContentView(R.layout.dialog_wheel_picker);
	    dialog.setCancelable(true);
	    dialog.setCanceledOnTouchOutside(true);
	    // Only cancelling, by the Cancel button, back or a touch outside, sets cancelled; the OK
	    // button just dismisses and leaves it false.
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				cancelled = true;
			}
		});
	    final TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
	    textViewTitle.setText(title);

	    final CircleSeekBar   circleSeekBar   = (CircleSeekBar) dialog.findViewById(R.id.seekbar);
	    final TextView        textView        = (TextView)      dialog.findViewById(R.id.textview);
	    
	    //set up listener
        circleSeekBar.setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final CircleSeekBar seekBar, int curValue) {
            	// Ticks go back to user units here; for example, 35 ticks at scale 10 give 3.5.
            	value = (float) curValue/(float)scale;
            	textView.setText(String.format(valueFormat,value));
            }
        });
        circleSeekBar.setMaxProcess(maxProcess);
        circleSeekBar.setMinProcess(minProcess);
        circleSeekBar.setStepAndSpan(tickStep, tickSpan);
        // The stored value is already in ticks, so it only needs truncating to int.
        circleSeekBar.setCurProcess((int)value);
	    
	    final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
	    buttonOK.setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}});
	    final Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
	    buttonCancel.setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}});
		dialog.show();
		return dialog;
	}
}
