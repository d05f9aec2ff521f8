package com.ibm.crypto.pkcs11impl.provider;

/**
 * A triple-DES secret key on a PKCS#11 token.
 */
public interface PKCS11DESedeKey extends PKCS11SecretKey
{
    /**
     * Returns the key value, or <code>null</code> if it is sensitive.
     */
    byte[] getValue();
}
