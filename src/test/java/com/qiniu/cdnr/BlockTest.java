/*
 * Checks Block's bitmap helpers (one set bit per block of a byte size, clearing and testing bits,
 * and the Base64 text form) and how Progress turns downloaded and total bytes into a fraction.
 */
package com.qiniu.cdnr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockTest {

    @Test
    public void makeNabMarksEveryBlockOfTheSize() {
        // Worked sizes: 0 bytes sets no bit, and one block sets bit 0. 64 blocks fill the first
        // word, where -1 is all 64 bits set, and one byte more starts a second word with bit 0.
        assertArrayEquals(new long[]{0}, Block.makeNAB(0));
        assertArrayEquals(new long[]{1}, Block.makeNAB(Block.BLOCK_SIZE));
        assertArrayEquals(new long[]{-1}, Block.makeNAB(64L * Block.BLOCK_SIZE));
        assertArrayEquals(new long[]{-1, 1}, Block.makeNAB(64L * Block.BLOCK_SIZE + 1));
    }

    @Test
    public void clearedBlocksCheckAsDownloaded() {
        long[] nab = Block.makeNAB(65L * Block.BLOCK_SIZE);
        // Block 64 is bit 0 of the second word, so clearing it crosses a word boundary. A cleared
        // block checks false, and so does index 200, which lies past the array.
        Block.clearNAB(nab, 64);
        Block.clearNAB(nab, 3);
        assertFalse(Block.checkNAB(nab, 64));
        assertFalse(Block.checkNAB(nab, 3));
        assertTrue(Block.checkNAB(nab, 63));
        assertFalse(Block.checkNAB(nab, 200));
    }

    @Test
    public void nabRoundTripsThroughBase64() {
        long[] nab = {-1, 0x0123456789abcdefL, 5};
        assertArrayEquals(nab, Block.decodeNAB(Block.encodeNAB(nab)));
        assertEquals("", Block.encodeNAB(new long[0]));
        // Empty text gives null, and so do twelve bytes, which hold one and a half longs.
        assertNull(Block.decodeNAB(""));
        assertNull(Block.decodeNAB(Base64.encodeToString(new byte[12], Base64.DEFAULT)));
    }

    @Test
    public void progressIsAFractionOrOneForEmptyOrMinusOneWhenUnknown() {
        // 250 of 1000 gives 0.25, and a zero total counts as finished (1). With a total of -1
        // (unknown) the result is -1 once any byte has arrived, but 0 before that.
        assertEquals(0.25f, new Progress(250, 1000).getProgress(), 0);
        assertEquals(1f, new Progress(0, 0).getProgress(), 0);
        assertEquals(-1f, new Progress(10, -1).getProgress(), 0);
        assertEquals(0f, new Progress(0, -1).getProgress(), 0);
    }
}
