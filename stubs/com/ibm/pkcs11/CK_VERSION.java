/*
 * Stand-in for the outside class com.ibm.pkcs11.CK_VERSION, which can't be had: a PKCS#11
 * CK_VERSION (mechanism parameter of the pre-master key generation, and the version that the
 * master key derivation returns).
 */
package com.ibm.pkcs11;

public class CK_VERSION {

    public byte major, minor;

    public CK_VERSION(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    public byte getMajorVersion() {
        return major;
    }

    public byte getMinorVersion() {
        return minor;
    }
}
