// Stands in for com.ibm.security.x509.AlgorithmId, the type of X509Key.algid:
// sun.security.x509.AlgorithmId, whose getParameters() is named getAlgParameters() here.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.AlgorithmParameters;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

public class AlgorithmId extends sun.security.x509.AlgorithmId {

    public AlgorithmId(ObjectIdentifier oid, AlgorithmParameters params) {
        super(oid, params);
    }

    /** The parameters of the algorithm, or null if it has none or they can't be read. */
    public AlgorithmParameters getAlgParameters() {
        return getParameters();
    }

    /** Reads an AlgorithmIdentifier. */
    public static AlgorithmId parse(DerValue val) throws IOException {
        sun.security.x509.AlgorithmId id = sun.security.x509.AlgorithmId.parse(val);
        return new AlgorithmId(id.getOID(), id.getParameters());
    }
}
