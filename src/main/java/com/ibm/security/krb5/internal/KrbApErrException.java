package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.text.MessageFormat;

public class KrbApErrException extends KrbException {
    public KrbApErrException(final int code) {
        super(code, null);
    }

    public KrbApErrException(final int code, final String msg, final Object[] args) {
        super(code, MessageFormat.format(msg, args));
    }
}
