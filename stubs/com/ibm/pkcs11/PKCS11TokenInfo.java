/*
 * Stand-in for the outside interface com.ibm.pkcs11.PKCS11TokenInfo, which can't be had: the
 * CK_TOKEN_INFO of a slot's token.
 */
package com.ibm.pkcs11;

public interface PKCS11TokenInfo {

    /** The CKF_* token flags. */
    int flags();

    /** ulMaxSessionCount: 0 means no limit, -1 unknown. */
    int maxSessionCount();

    /** ulMaxRwSessionCount: 0 means no limit, -1 unknown. */
    int maxRwSessionCount();

    /** The token label, without its trailing blanks. */
    String label();
}
