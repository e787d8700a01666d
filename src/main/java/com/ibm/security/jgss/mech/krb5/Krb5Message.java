package com.ibm.security.jgss.mech.krb5;

class Krb5Message {
    private final byte[] data;

    Krb5Message(final byte[] data) {
        this.data = data;
    }

    byte[] getData() {
        return this.data;
    }
}
