package com.cyvefen.drone.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Frames and unframes the command packets of the UDP drone link.
 * Layout (little endian):
 *   0      0xCC start byte
 *   1-2    packet size (header, payload and trailer) shifted left by 3
 *   3      CRC8 of bytes 0-2
 *   4      packet type
 *   5-6    command id
 *   7-8    sequence number
 *   9..    payload
 *   n-2    CRC16 of all bytes before it
 * The connection answer is not framed: it is "conn_ack:" followed by the video port (LE short).
 */
public class PacketCodec {
    private static final int START_OF_PACKET = 0xcc;
    private static final int HEADER_SIZE = 9;
    private static final int TRAILER_SIZE = 2;
    private static final byte[] CONN_ACK = "conn_ack:".getBytes();

    /**
     * Returns the packet type byte used to send the given command, 0 for an unknown command.
     */
    public byte typeOf(short msgId) {
        switch (msgId) {
            case 0x0025: // video SPS/PPS request
            case 0x0050: // stick data
                return 0x60;
            case 0x0046: // date and time
            case 0x0062: // file size ack
            case 0x0063: // file piece ack
            case 0x0081: // smart video status ack
            case 0x1050: // log header ack
            case 0x1052: // log data ack
                return 0x50;
            case 0x0015: // wifi region query
            case 0x0028: // video bitrate query
            case 0x0034: // exposure
            case 0x0045: // version query
            case 0x005d: // throw and fly
            case 0x005e: // palm land
            case 0x0064: // file complete
            case 0x1056: // altitude limit query
            case 0x1057: // low battery threshold query
            case 0x1059: // attitude angle query
                return 0x48;
            case 0x005c: // flip
                return 0x70;
            case 0x0020: // video bitrate
            case 0x0030: // take picture
            case 0x0031: // photo/video mode
            case 0x0032: // recording
            case 0x0037: // jpeg quality
            case 0x0054: // take off
            case 0x0055: // land
            case 0x0058: // altitude limit
            case 0x0080: // smart video
            case 0x1053: // bounce
            case 0x1055: // low battery threshold
                return 0x68;
        }
        return 0;
    }

    /**
     * Writes the framed packet from index 0 of buf and returns its length.
     */
    public int encode(ByteBuffer buf, byte type, short msgId, short seq, byte[] payload) {
        int size = HEADER_SIZE + (payload != null ? payload.length : 0) + TRAILER_SIZE;

        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.clear();
        buf.put((byte) START_OF_PACKET);
        buf.putShort((short) (size << 3));
        buf.put(crc8(buf.array(), 3));
        buf.put(type);
        buf.putShort(msgId);
        buf.putShort(seq);
        if (payload != null)
            buf.put(payload);
        buf.putShort(crc16(buf.array(), size - TRAILER_SIZE));
        return size;
    }

    /**
     * Returns (packet type << 16) | command id of a received datagram, 0 when it is no valid
     * packet. For the connection answer the video port stands in the place of the packet type.
     */
    public int decode(byte[] data) {
        if (data.length >= CONN_ACK.length + 2 && startsWith(data, CONN_ACK)) {
            int port = (data[CONN_ACK.length] & 0xff) | ((data[CONN_ACK.length + 1] & 0xff) << 8);
            return (port << 16) | 0x0002;
        }

        if (data.length < HEADER_SIZE + TRAILER_SIZE || (data[0] & 0xff) != START_OF_PACKET)
            return 0;
        int size = ((data[1] & 0xff) | ((data[2] & 0xff) << 8)) >> 3;
        if (size < HEADER_SIZE + TRAILER_SIZE || size > data.length)
            return 0;
        if (crc8(data, 3) != data[3])
            return 0;
        short crc = (short) ((data[size - 2] & 0xff) | ((data[size - 1] & 0xff) << 8));
        if (crc16(data, size - TRAILER_SIZE) != crc)
            return 0;

        int type = data[4] & 0xff;
        int commandId = (data[5] & 0xff) | ((data[6] & 0xff) << 8);
        return (type << 16) | commandId;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i])
                return false;
        }
        return true;
    }

    /** CRC8 (reflected polynomial 0x8C, seed 0x77) of the first len bytes. */
    private static byte crc8(byte[] data, int len) {
        int crc = 0x77;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8c : crc >>> 1;
        }
        return (byte) crc;
    }

    /** CRC16 (reflected polynomial 0x8408, seed 0x3692) of the first len bytes. */
    private static short crc16(byte[] data, int len) {
        int crc = 0x3692;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return (short) crc;
    }
}
