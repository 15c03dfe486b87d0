/*
 * Runs a UDP command link and a video receiver for a drone. connect opens the WifiUdpConnection
 * and creates the video thread. The caller then ticks buildAction, which runs a one-time handshake
 * in state 0 and periodic keep-alives in state 1. Once state is 1, buildControl sends an 11-byte
 * stick packet on every even cycle. Replies come back through MessageHandler, which marks the link
 * connected and starts the video thread when a payload matches a stored acknowledgement. The video
 * thread splits UDP datagrams on port 8888 into NAL units, optionally appends them to the
 * recording file, and dispatches them.
 */
package com.cyvefen.drone;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.utils.AppLogger;
import com.cyvefen.utils.NalUnitParser;
import com.cyvefen.wifi.BleSerialPort;
import com.cyvefen.wifi.WifiLink;
import com.cyvefen.wifi.WifiUdpConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TelloController extends DroneLink {
    private long lastCommandTime = 0L;
    /**
     * 0 until the handshake in buildAction has been sent, then 1 for good; buildControl only sends
     * stick packets in state 1.
     */
    private int  state = 0;

    private WifiManager wifiManager = null;

    /**
     * A reusable little-endian 256-byte buffer for sendPacket; a cmd longer than 256 bytes makes
     * put throw BufferOverflowException.
     */
    private ByteBuffer                  outBuffer   = null;

    /**
     * Set by stop; once true, MessageHandler ignores every incoming message.
     */
    private boolean     stopped;

    /**
     * The flight-state byte written into byte 9 of each stick packet. Bits 0x01 and 0x02 follow
     * channel 5, 0x10 follows channel 6 and 0x04 follows channel 10. 0x40 marks take-off, 0x80
     * marks landing, and 0xA0 together marks a latched stop.
     */
    private byte        flags;

    private WifiUdpConnection sender = null;
    private String              connectionName = null;
    private VideoStreamThread   videoThread = null;
    private FileOutputStream    recordStream = null;
    private String              recordPath = null;
    /**
     * The cycle at which a stop or landing began; 0 means nothing is pending completion.
     */
    private int stopTime = 0;
    /**
     * Written into byte 6 of each stick packet; it starts at 0x10, bit 0x40 follows channel 11,
     * and bit 0x80 remembers the last channel 4 state so BoolCommand fires only on a change.
     */
    private byte controlFlags = 0x10;
    private boolean connected = false;
    private byte[] heartbeat = null;

    public TelloController(WiFiConApp app, Handler handler) {
        super(app, handler, new WifiLink(app, null));

        stopped = false;
        flags = 0;

        wifiManager = (WifiManager) app.getSystemService(app.WIFI_SERVICE);
        outBuffer   = ByteBuffer.allocate(256);
        outBuffer.order(ByteOrder.LITTLE_ENDIAN);

        stopped = false;
        connectionName = String.format("", app.getConfig().macAddress);
        sender = new WifiUdpConnection(app, new MessageHandler(this));
    }

    @Override
    public void stop() {
        // Set first so that handler messages arriving during teardown are dropped.
        stopped = true;
        super.stop();

        if(sender != null) sender.disconnect();
        if(videoThread != null) videoThread.stopStream();
    }

    @Override
    public void onLinkState(int state) {
    }

    /**
     * Linear mapping with truncating integer division, for example 500 mapped from 0..1000 to
     * 0..255 gives 127500 / 1000 = 127; max must differ from min.
     */
    private long scale(long value, long min, long max, long nmin, long nmax)
    {
        return ((value - min) * (nmax-nmin) / (max-min) + nmin);
    }

    @Override
    public void connect() {
        super.connect();
        sender.connect((Object) connectionName);

        // The thread is created once and binds port 8888 now, but it only starts when
        // MessageHandler sees the video acknowledgement.
        if(videoThread==null) videoThread = new VideoStreamThread();
    }

    @Override
    public boolean startRecording(String path) {
        // Recording works only when the flagQ setting is on; otherwise the method returns false
        // without touching any stream.
        if( getSettings().flagQ) {
            recordPath = path;
            recordPath = recordPath.replace("", "");
            // An already open stream is kept as it is, so a second call does not reopen or
            // truncate the file; the result is false only if the file could not be opened.
            if (recordStream == null) {
                try {
                    recordStream = new FileOutputStream(recordPath, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            return false;
        }
        return recordStream != null;
    }

    private boolean hasFlag(byte value, byte mask) {
        // True only when every bit in mask is set in value.
        return (value & mask) == mask;
    }

    /**
     * Builds and sends an 11-byte packet: 0xFF, 0x04, four stick bytes, controlFlags, two 0x10
     * bytes, flags, and a checksum. It returns at most one Command; a BytePairCommand from a stop
     * overrides a BoolCommand from the same call.
     */
    private Command buildStickCommand(int cycles) {
        Command signalCmd = null;

        ByteBuffer   sndBuffer = ByteBuffer.allocate(11);
        sndBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) sndBuffer).clear();

        sndBuffer.put( (byte) 0xFF); // command start
        sndBuffer.put( (byte) 0x04); // command type

        // Channels are expected in 0..1000; channel 3 maps to 0..255 and channels 2 and 0 to
        // 0..127, and & 0x00FF keeps only the low byte.
        sndBuffer.put ( (byte) (scale(getChannel(3), 0, 1000, 0, 255) & 0x00FF) ); // stick 3
        sndBuffer.put ( (byte) (scale(getChannel(2), 0, 1000, 0, 127) & 0x00FF) ); // stick 2
        // Channel 1 is inverted: 0 gives 255 and 1000 gives 255 - 126 = 129.
        sndBuffer.put ( (byte) ((255 - scale(getChannel(1), 0, 1000, 0, 126)) & 0x00FF) ); // stick 1, inverted
        sndBuffer.put ( (byte) (scale(getChannel(0), 0, 1000, 0, 127) & 0x00FF) ); // stick 0

        controlFlags = (getChannel(11) >= 500) ?  (byte) (controlFlags | (byte) 0x40 ) : (byte) (controlFlags & (byte) ~0x40);

        // Bit 0x80 holds the previous channel 4 state, so a BoolCommand is produced once per
        // crossing of 500 and not on every packet.
        if( getChannel(4) >= 500) {
            if (!hasFlag(controlFlags, (byte) 0x80)) {
                controlFlags |= (byte) 0x80;
                signalCmd = new Command.BoolCommand(true);
            }
        }
        else {
            if( hasFlag(controlFlags, (byte) 0x80)) {
                controlFlags &= (byte) ~0x80;
                signalCmd = new Command.BoolCommand(false);
            }
        }
        sndBuffer.put ( controlFlags ); // flags

        sndBuffer.put ( (byte) 0x10 );
        sndBuffer.put ( (byte) 0x10 );

        // Exactly one of 0x01 and 0x02 is ever set: 0x02 when channel 5 is at or above 500,
        // otherwise 0x01.
        flags = (getChannel(5) >= 500) ? (byte) ((flags & ~(byte) 0x01) | (byte) 0x02) : (byte) ((flags | (byte) 0x01) & ~(byte) 0x02);
        flags = (getChannel(6) >= 500) ? (byte) (flags |  (byte) 0x10) : (byte) (flags  & ~(byte) 0x10);
        flags = (getChannel(10) >= 500) ? (byte) (flags | (byte) 0x04) : (byte) (flags & ~(byte) 0x04);

        // A stop latches once when channel 7 goes high: it sets 0x20 and 0x80 and records the
        // cycle. Because 0x80 is set too, the completion check below later clears the stop.
        if( ((flags & (byte)0xA0) != (byte)0xA0) && getChannel(7) >= 500) {
            flags |= (byte) 0xA0;
            stopTime = cycles;
            AppLogger.logInfo("STOP : %2x", flags);

            if ( getChannel(8) >= 500) {
                signalCmd = new Command.BytePairCommand((byte) 0x08, (byte) 0x00);
            }
        }
        // Take-off and landing are evaluated only while no stop is latched. Channel 8 going high
        // sets 0x40 if neither 0x40 nor 0x80 is set; channel 8 dropping while 0x40 is set swaps it
        // for 0x80 and starts the landing timer.
        if( (flags & (byte)0xA0) != (byte)0xA0) {
            if ((flags & (byte) 0x40) != (byte) 0x40 && (flags & (byte) 0x80) != (byte) 0x80) {
                if (getChannel(8) >= 500) {
                    flags |= (byte) 0x40;
                    AppLogger.logInfo("TAKE OFF : %2x", flags);
                }
            }
            if( (flags & (byte)0x40) == (byte)0x40 && (flags & (byte)0x80) != (byte)0x80) {
                if (getChannel(8) < 500) {
                    flags &= ~(byte)0x40;
                    flags |= (byte)0x80;
                    stopTime = cycles;
                    AppLogger.logInfo("LANDING : %2x", flags);
                }
            }
        }

        // More than 100 cycles after stopTime, the 0x1F mask clears bits 0x20, 0x40 and 0x80,
        // ending the stop or landing. Since packets go out only on even cycles, a stopTime of 200
        // completes at cycle 302.
        if( (flags & (byte)0x80) == (byte)0x80 && stopTime > 0 && cycles - stopTime > 100) {
            flags &= (byte)0x1F;
            stopTime = 0;
            AppLogger.logInfo("COMPLETE : %2x", flags);
        }
        sndBuffer.put(flags);

        // The checksum is byte 0 minus bytes 1 through 9, wrapping in byte arithmetic, and is
        // stored as byte 10.
        byte checksum = sndBuffer.get(0);
        for ( int i = 1; i < 10; ++i) {
            checksum -= sndBuffer.get(i);
        }
        sndBuffer.put(checksum);

        ((Buffer) sndBuffer).flip();
        // The whole 11-byte backing array is sent; array() ignores the buffer's position and
        // limit.
        sender.sendData(sndBuffer.array());

        return signalCmd;
   }

    /**
     * This link builds nothing from state or control masks and always returns null.
     */
    @Override
    public Command buildCommand(int stateFlags, int controlFlags, int changedMask) {
        return null;
    }

    @Override
    public Command buildControl(int cycles, int options) {
        if( !isStarted() ) return null;

        // Sticks are sent only after the handshake and only on even cycles, which halves the send
        // rate.
        if(state == 1 && cycles % 2 == 0) {
            return buildStickCommand(cycles);
        }
        return null;
    }

    @Override
    public Command buildAction(int cycles, int actions) {
        if( !isStarted() ) return null;

        Command retCmd = null;
        switch( state)
        {
            // Sends the handshake datagrams, the heartbeat and a 12-byte packet on the serial
            // connection once, then moves to state 1.
            case 0:
            {
                AppLogger.logInfo("State Start !!!");
                sender.sendData(new byte[] { 0x0f } );
                sender.sendData(new byte[] {} );
                sender.sendData(new byte[] {} );
                sender.sendData(new byte[] {} );

                int ip = wifiManager.getDhcpInfo().ipAddress;
                if (heartbeat == null) {
                    heartbeat = new byte[] {};
                }
                sender.sendData(heartbeat);

                sendPacket(getConnection(), new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x25, 0x25 });

                ++state;
                break;
            }
            case 1:
            {
                // Retries these datagrams every 11 cycles until MessageHandler sets connected.
                if(!connected && cycles % 11 == 0) {
                    sender.sendData(new byte[] {} );
                    sender.sendData(new byte[] {} );
                    sender.sendData(new byte[] {} );

                }

                // Every 50 cycles the heartbeat and the 12-byte packet are resent, and a
                // SignalCommand reports the current WiFi strength.
                if( cycles % 50 == 0) {
                    sender.sendData(heartbeat);

                    if (wifiManager != null) {
                        int rssi = wifiManager.getConnectionInfo().getRssi();
                        retCmd = new Command.SignalCommand( (short) rssi, (byte) WifiManager.calculateSignalLevel(rssi, 4));
                    }
                    sendPacket(getConnection(), new byte[] {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x25, 0x25 } );
                }
                break;
            }
        }

        return retCmd;
    }

    /**
     * Copies cmd into outBuffer and writes cmd.length bytes from its backing array; cmd must not
     * be null when link is non-null, because its length is read for the write.
     */
    public void sendPacket(final BleSerialPort link, final byte[] cmd) {
        ((Buffer) outBuffer).clear();
        if (cmd != null) outBuffer.put(cmd);
        if (link != null) link.write(outBuffer.array(), 0, cmd.length);
    }

    @Override
    public void onReceive(final byte[] packet, int size) {
        AppLogger.logDebug("TCP RX : %s", BleSerialPort.toHexString(packet, size));
    }

    @Override
    public boolean stopRecording() {
        // Returns false only when flagQ is off; with flagQ on it returns true even when no stream
        // was open.
        if(getSettings().flagQ ) {
            if (recordStream != null) {
                try {
                    recordStream.close();
                    recordStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The message with what 4 and the path is sent even if close threw, because it
                // sits outside the try.
                getHandler().obtainMessage(4, recordPath).sendToTarget();
            }
        }
        else {
            return false;
        }
        return true;
    }

    @Override
    public int getBatteryLevel() {
        return 12;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Holds the controller weakly so pending messages do not keep it alive; messages are dropped
     * once it is collected or stopped.
     */
    static class MessageHandler extends Handler {
        private final WeakReference<TelloController> controller;
        private final byte[]                         connectAck = new byte[] {};
        private final byte[]                         videoStartAck = new byte[] {};

        MessageHandler(TelloController controller) {
            this.controller = new WeakReference<TelloController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            TelloController controller = this.controller.get();

            if (controller == null) {
                return;
            }

            if (controller.stopped) {
                return;
            }
            switch (msg.what) {
                case 2: {
                    // The payload is compared byte for byte with each stored acknowledgement; a
                    // match either marks the link connected or starts the video thread.
                    byte[] data = (byte[]) msg.obj;
                    if( Arrays.equals(data , connectAck)) {
                        controller.connected = true;
                    }
                    if( Arrays.equals(data , videoStartAck)) {
                        // The isAlive check keeps a running thread from being started a second
                        // time.
                        if( controller.videoThread!=null && controller.videoThread.isAlive()==false ) controller.videoThread.start();
                    }
                    break;
                }

                case 1: {
                    // link state changed to connected
                    if( msg.arg1 == 3) {
                        AppLogger.logDebug("UDP CMD CONNECTED !!! : %d", controller.state);
                        controller.lastCommandTime = 0;
                    }
                    break;
                }
            }
        }
    }

    /**
     * If binding port 8888 fails, socket stays null and run returns at once.
     */
    private class VideoStreamThread extends Thread {
        private DatagramSocket      socket = null;
        private NalUnitParser  assembler = new NalUnitParser();
        private int    packetCount = 0;

        public VideoStreamThread() {
            try {
                socket = new DatagramSocket(8888);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        /**
         * Closing the socket is what breaks a blocked receive with an exception and ends the loop;
         * interrupt alone does not wake a blocked DatagramSocket.receive.
         */
        public void stopStream() {
            if (socket != null) {
                socket.close();
            }
            interrupt();
        }

        @Override
        public void run() {
            // Datagrams longer than 32768 bytes are truncated to the buffer size by
            // DatagramPacket.
            byte[]              rcvBuffer = new byte[32768];
            DatagramPacket      packet = new DatagramPacket(rcvBuffer, rcvBuffer.length);

            if (socket == null) return;

            AppLogger.logInfo("VideoStreamThread started");
            try {
                // A timeout of 0 makes receive block with no limit.
                socket.setSoTimeout(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            while (!Thread.currentThread().isInterrupted()) {
                int dataSize = 0;
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }

                dataSize = packet.getLength();
                if (dataSize<=0) continue;

                // packetCount only goes from 0 to 1, so this VideoCommand is sent once per thread.
                if(packetCount==0) {
                    sendCommand(new Command.VideoCommand( (byte) 4, 65536, (byte)30, null ));
                    packetCount++;
                }

                ByteBuffer buf = ByteBuffer.wrap(packet.getData(), 0, dataSize);
                // The loop ends only once extractNalUnit has consumed all remaining bytes; a null
                // result means no complete unit was returned on that pass.
                while (buf.hasRemaining()) {
                    byte[] nalUnit = assembler.extractNalUnit(buf);
                    if (nalUnit != null) {
                        // recordStream is set and cleared by startRecording and stopRecording on
                        // another thread. A write error is printed, and the frame is still
                        // dispatched.
                        if (recordStream != null) {
                            try {
                                recordStream.write(nalUnit, 0, nalUnit.length);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        dispatchFrame( ByteBuffer.wrap(nalUnit) );
                    }
                }
            }
            // The socket is closed again here so that it is released even when the loop ended by
            // interruption rather than by a receive error.
            if(socket!=null) {
                socket.close();
                socket = null;
            }
            AppLogger.logDebug("VideoStreamThread - finished !!!");
        }
    }
}
