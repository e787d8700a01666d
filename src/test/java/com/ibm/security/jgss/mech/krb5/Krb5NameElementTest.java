package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.junit.After;
import org.junit.Test;

public class Krb5NameElementTest {
    @After
    public void clearRealm() {
        System.clearProperty("java.security.krb5.realm");
    }

    @Test
    public void hostBasedServiceGetsRealmFromDomainOrProperty() throws GSSException {
        final GSSNameSpi name = Krb5MechFactory.getNameElement("HTTP@www.example.com", GSSName.NT_HOSTBASED_SERVICE);
        assertEquals("HTTP/www.example.com@EXAMPLE.COM", name.toString());
        assertEquals(GSSName.NT_HOSTBASED_SERVICE, name.getStringNameType());

        System.setProperty("java.security.krb5.realm", "TEST.ORG");
        assertEquals("HTTP/localhost@TEST.ORG", Krb5MechFactory.getNameElement("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE).toString());
    }

    @Test
    public void userNameKeepsItsRealm() throws GSSException {
        final GSSNameSpi name = Krb5MechFactory.getNameElement("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        assertEquals("alice@EXAMPLE.COM", name.toString());
        assertEquals("EXAMPLE.COM", ((Krb5NameElement) name).getRealm());
        assertEquals(GSSName.NT_USER_NAME, name.getStringNameType());
    }

    @Test
    public void exportedNameImportsAsEqualAndTruncatedTokenIsBadName() throws GSSException {
        final GSSNameSpi name = Krb5MechFactory.getNameElement("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        final byte[] token = name.export();
        assertTrue(name.equals(Krb5MechFactory.getNameElement(token, GSSName.NT_EXPORT_NAME)));

        final GSSException e = assertThrows(GSSException.class,
                () -> Krb5MechFactory.getNameElement(Arrays.copyOf(token, token.length - 1), GSSName.NT_EXPORT_NAME));
        assertEquals(GSSException.BAD_NAME, e.getMajor());
    }

    @Test
    public void malformedNamesAreBadNames() {
        for (final String bad : new String[] { null, "@host", "svc@", "svc\\@host", "a@b@c" }) {
            final GSSException e = assertThrows(bad, GSSException.class,
                    () -> Krb5MechFactory.getNameElement(bad, GSSName.NT_HOSTBASED_SERVICE));
            assertEquals(bad, GSSException.BAD_NAME, e.getMajor());
        }
    }
}
