/*
 * Tracks one system input device that has at least four joystick axes and turns its key and motion
 * events into the listener's four-axis-plus-buttons callback. Button state lives in one int shared
 * by the key handlers and processMotion: bits 0 to 11 follow BUTTON_CODES and bits 16 to 19 hold
 * the mapped hat. A device listener adopts a pad only while none is held and drops it on removal,
 * reporting connection states 3 and 0.
 */
package com.cyvefen.controller;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyvefen.utils.AppLogger;

public class GamepadController extends BaseController {
	private InputManager.InputDeviceListener deviceListener = new DeviceListener();
	private InputDevice gamepad;
	private int buttons;
	private InputManager inputManager;
	private float leftStickX;
	private float leftStickY;
	private float rightStickX;
	private float rightStickY;

	private class DeviceListener implements InputManager.InputDeviceListener {
		@Override
		public void onInputDeviceAdded(int deviceId) {
			if(gamepad == null) {
				gamepad = findGamepad(deviceId);
				// Expects attach to have set a listener before a pad is plugged in.
				if(gamepad != null)
					getListener().onConnectionChanged(3, gamepad.getName());
			}
		}

		@Override
		public void onInputDeviceChanged(int deviceId) {
		}

		@Override
		public void onInputDeviceRemoved(int deviceId) {
			if(gamepad != null && gamepad.getId() == deviceId)
			{
				getListener().onConnectionChanged(0, gamepad.getName());
				gamepad = null;
			}
		}
	}

	private InputDevice findGamepad(int deviceId) {
		InputDevice dev = inputManager.getInputDevice(deviceId);
		if(dev == null) return null;
		
		int axisCount = 0;
		// Counts the joystick-class motion ranges; four or more make the device a pad.
		for (InputDevice.MotionRange range : dev.getMotionRanges()) {
			if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
				axisCount++;
			}
		}
		
