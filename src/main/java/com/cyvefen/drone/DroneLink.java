package com.cyvefen.drone;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cyvefen.aTelloPilot.Settings;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.utils.AppLogger;
import com.cyvefen.video.FrameQueue;
import com.cyvefen.wifi.BleSerialPort;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class DroneLink {
	private final WiFiConApp app;
	private final Handler uiHandler;

	static class LinkHandler extends Handler {

		private final WeakReference<DroneLink> owner;

		LinkHandler(DroneLink owner) {
			this.owner = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			final DroneLink link = owner.get();
			if (link == null)
				return;
			switch (msg.what) {
			case 1: {
				// Any state event marks the link as connected first. States 0 and 1 then clear it
				// again.
				link.connected = true;
				if (link.uiHandler != null) {
					// State 3 is forwarded only after started has been set below, so the UI never
					// sees state 3 while isStarted() is still false.
					if(msg.arg1 != 3)
						link.uiHandler.obtainMessage(3, msg.arg1, 0, null)
								.sendToTarget();
				}
				switch (msg.arg1) {
					case 0:
					case 1:
						link.connected = false;
						link.started = false;
						break;
					case 3:
						link.started = true;
						if (link.uiHandler != null)
							link.uiHandler.obtainMessage(3,
									3, 0, null).sendToTarget();
						break;
				}
				link.onLinkState(msg.arg1);
				break;
			}

			case 2: {
				// Data that arrives while not connected is dropped.
				if (link.connected) {
					byte[] readBuf = (byte[]) msg.obj;
					link.onReceive(readBuf, msg.arg1);
				}
				break;
			}

			default: // Other connection messages
				String deviceInfo;
				if (link.app.getManager().isValidMode()) {
					String deviceName = link.app.getConfig().macAddress;
					if (deviceName != null) {
						// In the WiFi case, deviceName may hold "name;key" as built by connect(),
						// so only the part before the first ';' is shown.
						int i = deviceName.indexOf(';');
						if (i >= 0) {
							deviceName = deviceName.substring(0, i);
						}
					} else
						deviceName = "";
					deviceInfo = String.format("%s\n%s", deviceName, link.app.getConfig().password);
				} else
					deviceInfo = link.app.getConfig().macAddress;
				if (link.connection != null) {
					String text = link.connection.getStatusMessage(msg, deviceInfo);
					if (text != null) {
						link.sendCommand(new Command.StringCommand(text));
					}
				}
				break;
			}
		}
	}

	/** Current channel values (0-1000 on the control axes). */
	private final int[] channelValues = new int[12];
	/** Target channel values before curve mapping (0-1000). */
	private final int[] channelTargets = new int[12];
	/** Incoming message handler; static to avoid leaking the DroneLink. */
	private final LinkHandler messageHandler = new LinkHandler(this);
	/** Connection to the drone. */
	private BleSerialPort connection = null;

	/** Whether received data is accepted; cleared on disconnect states. */
	private boolean connected = false;
	/** Whether the connection has reached the connected state. */
	private boolean started = false;
	/** Scratch buffer for subclasses. */
	protected ByteBuffer buffer = null;
	/** Receiver of the data passed to dispatchFrame(). */
	private FrameQueue listener = null;
	/** Prevents callbacks from running after stop() has been requested. */
	private boolean stopped = false;
	/** Per-axis response curve used to convert pilot input to command values. */
	private final int[][] curveTable = new int[4][5];
	/* scale factor set through setScale() */
	protected float scale;

	/**
	 * Create the link bound to the application, the UI handler and the connection
	 */
	DroneLink(WiFiConApp app, Handler uiHandler, BleSerialPort connection) {
		this.app = app;
		this.uiHandler = uiHandler;
		// Allocate a little-endian scratch buffer
		this.buffer = ByteBuffer.allocate(24);
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.connection = connection;
		// Route connection events to this link's handler.
		connection.setHandler(messageHandler);
		this.connection.setPortName("MAIN");
		// Setup the response curve of each control axis
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 5; ++j) {
				// Point j sits at block = 128 * j. With expo = 0 and rate = 100, j = 4 gives 1526
				// * 4 * 100 / 1192 = 512, so the curve is close to identity. The factor (j * j -
				// 15) is negative for j = 1..3, so a positive expo lowers the middle points and
				// softens response near center. Integer division truncates.
				curveTable[i][j] = (app.getConfig().scales[i] * (j * j - 15) + 1526) * j
						* app.getConfig().limits[i] / 1192;
			}
		}
	}

	/**
	 * Clamp the selected value between a minimum and a maximum
	 * 
	 * @param v
	 *            value to analyze
	 * @param min
	 *            minimum
	 * @param max
	 *            maximum
	 * @return selected value between min and max
	 */
	private int clamp(int v, int min, int max) {
		return Math.min(Math.max(v, min), max);
	}

	/**
	 * Reset the specified channel to a default value
	 *
	 * @param i
	 *            channel to reset
	 * @return default value of the channel
	 */
	public int setDefaultTarget(int i) {
		// Channel 3 rests at 0, while the other axes rest at center.
		if (i == 3) {
			channelTargets[i] = 0;
		} else {
			channelTargets[i] = 500;
		}
		return channelTargets[i];
	}

	/**
	 * Calculate new value based on the flight controller curves
	 * 
	 * @param curve
	 *            set of curve values for each axis
	 * @param v
	 *            input value (0-1000, 500 = center)
	 * @param deadband
	 *            deflection from the center that is ignored
	 * @return curve-adjusted value (0-1000)
	 */
	public int lookupCurve(int[] curve, int v, int deadband) {
		// Deflection from center is capped at 500, so inputs outside 0-1000 saturate. The deadband
		// is then subtracted, so the output starts rising from 500 right at the edge of the
		// deadband.
		int dev = Math.min(Math.abs(v - 500),
				500);
		int block = 0;
		if (dev > deadband) {
			block = dev - deadband;
		}

		// The curve is linear between five points spaced 128 apart. For example, block = 200 gives
		// x0 = 1 and adds 72/128 of the step from curve[1] to curve[2]. Since block is at most 500
		// when deadband is not negative, x0 stays at most 3 and x0 + 1 stays inside the 5-entry
		// table.
		int x0 = block >> 7;
		int y = curve[x0] + (((block - (x0 << 7)) * (curve[x0 + 1] - curve[x0])) >> 7);

		// The curve only gives a magnitude, so it is mirrored around 500 for inputs below center.
		if (v < 500) {
			return (- y + 500);
		} else {
			return (y + 500);
		}
	}

	/**
	 * Retrieve the handler to be used to send command to the UI
	 */
	public Handler getHandler() {
		return uiHandler;
	}

	/**
	 * Build a command from the given parameters.
	 *
	 * @return command to be sent
	 */
	public abstract Command buildCommand(int stateFlags, int controlFlags, int changedMask);

	/**
	 * callback to customize the scaling of the HUD.
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}

	/**
	 * Build an action command.
	 *
	 * @return command to be sent
	 */
	public abstract Command buildAction(int cycles, int actions);

	/**
	 * Build a control command.
	 *
	 * @return command to be sent
	 */
	public abstract Command buildControl(int cycles, int options);

	/**
	 * callback to retrieve battery level.
	 */
	public int getBatteryLevel() { return 0; }

	/** Return current target value (0-1000)
	 * @param i channel of the target value
	 * @return target value
	 */
	public int getTarget(int i) {
		return channelTargets[i];
	}

	/**
	 * Adjust the target value for one channel
	 * 
	 * @param i
	 *            channel to modify
	 * @param x
	 *            correction to apply
	 */
	public void adjustTarget(int i, int x) {
		channelTargets[i] = clamp(channelTargets[i] + x, 0,
				1000);
	}

	/**
	 * Set control channels according to the specified values and clear the other channels
	 * 
	 * @param t value of channel 3
	 * @param y value of channel 0 (500 if not positive)
	 * @param p value of channel 2 (500 if not positive)
	 * @param r value of channel 1 (500 if not positive)
	 */
	public void setTargets(int t, int y, int p, int r) {
		final int NEUTRAL = 500;
		channelTargets[3] = t;
		// Zero or negative values mean "centered" for channels 0-2, but channel 3 takes t as
		// given, including 0.
		channelTargets[0] = (y <= 0) ? NEUTRAL : y;
		channelTargets[2] = (p <= 0) ? NEUTRAL : p;
		channelTargets[1] = (r > 0) ? r : NEUTRAL;

		// Values are copied straight from the targets without going through the curve.
		channelValues[1] = channelTargets[1];
		channelValues[2] = channelTargets[2];
		channelValues[3] = channelTargets[3];
		channelValues[0] = channelTargets[0];

		// Channels 4-11 are zeroed so that no auxiliary input from an earlier state remains.
		for (int i = 4; i < 12; i += 1)
			channelValues[i] = 0;
	}

	/**
	 * Handle extra command events
	 */
	public void onExtra(int cmd, Object obj) {
	}

	/**
	 * Provide controller input to the drone data structure
	 * 
	 * @param i
	 *            channel to set
	 * @param newMode
	 *            use the curved value for the control axes 0-3
	 * @param value
	 *            raw controller channel value (0-1000)
	 */
	public void setChannel(int i, boolean newMode, int value) {
		// The curve applies only to axes 0-3 in new mode. Other channels store the raw value. An
		// index outside 0-11 throws.
		if (newMode && (i >= 0) && (i <= 3))
			value = clamp(lookupCurve(curveTable[i], value, app.getConfig().offsets[i]),
					0, 1000);
		channelValues[i] = value;
	}

	/** Return current value of the channel
	 * @param i channel of the value
	 * @return channel value
	 */
	public int getChannel(int i) {
		return channelValues[i];
	}

	/**
	 * Return whether the drone is ready to be used
	 */
	public abstract boolean isReady();
	/**
	 * Return Settings
	 *
	 */
	public Settings getSettings() {
		return app.getConfig();
	}

	/**
	 * Return whether video is being recorded in case feature is available
	 *
	 * @return true if video recording is on
	 */
	public boolean isRecordingVideo() {
		return false;
	}

	/**
	 * Return whether the drone provides the additional feature(s)
	 */
	public boolean hasFeature() {
		return false;
	}

	/**
	 * Take off; does nothing by default
	 */
	public void takeOff() {

	}
	/**
	 * Callback to indicate the capture mode has changed
	 */
	public void onCaptureModeChanged(CaptureMode mode) {

	}

	/**
	 * Return whether the drone is in calibration
	 */
	public boolean isCalibrating() {
		return false;
	}

	/**
	 * Return whether the drone is online
	 */
	public boolean isOnline() {
		return false;
	}

	/**
	 * Reset callback; does nothing by default
	 */
	public void onReset() {
	}

	/**
	 * Return capture mode
	 */
	public CaptureMode getCaptureMode() {
		return CaptureMode.PHOTO;
	}

	/** Callback to indicate speed mode has changed */
	public void onSpeedModeChanged(SpeedMode mode) {
	}

	/** Return speed mode
	 * @return current speedMode of the drone, default if not defined. */
	public SpeedMode getSpeedMode() {
		return SpeedMode.NORMAL;
	}

	/**
	 * Send command to the drone
	 */
	public void sendCommand(Command cmd) {
		// This needs a non-null UI handler. The command is posted to it as message 2, not sent on
		// the connection directly.
		getHandler().obtainMessage(2, cmd).sendToTarget();
	}

	/**
	 * Pass the data to the listener, if any
	 */
	public void dispatchFrame(ByteBuffer buffer) {
		if(listener != null)
			listener.put(buffer);
	}

	/**
	 * Start recording the raw video stream to a file
	 * 
	 * @return true if the link records to path
	 */
	public boolean startRecording(String path) {
		return false;
	}

	/**
	 * Callback to handle data events
	 *
	 * @param buffer data buffer
	 * @param bytes number of valid bytes in the buffer
	 */
	public abstract void onReceive(byte[] buffer, int bytes);

	/**
	 * Land; does nothing by default
	 *
	 * @param mode 1 for a palm landing
	 */
	public void land(int mode) {
	}

	/**
	 * Ask the drone to take a photo
	 *
	 * @return true if the request was sent
	 */
	public boolean takePhoto() {
		return false;
	}

	/**
	 * Set the Video Listener
	 */
	public void setListener(FrameQueue vl) {
		this.listener = vl;
	}
	/**
	 * Stop the remote device communication
	 */
	public void stop() {
		AppLogger.logDebug("stop");
		// stopped is never cleared in this class, so after stop() connect() does nothing for the
		// rest of this link's life.
		stopped = true;
		if (connection != null)
			connection.disconnect();
	}

	/**
	 * Connect to the remote device configured in the settings
	 */
	public void connect() {
		if (connection != null && !stopped) {
			Object address;
			// State 3 is the connected state, so a connect while already connected is ignored.
			if (connection.getState() == 3) {
				return;
			}
			if (app.getManager().isValidMode()) {
				// name and key separated by ';'
				String name = "";
				if (app.getConfig().macAddress != null)
					name = app.getConfig().macAddress;
				if (app.getConfig().flagW)
					name = "";
				address = String.format("%s;%s", name, app.getConfig().password);
			} else {
				// Get the BluetoothDevice object
				address = BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(app.getDeviceAddress());
			}
			// Connect to the device
			connection.connect(address);
		}
	}

	/**
	 * Stop recording the raw video stream
	 *
	 * @return true if the link records raw video
	 */
	public boolean stopRecording() {
		return false;
	}

	/** Return the application context */
	public Context getContext() {
		return this.app.getApplicationContext();
	}

	/** Return the application */
	public WiFiConApp getApp() {
		return app;
	}

	/** Return the flight status flags; to be used with specific drones */
	public byte getFlags() {
		return 0;
	}

	/** Return the connection handler */
	public BleSerialPort getConnection() { return connection; }
	/** Return whether communication is in start */
	public boolean isStarted() { return started; }
	/** Return the video frame scalar */
	public float getScale() {
		return scale;
	}
	/** Handle connection state changes */
	public abstract void onLinkState(int state);

	/** Manual speed setting modes */
	public enum SpeedMode {
		NORMAL,
		FAST,
	};

	/** Video capture mode */
	public enum CaptureMode {
		PHOTO,
		VIDEO
	}
}
