package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

/**
 * A private key on a PKCS#11 token, with the private key attributes of the
 * object.
 */
public interface PKCS11PrivateKey extends PKCS11Key, PrivateKey
{
    /** CKA_SUBJECT: the DER encoded subject name of the key. */
    byte[] getSubject();

    /** CKA_SENSITIVE */
    Boolean getSensitive();

    /** CKA_DECRYPT */
    Boolean getDecrypt();

    /** CKA_SIGN */
    Boolean getSign();

    /** CKA_SIGN_RECOVER */
    Boolean getSignRecover();

    /** CKA_UNWRAP */
    Boolean getUnwrap();

    /** CKA_EXTRACTABLE */
    Boolean getExtractable();
}
