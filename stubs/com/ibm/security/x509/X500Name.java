// Stands in for com.ibm.security.x509.X500Name: sun.security.x509.X500Name, which parses a DN from
// text or DER (IOException when it is none) and writes it with encode(DerOutputStream).
package com.ibm.security.x509;

import java.io.IOException;

public class X500Name extends sun.security.x509.X500Name {

    public X500Name(String dname) throws IOException {
        super(dname);
    }

    public X500Name(byte[] name) throws IOException {
        super(name);
    }
}
