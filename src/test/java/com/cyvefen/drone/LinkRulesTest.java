/*
 * Checks the parts of the channel 2 link without any network: PacketCodec framing and its checks,
 * DroneState parsing of status buffers and log records, NalUnitParser splitting a stream across
 * inputs, FileReceiver rebuilding a photo from blocks in any order, and controller creation for
 * channels 0 and 1. Helpers build the inputs byte by byte. le() makes little-endian buffers,
 * record() makes log records xor-ed with a key, chunk() makes photo-block datagrams placed past
 * their header, and bytes() turns int literals into bytes.
 */
package com.cyvefen.drone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.drone.protocol.DroneState;
import com.cyvefen.drone.protocol.PacketCodec;
import com.cyvefen.geometry.Body;
import com.cyvefen.m.data.FileReceiver;
import com.cyvefen.utils.NalUnitParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The rules the channel 2 link rests on: framing, status and log parsing, NAL splitting, photo reassembly. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
    private final WiFiConApp app = (WiFiConApp) RuntimeEnvironment.getApplication();

    @Test
    public void codecFramesAsPublishedAndRejectsBadChecks() {
        PacketCodec codec = new PacketCodec();
        ByteBuffer buf = ByteBuffer.allocate(256);
        // take-off, sequence 0x01e4: the published example of the device's frame
        int n = codec.encode(buf, codec.typeOf((short) 0x54), (short) 0x54, (short) 0x01e4, null);
        assertArrayEquals(bytes(0xcc, 0x58, 0, 0x7c, 0x68, 0x54, 0, 0xe4, 1, 0xc2, 0x16), Arrays.copyOf(buf.array(), n));

        // With payload 7, 8 the frame is 13 bytes: a 9-byte header, the payload at 9 and 10, then
        // CRC16. decode returns the type << 16 | the id.
        n = codec.encode(buf, (byte) 0x50, (short) 0x1052, (short) 3, new byte[]{7, 8});
        byte[] d = Arrays.copyOf(buf.array(), n);
        assertEquals(0x50 << 16 | 0x1052, codec.decode(d));
        assertEquals(8, d[10]);
        // Flipping a payload bit breaks CRC16, and flipping byte 3 breaks CRC8. Each failure, and
        // a frame one byte short, decodes to 0.
        d[10] ^= 1;
        assertEquals("bad CRC16", 0, codec.decode(d));
        d[10] ^= 1;
        d[3] ^= 1;
        assertEquals("bad CRC8", 0, codec.decode(d));
        assertEquals(0, codec.decode(Arrays.copyOf(buf.array(), n - 1)));
        assertEquals(0, codec.typeOf((short) 0x99));
        // The two bytes after "conn_ack:", 0x97 and 0x17, read little-endian give 6039, which
        // decode puts in the high half with 2 in the low half.
        assertEquals(6039 << 16 | 2, codec.decode("conn_ack:\u0097\u0017".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void statusAndLogParsing() {
        DroneState state = new DroneState();
        ByteBuffer status = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        // Sets height 15 at offset 0 and battery 40 at 12. 0x20 at byte 17 gives batteryStatus 1
        // and "Battery low".
        status.putShort(0, (short) 15).put(12, (byte) 40).put(17, (byte) 0x20);
        assertEquals("Battery low", state.parse(app, status));
        assertEquals(15, state.height);
        assertEquals(40, state.batteryPercent);
        assertEquals(1, state.batteryStatus);
        // The same status again yields null, so each warning is returned once.
        assertNull("told once", state.parse(app, status));
        status.put(17, (byte) 0x60);
        assertEquals("Battery critically low", state.parse(app, status));
        assertEquals(2, state.batteryStatus);
        // A null buffer yields null.
        assertNull(state.parse(app, null));

        List<Message> got = new ArrayList<>();
        app.getConfig().channel = 2;
        // The link is never connected. It only receives what parseLog sends, through a handler
        // that copies messages into got.
        DroneLink link = app.getManager().createController(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) { got.add(Message.obtain(msg)); }
        });
        // Expected results: east -2 comes from the float at 12, north 1.5 from the float at 8,
        // elevation 3 from -3 negated, forward.x -0.5 from -50 / 100 and forward.z -0.2 from 20 /
        // 100 negated.
        ByteBuffer mvo = le(20).putShort(2, (short) 100).putShort(4, (short) -50).putShort(6, (short) 20)
                .putFloat(8, 1.5f).putFloat(12, -2f).putFloat(16, -3f);
        // w = cos 15° at 48 and sin 15° at 56 form a 30-degree rotation, read back as orientation
        // y 30 and pitch 300.
        double half = Math.toRadians(30) / 2;
        ByteBuffer imu = le(64).putFloat(48, (float) Math.cos(half)).putFloat(56, (float) Math.sin(half));
        // Each record is its data plus 12 bytes, so 2 leading bytes + 32 + 20 + 76 fit exactly.
        ByteBuffer log = le(2 + 32 + 20 + 76).put(new byte[2]).put(record(29, 0x33, mvo)).put(record(7, 0x44, le(8)))
                .put(record(2048, 0x11, imu));
        state.parseLog(link, ByteBuffer.wrap(log.array()));
        // Byte 3 is the low byte of the first record's length, after the two leading bytes and
        // 0x55. Length 5 stops the second reading before any record, so only one message arrives.
        log.put(3, (byte) 5); // a record shorter than its header ends the reading
        state.parseLog(link, ByteBuffer.wrap(log.array()));
        // Delivers what parseLog posted so got can be checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, got.size());
        Body body = ((Command.SensorCommand) got.get(0).obj).sensor;
        assertEquals(-2f, body.getX(), 0); // east
        assertEquals(1.5f, body.getY(), 0); // north
        assertEquals(3f, body.getElevation(), 0);
        assertEquals(-0.5f, body.getForward().x, 0);
        assertEquals(-0.2f, body.getForward().z, 1e-6);
        assertEquals(30, body.getOrientation().y, 0.01);
        assertEquals(300, state.pitch);
    }

    @Test
    public void nalUnitsSplitAcrossInputs() {
        NalUnitParser parser = new NalUnitParser();
        // Three units, each behind a 4-byte start code, at bytes 0-6, 7-12 and 13-19.
        byte[] stream = bytes(0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3, 0, 0, 0, 1, 0x65, 4, 5);
        // The first input ends at byte 9, inside the second start code at 7-10.
        ByteBuffer first = ByteBuffer.wrap(stream, 0, 9), second = ByteBuffer.wrap(stream, 9, stream.length - 9);
        assertNull(parser.extractNalUnit(first)); // the start code is split between the inputs
        assertArrayEquals(Arrays.copyOfRange(stream, 0, 7), parser.extractNalUnit(second));
        assertArrayEquals(Arrays.copyOfRange(stream, 7, 13), parser.extractNalUnit(second));
        assertNull("held until the next start code", parser.extractNalUnit(second));
        // An input holding only a start code releases the held third unit.
        assertArrayEquals(Arrays.copyOfRange(stream, 13, 20), parser.extractNalUnit(ByteBuffer.wrap(bytes(0, 0, 0, 1))));
        // a three-byte start code ends a unit too, and the unit keeps all its bytes
        assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 6, 7), parser.extractNalUnit(ByteBuffer.wrap(bytes(0x41, 6, 7, 0, 0, 1, 0x41))));
    }

    @Test
    public void photoReassembledFromPiecesInAnyOrder() throws Exception {
        // 10000 bytes make blocks 0-9 of 1024 bytes (the last has 784). Piece 0 is blocks 0-7 and
        // piece 1 is blocks 8-9.
        byte[] photo = new byte[10000];
        new Random(1).nextBytes(photo);
        FileReceiver receiver = new FileReceiver(le(7).put((byte) 1).putInt(photo.length).putShort((short) 5).flip(),
                app.getPhotoDir());
        // A repeated block 9 and the empty block 10 finish nothing, so they return -1. Block 8
        // completes piece 1.
        assertEquals(-1, receiver.onPiece(chunk(photo, 9)));
        assertEquals(-1, receiver.onPiece(chunk(photo, 9)));
        assertEquals(-1, receiver.onPiece(chunk(photo, 10)));
        assertEquals("piece 1 = blocks 8 and 9", 1, receiver.onPiece(chunk(photo, 8)));
        for (int s = 7; s > 0; s--) assertEquals(-1, receiver.onPiece(chunk(photo, s)));
        // All blocks but block 0 hold 8976 of 10000 bytes, and 8976 * 100 / 10000 truncates to 89.
        assertEquals(89, receiver.getProgress());
        assertEquals(0, receiver.onPiece(chunk(photo, 0)));
        assertTrue(receiver.isComplete());
        assertArrayEquals(photo, Files.readAllBytes(Paths.get(receiver.getPath())));
    }

    @Test
    public void channelsZeroAndOneAreCreatedWithoutADrone() {
        for (int channel = 0; channel < 2; channel++) {
            app.getConfig().channel = channel;
            // Channels 0 and 1 must give a controller even with no drone running.
            assertNotNull(app.getManager().createController(app, new Handler(Looper.getMainLooper())));
        }
    }

    /** A 0x63 datagram as received: 9 header bytes, then id, piece, block, length and the block from byte 21. */
    private static ByteBuffer chunk(byte[] photo, int block) {
        // Blocks past the end get length 0.
        int len = Math.max(0, Math.min(1024, photo.length - block * 1024));
        // 9 + 12 header bytes + len + 2 leaves two zero bytes after the block.
        ByteBuffer d = le(23 + len).position(9).putShort((short) 5).putInt(block / 8).putInt(block).putShort((short) len)
                .put(photo, Math.min(block * 1024, photo.length), len);
        // Positioned at 9 so the receiver starts reading at the id.
        return d.position(9);
    }

    private static byte[] record(int id, int key, ByteBuffer data) {
        // Bytes 3 and 7-9 and the last two stay zero. Only 0x55, the length, the id and the key
        // are filled in.
        byte[] r = new byte[data.capacity() + 12];
        ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x55).putShort((short) r.length).put((byte) 0)
                .putShort((short) id).put((byte) key);
        for (int i = 0; i < data.capacity(); i++) r[10 + i] = (byte) (data.get(i) ^ key);
        return r;
    }

    private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
