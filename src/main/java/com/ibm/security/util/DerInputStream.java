/*
 * Parses DER tag-length-value items from a byte range and copies each value's content. getSequence
 * reads one SEQUENCE and splits its content into values through a nested stream. For example, 30
 * 06 02 01 05 02 01 07 gives two INTEGERs, 5 and 7.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads DER values from bytes: lengths up to 255 bytes, never BER. */
public class DerInputStream {

    private final byte[] data;
    private final int end;
    private int pos;

    public DerInputStream(byte[] data, int offset, int len, boolean allowBER) {
        this.data = data;
        pos = offset;
        end = offset + len;
    }

    public int available() {
        return end - pos;
    }

    /** Reads a SEQUENCE and gives its values; startLen is the count expected. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.tag != 0x30)
            throw new IOException("Sequence tag error");
        DerInputStream in = new DerInputStream(seq.data, 0, seq.data.length, false);
        // startLen only sizes the list; the count read is not checked against it.
        List<DerValue> values = new ArrayList<>(startLen);
        while (in.available() > 0)
            values.add(in.getDerValue());
        return values.toArray(new DerValue[0]);
    }

    private DerValue getDerValue() throws IOException {
        if (available() < 2)
            throw new IOException("Short DER value");
        byte tag = data[pos++];
        int len = data[pos++] & 0xff;
        // Only the short form and the one-byte long form 0x81 are read, so content is at most 255
        // bytes. 0x80, 0x82 and above, or 0x81 at the end of the range, fail as invalid.
        if (len == 0x81 && pos < end)
            len = data[pos++] & 0xff;
        else if (len > 0x7f)
            throw new IOException("Invalid DER length");
        if (len > available())
            throw new IOException("Short DER value");
        pos += len;
        return new DerValue(tag, Arrays.copyOfRange(data, pos - len, pos));
    }
}
