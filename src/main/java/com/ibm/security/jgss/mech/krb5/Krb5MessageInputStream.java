/*
 * Reads a Kerberos message token from a caller-supplied InputStream, building on Krb5MessageToken
 * for header, protection and key handling. The constructor hands the token parameters to the
 * superclass and keeps the stream, failing with FAILURE when it is null. readMessage reads from
 * that stream only once the inherited tokenState is TOKEN_READY.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5MessageInputStream extends Krb5MessageToken
{
    private InputStream wrappedStream;
    private static String[] messages;
    
    protected Krb5MessageInputStream(final int errMajor, final byte[] header, final InputStream stream, final MessageProp prop, final int qopRequest, final boolean encryptRequest, final EncryptionKey key) throws GSSException {
        super(errMajor, header, prop, qopRequest, encryptRequest, key);
        if (stream != null) {
            this.wrappedStream = stream;
        }
        else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5MessageInputStream.messages[0]);
        }
    }
    
    @Override
    Krb5Message readMessage() throws GSSException {
        if (super.tokenState != TOKEN_READY) {
            // The current tokenState is passed as the message argument, so the failure reports
            // which state the token was in.
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5MessageInputStream.messages[1], new Integer[] { new Integer(super.tokenState) });
        }
        return createMessage(readToken(this.wrappedStream));
    }
    
    static {
        // Index 0 backs the null-stream failure in the constructor and index 1 the not-ready
        // failure in readMessage.
        Krb5MessageInputStream.messages = new String[] { decodeString(""), decodeString("") };
    }

    // XORs every character with a five-value repeating key
    private static String decodeString(final String encodedStr) {
        final char[] encodedChars = encodedStr.toCharArray();
        int i = 0;
        while (i < encodedChars.length) {
            int key;
            // The key is chosen by position modulo 5, so index 7 takes the case-2 key; an empty
            // input comes back as an empty string.
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 72;
                    break;
            }
            encodedChars[i] = (char)(encodedChars[i] ^ key);
            i++;
        }
        return new String(encodedChars).intern();
    }
}
