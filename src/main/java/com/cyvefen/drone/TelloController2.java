/*
 * Drives a drone over a UDP link. Each outgoing message is framed by PacketCodec into one shared
 * little-endian send buffer and written to the connection. onReceive decodes each reply, updates
 * DroneState, answers the drone's handshakes and passes results to the app as Command objects. An
 * ack to the connection request starts VideoStreamThread, which rebuilds numbered video slices
 * into frames, splits them into NAL units, optionally records them and dispatches them.
 * buildAction runs once per cycle: it sends stick data and repeats the connection request until
 * acked. flagBits carries the speed, flip and connected state that these paths share.
 */
package com.cyvefen.drone;

import android.os.Handler;

import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.drone.protocol.DroneState;
import com.cyvefen.m.data.FileReceiver;
import com.cyvefen.drone.protocol.PacketCodec;
import com.cyvefen.utils.AppLogger;
import com.cyvefen.utils.BitUtils;
import com.cyvefen.utils.NalUnitParser;
import com.cyvefen.wifi.BleSerialPort;
import com.cyvefen.wifi.WifiUdpConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TelloController2 extends DroneLink {
    /**
     * Bits 6 through 11 of the control flags, the mode bits buildCommand reacts to. Clearing the
     * active bit from this mask and inverting the result leaves that bit set, plus every bit
     * outside 6–11.
     */
    private static final int    FLAG_MASK = BitUtils.bitMask(6) | BitUtils.bitMask(7) | BitUtils.bitMask(8) | BitUtils.bitMask(9) | BitUtils.bitMask(10) | BitUtils.bitMask(11);
    /**
     * Read in buildAction at index flip-1 to choose the byte sent with message 0x5c.
     */
    private static final byte[] FLIP_CODES = new byte[] { };

    /**
     * The port is sent inside the connection request and is also the local UDP port that
     * VideoStreamThread binds. As a little-endian short, 6039 (0x1797) goes out as the bytes 0x97
     * 0x17.
     */
    private final short  videoPort = 6039;
    /**
     * Reused by every send. This is why sendCommandWithPayload is synchronized: the receive
     * thread, the video thread and the handler all send.
     */
    private ByteBuffer   sendBuffer = null;

    private VideoStreamThread videoThread = null;
    private FileOutputStream  videoOutput = null;
    private FileOutputStream  flightLogStream = null;
    private String            flightLogPath = null;
    private String            videoPath = null;

    /**
     * Advanced for most outgoing messages. Stick data (0x50) and 0x25 go out with sequence 0 and
     * leave the counter unchanged. The short wraps on overflow.
     */
    private short             sequence = 0;
    private PacketCodec       packetCodec = new PacketCodec();
    private FileReceiver      fileReceiver;

    /**
     * Bit 0x01 is fast speed mode and bit 0x02 marks a flip that has not yet been confirmed. Bit
     * 0x04 follows control bit 4. Bit 0x1000 is set once the connection ack has arrived, which
     * stops buildAction from resending the request.
     */
    private int               flagBits = 0x00000000;
    /**
     * Guards the flip bit, which buildAction, the delayed flip timeout and the 0x5c reply all
     * touch.
     */
    private Object            lock = new Object();
    /**
     * Counts flight-status reports. requestSettings runs once, on the fourth report, when the
     * value before the increment is 3.
     */
    private int               ackCount = 0;
    private DroneState        state = new DroneState();
    private Handler           handler = new Handler();
    /**
     * Stays -1 until a mode is chosen; getCaptureMode falls back to the settings while it is -1.
     */
    private int captureMode = -1;
    /**
     * Deadline three seconds after takeOff. While it is non-zero, the fast-mode bit in stick data
     * is forced to 0.
     */
    private long takeOffTime = 0;

    /**
     * Latest log header, written at the start of each new flight log file.
     */
    private byte[] logHeader = null;

    /**
     * The handler argument goes to DroneLink. The private handler field is a separate Handler
     * bound to the constructing thread's looper, and it runs the flip timeout.
     */
    public TelloController2(WiFiConApp app, Handler handler) {
        super(app, handler, new WifiUdpConnection(app, null));

        // 256 bytes holds both the raw connection request and every codec-encoded packet built
        // here.
        sendBuffer = ByteBuffer.allocate(256);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Linear integer rescale with truncating division. Example: stick value 500 in 0..1000 becomes
     * 500*1300/1000+384 = 1034; 0 maps to 384 and 1000 to 1684. oldMax must differ from oldMin.
     */
    private long scale(long value, long oldMin, long oldMax, long newMin, long newMax) {
        return (value - oldMin) * (newMax - newMin) / (oldMax - oldMin) + newMin;
    }

    /**
     * Example: type 1 with enable gives (1<<5)|8 = 0x28; type 3 disabled gives 0x60.
     */
    private void sendSmartVideoCommand(byte type, boolean enable) {
        // laid out as the drone's 0x81 report: mode in bits 5-7, start in bits 3-4
        sendCommandWithPayload((short) 0x80, new byte[] { (byte) ((type << 5) | (enable ? 1 << 3 : 0)) });
    }

    /**
     * A header chunk is cached in logHeader and persisted to log_header.dat, so data that arrives
     * later, even in a later session, can be preceded by a header. A data chunk with no cached
     * header reloads it from that file. When pid logging is enabled, the flight log is opened
     * lazily, receives the header first and then each data chunk.
     */
    private void saveLogChunk(boolean isHeader, ByteBuffer buffer){
        String headerFileName = getApp().getFilesDir() + "/log_header.dat";
        // Counts only the bytes from the current position, so prefix fields the caller has already
        // read are not saved.
        int  length = buffer.limit() - buffer.position();
    
        if(isHeader){
            logHeader = new byte[length];
            // Callers pass views made with ByteBuffer.wrap(data, 9, n). For those, array() is the
            // whole packet and position() is an absolute index into it.
            System.arraycopy(buffer.array(), buffer.position(), logHeader, 0, length);
            try {
                // Opened without append, so only the most recent header is kept on disk.
                FileOutputStream stream = new FileOutputStream(headerFileName, false);
                stream.write(logHeader);
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if(logHeader == null) {
            File fp = new File(headerFileName);
            if (fp.exists()) {
                // Sized to the whole file and filled with a single read call.
                logHeader = new byte[(int) fp.length()];

                FileInputStream input = null;
                try {
                    input = new FileInputStream(fp);
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    input.read(logHeader);
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Flight logs are written only while the pid settings have logging enabled.
        if(getSettings().pid.enabled) {
            if (flightLogStream == null) {
                try {
                    // One file per stream lifetime, named with a timestamp; stop closes it and
                    // sets the field back to null.
                    flightLogPath = getApp().getLogDir() + "/flight_log_" + AppLogger.fileNameTimestamp() + "";
                    flightLogStream = new FileOutputStream(flightLogPath, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The header goes in first so that every flight log starts with header bytes. A
                // header that arrives after the file is open is not written into it.
                if(logHeader != null) {
                    try {
                        flightLogStream.write(logHeader);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if(flightLogStream != null) {
                // Header chunks reach the file only as the prefix written at open time.
                if (!isHeader) {
                    try {
                        flightLogStream.write(buffer.array(), buffer.position(), length);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Queries several values from the drone and pushes the current settings. It runs once, from
     * the flight-status handler. Byte literals widen to the short message id.
     */
    private void requestSettings() {
        sendCommand((byte) 0x25);

        sendCommand((byte) 0x45);
        sendCommand((byte) 0x28);

        sendCommand((short) 0x1056);
        sendCommand((short) 0x1057);
        sendCommand((short) 0x1059);
        sendCommand((byte) 0x15);

        // Sends the invert flag as 1 or 0, then pid.i minus 9; onExtra message 1 applies the same
        // offset before sending it. Finally the capture mode is derived from the reversed setting.
        sendCommandWithPayload((byte) 0x37, new byte[] {(byte) (getSettings().pid.invert?1:0)});
        sendCommandWithPayload((byte) 0x34, new byte[] { (byte) (getSettings().pid.i - 9)});

        onCaptureModeChanged(getSettings().pid.reversed?CaptureMode.VIDEO:CaptureMode.PHOTO);
    }

    /**
     * Copies control bits 4 and 5 into flagBits and sends a drone command for each of bits 6–10
     * that changed. If any of those bits changed, it returns ByteIntCommand(2, ~retMask). Example:
     * bit 7 turning on gives ~retMask = bit 7 plus all bits outside 6–11; any mode bit turning off
     * gives ~0 = -1. When several bits change in one call, the last one handled decides retMask.
     */
    @Override
    public Command buildCommand(int stateFlags, int controlFlags, int changedMask) {
        if(BitUtils.testBit(changedMask, 4)){
            flagBits = BitUtils.testBit(controlFlags, 4)?BitUtils.bitOr(flagBits, 0x04):BitUtils.bitAndNot(flagBits, 0x04);
        }
        if(BitUtils.testBit(changedMask, 5)){
            flagBits = BitUtils.testBit(controlFlags, 5)?BitUtils.bitOr(flagBits, 0x01):BitUtils.bitAndNot(flagBits, 0x01);
        }

        // -1 is the sentinel for no mode bit changed; the >= 0 check below then returns null.
        int retMask = -1;
        if (BitUtils.testBit(changedMask, 6)) {
            if (BitUtils.testBit(controlFlags, 6)) {
                // Bit 6 sends 0x1053 with 0x30 when set and 0x31 when cleared.
                sendCommandWithPayload((short) 0x1053, new byte[]{0x30});
                retMask = BitUtils.bitAndNot(FLAG_MASK, BitUtils.bitMask(6));
            } else {
                sendCommandWithPayload((short) 0x1053, new byte[]{0x31});
                retMask = 0;
            }
        }
        if (BitUtils.testBit(changedMask, 7)) {
            if (BitUtils.testBit(controlFlags, 7)) {
                sendSmartVideoCommand((byte) 1, true);
                retMask = BitUtils.bitAndNot(FLAG_MASK, BitUtils.bitMask(7));
            } else {
                sendSmartVideoCommand((byte) 1, false);
                retMask = 0;
            }
        }

        if (BitUtils.testBit(changedMask, 8)) {
            if (BitUtils.testBit(controlFlags, 8)) {
                // Sent with no payload. The drone's 0x5d reply is handled in onReceive, and
                // clearing bit 8 sends nothing.
                sendCommandWithPayload((byte) 0x5d, null);
                retMask = BitUtils.bitAndNot(FLAG_MASK, BitUtils.bitMask(8));
            } else {
                retMask = 0;
            }
        }
        if (BitUtils.testBit(changedMask, 9)) {
            if (BitUtils.testBit(controlFlags, 9)) {
                sendSmartVideoCommand((byte) 3, true);
                retMask = BitUtils.bitAndNot(FLAG_MASK, BitUtils.bitMask(9));
            } else {
                sendSmartVideoCommand((byte) 3, false);
                retMask = 0;
            }
        }
        if (BitUtils.testBit(changedMask, 10)) {
            if (BitUtils.testBit(controlFlags, 10)) {
                sendSmartVideoCommand((byte) 2, true);
                retMask = BitUtils.bitAndNot(FLAG_MASK, BitUtils.bitMask(10));
            } else {
                sendSmartVideoCommand((byte) 2, false);
                retMask = 0;
            }
        }

        if(retMask >= 0) {
            return new Command.ByteIntCommand((byte) 2, ~retMask);
        }
        return null;
    }

    /**
     * extra must be an Integer; the cast throws otherwise. Message 1 sends 0x34 with the value
     * minus 9, and message 2 sends 0x20 with the low byte of the value.
     */
    @Override
    public void onExtra(int msgId, Object extra) {

        switch (msgId){
            case 1:
                sendCommandWithPayload((short) 0x34, new byte[] { (byte) ((int) extra - 9)});
                break;
            case 2:
                sendCommandWithPayload((short) 0x20, new byte[] { (byte) ((int) extra)});
                break;
        }
    }

    @Override
    public void onCaptureModeChanged(CaptureMode mode) {
        // Shares this monitor with getCaptureMode. Photo is stored as 0 and every other mode as 1.
        synchronized (this) {
            captureMode = mode == CaptureMode.PHOTO ? 0 : 1;
            sendCommandWithPayload((byte) 0x31, new byte[]{(byte) captureMode});
        }
    }

    @Override
    public void onSpeedModeChanged(SpeedMode speedMode) {
        // Changes only bit 0x01 and leaves the flip and connection bits as they are.
        flagBits = speedMode== SpeedMode.FAST?BitUtils.bitOr(flagBits, 0x00000001):BitUtils.bitAndNot(flagBits, 0x00000001)
        ;
    }

    public void sendCommand(short code){
        sendCommandWithPayload(code, null);
    }

    /**
     * Three ids build their own payload: 0x01 (raw connection request), 0x50 (sticks plus time of
     * day) and 0x46 (full date). Other ids use the caller's payload. If building or encoding
     * throws, the error is logged and nothing is written.
     */
    public synchronized void sendCommandWithPayload(short msgId, byte[] payload) {
        int length = 0;
        try {
            sendBuffer.clear();

            ByteBuffer   payloadBuffer = null;

            byte         type = 0;
            short        seq = 0;
            // The connection request is not codec-framed: 9 ASCII bytes plus the 2-byte port make
            // 11 bytes. The non-zero length then skips the encode step below.
            if (msgId == 0x01/* connection request */) {
                sendBuffer.put("conn_req:".getBytes());
                sendBuffer.putShort(videoPort);

                length = sendBuffer.position();
                // The sequence counter still advances even though this packet carries no sequence
                // field.
                seq = sequence++;
            }
            else if (msgId == 0x50/* stick data */) {
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(new Date());

                byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                byte min = (byte) calendar.get(Calendar.MINUTE);
                byte sec = (byte) calendar.get(Calendar.SECOND);
                short msec = (short) calendar.get(Calendar.MILLISECOND);

                ByteBuffer dataBuffer = ByteBuffer.allocate(8);
                dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // On the first packet after the deadline passes, takeOffTime is reset but fastMode
                // stays 0. Later packets take the fast bit from flagBits.
                long fastMode = 0L;
                if(takeOffTime != 0){
                    if(System.currentTimeMillis() >= takeOffTime)
                        takeOffTime = 0;
                }
                else fastMode |= BitUtils.containsAll(flagBits, 0x01)?1:0;

                // four 11-bit channel values packed together with the fast-mode bit
                long channels = ((scale(getChannel(2), 0, 1000, 384, 1684) | (fastMode << (11)))  << 11) | scale(getChannel(3), 0, 1000, 384, 1684);
                // After all shifts the bit layout is: channel 0 in bits 0–10, channel 1 in 11–21,
                // channel 3 in 22–32, channel 2 in 33–43, fast bit in 44. Each scaled value,
                // 384..1684, fits in 11 bits.
                channels = (channels << 11) | scale(getChannel(1), 0, 1000, 384, 1684);
                channels = (channels << 11) | scale(getChannel(0), 0, 1000, 384, 1684);

                dataBuffer.putLong(channels);
                dataBuffer.flip();

                ByteBuffer buffer = ByteBuffer.allocate(11);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Only the low 6 bytes of the little-endian long are kept, which covers bits 0–47.
                buffer.put(dataBuffer.array(), 0, 6);

                // 6 channel bytes, then hour, minute, second and a 2-byte millisecond field: 11
                // bytes, filling the buffer exactly.
                buffer.put(hour);
                buffer.put(min);
                buffer.put(sec);
                buffer.putShort(msec);

                payloadBuffer = buffer;
                seq = 0;
            }
            else if (msgId == 0x46/* time */) {
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(new Date());

                short year = (short) calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so 1 is added to get 1–12.
                short mon  = (short) (calendar.get(Calendar.MONTH) + 1);
                short day  = (short) calendar.get(Calendar.DAY_OF_MONTH);
                short hour = (short) calendar.get(Calendar.HOUR_OF_DAY);
                short min  = (short) calendar.get(Calendar.MINUTE);
                short sec  = (short) calendar.get(Calendar.SECOND);
                short msec = (short) calendar.get(Calendar.MILLISECOND);

                // One leading zero byte plus seven 2-byte fields make 15 bytes.
                ByteBuffer buffer = ByteBuffer.allocate(15);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.put((byte) 0);
                buffer.putShort(year);
                buffer.putShort(mon);
                buffer.putShort(day);
                buffer.putShort(hour);
                buffer.putShort(min);
                buffer.putShort(sec);
                buffer.putShort(msec);

                payloadBuffer = buffer;
                seq = sequence++;
            }
            else if (msgId == 0x25) {
                seq = 0;
            }
            else {
                seq = sequence++;
            }

            // A length of zero means no raw packet was built, so the codec frames the message. An
            // unknown type is logged but the packet is still encoded and sent.
            if (length == 0) {
                type = packetCodec.typeOf(msgId);
                if(type == 0)
                    AppLogger.logError("ERROR SEND : %02x %d (0x%04x)", type, msgId, msgId);
                // A generated payload replaces the caller's argument; callers pass null for these
                // ids.
                final byte[] payloadBytes = payloadBuffer != null ? payloadBuffer.array() : payload;
                length = packetCodec.encode(sendBuffer, type, msgId, seq, payloadBytes);
            }
        }
        catch (Exception ex) {
            AppLogger.logError(ex.toString());
            length = 0;
        }

        // Nothing is written when encoding failed or when there is no connection.
        if(length > 0 && getConnection() != null)
            getConnection().write(sendBuffer.array(), 0, length);
    }

    @Override
    public void onReceive(byte[] data, int dataSize) {
        int     messageId = 0;

        int     packetType = 0;
        short   commandId = 0;
        ByteBuffer payloadBuffer = null;

        try {
            messageId = packetCodec.decode(data);
        }
        catch (Exception ex) {
            AppLogger.logError(ex.toString());
            return;
        }

        // Example: 0x00880062 decodes to packet type 0x88 and command 0x62, the combination the
        // file-transfer start case accepts.
        packetType = messageId >> 16;
        commandId = (short) (messageId & 0xffff);
        if (commandId == 0x0000) {
            return;
        }

        // A payload exists only with more than 11 bytes. Example: dataSize 14 gives a 3-byte view
        // at offset 9. Otherwise payloadBuffer stays null and most cases do nothing.
        if (dataSize > 11) {
            payloadBuffer = ByteBuffer.wrap(data, 9, dataSize - 11);
            payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        try {
            byte[]  helperBytes = null;
            Command ret = null;

            switch (commandId) {
                case 0x02/* ack */: {
                    AppLogger.logInfo("CONN_ACK:video port:%d req=%d", packetType & 0xffff, videoPort);
                    if (videoThread != null) {
                        videoThread.stopThread();
                    }

                    // Any previous video thread is stopped first, so only one socket is bound to
                    // videoPort.
                    videoThread = new VideoStreamThread(videoPort);
                    if (videoThread != null)
                        videoThread.start();

                    // Marks the link as acknowledged, which stops buildAction from repeating the
                    // 0x01 request.
                    flagBits = BitUtils.bitOr(flagBits, 0x01000);
                    ret = new Command.BoolCommand(true);
                    break;
                }

                case 0x0015/* region */: {
                    // The text is taken from byte 10 up to two bytes before the end.
                    if (dataSize >= 15)
                        AppLogger.logDebug("Region : " + new String(data, 10, dataSize - 12));
                }
                break;
                case 0x0045/* version */: {
                    if (dataSize >= 4+38)
                        AppLogger.logDebug("Version : " + new String(data, 10, dataSize - 12));
                }
                break;
                case 0x001a/* link quality */: {
                    if (payloadBuffer != null) {
                        // Mapped to four levels: 75 and above gives 3, 50–74 gives 2, 25–49 gives
                        // 1, anything lower gives 0.
                        state.rssi = payloadBuffer.get();
                        byte lq = 3;
                        if(state.rssi < 75){
                            if(state.rssi >= 50) lq = 2;
                            else if(state.rssi >= 25) lq = 1;
                            else lq = 0;
                        }
                        ret = new Command.SignalCommand((short) 0, lq);
                    }
                }
                break;
                case 0x0020:
                case 0x0037: {
                    if (payloadBuffer != null) {
                        byte value = payloadBuffer.get();
                        AppLogger.logDebug("CMD:%d = RESP:%d", commandId, value);
                    }
                }
                break;
                case 0x0028/* speed mode */: {
                    if (payloadBuffer != null) {
                        short speedMode = payloadBuffer.getShort();
                        AppLogger.logDebug("CMD:%d = RESP:%d", commandId, speedMode);
                        // When the reported value differs from pid.d, the setting is pushed with
                        // 0x20.
                        if(speedMode != getSettings().pid.d)
                            sendCommandWithPayload((byte) 0x20, new byte[]{(byte)getSettings().pid.d});
                    }
                }
                break;
                case 0x0034: {
                    if (payloadBuffer != null) {
                        payloadBuffer.get();
                    }
                }
                break;
                case 0x0035: {
                    if (payloadBuffer != null)
                        state.flagByte = payloadBuffer.get();
                }
                break;
                case 0x0046/* time */: {
                    // Replies with message 0x46, whose payload sendCommandWithPayload builds from
                    // the current clock.
                    sendCommand(commandId);
                }
                break;
                case 0x0054/* take off */: {
                    if (payloadBuffer != null) {
                        // A first payload byte of 0 counts as success and produces
                        // IndexedCommand(1).
                        if(payloadBuffer.get() == 0)
                            ret = new Command.IndexedCommand(1);
                    }
                }
                break;
                case 0x005a /* IMU angle */:  {
                    if (payloadBuffer != null) {
                        payloadBuffer.get();
                        AppLogger.logDebug("IMU angle : %s", BleSerialPort.toHexString(payloadBuffer.array(), payloadBuffer.position(), payloadBuffer.limit()-1));
                    }
                }
                break;
                case 0x005c/* flip */: {
                    if (payloadBuffer != null) {
                        AppLogger.logDebug("flip done");

                        // Runnables posted with postDelayed carry what 0, so removeMessages(0)
                        // cancels the pending flip timeout before the flip bit is cleared here.
                        synchronized (lock) {
                            handler.removeMessages(0);

                            flagBits = BitUtils.bitAndNot(flagBits, 0x02);
                            sendCommand(new Command.IndexedCommand(0));
                        }
                    }
                }
                break;

                case 0x005d/* throw & fly */: {
                    if (payloadBuffer != null) {
                        // A status of 0 means success: the same -1 mask that buildCommand produces
                        // when a mode ends is sent, plus IndexedCommand(1).
                        if (payloadBuffer.get() == 0) {
                            AppLogger.logDebug("throw & fly done");
                            sendCommand(new Command.BytePairCommand((byte) 8, (byte)0));
                            sendCommand(new Command.ByteIntCommand((byte) 2, -1));

                            ret = new Command.IndexedCommand(1);
                        }
                    }
                }
                break;
                case 0x0030: {
                    AppLogger.logDebug("ready to take picture");
                }
                break;
                case 0x0031: { /* capture mode */
                    if (payloadBuffer != null) {
                        byte mode = payloadBuffer.get();

                        AppLogger.logDebug("CMD:%d = RESP:%d", commandId, mode);
                        // Reports the locally stored captureMode, not the byte read from the
                        // reply.
                        ret = new Command.IndexedCommand(5, captureMode);
                    }
                }
                break;

                case 0x0056: { /* flight status */
                    // Counts reports before parsing, so the settings exchange starts on the fourth
                    // report.
                    if(ackCount++ == 3)
                        requestSettings();

                    String msg = state.parse(getContext(), payloadBuffer);
                    // Battery fields go out as one command; pitch and height are divided by 10 and
                    // the battery percentage is multiplied by 100.
                    sendCommand(new Command.TripleByteCommand((byte) 1, (byte) state.batteryStatus, (byte) state.batteryThreshold));
                    sendCommand(new Command.ScaleCommand(state.pitch / 10f));
                    sendCommand(new Command.FloatCommand(state.height / 10f));
                    sendCommand(new Command.IntCommand(state.batteryPercent * 100));
                    if(msg != null)
                        sendCommand(new Command.StringCommand(msg));
                    break;
                }

                case 0x1052: {/* log data */
                    if (payloadBuffer != null) {
                        // Skips one byte, copies the next 6 into snBytes[1..6], then skips one
                        // more byte. The ack echoes those 6 bytes behind a leading 0.
                        byte[] snBytes = new byte[7];
                        payloadBuffer.get();
                        payloadBuffer.get(snBytes, 1, 6);
                        payloadBuffer.get();

                        // saveLogChunk does not move the position, so it saves every byte after
                        // the 8-byte prefix.
                        saveLogChunk(false, payloadBuffer);

                        snBytes[0]= 0;
                        sendCommandWithPayload((short) 0x1052, snBytes);
                    }
                }
                break;
                case 0x1050: {/* log header */
                    if (payloadBuffer != null) {
                        // The ack is 0 followed by the first two payload bytes; the bytes after
                        // those two are saved as the header.
                        byte[] sendData = new byte[3];

                        sendData[0] = 0;
                        sendData[1] = payloadBuffer.get();
                        sendData[2] = payloadBuffer.get();
                        sendCommandWithPayload((short) 0x1050, sendData);
                        saveLogChunk(true, payloadBuffer);
                    }
                }
                break;
                case 0x1051 /* log data */ : {
                    if (payloadBuffer != null) {
                        saveLogChunk(false, payloadBuffer);
                        // Saving leaves the position unchanged, so parseLog reads the same bytes
                        // that were written to the log.
                        state.parseLog(this, payloadBuffer);
                    }
                }
                break;

                case 0x1056 /* altitude limit */: {
                    if (payloadBuffer != null) {
                        payloadBuffer.get();
                        // Skips a leading byte and reads a 2-byte limit. If it differs from
                        // pid.limit, 0x58 sends the setting low byte first. Example: 300 = 0x012C
                        // is sent as 0x2C 0x01.
                        state.altitudeLimit = payloadBuffer.getShort();
                        short maxAltitude = (short) getSettings().pid.limit;
                        AppLogger.logDebug("alt limit : %d / %d", state.altitudeLimit, maxAltitude);
                        if(state.altitudeLimit != maxAltitude) {
                            sendCommandWithPayload((byte) 0x58, new byte[]{(byte) (maxAltitude & 0xff), (byte) ((maxAltitude >> 8) & 0xff)});
                        }
                    }
                }
                break;

                case 0x1057 /* battery threshold */ :
                    if (payloadBuffer != null) {
                        payloadBuffer.get();
                        state.batteryThreshold = payloadBuffer.getShort();
                        AppLogger.logDebug("batt threshold : %d", state.batteryThreshold);
                        // Only a mismatch is pushed, with 0x1055 in little-endian order. The local
                        // state takes the new value right away, without waiting for a reply.
                        if(state.batteryThreshold != getSettings().pid.p) {
                            int threshold = getSettings().pid.p;
                            sendCommandWithPayload((short) 0x1055, new byte[]{(byte) (threshold & 0xff), (byte) ((threshold >> 8) & 0xff)});
                            state.batteryThreshold = threshold;
                        }
                    }
                    break;

                case 0x1059 /* attitude angle */ :
                    if (payloadBuffer != null) {
                        payloadBuffer.get();
                        state.attitudeAngle = payloadBuffer.getFloat();
                        AppLogger.logDebug("att angle : %f", state.attitudeAngle);
                    }
                    break;

                case 0x62/* file transfer start */: {
                    if (payloadBuffer != null) {
                        // Accepted only when the low byte of the packet type is 0x88. The receiver
                        // writes into the photo directory and the start is acked with a single 0.
                        if ((packetType & 0xff) == 0x88) {
                            fileReceiver = new FileReceiver(payloadBuffer, getApp().getPhotoDir());

                            helperBytes = new byte[]{0x00};
                            sendCommandWithPayload(commandId, helperBytes);
                        }
                    }
                    break;
                }
                case 0x63/* file transfer chunk */: {
                    if (payloadBuffer != null) {
                        if (fileReceiver != null) {
                            // A negative result from onPiece sends no ack. Otherwise the 7-byte
                            // ack is 0, the file id and the returned value, followed by a progress
                            // command.
                            int adjust = fileReceiver.onPiece(payloadBuffer);
                            if(adjust >= 0){
                                ByteBuffer buffer = ByteBuffer.allocate(7);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);

                                buffer.put((byte)0);
                                buffer.putShort(fileReceiver.getId());
                                buffer.putInt(adjust);

                                sendCommandWithPayload(commandId, buffer.array());
                                sendCommand(new Command.IndexedCommand(3, fileReceiver.getProgress()));

                                if(fileReceiver.isComplete()){
                                    // clear() rewinds the buffer and all 7 bytes are rewritten;
                                    // this time the first byte is 1, marking the final ack.
                                    buffer.clear();
                                    buffer.put((byte)1);
                                    buffer.putShort(fileReceiver.getId());
                                    buffer.putInt(adjust);

                                    sendCommandWithPayload(commandId, buffer.array());

                                    ByteBuffer bb = ByteBuffer.allocate(6);
                                    bb.order(ByteOrder.LITTLE_ENDIAN);

                                    bb.putShort(fileReceiver.getId());
                                    bb.putInt(fileReceiver.getSize());

                                    // 0x64 carries the file id and the total size.
                                    // IndexedCommand(4) then hands the saved path to the app.
                                    sendCommandWithPayload((byte) 0x64, bb.array());
                                    sendCommand(new Command.IndexedCommand(4, fileReceiver.getPath()));
                                    AppLogger.logDebug("File transfer completed");
                                }
                            }
                        }
                    }
                    break;
                }
                case 0x0080 /* smart video started */: {
                    if (payloadBuffer != null) {
                        byte code = payloadBuffer.get();
                        if(code == 0){
                            AppLogger.logDebug("smart video started");
                        }
                    }
                    break;
                }

                case 0x0081 /* smart video exit */: {
                    if (payloadBuffer != null) {
                        byte curVal = payloadBuffer.get();

                        // Example: 0x20 gives mode 1 and start field 0, so the finish branch runs;
                        // 0x28 gives mode 1 and start field 1, which is only acked.
                        byte pathIndex = (byte) ((curVal >> 3) & 0x03);
                        byte type = (byte) ((curVal >> 5) & 0x07);
                        AppLogger.logDebug("smart video exit - mode:%d, start:%d", type, pathIndex);
                        sendCommandWithPayload(commandId, new byte[]{0x00});

                        if (pathIndex == 0) {
                            AppLogger.logDebug("smart video finished");

                            byte motionType = 0;
                            // Modes 1, 2 and 3 map to motion types 7, 10 and 9. Any other mode
                            // reports nothing.
                            switch(type){
                                case 1: motionType = 7; break;
                                case 2: motionType = 10; break;
                                case 3: motionType = 9; break;
                            }
                            if(motionType > 0) {
                                sendCommand(new Command.BytePairCommand(motionType, (byte) 0));
                                ret = new Command.ByteIntCommand((byte) 2, -1);
                            }
                        }
                    }
                    break;
                }
                // These are the two ids that land sends, so the reply to either landing path ends
                // here.
                case 0x55:
                case 0x5e: {
                    AppLogger.logDebug("Landing Done !!");
                    ret = new Command.IndexedCommand(2);
                    break;
                }

                default: {
                    break;
                }
            }

            if (ret != null) {
                sendCommand(ret);
            }
        } catch (Exception ex) {
            AppLogger.logError(ex.toString());
        }
    }

    @Override
    public boolean startRecording(String path) {
        sendCommandWithPayload((byte) 0x32, new byte[]{0x00});
        sendCommand((byte) 0x25);

        if(getSettings().flagQ){
            videoPath = path.replace("", "");
            // A stream that is already open is kept rather than reopened.
            if(videoOutput == null){
                try {
                    videoOutput = new FileOutputStream(videoPath, false);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return videoOutput != null;
        }
        return false;
    }

    @Override
    public Command buildControl(int cycles, int options) {
        if(isStarted() && getConnection() == null)
        {
        }
        return null;
    }

    @Override
    public Command buildAction(int cycles, int actions) {
        if(isStarted() == false)
            return null;

        sendCommand((byte) 0x50);
        synchronized (lock) {
            // The flip number is bits 24–27 of actions, and 0 means no flip. A request is ignored
            // while bit 0x02 shows an earlier flip still pending.
            int flip = (actions >> 24) & 15;
            if (flip > 0 && !BitUtils.containsAll(flagBits, 0x02)) {
                byte cmd = FLIP_CODES[flip - 1];

                AppLogger.logDebug("FLIP:%d", cmd);
                flagBits = BitUtils.bitOr(flagBits, 0x02);
                sendCommandWithPayload((byte) 0x5c, new byte[]{cmd});

                sendCommand(new Command.LabelCommand(String.format("flip %x => %x", flip, cmd)));
                // clear the flip flag if the drone does not confirm it in time
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            AppLogger.logDebug("delayed handler : %d", BitUtils.containsAll(flagBits, 0x02) ? 1 : 0);

                            if (BitUtils.containsAll(flagBits, 0x02)) {
                                flagBits = BitUtils.bitAndNot(flagBits, 0x02);
                                sendCommand(new Command.IndexedCommand(0));
                            }
                        }
                    }
                }, 2000);
            }
        }

        // Remainder 1 fires on cycles 1, 6, 11 and so on, so the request repeats every fifth cycle
        // until bit 0x1000 is set.
        switch (cycles%5){
            case 1: if(!BitUtils.containsAll(flagBits, 0x01000))sendCommand((byte) 0x01); break;
        }

        return null;
    }

    @Override
    public void land(int mode) {
        // Mode 1 sends 0x5e with no payload; every other mode sends 0x55 with a zero byte.
        if(mode == 1){
            AppLogger.logDebug("palm landing");
            sendCommand((byte) 0x5e);
        }
        else {
            AppLogger.logDebug("normal landing");
            sendCommandWithPayload((byte) 0x55, new byte[]{0x00});
        }
    }

    @Override
    public void stop() {
        // The base link stops first. Then the video thread is stopped, and if a flight log is open
        // it is closed and its path is posted as message 4.
        super.stop();

        if(videoThread != null){
            videoThread.stopThread();
            videoThread = null;
        }
        if(getSettings().pid.enabled) {
            if (flightLogStream != null) {
                try {
                    flightLogStream.close();
                    flightLogStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                getHandler().obtainMessage(4, flightLogPath).sendToTarget();
            }
        }
    }
    @Override
    public void onLinkState(int linkState) {
        // Link state 3 triggers a connection request right away instead of waiting for
        // buildAction's cycle.
        if(linkState == 3){
            sendCommand((byte) 0x01);
        }
    }
    @Override
    public void connect() {
        super.connect();
    }


    @Override
    public void takeOff() {
        AppLogger.logDebug("take off");
        // The three-second window keeps the fast-mode bit off in stick data while the drone is
        // taking off.
        takeOffTime = System.currentTimeMillis() + 3000;
        sendCommand((byte) 0x54);
    }
    @Override
    public CaptureMode getCaptureMode() {
        synchronized (this){
            int mode = captureMode;
            // Uses the same reversed-setting fallback that requestSettings applies, so both agree
            // before the first mode change.
            if(mode < 0)
                mode = getSettings().pid.reversed?1:0;
            return mode == 0?CaptureMode.PHOTO:CaptureMode.VIDEO;
        }
    }

    @Override
    public boolean takePhoto() {
        sendCommand((byte) 0x30);
        return true;
    }

    @Override
    public boolean stopRecording() {
        // Sends 0x32 with 1 in all cases. The path is posted as message 4 only when a stream was
        // open. Returns true whenever flagQ is set, even if nothing was recording.
        sendCommandWithPayload((byte) 0x32, new byte[]{(byte) 0x01});
        if(getSettings().flagQ) {
            if (videoOutput != null) {
                try {
                    videoOutput.close();
                    videoOutput = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                getHandler().obtainMessage(4, videoPath).sendToTarget();
            }
            return true;
        }
        return false;
    }
    @Override
    public SpeedMode getSpeedMode() {
        return BitUtils.containsAll(flagBits, 0x01)?SpeedMode.FAST:SpeedMode.NORMAL;
    }
    @Override
    public void onReset() {
        sendCommand((byte) 0x25);
    }
    @Override
    public boolean isReady() {
        return true;
    }
    @Override
    public int getBatteryLevel() {
        // A fixed value, not read from DroneState.
        return 0xec;
    }

    /**
     * Each datagram has a 2-byte header: byte 0 is the frame number, the low 7 bits of byte 1 are
     * the slice index, and its high bit marks the last slice. Slice n is copied to offset 1458*n.
     * The 44-slice cap keeps frames within the 64 KiB buffer: 44*1458 = 64152.
     */
    private class VideoStreamThread extends Thread {
        private final int bufferSize = 64 * 1024;
        private final int packetSize = 1458;
        private final int headerSize = 44;

        private DatagramSocket socket = null;
        private NalUnitParser frameAssembler = new NalUnitParser();

        private int port;

        public VideoStreamThread(int port) {
            this.port = port;
        }

        /**
         * Closing the socket makes the blocking receive throw, which ends the loop. The caller
         * then waits at most 200 ms for the thread to finish.
         */
        public void stopThread() {
            if(socket != null)
                socket.close();
            this.interrupt();

            try {
                this.join(200);
            }
            catch (InterruptedException ex) {
                AppLogger.logError(ex.toString());
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[bufferSize];
            DatagramPacket pack = new DatagramPacket(buffer, buffer.length);
            // An alias of the receive buffer, so it holds each datagram's bytes as soon as receive
            // returns.
            byte[] packetData = buffer;
            byte[] tempData = new byte[bufferSize];
            try {
                socket = new DatagramSocket(port);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            if(socket == null)
                return;

            try {
                // A timeout of 0 blocks indefinitely, so only incoming data or closing the socket
                // wakes the loop.
                socket.setSoTimeout(0);
                socket.setReceiveBufferSize(bufferSize);
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            AppLogger.logInfo("VideoStreamThread started");
            Thread.currentThread().setName("VideoStreamThread");

            sendCommand(new Command.VideoCommand(
                (byte) 4, 0,
                (byte) 0x1e, null
            ));

            // Sent at startup and again whenever the slice sequence breaks.
            sendCommand((byte) 0x25);

            byte  frameIndex = 0;
            byte  prevIndex = 0;
            int   sliceId = 0;
            int   bufferPos = 0;
            boolean firstShot = true;

            while(!Thread.currentThread().isInterrupted()){
                if (socket == null)
                    break;

                try {
                    socket.receive(pack);
                } catch (IOException ex) {
                    AppLogger.logError(ex.toString());
                    break;
                }

                int sz = pack.getLength();
                if (sz > 2) {
                    byte nal_index = packetData[0];
                    byte slice_index = (byte) (packetData[1] & 127);
                    // The first packet sets the baseline. frameIndex is that frame if it starts at
                    // slice 0, otherwise the one before it; slices are then expected from this
                    // frame.
                    if(firstShot) {
                        firstShot = false;
                        frameIndex = slice_index==0?nal_index:(byte)(nal_index - 1);
                        prevIndex = nal_index;
                        sliceId = 0;
                    }

                    // A packet from the frame last marked done is dropped silently. Any other
                    // mismatch sends 0x25 and waits for the next frame number at slice 0,
                    // discarding the rest of the broken frame.
                    if (nal_index != prevIndex || slice_index != sliceId) {
                        // out of sequence: resynchronize on the next frame
                        do {
                            if (nal_index == frameIndex) {
                                break;
                            }
                            sendCommand((byte) 0x25);
                            prevIndex = (byte) (nal_index + 1);
                            sliceId = 0;
                            frameIndex = nal_index;
                        } while (false);
                    } else {
                        // Example: slice 43 with 1456 payload bytes ends at 43*1458+1456 = 64150,
                        // within the 65536-byte buffer. The frame is contiguous only when every
                        // non-final slice carries exactly 1458 bytes.
                        if (slice_index < headerSize && packetSize * slice_index + (sz - 2) <= tempData.length) {
                            if (slice_index == 0) {
                                // Slice 0 starts a new frame, so the byte count is reset.
                                bufferPos = 0;
                            }
                            System.arraycopy(packetData, 2, tempData, packetSize * slice_index, sz - 2);
                            bufferPos += sz - 2;
                            // the high bit of the second byte marks the last slice of a frame
                            if ((packetData[1] & 128) == 128) {
                                if(bufferPos > 0) {
                                    // The parser pulls NAL units until the frame is used up. Each
                                    // unit is appended to the recording if one is open, then
                                    // dispatched.
                                    final ByteBuffer frameBuffer = ByteBuffer.wrap(tempData, 0, Math.min(bufferPos, tempData.length));
                                    while (frameBuffer.hasRemaining()) {
                                        byte[] data = frameAssembler.extractNalUnit(frameBuffer);
                                        if (data != null) {
                                            if (videoOutput != null) {
                                                try {
                                                    videoOutput.write(data, 0, data.length);
                                                } catch (Exception ex) {
                                                    AppLogger.logError(ex.toString());
                                                }
                                            }
                                            dispatchFrame(ByteBuffer.wrap(data));
                                        }
                                    }
                                }
                                // Expects the next frame number. Byte arithmetic wraps 127 to
                                // -128, the same way the byte header does.
                                ++prevIndex;
                                frameIndex = nal_index;
                                sliceId = 0;
                            } else {
                                ++sliceId;
                                // Keeps sliceId in byte range so it compares with slice_index the
                                // same way.
                                sliceId = (byte) sliceId;
                            }
                        } else {
                            AppLogger.logError("subseq exceeds 30 : %d %d", (int) nal_index, (int) slice_index);
                            // A slice outside the buffer is not stored, and 0x25 is sent again.
                            sendCommand((byte) 0x25);
                        }
                    }
                }
            }

            if(socket != null){
                socket.close();
                socket = null;
            }

            // Ending the thread also sends the stop-recording message and closes any open video
            // file.
            stopRecording();
            AppLogger.logDebug("VideoStreamThread - finished !!!");
        }
    }
}
