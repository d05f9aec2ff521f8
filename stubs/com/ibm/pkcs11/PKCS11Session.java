/*
 * Stand-in for the outside interface com.ibm.pkcs11.PKCS11Session, which can't be had: one PKCS#11
 * session, each method one C_ call. Templates are parallel arrays of CKA types and values (Boolean,
 * Integer, byte[], BigInteger, String or null); (byte[], off, len) forms take a count. Every method
 * may throw PKCS11Exception.
 */
package com.ibm.pkcs11;

public interface PKCS11Session {

    PKCS11Slot getSlot();

    Object getID();

    /** C_Login as the security officer (so true) or the user (so false). */
    void login(boolean so, Object pin);

    void logout();

    void close();

    PKCS11Object createObject(int[] types, Object[] values);

    PKCS11Object copy(PKCS11Object obj, int[] types, Object[] values);

    void destroyObject(PKCS11Object obj);

    boolean getBoolAttributeValue(PKCS11Object obj, int type);

    /** The value in the Java type of PKCS11Object.valueClass(type). */
    Object getAttributeValue(PKCS11Object obj, int type);

    Object[] getAttributeValues(PKCS11Object obj, int[] types, int count);

    /** null/null finds all objects. */
    void findObjectsInit(int[] types, Object[] values);

    /** The next object found, or null. */
    PKCS11Object findObject();

    void findObjectsFinal();

    void seedRandom(byte[] b, int off, int len);

    void generateRandom(byte[] b, int off, int len);

    PKCS11Object generateKey(int mech, Object param, int[] types, Object[] values);

    /** Returns { public key, private key }. */
    PKCS11Object[] generateKeyPair(int mech, Object param, int[] pubTypes, Object[] pubValues,
            int[] privTypes, Object[] privValues);

    PKCS11Object deriveKey(int mech, Object param, PKCS11Object base, int[] types, Object[] values);

    int wrapKey(int mech, Object param, PKCS11Object wrappingKey, PKCS11Object key, byte[] out, int outOfs);

    PKCS11Object unwrapKey(int mech, Object param, PKCS11Object unwrappingKey, byte[] in, int inOfs,
            int inLen, int[] types, Object[] values);

    void encryptInit(int mech, Object param, PKCS11Object key);

    int encrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs);

    int encryptUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs);

    int encryptFinal(byte[] out, int outOfs);

    void decryptInit(int mech, Object param, PKCS11Object key);

    int decrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs);

    int decryptUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs);

    int decryptFinal(byte[] out, int outOfs);

    void digestInit(int mech, Object param);

    void digestUpdate(byte[] in, int ofs, int len);

    int digestFinal(byte[] out, int ofs);

    void signInit(int mech, Object param, PKCS11Object key);

    int sign(byte[] in, int ofs, int len, byte[] sig, int sigOfs);

    void signUpdate(byte[] in, int ofs, int len);

    int signFinal(byte[] sig, int sigOfs);

    void verifyInit(int mech, Object param, PKCS11Object key);

    boolean verify(byte[] in, int ofs, int len, byte[] sig, int sigOfs, int sigLen);

    void verifyUpdate(byte[] in, int ofs, int len);

    boolean verifyFinal(byte[] sig, int sigOfs, int sigLen);
}
