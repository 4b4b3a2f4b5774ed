package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

/** A DER value: its tag and its content bytes. */
public class DerValue {

    final byte tag;
    final byte[] data;

    DerValue(byte tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    /** The value of an INTEGER, read as positive. */
    public BigInteger getPositiveBigInteger() throws IOException {
        if (tag != 2)
            throw new IOException("Not an INTEGER: tag " + tag);
        // The sign bit is ignored, so content FF reads as 255 rather than -1. Empty content gives
        // 0.
        return new BigInteger(1, data);
    }
}
