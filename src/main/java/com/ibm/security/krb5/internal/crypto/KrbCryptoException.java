package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

import java.text.MessageFormat;

public class KrbCryptoException extends KrbException {
    public KrbCryptoException(final String msg, final boolean literal) {
        super(0, msg);
    }

    public KrbCryptoException(final String msg, final Object[] args) {
        super(0, MessageFormat.format(msg, args));
    }
}
