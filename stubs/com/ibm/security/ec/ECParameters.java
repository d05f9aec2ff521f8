/*
 * Stand-in for the outside class com.ibm.security.ec.ECParameters, which can't be had: the
 * AlgorithmParameters "EC" service (named curves, encoded as their object identifier). Every call
 * is handed on to the JDK's EC parameters of the SunEC provider.
 */
package com.ibm.security.ec;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class ECParameters extends AlgorithmParametersSpi {

    private final AlgorithmParameters params;

    public ECParameters() {
        try {
            params = AlgorithmParameters.getInstance("EC", "SunEC");
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        params.init(spec);
    }

    protected void engineInit(byte[] encoded) throws IOException {
        params.init(encoded);
    }

    protected void engineInit(byte[] encoded, String format) throws IOException {
        params.init(encoded, format);
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> spec)
            throws InvalidParameterSpecException {
        return params.getParameterSpec(spec);
    }

    protected byte[] engineGetEncoded() throws IOException {
        return params.getEncoded();
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        return params.getEncoded(format);
    }

    protected String engineToString() {
        return params.toString();
    }
}
