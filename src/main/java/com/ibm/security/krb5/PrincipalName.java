package com.ibm.security.krb5;

import java.util.Arrays;
import java.util.Objects;

public class PrincipalName {
    private final String[] components;
    private final String realm;
    private final int nameType;

    public PrincipalName(final String name) throws KrbException {
        this(name, 1);
    }

    public PrincipalName(final String name, final int nameType) throws KrbException {
        if (name == null || name.isEmpty()) {
            throw new KrbException(60, "Empty principal name");
        }
        final int at = name.lastIndexOf('@');
        this.components = (at == -1 ? name : name.substring(0, at)).split("/", -1);
        this.realm = at == -1 ? null : name.substring(at + 1);
        this.nameType = nameType;
    }

    public int getNameType() {
        return this.nameType;
    }

    public String getRealmString() {
        return this.realm;
    }

    @Override
    public String toString() {
        final String name = String.join("/", this.components);
        return this.realm == null ? name : name + "@" + this.realm;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof PrincipalName)) {
            return false;
        }
        final PrincipalName otherName = (PrincipalName) other;
        return Arrays.equals(this.components, otherName.components) && Objects.equals(this.realm, otherName.realm);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.components) * 31 + Objects.hashCode(this.realm);
    }
}
