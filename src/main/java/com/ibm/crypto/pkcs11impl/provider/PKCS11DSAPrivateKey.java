package com.ibm.crypto.pkcs11impl.provider;

import java.math.BigInteger;

/**
 * A DSA private key on a PKCS#11 token. The private value is
 * <code>null</code> when the token does not give it out (a sensitive key).
 */
public interface PKCS11DSAPrivateKey extends PKCS11PrivateKey,
        java.security.interfaces.DSAPrivateKey
{
    /** CKA_PRIME: p */
    BigInteger getPrime();

    /** CKA_SUBPRIME: q */
    BigInteger getSubprime();

    /** CKA_BASE: g */
    BigInteger getBase();

    /** CKA_VALUE: the private value x */
    BigInteger getValue();
}
