package com.ibm.security.krb5;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty(Krb5Debug.class.getName());
    }
}
