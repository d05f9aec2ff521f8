package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;

/**
 * A secret key on a PKCS#11 token, with the secret key attributes of the
 * object.
 */
public interface PKCS11SecretKey extends PKCS11Key, SecretKey
{
    /** CKA_SENSITIVE */
    Boolean getSensitive();

    /** CKA_ENCRYPT */
    Boolean getEncrypt();

    /** CKA_DECRYPT */
    Boolean getDecrypt();

    /** CKA_SIGN */
    Boolean getSign();

    /** CKA_VERIFY */
    Boolean getVerify();

    /** CKA_WRAP */
    Boolean getWrap();

    /** CKA_UNWRAP */
    Boolean getUnwrap();

    /** CKA_EXTRACTABLE */
    Boolean getExtractable();

    /** CKA_ALWAYS_SENSITIVE */
    Boolean getAlwaysSensitive();

    /** CKA_NEVER_EXTRACTABLE */
    Boolean getNeverExtractable();
}
