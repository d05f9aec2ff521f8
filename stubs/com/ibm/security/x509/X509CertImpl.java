/*
 * Stands in for com.ibm.security.x509.X509CertImpl: an X.509 certificate parsed for a named
 * provider. The JDK's sun.security.x509.X509CertImpl does the parsing; subject and issuer come back
 * as com.ibm.security.x509.X500Name, and the public key is made by that provider's KeyFactory (so
 * it is the provider's own key) when the provider has one for the key's algorithm.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;

import sun.security.util.DerValue;

public class X509CertImpl extends sun.security.x509.X509CertImpl {

    private final String providerName;
    private PublicKey publicKey;

    public X509CertImpl(byte[] cert, String providerName) throws CertificateException {
        super(cert);
        this.providerName = providerName;
    }

    /** Reads exactly one certificate, so the rest of the stream can hold further objects. */
    public X509CertImpl(InputStream in, String providerName) throws CertificateException {
        super(readOne(in));
        this.providerName = providerName;
    }

    private static DerValue readOne(InputStream in) throws CertificateException {
        try {
            return new DerValue(in);
        } catch (IOException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    @Override
    public Principal getSubjectDN() {
        return x500Name(getSubjectX500Principal().getEncoded());
    }

    @Override
    public Principal getIssuerDN() {
        return x500Name(getIssuerX500Principal().getEncoded());
    }

    private static X500Name x500Name(byte[] der) {
        try {
            return new X500Name(der);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The provider's key for the certificate's SubjectPublicKeyInfo, else the JDK's. */
    @Override
    public synchronized PublicKey getPublicKey() {
        if (publicKey == null) {
            publicKey = super.getPublicKey();
            try {
                publicKey = KeyFactory.getInstance(publicKey.getAlgorithm(), providerName)
                        .generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
            } catch (GeneralSecurityException e) {
                // no factory for this algorithm there: the JDK's key stays
            }
        }
        return publicKey;
    }
}
