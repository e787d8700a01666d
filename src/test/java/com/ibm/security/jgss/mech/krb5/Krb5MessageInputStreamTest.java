package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class Krb5MessageInputStreamTest {
    private static final byte[] HEADER = { 5, 4 };
    private static final byte[] MESSAGE = { 1, 2, 3, 4, 5 };

    @Test
    public void readsTheMessageOnce() throws Exception {
        final MessageProp prop = new MessageProp(0, true);
        final Krb5MessageInputStream stream = open(token(HEADER, MESSAGE.length), prop);
        assertArrayEquals(MESSAGE, stream.readMessage().getData());
        assertFalse(prop.getPrivacy());
        assertEquals(2, prop.getQOP());
        assertThrows(GSSException.class, stream::readMessage);
    }

    @Test
    public void badStreamsGiveGSSExceptions() throws Exception {
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, () -> open(null, new MessageProp(true))).getMajor());
        final Krb5MessageInputStream otherHeader = open(token(new byte[] { 5, 5 }, MESSAGE.length), new MessageProp(true));
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class, otherHeader::readMessage).getMajor());
        final Krb5MessageInputStream shortStream = open(token(HEADER, MESSAGE.length + 1), new MessageProp(true));
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class, shortStream::readMessage).getMajor());
    }

    private static Krb5MessageInputStream open(final InputStream in, final MessageProp prop) throws GSSException {
        return new Krb5MessageInputStream(GSSException.DEFECTIVE_TOKEN, HEADER, in, prop, 2, false, null);
    }

    private static InputStream token(final byte[] header, final int length) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.write(header);
        out.writeInt(length);
        out.write(MESSAGE);
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
