package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

public class I18NException {
    public static void throwGSSException(final int major, final int minor, final String msg) throws GSSException {
        throw new GSSException(major, minor, msg);
    }

    public static void throwGSSException(final int major, final int minor, final String msg, final Object[] args) throws GSSException {
        throw new GSSException(major, minor, MessageFormat.format(msg, args));
    }

    public static void throwIllegalArgumentException(final String msg) {
        throw new IllegalArgumentException(msg);
    }

    public static void throwIllegalArgumentException(final String msg, final Object[] args) {
        throw new IllegalArgumentException(MessageFormat.format(msg, args));
    }

    public static void throwUnsupportedOperationException(final String msg) {
        throw new UnsupportedOperationException(msg);
    }
}
