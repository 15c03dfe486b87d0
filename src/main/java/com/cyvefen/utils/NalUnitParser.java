package com.cyvefen.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Parser finds NAL units in the stream. NAL units are separated by
 * start codes ending in {0, 0, 1}.
 * The implementation uses private buffer and returns the data collected
 * before the next start code, beginning with the start code {0, 0, 0, 1}
 * that ended the previous unit.
 */
public class NalUnitParser {

    /**
     * Buffers the data of NAL until the next start code is found
     */
    private ByteBuffer buffer;

    /**
     * NAL start code {0,0,0,1}
     */
    private final byte[] startCode = new byte[] { 0, 0, 0, 1 };

    /**
     * Last bytes read, kept across calls so that a start code split between two inputs is found.
     * -1 has all bits set, so no match is possible until three real bytes have been shifted in.
     */
    private int next = -1;

    /**
     * Constructor initializes private members
     */
    public NalUnitParser() {
        // This is 262144 bytes. A unit longer than this overflows and is lost.
        int bufferSize = 256 * 1024;
        buffer = ByteBuffer.allocate(bufferSize);
        // Only single bytes are put, so the byte order has no effect here.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).clear();
    }

    /**
     * Returns true when the header byte represents
     * SPS Info see h264 documentation
     * @param header NAL header byte
     * @return if it is sps or not
     */
    public static boolean isSps(byte header) {
        // The low five bits of an H.264 NAL header are the unit type. Example: 0x67 & 0x1F = 7.
        return ((byte) (0x1F & header)) == 7;
    }

    /**
     * Returns true when the header byte represents
     * PPS Info see h264 documentation
     * @param header NAL header byte
     * @return if it is pps or not
     */
    public static boolean isPps(byte header) {
        return ((byte) (0x1F & header)) == 8;
    }

    /**
     * Returns true when the header byte represents
     * IDR Frame see h264 documentation
     * @param header NAL header byte
     * @return if it is idr or not
     */
    public static boolean isIdr(byte header) {
        return ((byte) (0x1F & header)) == 5;
    }

    /**
     * Reads from input until the next start code and returns the bytes
     * collected before it, without that start code (three or four bytes).
     *
     * @param byteBuffer byte buffer to extract NAL units from
     * @return extracted unit, or null when the input ran out first
     */
    public byte[] extractNalUnit(ByteBuffer byteBuffer) {
        while (byteBuffer.hasRemaining()) {
            byte current = byteBuffer.get();
            if (buffer.hasRemaining()) {
                buffer.put(current);
            } else {
                // on overflow the collected data is dropped, including this byte
                ((Buffer) buffer).clear();
                AppLogger.logError("NAL buffer insufficient");
            }

            next = (next << 8) | current;
            // This matches when the last three bytes read are 0, 0, 1.
            if ((0xFFFFFF & next) == 1) {
                // At the first start code of a stream the buffer holds only that code, so nothing
                // is returned. Those bytes stay as the prefix of the first unit.
                if (buffer.position() > 4) {
                    // next is 1 when the last four bytes read are 0, 0, 0, 1
                    byte[] copy = new byte[buffer.position() - (next == 1 ? 4 : 3)];
                    System.arraycopy(buffer.array(), 0, copy, 0, copy.length);
                    ((Buffer) buffer).clear();
                    // The next unit starts with {0,0,0,1} whether the code just read was three or
                    // four bytes long.
                    buffer.put(startCode);
                    return copy;
                }

                next = -1;
                continue;
            }
        }

        // Bytes read so far stay buffered and carry over to the next call.
        return null;
    }
}
