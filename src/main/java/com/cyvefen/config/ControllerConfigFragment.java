/*
 * Builds the controller settings screen and writes each change straight into the app config.
 * setApp must be called before the view is created, because onViewCreated reads the config and
 * manager from it. The screen holds a radio-stick switch, a sensitivity bar, a button that opens
 * ActivityBluetoothConfig to choose the fly pad, and a table of spinners. The spinners assign a
 * shift button and a button to each stick function. The chosen device comes back through
 * onActivityResult with request code 2.
 */
package com.cyvefen.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvefen.aTelloPilot.ActivityBluetoothConfig;
import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.utils.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ControllerConfigFragment extends Fragment {
	
	private WiFiConApp app;
	private Button flyPadButton;

	/**
	 * Sets the immersive flags and reapplies them on every system UI visibility change, so bars
	 * shown by a spinner popup or a touch hide again.
	 */
	private void hideSystemUi() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		final View decorView = activity.getWindow().getDecorView();
		decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				final View decorView = activity.getWindow().getDecorView();
				decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
			}
		});
	}
	
	public void setApp(WiFiConApp app) {
		this.app = app;
	}
	
	/**
	 * Only request code 2, started by the fly pad button, is handled. The returned intent's action
	 * string becomes the config ssid, and when data is null the action stays null and is stored as
	 * is. The button then shows the manager's ssid, not the stored action.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.logError("Activity result : %d, result code : %d", requestCode, resultCode);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		String action = null;
		if (data != null){
			action = data.getAction();
			if (action == null)
				return;
		}
		
		if (requestCode == 2) {
			app.getConfig().ssid = action;
			AppLogger.logDebug("pad:%s", app.getConfig().ssid);
			if (app.getManager().getSsid() != null)
				flyPadButton.setText(app.getManager().getSsid());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.config_btcon_sub_controller, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		flyPadButton = (Button)view.findViewById(R.id.buttonFlyPad);
		
		Switch radioStickModeSwitch = (Switch)view.findViewById(R.id.switchRadioStick);
		// The config stores the mode as 1 for on and 0 for off.
		radioStickModeSwitch.setChecked(app.getConfig().radioStickMode == 1);
		radioStickModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				app.getConfig().radioStickMode = isChecked ? 1 : 0;
			}
		});
		
		final SeekBar sensivityController = (SeekBar)view.findViewById(R.id.seekBarSensitivity);
		final TextView textView = (TextView)view.findViewById(R.id.textViewSensitivity);
		sensivityController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				String bs = String.format("%d", progress);
				// The id check ties this listener to the sensitivity bar only.
				if (seekBar.getId() == R.id.seekBarSensitivity) {
					textView.setText(bs);
					app.getConfig().mapIndex = progress;
					AppLogger.logError("sensitivity : " + progress + " ," + fromUser);
				}
			}
		});
		// A stored index of zero or less falls back to 5. The listener is attached before
		// setProgress, so that call can also fire onProgressChanged and write the same value back.
		app.getConfig().mapIndex = app.getConfig().mapIndex > 0 ? app.getConfig().mapIndex : 5;
		sensivityController.setProgress(app.getConfig().mapIndex);
		textView.setText(String.format("%d", app.getConfig().mapIndex));
		
		if (app.getManager().getSsid() != null)
			flyPadButton.setText(app.getManager().getSsid());
		else
			flyPadButton.setText(app.getResources().getString(R.string.config_find_dev));
		
		flyPadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(app,	ActivityBluetoothConfig.class);
				// The bluetooth screen gets a device filter of 2 and a scan flag; its result
				// returns to onActivityResult under the same request code 2.
				intent.putExtra("FILTER_BT", 2);
				intent.putExtra("FILTER_SCAN",	true);
				startActivityForResult(intent, 2);
			}
		});
		
		TableLayout table = (TableLayout)view.findViewById(R.id.tblButtonMapping);
		LayoutInflater inflater = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		new TableRow.LayoutParams(
	            TableRow.LayoutParams.WRAP_CONTENT,
	            TableRow.LayoutParams.WRAP_CONTENT);
		
		TableRow row = null;
		try {
			row = (TableRow)inflater.inflate(R.layout.config_btcon_sub_controller_map_title_row, null, false);
			table.addView(row);
		} catch (InflateException e) {
			AppLogger.logError(e.toString());
		}
		
		// Stick functions come first, then autopilot ones, and a function's position in this list
		// is its index into channelValues.
		List<String> keys = new ArrayList<String>();
		keys.addAll(Arrays.asList(app.getResources().getStringArray(R.array.config_stick_functions)));
		keys.addAll(Arrays.asList(app.getResources().getStringArray(R.array.config_stick_functions_autopilot)));
		
		// Each mapping entry keeps the shift button in the upper nibble and the button in the lower nibble
		AdapterView.OnItemSelectedListener fListener = new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if (parent != null) {
					TextView spinnerText = (TextView)parent.getChildAt(0);
					if (spinnerText != null) {
						spinnerText.setGravity(Gravity.CENTER);
						spinnerText.setTextColor(app.getResources().getColor(R.color.tittleText));
					}
					if (parent.getTag() != null) {
						int key = (Integer)parent.getTag();
						// Example: with 0x23 stored and shift position 5 chosen, the mask keeps
						// 0x03 and the OR gives 0x53.
						app.getConfig().channelValues[key] &= 0x0F;
						app.getConfig().channelValues[key] |= (pos << 4);
						AppLogger.logDebug("%d - %02x", key, app.getConfig().channelValues[key]);
					}
				}
				
				hideSystemUi();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		};
		
		AdapterView.OnItemSelectedListener bListener = new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if (parent != null) {
					TextView spinnerText = (TextView)parent.getChildAt(0);
					if (spinnerText != null)
						spinnerText.setTextColor(app.getResources().getColor(R.color.tittleText));
					if (parent.getTag() != null) {
						int key = (Integer)parent.getTag();
						// Example: with 0x23 stored and button position 7 chosen, the mask keeps
						// 0x20 and the OR gives 0x27.
						app.getConfig().channelValues[key] &= 0xF0;
						app.getConfig().channelValues[key] |= pos;
						AppLogger.logDebug("%d - %02x", key, app.getConfig().channelValues[key]);
					}
				}
				
				hideSystemUi();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		};
		
		int bgColor = app.getResources().getColor(R.color.aux_background_odd);
		
		// Each row shows two functions, so up to ten rows cover up to twenty functions; the loop
		// stops early when the list runs out.
		for (int i = 0; i < 10; i++) {
			try {
				if (i * 2 >= keys.size())
					break;
				
				row = (TableRow)inflater.inflate(R.layout.config_btcon_sub_controller_map_body_row, null, false);
				// From the fifth row on (function index 8), the background switches to the focused
				// color and keeps it for all later rows.
				if (i * 2 == 8) {
					bgColor = app.getResources().getColor(R.color.list_focused);
				}
				TextView fname1 = (TextView)row.findViewById(R.id.function1);
				fname1.setBackgroundColor(bgColor);
				Spinner fkey1 = (Spinner)row.findViewById(R.id.spinnerShiftButton1);
				Spinner fkeyEc1 = (Spinner)row.findViewById(R.id.spinnerButton1);
				
				String functionName = keys.get(i * 2);
				// A "~" entry is a blank slot: its name is cleared and its spinners are hidden, so
				// its channel value is neither shown nor changed here.
				if ("~".equals(functionName)) {
					fname1.setText(" ");
					fkey1.setVisibility(View.INVISIBLE);
					fkeyEc1.setVisibility(View.INVISIBLE);
				} else {
					fname1.setText(functionName);
					fkey1.setOnItemSelectedListener(fListener);
					// The tag carries the channelValues index that the shared listeners update.
					// The spinners start from the stored nibbles, so 0x23 gives shift position 2
					// and button position 3.
					fkey1.setTag(new Integer(i*2));
					fkey1.setSelection((app.getConfig().channelValues[i * 2] & 0xF0) >> 4);
					fkeyEc1.setOnItemSelectedListener(bListener);
					fkeyEc1.setTag(new Integer(i*2));
					fkeyEc1.setSelection(app.getConfig().channelValues[i * 2] & 0xF);
				}
				
				TextView fname2 = (TextView)row.findViewById(R.id.function2);
				fname2.setBackgroundColor(bgColor);
				Spinner fkey2 = (Spinner)row.findViewById(R.id.spinnerShiftButton2);
				Spinner fkeyEc2 = (Spinner)row.findViewById(R.id.spinnerButton2);
				
				// With an odd function count, the last row's right half is blanked, the row is
				// added here and the loop ends, so the add below is skipped.
				if ((i * 2)+1 >= keys.size()) {
					fname2.setText(" ");
					fkey2.setVisibility(View.INVISIBLE);
					fkeyEc2.setVisibility(View.INVISIBLE);
					if (row != null) {
			            row.requestLayout();
			            table.addView(row);
			        }
					break;
				}
				
				functionName = keys.get((i * 2) + 1);
				if ("~".equals(functionName)) {
					fname2.setText(" ");
					fkey2.setVisibility(View.INVISIBLE);
					fkeyEc2.setVisibility(View.INVISIBLE);
				} else {
					fname2.setText(functionName);
					fkey2.setOnItemSelectedListener(fListener);
					fkey2.setTag(new Integer((i * 2)+1));
					fkey2.setSelection((app.getConfig().channelValues[(i * 2) + 1] & 0xF0) >> 4);
					fkeyEc2.setOnItemSelectedListener(bListener);
					fkeyEc2.setTag(new Integer((i * 2)+1));
					fkeyEc2.setSelection(app.getConfig().channelValues[(i * 2) + 1] & 0xF);
				}
			} catch (InflateException e) {
				AppLogger.logError(e.toString());
			}
			// Rows land in the table after the title row in order, so row 3 holds functions 6 and
			// 7.
			if (row != null) {
	            row.requestLayout();
	            table.addView(row);
	        }
		}
		
		table.requestLayout();
	}
}
