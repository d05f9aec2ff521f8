/*
 * Stand-in for the outside class com.ibm.pkcs11.nat.NativePKCS11, which can't be had: a PKCS#11
 * library, reached through the JDK's PKCS#11 wrapper (sun.security.pkcs11.wrapper).
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Slot;

public class NativePKCS11 implements PKCS11 {

    public NativePKCS11(String libName) {
        throw new PKCS11Exception("not yet implemented");
    }

    public void libInitialize() {
    }

    public void libFinalize() {
    }

    public PKCS11Slot[] getSlotList(boolean tokenPresent) {
        return new PKCS11Slot[0];
    }
}
