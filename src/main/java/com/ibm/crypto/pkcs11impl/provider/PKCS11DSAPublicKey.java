package com.ibm.crypto.pkcs11impl.provider;

import java.math.BigInteger;

/**
 * A DSA public key on a PKCS#11 token.
 */
public interface PKCS11DSAPublicKey extends PKCS11PublicKey,
        java.security.interfaces.DSAPublicKey
{
    /** CKA_PRIME: p */
    BigInteger getPrime();

    /** CKA_SUBPRIME: q */
    BigInteger getSubprime();

    /** CKA_BASE: g */
    BigInteger getBase();

    /** CKA_VALUE: the public value y */
    BigInteger getValue();
}
