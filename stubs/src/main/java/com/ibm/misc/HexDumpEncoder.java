// Stand-in for the runtime's com.ibm.misc.HexDumpEncoder, which this project can't have: a plain hex dump.
package com.ibm.misc;

public class HexDumpEncoder {
    public String encodeBuffer(final byte[] buf) {
        final StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < buf.length; offset += 16) {
            final int end = Math.min(offset + 16, buf.length);
            sb.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + 16; i++) {
                sb.append(i < end ? String.format("%02X ", buf[i]) : "   ");
            }
            sb.append(' ');
            for (int i = offset; i < end; i++) {
                final char c = (char) (buf[i] & 0xFF);
                sb.append(c >= ' ' && c <= '~' ? c : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
