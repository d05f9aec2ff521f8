/*
 * Stand-in for the outside class com.ibm.pkcs11.CK_ECDH1_DERIVE_PARAMS, which can't be had:
 * parameter of the ECDH key derivation.
 */
package com.ibm.pkcs11;

public class CK_ECDH1_DERIVE_PARAMS {

    public int kdf;
    public byte[] sharedData, publicData;

    public CK_ECDH1_DERIVE_PARAMS(int kdf, byte[] sharedData, byte[] publicData) {
        this.kdf = kdf;
        this.sharedData = sharedData;
        this.publicData = publicData;
    }
}
