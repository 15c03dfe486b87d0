package com.cyvefen.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the pads' input rests on. */
@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest {

    /** A BLE pad report whose byte 11 has its high bit set presses that button alone. */
    @Test
    public void blePadHighButtonByte() {
        BleRemoteController pad = new BleRemoteController(RuntimeEnvironment.getApplication(), "Pad");
        int[] buttons = new int[1];
        pad.attach(true, new BaseController.Listener() {
            public void onConnectionChanged(int event, String name) {}
            public void onInputState(float a, float e, float r, float t, int b) { buttons[0] = b; }
        });
        byte[] report = new byte[12];
        report[0] = (byte) 0xa1;
        report[1] = (byte) 0xc5;
        report[11] = (byte) 0x80;
        pad.onPacket(true, report, report.length);
        assertEquals(0x80 << 16, buttons[0]);
    }
}
