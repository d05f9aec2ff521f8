/*
 * Stand-in for the outside interface com.ibm.pkcs11.PKCS11, which can't be had: one PKCS#11
 * library (see nat.NativePKCS11 for the implementation over the JDK's PKCS#11 wrapper).
 */
package com.ibm.pkcs11;

public interface PKCS11 {

    /** C_Initialize. */
    void libInitialize();

    /** C_Finalize. */
    void libFinalize();

    /** C_GetSlotList. */
    PKCS11Slot[] getSlotList(boolean tokenPresent);
}
