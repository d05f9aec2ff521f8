/*
 * Stands in for com.ibm.security.cert.CertPathImpl, the X.509 CertPath that X509Factory builds
 * through its (String type, List certificates) constructor, reached by reflection. The JDK's own
 * X.509 CertPath (from the SUN CertificateFactory) holds the list and writes the PkiPath and
 * PKCS7 encodings.
 */
package com.ibm.security.cert;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.Iterator;
import java.util.List;

public class CertPathImpl extends CertPath {

    private static final long serialVersionUID = 1L;

    private final CertPath path;

    CertPathImpl(String type, List<? extends Certificate> certs) throws GeneralSecurityException {
        super(type);
        path = CertificateFactory.getInstance("X.509", "SUN").generateCertPath(certs);
    }

    @Override
    public List<? extends Certificate> getCertificates() {
        return path.getCertificates();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return path.getEncoded();
    }

    @Override
    public byte[] getEncoded(String encoding) throws CertificateEncodingException {
        return path.getEncoded(encoding);
    }

    @Override
    public Iterator<String> getEncodings() {
        return path.getEncodings();
    }
}
