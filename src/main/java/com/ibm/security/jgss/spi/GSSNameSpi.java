package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public interface GSSNameSpi {
    Provider getProvider();

    boolean equals(GSSNameSpi other) throws GSSException;

    byte[] export() throws GSSException;

    Oid getMechanism();

    boolean isAnonymousName();

    Oid getStringNameType();
}
