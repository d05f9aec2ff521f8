/*
 * Stand-in for the outside interface com.ibm.pkcs11.PKCS11Slot, which can't be had: one slot of a
 * PKCS#11 library. Implementations have equals/hashCode by library and slot id.
 */
package com.ibm.pkcs11;

public interface PKCS11Slot {

    /** C_GetMechanismList: the CKM numbers. */
    int[] getMechanismList();

    /** C_GetTokenInfo. */
    PKCS11TokenInfo getTokenInfo();

    /** C_OpenSession with the CKF_* flags; application and notify are not used. */
    PKCS11Session openSession(int flags, Object application, Object notify);

    /** C_CloseAllSessions. */
    void closeAllSessions();
}
