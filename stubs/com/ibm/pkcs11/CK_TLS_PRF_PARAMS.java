/*
 * Stand-in for the outside class com.ibm.pkcs11.CK_TLS_PRF_PARAMS, which can't be had: parameter
 * of the TLS PRF; deriveKey fills the output.
 */
package com.ibm.pkcs11;

public class CK_TLS_PRF_PARAMS {

    public byte[] seed, label, output;

    public CK_TLS_PRF_PARAMS(byte[] seed, byte[] label, int outputLength) {
        this.seed = seed;
        this.label = label;
        this.output = new byte[outputLength];
    }

    public byte[] getOutput() {
        return output;
    }
}
