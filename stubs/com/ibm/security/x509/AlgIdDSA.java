// Stands in for com.ibm.security.x509.AlgIdDSA: the DSA AlgorithmIdentifier with the parameters
// p, q and g, encoded by sun.security.x509.AlgIdDSA.
package com.ibm.security.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class AlgIdDSA extends AlgorithmId implements DSAParams {

    private final BigInteger p, q, g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(sun.security.x509.AlgorithmId.DSA_oid, null);
        this.p = p;
        this.q = q;
        this.g = g;
        encodedParams = new sun.security.x509.AlgIdDSA(p, q, g).getEncodedParams();
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getG() {
        return g;
    }
}
