package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class DefaultRealmAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty("java.security.krb5.realm");
    }
}
