/*
 * Stands in for com.ibm.security.x509.X509CRLImpl: an X.509 CRL parsed by the JDK's
 * sun.security.x509.X509CRLImpl. The stream form reads exactly one CRL.
 */
package com.ibm.security.x509;

import java.io.InputStream;
import java.security.cert.CRLException;

public class X509CRLImpl extends sun.security.x509.X509CRLImpl {

    public X509CRLImpl(byte[] crl) throws CRLException {
        super(crl);
    }

    public X509CRLImpl(InputStream in) throws CRLException {
        super(in);
    }
}
