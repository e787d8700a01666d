package com.ibm.security.krb5.internal.crypto;

public class KeyParityFixer {
    public static void setParity(final byte[] key, final int offset) {
        for (int i = offset; i < offset + 8; i++) {
            final int high = key[i] & 0xFE;
            key[i] = (byte) (Integer.bitCount(high) % 2 == 0 ? high | 1 : high);
        }
    }
}
