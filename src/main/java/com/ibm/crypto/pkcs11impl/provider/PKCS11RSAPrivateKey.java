package com.ibm.crypto.pkcs11impl.provider;

import java.math.BigInteger;

/**
 * An RSA private key on a PKCS#11 token. The private values are
 * <code>null</code> when the token does not give them out (a sensitive key).
 */
public interface PKCS11RSAPrivateKey extends PKCS11PrivateKey,
        java.security.interfaces.RSAPrivateKey
{
    /** CKA_PUBLIC_EXPONENT */
    BigInteger getPublicExponent();

    /** CKA_PRIME_1: p */
    BigInteger getPrime1();

    /** CKA_PRIME_2: q */
    BigInteger getPrime2();

    /** CKA_EXPONENT_1: d mod (p-1) */
    BigInteger getExponent1();

    /** CKA_EXPONENT_2: d mod (q-1) */
    BigInteger getExponent2();

    /** CKA_COEFFICIENT: q^-1 mod p */
    BigInteger getCoefficient();
}
