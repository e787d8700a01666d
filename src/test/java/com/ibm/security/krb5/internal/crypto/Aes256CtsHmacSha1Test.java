package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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

    @Test
    public void hmacsOnSeveralThreadsDoNotMix() throws Exception {
        final ExecutorService pool = Executors.newFixedThreadPool(4);
        final List<Future<?>> results = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            final byte[] data = new byte[1000 * (t + 1)];
            final Mac reference = Mac.getInstance("HmacSHA1");
            reference.init(new SecretKeySpec(key, "HmacSHA1"));
            final byte[] expected = Arrays.copyOf(reference.doFinal(data), 12);
            results.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    assertArrayEquals(expected, Aes256CtsHmacSha1.computeHmacWith(data, key, Mac.getInstance("HmacSHA1")));
                }
                return null;
            }));
        }
        pool.shutdown();
        for (final Future<?> result : results) {
            result.get();
        }
    }
}
