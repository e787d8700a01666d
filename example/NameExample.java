import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.PrincipalName;

import org.ietf.jgss.GSSName;

// Usage: java -cp target/classes example/NameExample.java (user NAME | service NAME)...
public class NameExample {
    public static void main(final String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            final GSSNameSpi name = Krb5MechFactory.getNameElement(args[i + 1],
                    args[i].equals("service") ? GSSName.NT_HOSTBASED_SERVICE : GSSName.NT_USER_NAME);
            System.out.println("principal: " + name);
            System.out.println("  realm: " + new PrincipalName(name.toString()).getRealmString());
            System.out.println("  name type: " + name.getStringNameType());
            final GSSNameSpi imported = Krb5MechFactory.getNameElement(name.export(), GSSName.NT_EXPORT_NAME);
            System.out.println("  exported and imported, equal: " + name.equals(imported));
        }
    }
}
