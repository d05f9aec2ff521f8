/*
 * Stand-in for the outside class com.ibm.pkcs11.CK_SSL3_KEY_MAT_PARAMS, which can't be had:
 * parameter of the SSL 3.0/TLS key and MAC derivation (sizes in bits). deriveKey fills the returned
 * key material.
 */
package com.ibm.pkcs11;

public class CK_SSL3_KEY_MAT_PARAMS {

    public int macSizeInBits, keySizeInBits, ivSizeInBits;
    public boolean isExport;
    public CK_SSL3_RANDOM_DATA random;
    public CK_SSL3_KEY_MAT_OUT returnedKeyMaterial = new CK_SSL3_KEY_MAT_OUT();

    public CK_SSL3_KEY_MAT_PARAMS(int macSizeInBits, int keySizeInBits, int ivSizeInBits,
            boolean isExport, CK_SSL3_RANDOM_DATA random) {
        this.macSizeInBits = macSizeInBits;
        this.keySizeInBits = keySizeInBits;
        this.ivSizeInBits = ivSizeInBits;
        this.isExport = isExport;
        this.random = random;
    }

    public CK_SSL3_KEY_MAT_OUT getReturnedKeyMaterial() {
        return returnedKeyMaterial;
    }
}
