package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class Aes256CtsHmacSha1Test {
    private final Aes256CtsHmacSha1 aes = new Aes256CtsHmacSha1();
    private final byte[] key = new byte[32];

    @Test
    public void argumentsAreCheckedBeforeAnyCipher() {
        assertThrows(IllegalArgumentException.class, () -> aes.encrypt(new byte[4], new byte[16], 2));
        assertThrows(IllegalArgumentException.class, () -> aes.encrypt(new byte[4], key, new byte[8], 2));
        assertThrows(IllegalArgumentException.class, () -> aes.encrypt(null, key, 2));
        assertThrows(IllegalArgumentException.class, () -> aes.decrypt(new byte[11], key, 2));
        assertThrows(IllegalArgumentException.class, () -> Aes256CtsHmacSha1.deriveKey(null, "salt"));
        assertThrows(IllegalArgumentException.class, () -> Aes256CtsHmacSha1.deriveKey("pass\u00e9", "salt"));
        assertThrows(IllegalArgumentException.class, () -> Aes256CtsHmacSha1.deriveKey("password", "salt\t"));
    }

    @Test
    public void overloadsWithoutKeyUsageAreUnsupported() {
        assertThrows(UnsupportedOperationException.class, () -> aes.encrypt(new byte[4], key));
        assertThrows(UnsupportedOperationException.class, () -> aes.encrypt(new byte[4], new byte[16], key));
        assertThrows(UnsupportedOperationException.class, () -> aes.decrypt(new byte[16], key));
        assertThrows(UnsupportedOperationException.class, () -> aes.decrypt(new byte[16], new byte[16], key));
    }
}
