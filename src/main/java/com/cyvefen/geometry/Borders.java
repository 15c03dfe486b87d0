/*
 * Packs a border's width, side and depth into one int and back, storing each number in tenths.
 */
package com.cyvefen.geometry;

public class Borders {
    static public class Border {
        public int bits;
        public float width;
        public TrackingConfig.Side side;
        public float depth;
        public Border(int pBits) {
            bits = pBits;
            unpack(bits);
        }

        public void pack(float pWidth, TrackingConfig.Side pSide, float pDepth) {
            // Width sits in bits 24 to 31, side in bit 23 (INNER 0, OUTER 1) and depth in the low
            // 10 bits. For example, width 2.5, OUTER and depth 1.5 give 25<<24 | 1<<23 | 15. Only
            // bits is written, so unpack must run to refresh the fields.
            bits = ((int) (pWidth*10)) << 24 | (pSide == TrackingConfig.Side.INNER ? 0 : 1) << 23 | ((int) (pDepth*10)) & 0b1111111111;
        }

        public void unpack(int pBits) {
            width = ((float) (pBits >> 24)) / 10;
            side = ((pBits >> 23) & 1) == 0 ? TrackingConfig.Side.INNER : TrackingConfig.Side.OUTER;
            depth = ((float) (pBits & 0b1111111111)) / 10; // 10 bits ( 2^10 = 1024)
        }
    }
}
