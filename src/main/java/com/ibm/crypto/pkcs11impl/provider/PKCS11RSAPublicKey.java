package com.ibm.crypto.pkcs11impl.provider;

/**
 * An RSA public key on a PKCS#11 token.
 */
public interface PKCS11RSAPublicKey extends PKCS11PublicKey,
        java.security.interfaces.RSAPublicKey
{
    /** CKA_MODULUS_BITS */
    Integer getModulusBits();
}
