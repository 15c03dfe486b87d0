/*
 * Turns stick notifications of at least 7 bytes into a remapped button word and four axes scaled
 * to about -1..1, then hands them to the listener. Bytes 1 and 2 hold the raw buttons, and bytes 3
 * to 6 hold aileron, elevator, rudder and throttle, one byte each. With control disabled, throttle
 * comes from a stored level that the stick moves instead.
 */
package com.cyvefen.controller;

import android.content.Context;
import android.os.Handler;

import com.cyvefen.utils.BitUtils;
import com.cyvefen.wifi.BleGattClient;

import java.util.UUID;

public class ControlStickController extends BleController {
	private final static UUID SERVICE_UUID = UUID.fromString("9e35fa00-4344-44d4-a2e2-0c7f6046878b");
	private final static UUID NOTIFY_UUID = UUID.fromString("9e35fa01-4344-44d4-a2e2-0c7f6046878b");
	private final static UUID WRITE_UUID = UUID.fromString("9e35fa02-4344-44d4-a2e2-0c7f6046878b");

	public static class ControlStickConnection extends BleGattClient {
		public ControlStickConnection(Context context, Handler callback, UUID serviceUUID, UUID writeChar, UUID notifyChar) {
			// As with the remote's connection, the UUID arguments are ignored and the class
			// constants are used.
			super(context, callback, SERVICE_UUID, WRITE_UUID, NOTIFY_UUID);
		}
	}

	private final int centerValue = 128;
	private float throttle = 1f;

	public ControlStickController(Context context, String deviceAddress) {
		super(context, new ControlStickConnection(context, null, SERVICE_UUID, WRITE_UUID, NOTIFY_UUID), deviceAddress);
	}

	private float normalize(int v) {
		// 0 gives -1, 128 gives 0 and 255 gives about 0.992.
		return (v - centerValue)/128f;
	}

	@Override
	public void onPacket(boolean controlEnabled, byte[] data, int bytes) {
		if(data.length < 7)
			return;

		int buttons = ((int)data[1] & 0xFF)| (data[2]<<8);

		float aileron, elevator, rudder, throttle;

		aileron = normalize(data[3] & 0xFF);
		elevator = normalize(data[4] & 0xFF);
		rudder = normalize(data[5] & 0xFF);
		throttle = normalize(data[6] & 0xFF);

		// Each packet adds a tenth of the throttle deflection to the stored level, which starts at
		// 1. The bound is tested before adding, so full deflection from a level of 0.95 lands at
		// about 1.05.
		if (!controlEnabled) {
			if (throttle < 0) {
				if (this.throttle > -1)
					this.throttle += throttle * 0.1;
			} else if (throttle > 0) {
				if (this.throttle < 1)
					this.throttle += throttle * 0.1;
			}

			throttle = this.throttle;
		}

		// remap the stick's button bits to the common button layout
		int packet = 0;
		packet |= BitUtils.shiftLeft(BitUtils.getBit(buttons, 1),	0);
		packet |= BitUtils.shiftLeft(BitUtils.getBit(buttons, 2),	1);
		packet |= BitUtils.shiftLeft(BitUtils.getBit(buttons, 3),	3);
		packet |= BitUtils.shiftLeft(BitUtils.getBit(buttons, 4),	2);
		packet |= BitUtils.shiftLeft(BitUtils.getBit(buttons, 7),	4);
		packet |= BitUtils.shiftLeft(BitUtils.getBit(buttons, 5),	5);
		packet |= BitUtils.shiftLeft(BitUtils.getBit(buttons, 8),	6);
		packet |= BitUtils.shiftLeft(BitUtils.getBit(buttons, 6),	7);
		packet |= BitUtils.shiftLeft(BitUtils.getBit(buttons, 9),	10);
		packet |= BitUtils.shiftLeft(BitUtils.getBit(buttons, 10),	11);
		packet |= BitUtils.shiftLeft(BitUtils.getBit(buttons, 0),	9);

		// The listener receives the remapped word, not the raw contents of bytes 1 and 2.
		if(getListener() != null)
			getListener().onInputState(aileron, elevator, rudder, throttle, packet);
	}
}
