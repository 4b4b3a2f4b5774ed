package com.ibm.misc;

/** Hex dump of bytes. */
public class HexDumpEncoder {

    public String encode(byte[] b) {
        // For example, {0x0a, (byte) 0xff} gives "0A FF", and an empty array gives "".
        return java.util.HexFormat.ofDelimiter(" ").withUpperCase().formatHex(b);
    }
}
