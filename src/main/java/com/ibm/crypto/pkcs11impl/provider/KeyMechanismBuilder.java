package com.ibm.crypto.pkcs11impl.provider;

import java.io.Serializable;

/**
 * Describes the secret keys of one algorithm: getMechanism() is the key
 * generation mechanism.
 */
interface KeyMechanismBuilder extends MechanismBuilder, Serializable
{
    /**
     * Returns the key type (a CKK_ value), as the PKCS11Object constant.
     */
    Integer getKeyType();

    /**
     * Returns the key size, in bits, used when none is given.
     */
    int getDefaultKeySize();
}
