package com.ibm.security.util;

/** Key helpers. */
public final class KeyUtil {

    /** The bytes without their leading zero bytes (one kept for zero). */
    public static byte[] trimZeroes(byte[] b) {
        int i = 0;
        // Stopping one byte short of the end keeps a single zero for all-zero input.
        while (i < b.length - 1 && b[i] == 0)
            i++;
        return java.util.Arrays.copyOfRange(b, i, b.length);
    }
}
