package com.ibm.crypto.pkcs11impl.provider;

import java.security.PublicKey;

/**
 * A public key on a PKCS#11 token, with the public key attributes of the
 * object.
 */
public interface PKCS11PublicKey extends PKCS11Key, PublicKey
{
    /** CKA_SUBJECT: the DER encoded subject name of the key. */
    byte[] getSubject();

    /** CKA_ENCRYPT */
    Boolean getEncrypt();

    /** CKA_VERIFY */
    Boolean getVerify();

    /** CKA_VERIFY_RECOVER */
    Boolean getVerifyRecover();

    /** CKA_WRAP */
    Boolean getWrap();
}
