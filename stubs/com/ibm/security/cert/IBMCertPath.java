/*
 * Stands in for the outside provider "IBMCertPath", which PKCS11KeyStore asks for the PKIX
 * CertPathBuilder and the Collection CertStore when it builds a key's certificate chain from the
 * token's certificates. It registers the JDK's own implementations of both. A run installs it
 * with Security.addProvider(new IBMCertPath()), or with keytool's
 * -providerClass com.ibm.security.cert.IBMCertPath.
 */
package com.ibm.security.cert;

import java.security.Provider;

public final class IBMCertPath extends Provider {

    private static final long serialVersionUID = 1L;

    public IBMCertPath() {
        super("IBMCertPath", "1.0", "PKIX CertPathBuilder and Collection CertStore of the JDK");
        put("CertPathBuilder.PKIX", "sun.security.provider.certpath.SunCertPathBuilder");
        put("CertStore.Collection", "sun.security.provider.certpath.CollectionCertStore");
    }
}
