package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.security.spec.KeySpec;

/**
 * A key specification that names an object already on the token. The key
 * factories of this provider turn it into a key over the same object,
 * without copying it.
 */
public class PKCS11KeySpec implements KeySpec
{
    private PKCS11Object object;

    /**
     * Constructs a key specification for the given token object.
     */
    public PKCS11KeySpec(PKCS11Object object) {
        this.object = object;
    }

    /**
     * Returns the token object.
     */
    public PKCS11Object getObject() {
        return object;
    }
}
