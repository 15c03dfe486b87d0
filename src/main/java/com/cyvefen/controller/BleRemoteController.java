/*
 * Decodes notifications of 12 or more bytes that start with 0xa1 0xc5 into four axes of about
 * -1..1 and a button word for the listener. When control is disabled, the throttle stick no longer
 * sets throttle directly but nudges a stored level.
 */
package com.cyvefen.controller;

import android.content.Context;
import android.os.Handler;

import com.cyvefen.utils.BitUtils;
import com.cyvefen.wifi.BleGattClient;

import java.util.UUID;

public class BleRemoteController extends BleController {
	private final static UUID SERVICE_UUID = UUID.fromString("00008650-0000-1000-8000-00805f9b34fb");
	private final static UUID NOTIFY_UUID = UUID.fromString("00008651-0000-1000-8000-00805f9b34fb");
	private final static UUID WRITE_UUID = UUID.fromString("00008655-0000-1000-8000-00805f9b34fb");

	public static class BleRemoteConnection extends BleGattClient {
		public BleRemoteConnection(Context context, Handler callback, UUID serviceUUID, UUID writeChar, UUID notifyChar) {
			// The UUID arguments are ignored; the class constants are always passed on instead.
			super(context, callback, SERVICE_UUID, WRITE_UUID, NOTIFY_UUID);
		}
	}

	private final int centerValue = 512;
	private float throttle = 1f;

	public BleRemoteController(Context context, String deviceAddress) {
		super(context, new BleRemoteConnection(context, null, SERVICE_UUID, WRITE_UUID, NOTIFY_UUID), deviceAddress);
	}

	private float normalize(int v) {
		// Maps the 10-bit range around 512: 0 gives -1, 512 gives 0 and 1023 gives about 0.998.
		return (v - centerValue)/512f;
	}

	@Override
	public void onPacket(boolean controlEnabled, byte[] data, int bytes) {
		if(data.length < 12)
			return;

		if(data[0] != (byte)0xa1 || data[1] != (byte)0xc5)
			return;
		
		// remap the remote's button bits to the common button layout
		int buttons = 0;

		buttons |= BitUtils.shiftLeft(BitUtils.getBit(data[9], 3), 0);
		buttons |= BitUtils.shiftLeft(BitUtils.getBit(data[9], 4), 1);
		buttons |= BitUtils.shiftLeft(BitUtils.getBit(data[9], 0), 2);
		buttons |= BitUtils.shiftLeft(BitUtils.getBit(data[9], 1), 3);
		buttons |= BitUtils.shiftLeft(BitUtils.getBit(data[9], 6), 4);
		buttons |= BitUtils.shiftLeft(BitUtils.getBit(data[9], 7), 5);
		buttons |= BitUtils.shiftLeft(BitUtils.getBit(data[10], 0), 6);

		buttons |= BitUtils.shiftLeft(BitUtils.getBit(data[10], 1), 7);
		buttons |= BitUtils.shiftLeft(BitUtils.getBit(data[10], 2), 8);
		buttons |= BitUtils.shiftLeft(BitUtils.getBit(data[10], 3), 9);
		buttons |= BitUtils.shiftLeft(BitUtils.getBit(data[9], 2), 11);
		// Byte 11 is copied whole into bits 16 to 23.
		buttons |= (data[11] & 0xFF) << 16;

		// 10-bit axis values packed into bytes 2..6
		int rudder = (data[2]&0xFF)<<2 | (data[3]&0xC0)>>6;
		int throttle = (data[3]&0x3F)<<4 | (data[4]&0xF0)>>4;
		int aileron = (data[4]&0x0F)<<6 | (data[5]&0xFC)>>2;
		int elevator = (data[5]&0x03)<<8 | (data[6]&0xFF)>>0;

		float a,e,r,t;
		a = normalize(aileron);
		e = normalize(elevator);
		r = normalize(rudder);
		t = normalize(throttle);
		
		// Each packet adds a tenth of the stick deflection to the stored level, which starts at 1,
		// and a centred stick leaves it unchanged. The bound is tested before the step, so the
		// level can end slightly past ±1; for example, 0.95 + 0.09 gives 1.04.
		if (!controlEnabled) {
			if (t < 0) {
				if (this.throttle > -1)
					this.throttle += t * 0.1;
			} else if (t > 0) {
				if (this.throttle < 1)
					this.throttle += t * 0.1;
			}

			t = this.throttle;
		}

		if(getListener() != null)
			getListener().onInputState(a,e,r,t,buttons);
	}
}
