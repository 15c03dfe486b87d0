package com.cyvefen.utils;

/**
 * Class provides essential bit operations
 */
public class BitUtils {

    /**
     * Generates bit masks by left shifting value 1
     * @param bit zero based index of bit
     * @return bit mask
     */
	public static int bitMask(int bit) {
		// Java uses only the low five bits of the shift count, so bit 32 gives 1 and bit 31 gives
		// Integer.MIN_VALUE. Example: bitMask(3) = 8.
		return (1 << bit);
	}

    /**
     * Set the bits of a bitmask using OR
     * @param toOr integer to be or-ed
     * @param orBit integer to OR value
     * @return result of OR
     */
	public static int bitOr(int toOr, int orBit) {
		return (toOr | orBit);
	}

    /**
     * Perform the AND operation on integers
     * @param toAnd number to be inspected
     * @param andWithBit the bit to search for
     * @return result of AND
     */
	public static int bitAnd(int toAnd, int andWithBit) {
		return (toAnd & andWithBit);
	}

    /**
     * Clears all bits which are set in andWithNot
     * @param bits integer to be cleared
     * @param andWithNot integer contains the bits which should be cleared
     * @return value of bits without the bits set in andWithNot
     */
	public static int bitAndNot(int bits , int andWithNot) {
		// Example: bits 0b1110 with andWithNot 0b0110 gives 0b1000.
		return (bits & ~andWithNot);
	}

    /**
     * Tests if bits contains all bits of bitsToTest
     * @param bits integer containing the bits to be searched
     * @param bitsToTest the bits to search for
     * @return true if everything match othererwise false
     */
	public static boolean containsAll(int bits, int bitsToTest) {
		// A bitsToTest of 0 always yields true.
		return ((bits & bitsToTest ) == bitsToTest);
	}

    /**
     * Tests if the bits contains the testBit
     * @param toTest number to be inspected
     * @param testBit zero based index of the bit to search for
     * @return true if toTest contains testBit otherwise false
     */
	public static boolean testBit(int toTest, int testBit) {
		// Compares for equality rather than non-zero, so bit 31, whose mask is negative, is tested
		// the same way.
		return ((toTest & (1 << testBit)) == (1 << testBit));
	}

    /**
     * Gets the bit of toTest number at position positionZeroIdx
     *
     * @param toTest sourcenumber
     * @param positionZeroIdx zero index based position of bit to test
     * @return bit value at positionZeroIdx [0|1]
     */
    public static int getBit(int toTest, int positionZeroIdx) {
        // The arithmetic shift copies the sign bit, but masking with 1 keeps the result at 0 or 1.
        return (toTest >> positionZeroIdx) & 0x01;
    }

    /**
     * Shift number bits to left
     * @param toShift number to be shifted
     * @param byPositions count of shift positions
     * @return shifted number
     */
    public static int shiftLeft(int toShift, int byPositions) {
        return toShift << byPositions;
    }
}
