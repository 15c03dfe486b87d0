/*
 * Drives a drone over Wi-Fi by stepping an integer state through a fixed handshake, then sending
 * stick packets and keep-alive pings. Each buildAction call performs one handshake step (a framed
 * command or a channel connect) for an even state below 26 and moves to the next odd state.
 * Replies reaching onReceive or one of the three side-channel handlers move it on to the next even
 * state. Framed commands are built in one shared little-endian buffer by sendCommand, while stick
 * values go out as separate 8-byte UDP datagrams once state reaches 26. Video-channel data is
 * split into NAL units, optionally written to a recording file, and passed to dispatchFrame.
 */
package com.cyvefen.drone;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.utils.AppLogger;
import com.cyvefen.utils.NalUnitParser;
import com.cyvefen.wifi.BleSerialPort;
import com.cyvefen.wifi.WifiLink;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DroneController extends DroneLink
{
    private final boolean debugMode = false;

    /**
     * Handles video-channel events; the WeakReference keeps a pending message from holding the
     * controller alive, and a collected or closed controller turns every message into a no-op.
     */
    static class VideoHandler extends Handler
    {
        private final WeakReference<DroneController> controller;
        private NalUnitParser frameDecoder = new NalUnitParser();
        VideoHandler(DroneController controller) {
            this.controller = new WeakReference<>(controller);
        }
        @Override
        public void handleMessage(Message msg)
        {
            DroneController controller = this.controller.get();
            if (controller == null) return;
            if (controller.closed) return;

            switch (msg.what) {
                case 1: // link state changed
                    if (msg.arg1 == 3) { // connected
                        AppLogger.logDebug("VID CONNECTED !!! : %d", controller.state);
                        controller.lastPingTime = System.currentTimeMillis();
                        // buildAction answers state 18 by sending command 0x58 over this channel.
                        controller.state = 18;
                    }
                    break;
                case 2: // data read
                    // The first chunk after 0x58 (state 19) is not parsed; it only sends a
                    // VideoCommand through the inherited single-argument sendCommand and moves to
                    // 20, so frames flow from the next chunk on.
                    if (controller.state == 19) {
                        controller.sendCommand(new Command.VideoCommand(
                                (byte) 0x04, 0x00010000, (byte) 30, null));
                        controller.state = 20;
                    } else if (controller.state > 19) {
                        byte[] readBuf = (byte[]) msg.obj;
                        ByteBuffer inBuf = ByteBuffer.wrap(readBuf, 0, readBuf.length);

                        // The loop relies on extractNalUnit advancing inBuf; a null result yields
                        // no frame on that pass.
                        while (inBuf.hasRemaining()) {
                            final byte[] packet = frameDecoder.extractNalUnit(inBuf);
                            if (packet != null) {
                                // A failed write is only printed, and the unit is still
                                // dispatched.
                                if (controller.recordStream != null) {
                                    try {
                                        controller.recordStream.write(packet, 0, packet.length);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                controller.dispatchFrame(ByteBuffer.wrap(packet));
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Handles the keep-alive channel; its connect event and any data read both put the controller
     * at 26, the only state in which buildControl sends stick packets.
     */
    static class PingHandler extends Handler
    {
        private final WeakReference<DroneController> controller;
        PingHandler(DroneController controller) {
            this.controller = new WeakReference<>(controller);
        }
        @Override
        public void handleMessage(Message msg)
        {
            DroneController controller = this.controller.get();
            if (controller == null) return;
            if (controller.closed) return;

            switch (msg.what) {
                case 1: // link state changed
                    if (msg.arg1 == 3) { // connected
                        AppLogger.logDebug("PING CONNECTED !!! : %d", controller.state);
                        // Zero makes the first check in state 26 see more than 5000 ms elapsed, so
                        // the first ping goes out on the next tick.
                        controller.lastPingTime = 0;
                        controller.state = 26;
                    }
                    break;

                case 2: // data read
                    AppLogger.logDebug("PONG : %d", controller.state);
                    // Any reply counts as a pong, whatever the current state, and returns 27
                    // (awaiting pong) to 26.
                    controller.state = 26;
                    break;
            }
        }
    }

    /**
     * Handles the dummy channel: its connect event sets 4, and any data read forces 6, the step
     * after 0x52 was sent on this channel.
     */
    static class DummyHandler extends Handler
    {
        private final WeakReference<DroneController> controller;
        DummyHandler(DroneController controller) {
            this.controller = new WeakReference<>(controller);
        }
        @Override
        public void handleMessage(Message msg)
        {
            DroneController controller = this.controller.get();
            if (controller == null) return;
            if (controller.closed) return;

            switch (msg.what) {
                case 1: // link state changed
                    if (msg.arg1 == 3) { // connected
                        AppLogger.logDebug("DUMMY CONNECTED !!! : %d", controller.state);
                        controller.state = 4;
                    }
                    break;
                case 2: // data read
                    controller.state = 6;
                    AppLogger.logDebug("DUMMY : %d", controller.state);
                    break;
            }
        }
    }

    private long lastPingTime = 0;
    /**
     * Handshake position shared by buildAction, onReceive and all three handlers; even values
     * below 26 are steps buildAction performs, odd ones wait for a reply, 26 is streaming and 27
     * awaits a pong.
     */
    private int state = 0;
    private WifiManager wifiManager = null;
    /**
     * Reused by every framed command; 256 bytes must hold header, data, footer and params
     * together.
     */
    private ByteBuffer packetBuffer = null;

    private BleSerialPort videoChannel = null;
    private BleSerialPort pingChannel = null;
    private BleSerialPort dummyChannel = null;
    private DatagramSocket socket = null;
    /**
     * Set by stop() before teardown so handlers drop late messages.
     */
    private boolean closed = false;
    private FileOutputStream recordStream = null;
    private String recordPath = null;

    /**
     * Appended after cmdData in every framed command and counted in pktlen.
     */
    private final byte[] footer = {
    };

    /**
     * Per-command parameter blocks picked by cmd in sendCommand; each suffix is the decimal
     * command id, e.g. paramsFor82 for 0x52.
     */
    private final byte[] paramsFor82 = {
    };

    private final byte[] paramsFor86 = {
    };

    private final byte[] paramsFor88 = {
    };

    private final byte[] paramsFor93 = {
    };

    private final byte[] paramsFor94 = {
    };

    private final byte[] paramsFor96 = {
    };

    /**
     * Watchdog pair for buildAction: stateChangeTime marks when state last differed from
     * lastState.
     */
    private long stateChangeTime = 0;
    private int lastState = -1;

    public DroneController(WiFiConApp app, Handler eventHandler)
    {
        // The main connection gets a null handler, unlike the three side channels below, which
        // each get their own.
        super(app, eventHandler, new WifiLink(app, null));
        this.wifiManager = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
        this.packetBuffer = ByteBuffer.allocate(256);
        // Little-endian order makes putShort(0x5449) emit 49 54 and writes pktlen and cmd
        // least-significant byte first, as in the layout above sendCommand.
        this.packetBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.videoChannel = new WifiLink(app, new VideoHandler(this), "VIDEO");
        this.pingChannel = new WifiLink(app, new PingHandler(this), "PING");
        this.dummyChannel = new WifiLink(app, new DummyHandler(this), "DUMMY");
        this.closed = false;
        try {
            // If this fails, socket stays null and buildControl never sends stick packets.
            this.socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer linear map with truncating division, e.g. 500 from 0..1000 to 0..255 gives
     * 500*255/1000 = 127; inputs outside inMin..inMax extrapolate, and inMax must differ from
     * inMin.
     */
    private long scale(long value, long inMin, long inMax, long outMin, long outMax) {
        return (value - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }

    private void sendPacket(byte packet[], int len)
    {
        InetAddress address = null;
        try {
            // The destination is looked up from the main connection's address on every send; the
            // port is fixed at 8895.
            address = InetAddress.getByName(getConnection().getAddress());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        DatagramPacket pk = new DatagramPacket(packet, len, address, 8895);
        try {
            socket.send(pk);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 0xcc, four stick bytes, 0x00, xor of bytes 1..5, 0x33
    private void sendControlPacket()
    {
        int rudd = 0;
        int elev = 0;
        int thro = 0;
        int ailr = 0;
        int offset = 0;
        // Stick bytes map channel 0, 1, 3, 2 in that order, so throttle (channel 2) follows
        // aileron (channel 3) on the wire.
        ByteBuffer packet = ByteBuffer.allocate(8);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        packet.clear();
        packet.put((byte)0xcc);

        // Each channel 0..1000 becomes 0..255; the byte cast turns 255 into -1, which still goes
        // out as 0xFF.
        rudd = (byte)scale(getChannel(0), 0, 1000, 0, 255);
        elev = (byte)scale(getChannel(1), 0, 1000, 0, 255);
        ailr = (byte)scale(getChannel(3), 0, 1000, 0, 255);
        thro = (byte)scale(getChannel(2), 0, 1000, 0, 255);
        packet.put((byte)rudd);
        packet.put((byte)elev);
        packet.put((byte)ailr);
        packet.put((byte)thro);
        packet.put((byte)offset);
        byte xor = 0;
        // Covers indexes 1 to 5, the four stick bytes and the offset; e.g. all sticks at 0x7F with
        // offset 0 XOR to 0x00.
        for (int i = 1; i < 6; i++) {
            xor = (byte) (xor ^ packet.get(i));
        }
        packet.put(xor);
        packet.put((byte)0x33);
        // flip sets the limit to 8, so exactly the written bytes are sent.
        packet.flip();
        sendPacket(packet.array(), packet.limit());
    }

    @Override
    public Command buildCommand(int stateFlags, int controlFlags, int changedMask) {
        return null;
    }

    /*
     * 프로토콜
     * 49 54        - stx
     * xx xx xx xx  - pktlen
     * 52 00 00 00  - cmdid
     * [cmddata]    - cmddata
     * [footer]     - footer
     * [params]     - cmdid 별 params
     */

    public void sendCommand(BleSerialPort device, int cmd, byte[] cmdData)
    {
        byte[] foot = null;
        int datalen = 0;
        if (cmdData != null) {
            datalen = cmdData.length;
        }
        // pktlen counts cmdid (4 bytes), cmdData, footer and params but not stx or the length
        // field; e.g. 3 data bytes give 7 plus the footer and params lengths.
        int pktlen = datalen + 4 + footer.length;
        // cmd must be one of these six ids: any other leaves foot null, and put(foot) then throws.
        switch (cmd) {
            case 0x52: foot = paramsFor82; break;
            case 0x56: foot = paramsFor86; break;
            case 0x58: foot = paramsFor88; break;
            case 0x5d: foot = paramsFor93; break;
            // 0x5e goes on the wire as 0x5d but carries the paramsFor94 block instead of
            // paramsFor93.
            case 0x5e: cmd = 0x5d; foot = paramsFor94; break;
            case 0x60: foot = paramsFor96; break;
        }
        if (foot != null) {
            pktlen += foot.length;
        }
        packetBuffer.clear();
        packetBuffer.putShort((short)0x5449);
        packetBuffer.putInt(pktlen);
        packetBuffer.putInt(cmd);
        if (cmdData != null) {
            packetBuffer.put(cmdData);
        }
        packetBuffer.put(footer);
        packetBuffer.put(foot);
        // With a null device the frame is built but not written; position() equals pktlen + 6 (stx
        // and length field).
        if (device != null) {
            device.write(packetBuffer.array(), 0, packetBuffer.position());
        }
    }

    @Override
    public void onReceive(byte[] data, int size)
    {
        AppLogger.logDebug("", state, size);
        // Each call steps state by one while below 24; this is how odd states waiting after a
        // main-connection command reach the next even step, e.g. 1 to 2 after the first 0x52.
        if (state < 24) state++;
    }

    @Override
    public boolean startRecording(String path)
    {
        // When the settings flag is off, nothing is opened and false is returned.
        if (getSettings().flagQ) {
            recordPath = path;
            recordPath = recordPath.replace("", "");
            // An already open stream is kept as is; a new file is opened with append false, so an
            // existing file is truncated.
            if (recordStream == null) {
                try {
                    recordStream = new FileOutputStream(recordPath, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // True when a stream is open, including one left from an earlier call; an open failure
            // gives false.
            return recordStream != null;
        }
        return false;
    }

    @Override
    public Command buildControl(int cycles, int options) {
        if (isStarted() == false || getConnection() == null) return null;

        // Stick packets go out only at 26, not while awaiting a pong at 27; they are sent directly
        // over UDP, so the returned Command is null.
        if (state == 26) {
            if (socket != null) {
                sendControlPacket();
            }
        }
        return null;
    }

    @Override
    public Command buildAction(int cycles, int actions)
    {
        if (isStarted() == false) return null;
        if ((state & 1) == 0 && state < 26) {
            AppLogger.logDebug("", state);
        }

        long atTime = System.currentTimeMillis();
        // A change since the last tick, made here, by onReceive or by a handler, restarts the
        // 3-second timer.
        if (state != lastState) {
            stateChangeTime = atTime;
        }

        // Any state below 26 held for more than 3000 ms restarts the sequence at 0; 26 and 27 run
        // their own 5000 ms timing instead.
        if (state < 26 && state == lastState && (atTime-stateChangeTime) > 3000) {
            AppLogger.logError("NO STATE CHANGE for 3 sec");
            state = 0;
            stateChangeTime = atTime;
        }

        // Odd states have no case; they wait for onReceive or a handler to move them on.
        switch(state) {
            case 0:
                sendCommand(getConnection(), 0x52, new byte[]{ });
                state++;
                break;

            case 2:
                // DummyHandler's connect event moves this step on to 4.
                dummyChannel.connect(String.format("", getSettings().password, getSettings().port));
                state++;
                break;

            case 4:
                sendCommand(dummyChannel, 0x52, new byte[]{ });
                state++;
                break;

            case 6:
                // 82 is decimal for 0x52, so this sends the same command and params as cases 0 and
                // 12.
                sendCommand(getConnection(), 82, new byte[]{ });
                state++;
                break;

            case 8:
                sendCommand(getConnection(), 0x56, new byte[]{ });
                state++;
                break;

            case 10:
                sendCommand(getConnection(), 0x60, new byte[]{ });
                state++;
                break;

            case 12:
                sendCommand(getConnection(), 0x52, new byte[]{ });
                state++;
                break;

            case 14:
                sendCommand(getConnection(), 0x5d, new byte[]{ });
                state++;
                break;

            case 16:
                videoChannel.connect(String.format("", getSettings().password, getSettings().port));
                state++;
                break;
			
            case 18:
                sendCommand(videoChannel, 0x58, new byte[]{ });
                // Set explicitly to 19, which VideoHandler checks for on its next data chunk.
                state = 19;
                break;

            case 20:
                sendCommand(getConnection(), 0x52, new byte[]{ });
                state++;
                break;

            case 22:
                sendCommand(getConnection(), 0x52, new byte[]{ });
                state++;
                break;

            case 24:
                // onReceive stops counting at 24, so only PingHandler's connect event moves 25 to
                // 26.
                pingChannel.connect(String.format("", getSettings().password, getSettings().port));
                state++;
                break;

            case 26: {
                long curTime = System.currentTimeMillis();

                // Pings go out at most every 5000 ms; 27 then waits for PingHandler to report a
                // reply.
                if ((curTime - lastPingTime) > 5000) {
                    AppLogger.logDebug("PING !!!");
                    sendCommand(pingChannel, 0x52, new byte[]{});
                    lastPingTime = curTime;
                    state++;
                }
                break;
            }
            case 27: {
                long curTime = System.currentTimeMillis();
                if ((curTime - lastPingTime) > 5000) {
                    AppLogger.logDebug("NO PONG !!!");
                    // lastPingTime is already over 5000 ms old, so state 26 sends the next ping on
                    // the following tick.
                    state = 26; // ping again
                }
                break;
            }
        }
        // Recorded after the switch so the next tick compares against the state this tick left.
        lastState = state;
        // A SignalCommand goes out only when cycles % 50 == 9, which implies cycles % 5 == 4, e.g.
        // at cycles 9, 59 and 109; the inner case 4 does nothing.
        switch (cycles % 5)
        {
            case 4:
                switch (cycles % 50)
                {
                    case 4:
                        break;
                    case 9:
                        if(wifiManager != null)
                        {
                            WifiInfo conni = wifiManager.getConnectionInfo();
                            short rssi = (short)conni.getRssi();
                            // With 4 levels, calculateSignalLevel yields 0 to 3 from the RSSI.
                            byte rssilvl = (byte)WifiManager.calculateSignalLevel(rssi, 4);

                            sendCommand(new Command.SignalCommand(rssi, rssilvl));
                        }
                        break;
                }
                break;
        }
        return null;
    }

    @Override
    public void stop() {
        closed = true;
        // These three go out on the main connection before super.stop(); 0x5e leaves as 0x5d with
        // the paramsFor94 block.
        sendCommand(getConnection(), 0x52, new byte[]{ });
        sendCommand(getConnection(), 0x56, new byte[]{ });
        sendCommand(getConnection(), 0x5e, new byte[]{ });
        super.stop();
        // Channels are nulled after disconnect, so a second stop() skips them.
        if (videoChannel != null) {
            videoChannel.disconnect();
            videoChannel = null;
        }
        if (pingChannel != null) {
            pingChannel.disconnect();
            pingChannel = null;
        }
        if (dummyChannel != null) {
            dummyChannel.disconnect();
            dummyChannel = null;
        }
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void onLinkState(int state)
    {
    }

    @Override
    public void connect()
    {
        super.connect();
    }

    @Override
    public boolean stopRecording()
    {
        // Returns true whenever the flag is set, even if nothing was recording.
        if (getSettings().flagQ)
        {
            if (recordStream != null) {
                try {
                    recordStream.close();
                    recordStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Message 4 with recordPath is posted even if close threw, in which case
                // recordStream stays set.
                getHandler().obtainMessage(4, recordPath).sendToTarget();
            }
            return true;
        }
        return false;
    }

    @Override
    public int getBatteryLevel() {
        // A fixed value; nothing is read from the drone.
        return 12;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
