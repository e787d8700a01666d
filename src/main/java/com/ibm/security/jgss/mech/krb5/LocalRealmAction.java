package com.ibm.security.jgss.mech.krb5;

class LocalRealmAction extends DefaultRealmAction {
    LocalRealmAction(final Krb5NameElement name) {
    }
}
