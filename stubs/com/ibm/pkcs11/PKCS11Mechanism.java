/*
 * Stand-in for the outside class com.ibm.pkcs11.PKCS11Mechanism, which can't be had: the PKCS#11
 * mechanism numbers (CKM_) without their prefix, as config files name them.
 */
package com.ibm.pkcs11;

import java.lang.reflect.Field;

public class PKCS11Mechanism {

    public static final int RSA_PKCS_KEY_PAIR_GEN = 0, RSA_PKCS = 1, RSA_X_509 = 3, MD2_RSA_PKCS = 4,
        MD5_RSA_PKCS = 5, SHA1_RSA_PKCS = 6, DSA_KEY_PAIR_GEN = 0x10, DSA = 0x11, DSA_SHA1 = 0x12,
        DH_PKCS_KEY_PAIR_GEN = 0x20, DH_PKCS_DERIVE = 0x21, SHA256_RSA_PKCS = 0x40,
        SHA384_RSA_PKCS = 0x41, SHA512_RSA_PKCS = 0x42, RC4_KEY_GEN = 0x110, RC4 = 0x111,
        DES_KEY_GEN = 0x120, DES_ECB = 0x121, DES_CBC = 0x122, DES_CBC_PAD = 0x125, DES3_KEY_GEN = 0x131,
        DES3_ECB = 0x132, DES3_CBC = 0x133, DES3_CBC_PAD = 0x136, MD2 = 0x200, MD5 = 0x210,
        MD5_HMAC = 0x211, SHA_1 = 0x220, SHA_1_HMAC = 0x221, SHA256 = 0x250, SHA256_HMAC = 0x251,
        SHA384 = 0x260, SHA384_HMAC = 0x261, SHA512 = 0x270, SHA512_HMAC = 0x271,
        GENERIC_SECRET_KEY_GEN = 0x350, SSL3_PRE_MASTER_KEY_GEN = 0x370, SSL3_MASTER_KEY_DERIVE = 0x371,
        SSL3_KEY_AND_MAC_DERIVE = 0x372, SSL3_MASTER_KEY_DERIVE_DH = 0x373, TLS_PRE_MASTER_KEY_GEN = 0x374,
        TLS_MASTER_KEY_DERIVE = 0x375, TLS_KEY_AND_MAC_DERIVE = 0x376, TLS_MASTER_KEY_DERIVE_DH = 0x377,
        TLS_PRF = 0x378, EC_KEY_PAIR_GEN = 0x1040, ECDSA_KEY_PAIR_GEN = 0x1040, ECDSA = 0x1041,
        ECDSA_SHA1 = 0x1042, ECDH1_DERIVE = 0x1050, AES_KEY_GEN = 0x1080, AES_ECB = 0x1081,
        AES_CBC = 0x1082, AES_CBC_PAD = 0x1085, BLOWFISH_KEY_GEN = 0x1090, BLOWFISH_CBC = 0x1091,
        DH_PKCS_PARAMETER_GEN = 0x2001;

    /** The mechanism name, e.g. "CKM_AES_CBC". */
    public static String typeToString(int mech) {
        for (Field f : PKCS11Mechanism.class.getFields()) {
            try {
                if (f.getInt(null) == mech)
                    return "CKM_" + f.getName();
            } catch (IllegalAccessException e) {
                throw new InternalError(e);
            }
        }
        return "CKM_0x" + Integer.toHexString(mech);
    }
}
