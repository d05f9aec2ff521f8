package com.ibm.crypto.pkcs11impl.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Attributes for a secret key made by a KeyGenerator of this provider. A
 * <code>null</code> value means that the attribute is not set.
 */
public interface PKCS11SecretKeyParameterSpec extends AlgorithmParameterSpec
{
    /** The key ID (CKA_ID), as ISO-8859-1 text. */
    String getKeyID();

    /** CKA_LABEL */
    String getLabel();

    /** CKA_TOKEN: a token object rather than a session object. */
    Boolean getToken();

    /** CKA_SENSITIVE */
    Boolean getSensitive();

    /** CKA_ENCRYPT and CKA_DECRYPT */
    Boolean getEncrypt();

    /** CKA_WRAP and CKA_UNWRAP */
    Boolean getWrap();

    /** CKA_EXTRACTABLE */
    Boolean getExtractable();
}
