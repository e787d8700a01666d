package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Aes256CtsHmacSha1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5MessageToken {
    static final int TOKEN_READY = 2;
    static final int TOKEN_READ = 3;
    static final int KEY_USAGE_SEAL = 24;

    int tokenState;
    private final int errMajor;
    private final byte[] header;
    private final MessageProp prop;
    private final int qopRequest;
    private final boolean encryptRequest;
    private final EncryptionKey key;

    Krb5MessageToken(final int errMajor, final byte[] header, final MessageProp prop, final int qopRequest, final boolean encryptRequest, final EncryptionKey key) {
        this.errMajor = errMajor;
        this.header = header;
        this.prop = prop;
        this.qopRequest = qopRequest;
        this.encryptRequest = encryptRequest;
        this.key = key;
        this.tokenState = TOKEN_READY;
    }

    abstract Krb5Message readMessage() throws GSSException;

    byte[] readToken(final InputStream in) throws GSSException {
        try {
            final DataInputStream data = new DataInputStream(in);
            final byte[] tokenHeader = new byte[this.header.length];
            data.readFully(tokenHeader);
            if (!Arrays.equals(tokenHeader, this.header)) {
                I18NException.throwGSSException(this.errMajor, 0, "Token header does not match");
            }
            final byte[] body = new byte[data.readInt()];
            data.readFully(body);
            return body;
        }
        catch (IOException e) {
            I18NException.throwGSSException(this.errMajor, 0, "Cannot read token: " + e);
            return null;
        }
    }

    Krb5Message createMessage(final byte[] body) throws GSSException {
        byte[] data = body;
        if (this.encryptRequest) {
            try {
                final Aes256CtsHmacSha1 aes = new Aes256CtsHmacSha1();
                aes.decrypt(body, this.key.getBytes(), KEY_USAGE_SEAL);
                data = aes.decryptedData(body);
            }
            catch (KrbException e) {
                I18NException.throwGSSException(this.errMajor, e.returnCode(), e.toString());
            }
        }
        this.prop.setQOP(this.qopRequest);
        this.prop.setPrivacy(this.encryptRequest);
        this.tokenState = TOKEN_READ;
        return new Krb5Message(data);
    }
}
