package com.ibm.security.krb5.internal.crypto;

// The n-fold of RFC 3961, section 5.1.
public class NFold {
    private final byte[] input;

    public NFold(final byte[] input) {
        this.input = input;
    }

    public byte[] fold(final int outputBytes) {
        final int inLen = this.input.length;
        final int bits = inLen * 8;
        int gcd = inLen;
        for (int rest = outputBytes; rest != 0;) {
            final int t = gcd % rest;
            gcd = rest;
            rest = t;
        }
        final byte[] out = new byte[outputBytes];
        int sum = 0;
        // byte i of the input's copies, copy k rotated right by 13 * k bits, added into the output with end-around carry
        for (int i = inLen * outputBytes / gcd - 1; i >= 0; i--) {
            final int start = Math.floorMod(i % inLen * 8 - 13 * (i / inLen), bits);
            final int pair = (this.input[start / 8] & 0xFF) << 8 | this.input[(start / 8 + 1) % inLen] & 0xFF;
            sum += (pair >>> (8 - start % 8) & 0xFF) + (out[i % outputBytes] & 0xFF);
            out[i % outputBytes] = (byte) sum;
            sum >>>= 8;
        }
        for (int i = outputBytes - 1; i >= 0 && sum != 0; i--) {
            sum += out[i] & 0xFF;
            out[i] = (byte) sum;
            sum >>>= 8;
        }
        return out;
    }
}
