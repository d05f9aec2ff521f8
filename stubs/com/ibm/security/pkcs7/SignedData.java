/*
 * Stands in for com.ibm.security.pkcs7.SignedData: a bare PKCS#7 SignedData whose certificates
 * and CRLs X509Factory reads. The JDK's sun.security.pkcs.PKCS7 parses it once wrapped in a
 * signedData ContentInfo; certificates are remade as X509CertImpl for the named provider.
 */
package com.ibm.security.pkcs7;

import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import sun.security.pkcs.PKCS7;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

public class SignedData implements Content {

    private final PKCS7 pkcs7;
    private final String providerName;

    /** Fails with an IOException when der is not a bare SignedData. */
    public SignedData(byte[] der, String providerName) throws IOException {
        DerOutputStream out = new DerOutputStream();
        new sun.security.pkcs.ContentInfo(sun.security.pkcs.ContentInfo.SIGNED_DATA_OID,
                new DerValue(der)).encode(out);
        pkcs7 = new PKCS7(out.toByteArray());
        this.providerName = providerName;
    }

    /** The certificates, or null when there are none. */
    public X509Certificate[] getCertificates() throws CertificateException {
        X509Certificate[] certs = pkcs7.getCertificates();
        if (certs == null) {
            return null;
        }
        X509Certificate[] result = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            result[i] = new X509CertImpl(certs[i].getEncoded(), providerName);
        }
        return result;
    }

    /** The CRLs, or null when there are none. */
    public X509CRL[] getCRLs() {
        return pkcs7.getCRLs();
    }
}