		AppLogger.logDebug("JOY - deviceID:%x, name:%s, axis:%d",deviceId, dev.getName(), axisCount);
		if(axisCount >= 4)
			return dev;
		else
			return null;
	}

	public GamepadController(Context context) {
		super(context);

		inputManager = ((InputManager)context.getSystemService(Context.INPUT_SERVICE));
		inputManager.registerInputDeviceListener(deviceListener, null);

		int[] ids = inputManager.getInputDeviceIds();
		// Keeps the first qualifying device that is already attached.
		for(int i=0;i<ids.length;i++)
		{
			gamepad = findGamepad(ids[i]);
			if(gamepad != null)
				break;
		}
	}

	/**
	 * Returns -100 when the device has no range for the axis or the value lies within the flat
	 * zone; callers treat anything below -1 as no reading. A flat value outside the axis range is
	 * ignored. With a flat of 0.1, a reading of 0.05 yields -100 and the stick becomes 0.
	 */
	private float readAxis(MotionEvent ev, InputDevice dev, int axis, int histPos) {
		InputDevice.MotionRange range = dev.getMotionRange(axis, ev.getSource());
		if (range != null) {
			float flatDiff = range.getFlat();
			float value = histPos < 0 ? ev.getAxisValue(axis) : ev.getHistoricalAxisValue(axis, histPos);

			if(flatDiff > range.getMax() || flatDiff < range.getMin())
				flatDiff = 0;

			if (Math.abs(value) > flatDiff) {
				return value;
			}
		}

		return -100;
	}

	private static final int[] BUTTON_CODES = {
			KeyEvent.KEYCODE_BUTTON_X,
			KeyEvent.KEYCODE_BUTTON_Y,
			KeyEvent.KEYCODE_BUTTON_A,
			KeyEvent.KEYCODE_BUTTON_B,
			KeyEvent.KEYCODE_BUTTON_L1,
			KeyEvent.KEYCODE_BUTTON_R1,
			KeyEvent.KEYCODE_BUTTON_L2,
			KeyEvent.KEYCODE_BUTTON_R2,
			KeyEvent.KEYCODE_BUTTON_SELECT,
			KeyEvent.KEYCODE_BUTTON_START,
			KeyEvent.KEYCODE_BUTTON_THUMBL,
			KeyEvent.KEYCODE_BUTTON_THUMBR
	};

	private void processMotion(MotionEvent ev, int histPos)
	{
		int hat = 0;

		float value = readAxis(ev, gamepad, MotionEvent.AXIS_X, histPos);
		leftStickX = value >= -1 ? value : 0;
		value = readAxis(ev, gamepad, MotionEvent.AXIS_Y, histPos);
		leftStickY = value >= -1 ? value : 0;

		// These are the raw codes of MotionEvent's AXIS_Z, AXIS_RZ, AXIS_HAT_X, AXIS_HAT_Y,
		// AXIS_LTRIGGER and AXIS_RTRIGGER.
		int Z = 11;
		int RZ = 14;
		int HX = 15;
		int HY = 16;
		int LT = 17;
		int RT = 18;

		value = readAxis(ev, gamepad, Z, histPos);
		rightStickX = value >= -1 ? value : 0;
		value = readAxis(ev, gamepad, RZ, histPos);
		rightStickY = value >= -1 ? value : 0;

		// triggers act as the L2/R2 buttons
		float LTVal = readAxis(ev, gamepad, LT, histPos);
		float RTVal = readAxis(ev, gamepad, RT, histPos);
		// Above 0.8 the bit is set, below 0.2 it is cleared, and in between the previous state is
		// kept, so a trigger hovering near half travel does not flicker.
		if(LTVal >= -1) {
			int b = buttonIndex(KeyEvent.KEYCODE_BUTTON_L2);
			if(b >= 0) {
				if (LTVal > 0.8)
					buttons |= 1 << b;
				else if (LTVal < 0.2)
					buttons &= ~(1 << b);
			}
		}
		if(RTVal >= -1) {
			int b = buttonIndex(KeyEvent.KEYCODE_BUTTON_R2);
			if(b >= 0) {
				if (RTVal > 0.8)
					buttons |= (1 << b);
				else if (RTVal < 0.2)
					buttons &= ~(1 << b);
			}
		}

		// hat switch
		float HXVal = readAxis(ev, gamepad, HX, histPos);
		float HYVal = readAxis(ev, gamepad, HY, histPos);

		// Up and left need only pass -0.2, while down and right need more than 0.8. For example, a
		// diagonal of HX=1, HY=-1 builds 0x09, which maps to 0x02.
		if(HYVal >= -1.0) {
			if (HYVal < -0.2)
				hat |= 0x01;
			if (HYVal > 0.8)
				hat |= 0x02;
		}
		if(HXVal >= -1.0) {
			if (HXVal < -0.2)
				hat |= 0x04;
			if (HXVal > 0.8)
				hat |= 0x08;
		}

		// Clearing bits 16 to 19 first lets a released hat return to 0 instead of keeping its old
		// direction.
		buttons &= ~(0x0F<<16);

		buttons |= (mapHat(hat)<<16);

		// The callback takes the right stick values first and the left stick values last.
		if(getListener() != null)
			getListener().onInputState(rightStickX, rightStickY, leftStickX, leftStickY, buttons);
	}

	private int buttonIndex(int code) {
		// The index found is also the bit position; for example, L2 is entry 6 and so bit 6.
		for(int i=0;i<BUTTON_CODES.length;i++)
		{
			if(BUTTON_CODES[i] == code)
				return i;
		}

		return -1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(this.gamepad == null || this.gamepad.getId() != event.getDeviceId())
			return false;

		if (!KeyEvent.isGamepadButton(keyCode)) {
			return false;
		}

		int index = buttonIndex(keyCode);
		// Gamepad keys that are not in the table are consumed without changing any state.
		if(index < 0)
			return true;

		buttons |= 1<<index;

		if(getListener() != null)
			getListener().onInputState(rightStickX, rightStickY, leftStickX, leftStickY, buttons);

		return true;
	}

	@Override
	public boolean onGenericMotion(MotionEvent ev) {
		if(this.gamepad == null || this.gamepad.getId() != ev.getDeviceId())
			return false;

		if(ev.getAction() != MotionEvent.ACTION_MOVE)
			return false;

		int historySize = ev.getHistorySize();

		// Historical samples are replayed oldest first and the current sample last, and each one
		// produces its own listener callback.
		for(int i=0; i < historySize; i++) {
			processMotion(ev, i);
		}

		processMotion(ev, -1);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(this.gamepad == null || this.gamepad.getId() != event.getDeviceId())
			return false;

		if (!KeyEvent.isGamepadButton(keyCode)) {
			return false;
		}

		int index = buttonIndex(keyCode);
		if(index < 0)
			return true;

		buttons &= ~(1<<index);

		if(getListener() != null)
			getListener().onInputState(rightStickX, rightStickY, leftStickX, leftStickY, buttons);

		return true;
	}

	@Override
	public boolean isActive() {
		return this.gamepad != null;
	}

	/**
	 * Reports only a pad that was already found; pads added later are reported by the device
	 * listener, registered again after a stop.
	 */
	@Override
	public void start() {
		inputManager.registerInputDeviceListener(deviceListener, null);
		if(this.gamepad != null) {
			getListener().onConnectionChanged(3, this.gamepad.getName());
		}
	}

	@Override
	public void stop() {
		// Only the device listener is removed; the pad stays held, so isActive keeps its value.
		inputManager.unregisterInputDeviceListener(deviceListener);
	}
}
