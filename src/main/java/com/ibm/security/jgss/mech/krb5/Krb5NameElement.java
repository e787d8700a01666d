/*
 * Represents a Kerberos principal as a GSS name element, holding a PrincipalName built from a
 * string, from exported-name bytes or directly. String names go through initName and then
 * resolveName. Host-based service names are canonicalized via DNS and given a realm from a
 * local-realm action, the Kerberos config or the host's domain suffix, while user names without a
 * realm get the configured default realm. export and parseExportName write and read the same
 * format, a four-byte big-endian length followed by the encoded name. Failures surface as
 * GSSException through I18NException, with text taken from the static messages table.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5NameElement implements GSSNameSpi {
    /**
     * Null until a constructor sets it; export, toString, getStringNameType and getRealm each
     * check for null before use.
     */
    private PrincipalName principalName;
    private byte[] header;
    private Debug debug;
    private Oid nameType;
    private static Oid krb5PrincipalOid = null;
    private static final Oid[] supportedNameTypes;
    /**
     * The static block below reads messages[32], so it depends on this initializer running first,
     * which holds because static initializers run in source order and this one comes before the
     * block.
     */
    private static String[] messages = { decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")) };

    static {
        try {
            // If building this Oid fails, only a debug line is written and the field stays null,
            // so the last entry of supportedNameTypes is null as well.
            Krb5NameElement.krb5PrincipalOid = new Oid(Krb5NameElement.messages[32]);
        }
        catch (Exception e) {
            new Debug().out(5, decodeString(decodeChars("")) + e);
        }
        supportedNameTypes = new Oid[] { GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME, GSSName.NT_MACHINE_UID_NAME, GSSName.NT_STRING_UID_NAME, GSSName.NT_EXPORT_NAME, GSSName.NT_ANONYMOUS, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, Krb5NameElement.krb5PrincipalOid };
    }

    public Provider getProvider() {
        return Krb5MechFactory.getKrb5Provider();
    }

    public boolean equals(final GSSNameSpi other) throws GSSException {
        // Anonymous names never compare equal, not even to themselves, and any other kind of
        // GSSNameSpi is unequal.
        if (other == null || !(other instanceof Krb5NameElement) || this.isAnonymousName() || other.isAnonymousName()) {
            return false;
        }
        final Krb5NameElement otherName = (Krb5NameElement)other;
        if (this.principalName == null || otherName.principalName == null) {
            return false;
        }
        return this.principalName.equals(otherName.principalName);
    }

    public byte[] export() throws GSSException {
        if (this.principalName != null) {
            try {
                final String nameStr = this.principalName.toString();
                byte[] nameByteRep = null;
                try {
                    // messages[4] is used as the charset name; any failure falls back to the
                    // platform default encoding.
                    nameByteRep = nameStr.getBytes(Krb5NameElement.messages[4]);
                }
                catch (Exception e) {
                    nameByteRep = nameStr.getBytes();
                }
                final int nameLen = nameByteRep.length;
                final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                // Big-endian length prefix: a 12-byte name yields 00 00 00 0C followed by the 12
                // bytes, which is the layout parseExportName expects.
                ostream.write(nameLen >>> 24 & 0xFF);
                ostream.write(nameLen >>> 16 & 0xFF);
                ostream.write(nameLen >>> 8 & 0xFF);
                ostream.write(nameLen >>> 0 & 0xFF);
                ostream.write(nameByteRep, 0, nameLen);
                return ostream.toByteArray();
            }
            catch (Exception e) {
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[3], new String[] { e.toString() });
                return null;
            }
        }
        // With no principal the export is an empty array, which parseExportName would reject
        // because it needs at least four bytes.
        return new byte[0];
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getMechOid();
    }

    @Override
    public String toString() {
        if (this.principalName != null) {
            return this.principalName.toString();
        }
        return null;
    }

    public boolean isAnonymousName() {
        return this.nameType != null && this.nameType.equals(GSSName.NT_ANONYMOUS);
    }

    static Oid[] getSupportedNameTypes() {
        return Krb5NameElement.supportedNameTypes;
    }

    private PrincipalName parseExportName(final byte[] bytes) throws GSSException {
        int index = 0;
        if (bytes.length < index + 4) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[29], new Integer[] { new Integer(bytes.length) });
        }
        int nameLen = ((bytes[index++] & 0xFF) << 24) + ((bytes[index++] & 0xFF) << 16) + ((bytes[index++] & 0xFF) << 8) + ((bytes[index++] & 0xFF) << 0);
        // A first byte of 0x80 or more makes nameLen negative, and a declared length longer than
        // the remaining bytes is also rejected, so {0,0,0,5} followed by three bytes fails. Bytes
        // past the declared length are ignored.
        if (nameLen < 0 || bytes.length - index < nameLen) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[29], new Integer[] { new Integer(bytes.length) });
        }
        final byte[] element = new byte[nameLen];
        System.arraycopy(bytes, index, element, 0, nameLen);
        String name = null;
        try {
            name = new String(element, Krb5NameElement.messages[4]);
        }
        catch (Exception e) {
            name = new String(element);
        }
        this.debug.out(5, Krb5NameElement.messages[28] + name);
        try {
            // A KrbException keeps its own return code as the minor status; any other failure
            // reports minor status 0.
            return new PrincipalName(name);
        }
        catch (KrbException e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), Krb5NameElement.messages[13], new String[] { e.toString() });
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[11], new String[] { e.toString() });
        }
        return null;
    }

    private void initName(final String nameStr, Oid nameType) throws GSSException {
        if (nameStr == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[2]);
        }
        // A null type defaults to NT_USER_NAME, while a non-null type must appear in
        // supportedNameTypes, checked with Oid.containedIn.
        if (nameType == null) {
            nameType = GSSName.NT_USER_NAME;
        }
        else if (!nameType.containedIn(getSupportedNameTypes())) {
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, Krb5NameElement.messages[1], new String[] { nameType.toString() });
        }
        this.resolveName(nameStr, nameType);
    }

    Krb5NameElement(final String nameStr, final Oid nameType) throws GSSException {
        this.principalName = null;
        this.header = new byte[] { 4, 1 };
        this.debug = new Debug();
        this.nameType = null;
        this.initName(nameStr, nameType);
    }

    Krb5NameElement(final byte[] bytes, final Oid nameType) throws GSSException {
        this.principalName = null;
        this.header = new byte[] { 4, 1 };
        this.debug = new Debug();
        this.nameType = null;
        if (bytes == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[2]);
        }
        // Anything other than NT_EXPORT_NAME, including a null type, is read as a plain string
        // name. Only UnsupportedEncodingException triggers the platform-default fallback here,
        // unlike export, which catches any exception.
        if (nameType == null || !nameType.equals(GSSName.NT_EXPORT_NAME)) {
            String nameStr = null;
            try {
                nameStr = new String(bytes, Krb5NameElement.messages[4]);
            }
            catch (UnsupportedEncodingException uee) {
                nameStr = new String(bytes);
            }
            this.initName(nameStr, nameType);
        }
        else {
            // The export path bypasses initName and resolveName, so no canonicalization or realm
            // lookup happens.
            this.principalName = this.parseExportName(bytes);
        }
    }

    Krb5NameElement(final PrincipalName pName) throws GSSException {
        this.principalName = null;
        this.header = new byte[] { 4, 1 };
        this.debug = new Debug();
        this.nameType = null;
        if (pName == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[2]);
        }
        // Takes the given principal as is, with no name-type check.
        this.principalName = pName;
    }

    private void resolveName(String nameStr, final Oid nameType) throws GSSException {
        if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE) || nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            nameStr = this.canonicalizeHost(nameStr);
            this.debug.out(5, Krb5NameElement.messages[24] + nameStr);
            final int index = nameStr.indexOf('@');
            if (index == -1) {
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[21], new String[] { Krb5NameElement.messages[23], nameStr });
            }
            final String hostName = nameStr.replace('@', '/');
            String realm = hostName.substring(index + 1);
            // A trailing ":port" is dropped before realm lookup, so the example continues with
            // "web.example.com"; a colon at position 0 is left alone.
            final int colonIndex = realm.lastIndexOf(':');
            if (colonIndex > 0) {
                realm = realm.substring(0, colonIndex);
            }
            this.debug.out(5, Krb5NameElement.messages[20] + realm);
            Config krbConf = null;
            try {
                krbConf = Config.getInstance();
            }
            catch (KrbException ke) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5NameElement.messages[19], new String[] { ke.toString() });
            }
            // Realm precedence is the LocalRealmAction result, then a Config.getDefault lookup
            // keyed by the host with messages[18], then the suffix steps below.
            final String defaultLocalRealm = AccessController.doPrivileged(new LocalRealmAction(this));
            String fullRealm = null;
            if (defaultLocalRealm != null) {
                fullRealm = defaultLocalRealm;
            }
            else {
                fullRealm = krbConf.getDefault(realm, Krb5NameElement.messages[18]);
            }
            String sub = null;
            if (fullRealm == null) {
                this.debug.out(5, Krb5NameElement.messages[17]);
                // With no mapping for the host, the suffix from its first dot is tried, e.g.
                // ".example.com" for "web.example.com". If that has no mapping either, the suffix
                // without the dot is upper-cased to "EXAMPLE.COM". A host with no dot falls back
                // to the configured default instead.
                final int subIndex = realm.indexOf('.');
                if (subIndex != -1) {
                    sub = realm.substring(subIndex);
                }
                if (sub != null) {
                    this.debug.out(5, Krb5NameElement.messages[16] + sub);
                    fullRealm = krbConf.getDefault(sub, Krb5NameElement.messages[18]);
                    if (fullRealm == null) {
                        this.debug.out(5, Krb5NameElement.messages[15]);
                        fullRealm = sub.substring(1).toUpperCase();
                    }
                }
                else {
                    this.debug.out(5, Krb5NameElement.messages[14]);
                    fullRealm = krbConf.getDefault(Krb5NameElement.messages[12], Krb5NameElement.messages[27]);
                }
            }
            if (fullRealm == null) {
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[26], new String[] { hostName });
            }
            this.debug.out(5, Krb5NameElement.messages[25] + fullRealm);
            nameStr = hostName + "@" + fullRealm;
        }
        else if (nameType.equals(GSSName.NT_USER_NAME)) {
            Config krbConf = null;
            try {
                krbConf = Config.getInstance();
            }
            catch (Exception e) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5NameElement.messages[19], new String[] { e.toString() });
            }
            final int index = nameStr.indexOf('@');
            if (index == -1) {
                final String fullRealm = krbConf.getDefault(Krb5NameElement.messages[12], Krb5NameElement.messages[27]);
                if (fullRealm != null) {
                    nameStr = nameStr + "@" + fullRealm;
                }
            }
        }
        // Types other than the user and host-based ones, such as NT_EXPORT_NAME or NT_ANONYMOUS,
        // reach here with the string unchanged and get code 0.
        final int nameTypeCode = getNameTypeCode(nameType);
        try {
            this.principalName = new PrincipalName(nameStr, nameTypeCode);
        }
        catch (KrbException e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), Krb5NameElement.messages[13], new String[] { e.toString() });
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[11], new String[] { e.toString() });
        }
        this.debug.out(5, Krb5NameElement.messages[22] + this.principalName.toString());
    }

    public Oid getStringNameType() {
        if (this.principalName == null) {
            return null;
        }
        try {
            // Any exception, including BAD_NAMETYPE for an unmapped code, becomes a null return.
            final int nameTypeCode = this.principalName.getNameType();
            this.debug.out(5, Krb5NameElement.messages[31] + nameTypeCode);
            return toNameTypeOid(nameTypeCode);
        }
        catch (Exception ex) {
            return null;
        }
    }

    private static Oid toNameTypeOid(final int nameTypeCode) throws GSSException {
        Oid nameType = null;
        // Codes 0 and 1 both map to NT_USER_NAME and 3 maps to NT_HOSTBASED_SERVICE, so this is
        // not an exact inverse of getNameTypeCode. A name built as NT_MACHINE_UID_NAME gets code 0
        // and reads back as NT_USER_NAME.
        switch (nameTypeCode) {
            case 1: {
                nameType = GSSName.NT_USER_NAME;
                break;
            }
            case 0: {
                nameType = GSSName.NT_USER_NAME;
                break;
            }
            case 3: {
                nameType = GSSName.NT_HOSTBASED_SERVICE;
                break;
            }
            default: {
                I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, Krb5NameElement.messages[0], new Integer[] { new Integer(nameTypeCode) });
                break;
            }
        }
        return nameType;
    }

    private static int getNameTypeCode(final Oid nameType) throws GSSException {
        // krb5PrincipalOid may be null if its static setup failed, in which case Oid.equals simply
        // never matches it.
        if (nameType.equals(GSSName.NT_USER_NAME) || nameType.equals(Krb5NameElement.krb5PrincipalOid)) {
            return 1;
        }
        if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE) || nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            return 3;
        }
        return 0;
    }

    private String canonicalizeHost(final String inputName) throws GSSException {
        try {
            final String separator = "@";
            final int index = inputName.indexOf('@');
            String prefix = null;
            String host = null;
            // Without '@' the whole input is the service part and the host is this machine's name.
            if (index == -1) {
                host = InetAddress.getLocalHost().getHostName();
                prefix = inputName;
            }
            else {
                // The leading-'@' check also keeps index - 1 in the backslash test from being -1.
                if (inputName.startsWith(separator) || inputName.endsWith(separator)) {
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[8], new String[] { inputName, separator });
                }
                // An '@' escaped with a backslash, or a second '@', is rejected rather than split.
                if (inputName.charAt(index - 1) == '\\') {
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[5], new String[] { inputName, separator });
                }
                if (inputName.indexOf('@', index + 1) != -1) {
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0, Krb5NameElement.messages[9], new String[] { inputName, separator });
                }
                host = inputName.substring(index + 1);
                prefix = inputName.substring(0, index);
            }
            String canonicalized = null;
            try {
                // Looks up the host's address literal, then resolves that literal so getHostName
                // does a reverse lookup, turning an alias into the address's registered name. Any
                // failure keeps the host as given.
                final InetAddress ipaddr = InetAddress.getByName(InetAddress.getByName(host).getHostAddress());
                canonicalized = ipaddr.getHostName();
                this.debug.out(5, Krb5NameElement.messages[6] + canonicalized);
            }
            catch (Exception ue) {
                this.debug.out(5, Krb5NameElement.messages[10]);
                canonicalized = null;
            }
            if (canonicalized != null) {
                host = canonicalized;
            }
            return prefix + separator + host.toLowerCase();
        }
        catch (GSSException gsse) {
            throw gsse;
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5NameElement.messages[7], new String[] { e.toString() });
            return null;
        }
    }

    String getRealm() {
        String realm = null;
        if (this.principalName != null) {
            realm = this.principalName.getRealmString();
        }
        // Falls back to getDefaultRealm when there is no principal or it has no realm; the result
        // may still be null.
        if (realm == null) {
            realm = getDefaultRealm();
        }
        return realm;
    }

    PrincipalName getPrincipalName() {
        return this.principalName;
    }

    static String getPrincipalString(final String nameStr) throws GSSException {
        return toPrincipalName(nameStr).toString();
    }

    static PrincipalName toPrincipalName(String nameStr) throws GSSException {
        // A null name is replaced by messages[30]. Either way the name is parsed as host-based, so
        // canonicalization and DNS lookups run.
        if (nameStr == null) {
            nameStr = Krb5NameElement.messages[30];
        }
        return new Krb5NameElement(nameStr, GSSName.NT_HOSTBASED_SERVICE).getPrincipalName();
    }

    static String getDefaultRealm() {
        Config krbConf = null;
        try {
            krbConf = Config.getInstance();
        }
        catch (KrbException kre) {
            return null;
        }
        // Uses the same precedence as the host-based branch of resolveName minus the host lookup:
        // the DefaultRealmAction result, else the configured default. A Config failure yields
        // null.
        final String defaultRealm = AccessController.doPrivileged(new DefaultRealmAction());
        String fullRealm = null;
        if (defaultRealm != null) {
            fullRealm = defaultRealm;
        }
        else {
            fullRealm = krbConf.getDefault(Krb5NameElement.messages[12], Krb5NameElement.messages[27]);
        }
        return fullRealm;
    }

    // A single-character string gets an extra XOR on its character
    private static char[] decodeChars(final String encodedStr) {
        final char[] encodedChars = encodedStr.toCharArray();
        int length;
        do {
            length = encodedChars.length;
            // Empty or multi-character input is returned unchanged. The loop body runs once, so
            // only a one-character array reaches the extra XOR, and decodeString then XORs it
            // again.
            if (length >= 2 || length == 0) {
                return encodedChars;
            }
        } while (length == 0);
        encodedChars[0] = (char)(encodedChars[0] ^ 0x18);
        return encodedChars;
    }

    // XORs every character with a five-value repeating key
    private static String decodeString(final char[] encodedChars) {
        int i = 0;
        while (i < encodedChars.length) {
            int key;
            // The key is picked by position modulo 5, so index 7 uses the case-2 key; the caller's
            // array is changed in place.
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 24;
                    break;
            }
            encodedChars[i] = (char)(encodedChars[i] ^ key);
            i++;
        }
        return new String(encodedChars).intern();
    }
}
