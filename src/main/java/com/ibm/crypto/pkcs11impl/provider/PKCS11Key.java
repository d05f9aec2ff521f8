package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.security.Key;
import java.util.Date;

/**
 * A key that lives as an object on a PKCS#11 token. The getters return the
 * common key attributes of the object; <code>null</code> means that the
 * attribute is unknown or unavailable.
 */
public interface PKCS11Key extends Key
{
    /**
     * Returns the token object of the key, or <code>null</code> after rm().
     */
    PKCS11Object getObject();

    /** CKA_TOKEN: whether the key is a token object (else a session object). */
    Boolean getToken();

    /** CKA_PRIVATE: whether a login is needed to use the key. */
    Boolean getPrivate();

    /** CKA_LABEL */
    String getLabel();

    /** CKA_MODIFIABLE */
    Boolean getModifiable();

    /** CKA_KEY_TYPE, as one of the PKCS11Object key type constants. */
    Integer getKeyType();

    /** CKA_ID */
    byte[] getID();

    /** CKA_START_DATE */
    Date getStartDate();

    /** CKA_END_DATE */
    Date getEndDate();

    /** CKA_DERIVE */
    Boolean getDerive();

    /** CKA_LOCAL: whether the key was generated on the token. */
    Boolean getLocal();

    /**
     * Destroys the key object on the token.
     */
    void rm();
}
