/*
 * Stand-in for the outside class com.ibm.pkcs11.CK_SSL3_RANDOM_DATA, which can't be had: the client
 * and server randoms of the SSL 3.0/TLS key derivations.
 */
package com.ibm.pkcs11;

public class CK_SSL3_RANDOM_DATA {

    public byte[] clientRandom, serverRandom;

    public CK_SSL3_RANDOM_DATA(byte[] clientRandom, byte[] serverRandom) {
        this.clientRandom = clientRandom;
        this.serverRandom = serverRandom;
    }
}
