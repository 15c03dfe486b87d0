/*
 * Holds what every input source shares: an enabled flag and a listener, both set by attach, which
 * subclasses read when they report connection changes and stick and button state. The key and
 * motion hooks return false by default, so a source that ignores them leaves the event unhandled.
 * Subclasses supply isActive, start and stop.
 */
package com.cyvefen.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

public abstract class BaseController {
	public static interface Listener
	{
		void onConnectionChanged(int event, String name);
		void onInputState(float alile, float elile, float elev, float ayile, int buttons);
	}

	private final Context context;
	private boolean enabled;
	private Listener listener;

	public BaseController(Context context) {
		this.context = context;
	}
	
	private static final byte[] HAT_MAP = {
		0x00, // 0000 center
		0x01, // 0001 up
		0x05, // 0010 down
		0x00, // 0011 up+down == center
		0x07, // 0100 left
		0x08, // 0101 up+left
		0x06, // 0110 down+left
		0x00, // 0111 up+down+left == center
		0x03, // 1000 right
		0x02, // 1001 up+right
		0x04, // 1010 down+right
		0x00, // 1011 up+down+right == center
		0x00, // 1100 right+left == center
		0x00, // 1101 up+right+left == center
		0x00, // 1110 down+right+left == center
		0x00 }; // 1111 up+down+right+left == center

	/**
	 * Only the low four bits pick the entry, so any int stays in range. For example, 0x19 reads
	 * entry 9 (up+right) and gives 0x02.
	 */
	public int mapHat(int hat) {
		return HAT_MAP[hat & 0x0f];
	}
	
	public void attach(boolean controlEnabled, Listener listener)
	{
		this.enabled = controlEnabled;
		this.listener = listener;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onGenericMotion(MotionEvent event) {
		return false;
	}

	public Listener getListener() {
		return listener;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public abstract boolean isActive();
	public abstract void start();
	public abstract void stop();
}
