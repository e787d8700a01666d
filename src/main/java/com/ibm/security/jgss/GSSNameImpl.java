package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class GSSNameImpl {
    public static final Oid NT_HOSTBASED_SERVICE_RFC2743;

    static {
        try {
            NT_HOSTBASED_SERVICE_RFC2743 = new Oid("1.3.6.1.5.6.2");
        }
        catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
