package com.ibm.security.krb5;

public class KrbException extends Exception {
    private final int returnCode;

    public KrbException(final int code, final String msg) {
        super(msg);
        this.returnCode = code;
    }

    public int returnCode() {
        return this.returnCode;
    }
}
