/*
 * Stands in for com.ibm.security.x509.CertificateSerialNumber: the JDK's
 * sun.security.x509.CertificateSerialNumber, whose encode(OutputStream) writes the DER INTEGER.
 */
package com.ibm.security.x509;

import java.math.BigInteger;

public class CertificateSerialNumber extends sun.security.x509.CertificateSerialNumber {

    public CertificateSerialNumber(BigInteger serial) {
        super(serial);
    }
}
