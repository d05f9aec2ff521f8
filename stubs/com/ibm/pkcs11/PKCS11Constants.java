/*
 * Stand-in for the outside interface com.ibm.pkcs11.PKCS11Constants, which can't be had: the
 * PKCS#11 numbers that the code names with their prefixes.
 */
package com.ibm.pkcs11;

public interface PKCS11Constants {
    int CKA_CLASS = 0, CKA_TOKEN = 1, CKA_VALUE = 0x11, CKA_KEY_TYPE = 0x100, CKA_VALUE_LEN = 0x161,
        CKA_EC_PARAMS = 0x180;
    int CKM_MD2 = 0x200, CKM_MD5 = 0x210, CKM_SHA_1 = 0x220, CKM_SHA256 = 0x250, CKM_SHA384 = 0x260,
        CKM_SHA512 = 0x270, CKM_EC_KEY_PAIR_GEN = 0x1040, CKM_ECDH1_DERIVE = 0x1050;
}
