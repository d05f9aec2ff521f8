// Stands in for com.ibm.security.pkcs9.UnstructuredName: the PKCS#9 unstructuredName attribute
// (SEQUENCE {OID 1.2.840.113549.1.9.2, SET {IA5String...}}), written and read by
// sun.security.pkcs.PKCS9Attribute.
package com.ibm.security.pkcs9;

import java.io.IOException;

import sun.security.pkcs.PKCS9Attribute;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

public class UnstructuredName {

    private final PKCS9Attribute attr;

    public UnstructuredName(String[] names) {
        attr = new PKCS9Attribute(PKCS9Attribute.UNSTRUCTURED_NAME_OID, names);
    }

    /** Reads an encoded unstructuredName attribute; IOException for anything else. */
    public UnstructuredName(byte[] encoded) throws IOException {
        attr = new PKCS9Attribute(new DerValue(encoded));
        if (!PKCS9Attribute.UNSTRUCTURED_NAME_OID.equals(attr.getOID())) {
            throw new IOException("not an unstructuredName: " + attr.getOID());
        }
    }

    public void encode(DerOutputStream out) throws IOException {
        attr.derEncode(out);
    }

    public String toString() {
        return attr.toString();
    }
}
