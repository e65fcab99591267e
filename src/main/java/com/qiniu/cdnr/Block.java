/*
 * Maps byte offsets onto fixed blocks of 2^18 bytes and keeps a bitmap with one bit per block,
 * packed 64 to a long, where a set bit marks a block still to be written. makeNAB builds the
 * bitmap for a file size, clearNAB clears a finished block, checkNAB tests one, and
 * encodeNAB/decodeNAB store it as Base64 text of little-endian bytes.
 */
package com.qiniu.cdnr;

import android.util.Base64;

// 每 256k 一个 Block
class Block {
    static final int LONG_TO_BYTES = 8;
    static final int BLOCK_BITS = 18;
    static final int BLOCK_SIZE = 1 << BLOCK_BITS; // 默认一个Block 256k

    /**
     * Arithmetic shift right by 18, so offset 300000 gives block 1.
     */
    static int blockIdx(long off) {
        return (int) (off >> BLOCK_BITS);
    }

    static long blockBase(long off) {
        // Clears the low 18 bits, rounding down to the block start: 300000 gives 262144.
        return off & ~(BLOCK_SIZE - 1);
    }

    static int blockLeft(long off) {
        // Bytes from off to the end of its block, never 0: 300000 gives 262144 - 37856 = 224288,
        // and a block start gives the full BLOCK_SIZE.
        return BLOCK_SIZE - ((int) off & (BLOCK_SIZE - 1));
    }

    // Need Alloc Before Write
    // 创建NAB 用于记录下载的状态 每个Block 256k 大小 1 表示未下载 0 表示已下载.

    /**
     * 创建新的NAB index
     * 将所有 Block 对应的位标记为1 1<<(blockidx & 63)
     */
    static long[] makeNAB(long fsize) {
        // For fsize 0 this is blockIdx(-1) = -1, and -1 / 64 is 0 in Java, so one word is made and
        // set to 0 below.
        int blkLast = blockIdx(fsize - 1);
        // Count of words before the last one, all fully set: 130 blocks give blkLast 129, n1 2,
        // and the last word gets bits 0 and 1.
        int n1 = blkLast / 64;
        long[] ret = new long[n1 + 1];

        for (int i = 0; i < n1; i++) { //前面的全部设置为1
            ret[i] = -1;
        }

        // Sets the low (blkLast & 63) + 1 bits of the last word, all 64 when the last block ends
        // a word. For example, 3 blocks give blkLast 2 and ret[0] = 0b111.
        ret[n1] = blkLast < 0 ? 0 : -1L >>> (63 - (blkLast & 63));
        return ret;
    }

    // 记录完成下载后的结果信息 用于标记下载成功的内容
    static void clearNAB(long[] nab, int block) {
        int i = block / 64;

        int iBit = block & 63;
        // A block past the bitmap's end throws ArrayIndexOutOfBoundsException here.
        nab[i] &= ~(1L << iBit);
    }

    // 检查 block 是否仍未下载
    static boolean checkNAB(long[] nab, int block) {
        int i = block / 64;
        int iBit = block & 63;
        // A block past the bitmap's end returns false, the same as a cleared bit.
        return (i < nab.length && (nab[i] & (1L << iBit)) != 0);
    }

    static long[] decodeNAB(String nab) {
        if (nab == null || nab.equals("")) {
            return null;
        }

        byte[] bytes = Base64.decode(nab, Base64.DEFAULT);
        // Gives null when the bytes are empty or their count is not a multiple of 8.
        return convertBytesToLongs(bytes);
    }

    static String encodeNAB(long[] nab) {
        if (nab == null || nab.length == 0) {
            return "";
        }

        byte[] bytes = convertLongsToBytes(nab);
        // DEFAULT breaks lines every 76 characters; decodeNAB uses DEFAULT too, so it reads them
        // back.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * 将数组序列化为byte[]
     */
    private static byte[] convertLongsToBytes(final long[] nab) {
        if (nab.length == 0) {
            return null;
        }
        byte[] bytes = new byte[nab.length * LONG_TO_BYTES];
        int index = 0;
        for (long lng : nab) {
            for (int i = 0; i < LONG_TO_BYTES; i++) {
                // Low byte first: the word 0b111 becomes 07 followed by seven 00 bytes.
                bytes[index++] = (byte) (lng >> (i * Byte.SIZE));
            }
        }
        return bytes;
    }

    /**
     * 将nab 还原为data[]数组
     */
    private static long[] convertBytesToLongs(final byte[] nab) {
        if (nab.length == 0) {
            return null;
        }

        if (nab.length % LONG_TO_BYTES == 0) {
            long[] longs = new long[nab.length / LONG_TO_BYTES];
            int index = 0;
            for (int i = 0; i < nab.length; i += LONG_TO_BYTES) {
                // The top byte needs no mask, since shifting by 56 drops its sign bits; the lower
                // bytes use 0xFFL so sign extension cannot set higher bits.
                long l = ((long) nab[i + 7] << 56) |
                        ((nab[i + 6] & 0xFFL) << 48) |
                        ((nab[i + 5] & 0xFFL) << 40) |
                        ((nab[i + 4] & 0xFFL) << 32) |
                        ((nab[i + 3] & 0xFFL) << 24) |
                        ((nab[i + 2] & 0xFFL) << 16) |
                        ((nab[i + 1] & 0xFFL) << 8) |
                        (nab[i] & 0xFFL);
                longs[index++] = l;
            }
            return longs;
        }

        return null;
    }

    // for test
    private static void printNAB(long[] nab) {
        for (int i = 0; i < nab.length; i++) {
            // toBinaryString drops leading zeros, so block 0 is the rightmost digit.
            System.out.printf("nab[%d] : " + Long.toBinaryString(nab[i]) + "\n", i);
        }
    }

}
