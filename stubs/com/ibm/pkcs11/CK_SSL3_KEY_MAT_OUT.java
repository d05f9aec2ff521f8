/*
 * Stand-in for the outside class com.ibm.pkcs11.CK_SSL3_KEY_MAT_OUT, which can't be had: the keys
 * and IVs that the SSL 3.0/TLS key and MAC derivation returns.
 */
package com.ibm.pkcs11;

public class CK_SSL3_KEY_MAT_OUT {

    public PKCS11Object clientMacSecret, serverMacSecret, clientKey, serverKey;
    public byte[] ivClient, ivServer;
}
