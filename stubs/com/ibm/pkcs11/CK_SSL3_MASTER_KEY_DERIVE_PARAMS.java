/*
 * Stand-in for the outside class com.ibm.pkcs11.CK_SSL3_MASTER_KEY_DERIVE_PARAMS, which can't be
 * had: parameter of the SSL 3.0/TLS master key derivation. deriveKey writes the version the token
 * returns back into version (when it is not null).
 */
package com.ibm.pkcs11;

public class CK_SSL3_MASTER_KEY_DERIVE_PARAMS {

    public CK_SSL3_RANDOM_DATA random;
    public CK_VERSION version;

    public CK_SSL3_MASTER_KEY_DERIVE_PARAMS(CK_SSL3_RANDOM_DATA random, CK_VERSION version) {
        this.random = random;
        this.version = version;
    }
}
