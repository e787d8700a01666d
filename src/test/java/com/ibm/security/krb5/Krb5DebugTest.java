package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Krb5DebugTest {
    private final PrintStream originalOut = System.out;
    private final PrintStream originalErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(originalOut);
        System.setErr(originalErr);
        new Krb5Debug().set(Krb5Debug.OFF);
    }

    @Test
    public void setAndUnsetSwitchOneCategoryOrAll() {
        final Krb5Debug debug = new Krb5Debug();
        debug.set(Krb5Debug.CRYPTO);
        assertTrue(Krb5Debug.on(Krb5Debug.CRYPTO));
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));
        assertTrue(Krb5Debug.on());
        debug.unset(Krb5Debug.CRYPTO);
        assertFalse(Krb5Debug.on());
        debug.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.KDC));
        debug.unset(Krb5Debug.ALL);
        assertFalse(Krb5Debug.on());
        debug.set(Krb5Debug.KDC);
        debug.set(Krb5Debug.OFF);
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));
    }

    @Test
    public void outPrintsLabelAndContentOnlyWhenOn() {
        final Krb5Debug debug = new Krb5Debug("[label] ");
        final Exception e = new IllegalStateException("boom");
        writeAll(debug, e);
        assertEquals("", out.toString() + err.toString());

        debug.set(Krb5Debug.CRYPTO);
        writeAll(debug, e);
        final String printed = out.toString();
        assertTrue(printed, printed.contains("[label] message"));
        assertTrue(printed, printed.contains("[label] 0000: 41 42 "));
        assertTrue(printed, printed.contains("AB"));
        assertTrue(printed, printed.contains("[label] java.lang.IllegalStateException: boom"));
        assertTrue(printed, printed.endsWith("[label] " + System.lineSeparator()));
        assertTrue(err.toString().contains("IllegalStateException: boom"));
    }

    private static void writeAll(final Krb5Debug debug, final Exception e) {
        debug.out(Krb5Debug.CRYPTO, "message");
        debug.out(Krb5Debug.CRYPTO, new byte[] { 0x41, 0x42 });
        debug.out(Krb5Debug.CRYPTO, e);
        debug.exception(Krb5Debug.CRYPTO, e);
    }
}
