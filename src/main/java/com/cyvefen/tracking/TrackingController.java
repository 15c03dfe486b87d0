/*
 * Base for frame-driven tracking strategies. It holds the app, overlay, listener, an optional
 * distance source, a mode, and a running flag that start, stop and halt change under the object's
 * lock. Subclasses supply processFrame, which receives camera images, and getController, which
 * exposes their PID controllers. The other hooks default to doing nothing or returning null, 0 or
 * false.
 */
package com.cyvefen.tracking;

import android.media.Image;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.drone.Command;
import com.cyvefen.geometry.Body;

public abstract class TrackingController {

	public interface ValueSource {
		public float read(int idx);
	}
	
	public interface TrackingListener {
		public void onTrackingUpdate(float roll, float pitch, float yaw, float throttle, int flag);
		public void onTrackingChanged(boolean active);
		public void onEvent(int eventID, Object data);
	}
	
	private WiFiConApp app;
	private GraphicOverlay overlay;
	private TrackingController.TrackingListener listener;
	private boolean running;
	private ValueSource distanceSource;
	private int mode;
	
	public TrackingController(WiFiConApp app) {
		// No overlay, listener or distance source.
		this(app, null, null, null);
	}
	
	public TrackingController(WiFiConApp app, GraphicOverlay overlay, TrackingController.TrackingListener listener) {
		this(app, overlay, listener, null);
	}

	public TrackingController(WiFiConApp app, GraphicOverlay overlay, TrackingController.TrackingListener listener, 
			ValueSource distanceSource) {
		this.app = app;
		this.overlay = overlay;
		this.listener = listener;
		this.distanceSource = distanceSource;
		this.running = false;
		// Mode starts at 0 and is only stored and returned here.
		this.mode = 0;
		
	}

	public GraphicOverlay getOverlay() {
		return overlay;
	}

	public boolean supportsTracking() {
		return false;
	}

	public TrackingController.TrackingListener getListener() {
		return listener;
	}

	public WiFiConApp getApp() {
		return app;
	}

	public abstract void processFrame(Image frame);
	
	public Object getValue(int idx) {return null;};

	public void onFlightData(Command data) {};
	
	public void onTelemetry(Body data) {};

	public int handleEvent(int eventID, Object data) {return 0;}
	
	/**
	 * @param mode
	 *            the mode to set
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	public synchronized boolean isRunning() {
		return this.running;
	}
	
	public synchronized void halt(int bArg) {
		// The argument is ignored; this has the same effect as stop.
		this.running = false;
	}

	public synchronized void start() {
		this.running = true;
	}
	
	public synchronized void stop() {
		this.running = false;
	}
	
	public ValueSource getDistanceSource() {
		// The source is handed out only while running; otherwise null is returned even if one is
		// set.
		if (running) {
			return distanceSource;
		}
		return null;
	}

	public void setDistanceSource(ValueSource distanceSource) {
		this.distanceSource = distanceSource;
	}

	/**
	 * Clamps a value between min and max, then if inside the deadband
	 * -band..band, returns 0
	 */
	public static float clampWithDeadband(float x, float min, float max, float band) {
		if (x < min) {
			x = min;
		} else if (x > max) {
			x = max;
		}
		// With min -1, max 1 and band 0.02: 1.5 gives 1 and 0.01 gives 0. A band of 0 or below
		// disables the deadband.
		return (band > -band && -band < x && x < band) ? 0 : x;
	}
	
	public abstract PidController getController(int idx);
	
}
