package com.ibm.security.krb5;

public class EncryptionKey {
    private final byte[] keyValue;

    public EncryptionKey(final byte[] keyValue) {
        this.keyValue = keyValue;
    }

    public byte[] getBytes() {
        return this.keyValue;
    }
}
