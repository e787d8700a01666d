package com.ibm.security.jgss;

import com.ibm.security.krb5.Krb5Debug;

public class Debug extends Krb5Debug {
}
