package com.ibm.crypto.pkcs11impl.provider;

/**
 * A secret key of any of the algorithms of this provider (AES, DES, DESede,
 * RC4, Blowfish, generic secret), whose value can be read when it is not
 * sensitive.
 */
public interface GeneralPKCS11Key extends PKCS11SecretKey
{
    /**
     * Returns the key value (CKA_VALUE), or <code>null</code> if the key is
     * sensitive or its value is not available.
     */
    byte[] getValue();

    /**
     * Returns the key length in bytes (CKA_VALUE_LEN), or -1 if the token
     * cannot report it.
     */
    int getKeySizeInBytes();
}
