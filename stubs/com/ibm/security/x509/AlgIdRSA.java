// Stands in for com.ibm.security.x509.AlgIdRSA: the rsaEncryption AlgorithmIdentifier (NULL
// parameters), as sun.security.x509.AlgorithmId writes it.
package com.ibm.security.x509;

public class AlgIdRSA extends AlgorithmId {

    public AlgIdRSA() {
        super(sun.security.x509.AlgorithmId.RSAEncryption_oid, null);
    }
}
