/*
 * Bridges a BLE serial port to the listener. The constructor installs a handler on the port and
 * start asks the port to connect. The handler's messages then drive the connected flag, the
 * connection callbacks and packet decoding, which subclasses supply through onPacket. stop
 * disconnects once and silences further connection callbacks.
 */
package com.cyvefen.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cyvefen.utils.AppLogger;
import com.cyvefen.wifi.BleSerialPort;

import java.lang.ref.WeakReference;

public abstract class BleController extends BaseController {
	private BleSerialPort serialPort = null;
	private boolean connected;
	private boolean streaming;
	private final String deviceAddress;
	private boolean stopped;

	static class ReceiveHandler extends Handler
	{
		/**
		 * The reference is weak so a queued message does not keep the controller reachable; once
		 * the controller is collected, its messages are dropped.
		 */
		private final WeakReference<BleController> controllerRef;
		
		ReceiveHandler(BleController controller) {
			this.controllerRef = new WeakReference<BleController>(controller);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			BleController controller = this.controllerRef.get();
			if(controller == null)
				return;

			switch (msg.what) {
			// connection state changed
			case 1:
				// Status 3 marks the link up, and 0 or 1 mark it down. Any other status leaves
				// both flags as they were but is still passed on to the listener.
				switch (msg.arg1) {
				case 3:
					controller.connected = true;
					controller.streaming = true;
					break;

				case 0:
				case 1:
					controller.connected = false;
					controller.streaming = false;
					break;
				}
								
				if(controller.getListener() != null && !controller.stopped)
					controller.getListener().onConnectionChanged(msg.arg1, controller.deviceAddress);

				break;

			// data received
			case 2: {
				// Packets that arrive before status 3 or after a drop are discarded. arg1 is
				// passed along as the byte count.
				if(controller.connected == true)
					controller.onPacket(controller.isEnabled(), (byte[])msg.obj, msg.arg1);
				break;
			}

			default:
				// Any other message kind goes back to the port itself, together with the device
				// address.
				if (controller.serialPort != null) {
					controller.serialPort.getStatusMessage(msg, controller.deviceAddress);
				}
				break;
			}
		}
	};

	public BleController(Context context, BleSerialPort port, String deviceAddress) {
		super(context);
		this.serialPort = port;
		this.deviceAddress = deviceAddress;

		synchronized (this) {
			
			if(this.serialPort != null) {
				this.serialPort.setHandler(new ReceiveHandler(this));
				this.serialPort.setDeviceName("ControlStick");
			}
			else {
				AppLogger.logError("abort.. mSerialPort is null");
			}
			this.stopped = false;
		}
	}

	@Override
	public boolean isActive() {
		return this.connected;
	}
	
	@Override
	public void start() {
		synchronized (this) {
			if(this.serialPort != null) {
				this.serialPort.connect(this.deviceAddress);
			}
		}
	}
	
	@Override
	public void stop() {
		synchronized (this) {
			// Repeated calls do nothing, so disconnect runs at most once per controller.
			if(this.stopped)
				return;

			if( this.serialPort != null) {
				this.serialPort.disconnect();
			}

			this.stopped = true;
		}
	}
	
	public abstract void onPacket(boolean controlEnabled, byte[] data, int bytes);
}
