package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSNameSpi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class Krb5MechFactory {
    private static final Oid mechOid;
    private static final Provider krb5Provider = new Provider("Krb5", "1.0", "Kerberos v5 GSS-API mechanism") {
    };

    static {
        try {
            mechOid = new Oid("1.2.840.113554.1.2.2");
        }
        catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static Oid getMechOid() {
        return mechOid;
    }

    public static Provider getKrb5Provider() {
        return krb5Provider;
    }

    public static GSSNameSpi getNameElement(final String name, final Oid nameType) throws GSSException {
        return new Krb5NameElement(name, nameType);
    }

    public static GSSNameSpi getNameElement(final byte[] name, final Oid nameType) throws GSSException {
        return new Krb5NameElement(name, nameType);
    }
}
