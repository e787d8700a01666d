package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

public class ConfounderGenerator {
    private static final SecureRandom random = new SecureRandom();

    public static byte[] bytes(final int n) {
        final byte[] result = new byte[n];
        random.nextBytes(result);
        return result;
    }
}
