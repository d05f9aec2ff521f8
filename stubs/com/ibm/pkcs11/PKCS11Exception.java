/*
 * Stand-in for the outside class com.ibm.pkcs11.PKCS11Exception, which can't be had: an unchecked
 * exception carrying the PKCS#11 return code (CKR_*) of the failed call.
 */
package com.ibm.pkcs11;

public class PKCS11Exception extends RuntimeException {

    private final int code;

    public PKCS11Exception(int code) {
        this(code, "PKCS#11 error 0x" + Integer.toHexString(code));
    }

    public PKCS11Exception(String msg) {
        this(-1, msg);
    }

    /**
     * Code and message of a failed call of the JDK's PKCS#11 wrapper.
     */
    public PKCS11Exception(int code, String msg) {
        super(msg);
        this.code = code;
    }

    /**
     * The PKCS#11 return code, -1 for an exception made from a message.
     */
    public int getCode() {
        return code;
    }
}
