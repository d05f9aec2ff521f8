/*
 * Stand-in for the outside class com.ibm.pkcs11.PKCS11Object, which can't be had: the handle of an
 * object on a token, and the PKCS#11 object class (CKO_), key type (CKK_), certificate type (CKC_)
 * and attribute (CKA_) numbers without their prefixes.
 */
package com.ibm.pkcs11;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PKCS11Object {

    // object classes
    public static final int CERTIFICATE = 1, PUBLIC_KEY = 2, PRIVATE_KEY = 3, SECRET_KEY = 4,
        DOMAIN_PARAMETERS = 6;

    // key types
    public static final int RSA = 0, DSA = 1, DH = 2, ECDSA = 3, GENERIC_SECRET = 0x10, RC2 = 0x11,
        RC4 = 0x12, DES = 0x13, DES3 = 0x15, IDEA = 0x1A, AES = 0x1F, BLOWFISH = 0x20;

    // certificate types
    public static final int X_509 = 0;

    // attributes
    public static final int CLASS = 0, TOKEN = 1, PRIVATE = 2, LABEL = 3, APPLICATION = 0x10, VALUE = 0x11,
        CERTIFICATE_TYPE = 0x80, ISSUER = 0x81, SERIAL_NUMBER = 0x82, KEY_TYPE = 0x100, SUBJECT = 0x101,
        ID = 0x102, SENSITIVE = 0x103, ENCRYPT = 0x104, DECRYPT = 0x105, WRAP = 0x106, UNWRAP = 0x107,
        SIGN = 0x108, SIGN_RECOVER = 0x109, VERIFY = 0x10A, VERIFY_RECOVER = 0x10B, DERIVE = 0x10C,
        START_DATE = 0x110, END_DATE = 0x111, MODULUS = 0x120, MODULUS_BITS = 0x121,
        PUBLIC_EXPONENT = 0x122, PRIVATE_EXPONENT = 0x123, PRIME_1 = 0x124, PRIME_2 = 0x125,
        EXPONENT_1 = 0x126, EXPONENT_2 = 0x127, COEFFICIENT = 0x128, PRIME = 0x130, SUBPRIME = 0x131,
        BASE = 0x132, PRIME_BITS = 0x133, SUBPRIME_BITS = 0x134, VALUE_BITS = 0x160, VALUE_LEN = 0x161,
        EXTRACTABLE = 0x162, LOCAL = 0x163, NEVER_EXTRACTABLE = 0x164, ALWAYS_SENSITIVE = 0x165,
        KEY_GEN_MECHANISM = 0x166, MODIFIABLE = 0x170, EC_PARAMS = 0x180, EC_POINT = 0x181;

    private static final List<String> CLASSES = Arrays.asList("DATA", "CERTIFICATE", "PUBLIC_KEY",
        "PRIVATE_KEY", "SECRET_KEY", "HW_FEATURE", "DOMAIN_PARAMETERS");

    private static final List<String> KEYS = Arrays.asList("RSA", "DSA", "DH", "ECDSA", "GENERIC_SECRET",
        "RC2", "RC4", "DES", "DES3", "IDEA", "AES", "BLOWFISH", "X_509");

    /** Attribute numbers to names, from the attribute fields above. */
    private static final HashMap<Integer, String> ATTRIBUTES = new HashMap<Integer, String>();

    static {
        for (Field f : PKCS11Object.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !CLASSES.contains(f.getName())
                    && !KEYS.contains(f.getName())) {
                try {
                    ATTRIBUTES.put(f.getInt(null), "CKA_" + f.getName());
                } catch (IllegalAccessException e) {
                    throw new InternalError(e);
                }
            }
        }
    }

    private final PKCS11Session session;
    private final long handle;

    /**
     * The object with the given handle, reached through the given session.
     */
    public PKCS11Object(PKCS11Session session, long handle) {
        this.session = session;
        this.handle = handle;
    }

    /** The PKCS#11 object handle. */
    public long getHandle() {
        return handle;
    }

    /** The attribute's value, read through the session that made or found this object. */
    public Object getAttributeValue(int attrType) {
        return session.getAttributeValue(this, attrType);
    }

    public String toString() {
        return "PKCS11Object " + handle;
    }

    /**
     * The Java class of the attribute's values: Boolean, Integer, String, Date, BigInteger or byte[].
     */
    public static Class valueClass(int attrType) {
        switch (attrType) {
        case TOKEN: case PRIVATE: case SENSITIVE: case ENCRYPT: case DECRYPT: case WRAP: case UNWRAP:
        case SIGN: case SIGN_RECOVER: case VERIFY: case VERIFY_RECOVER: case DERIVE: case EXTRACTABLE:
        case LOCAL: case NEVER_EXTRACTABLE: case ALWAYS_SENSITIVE: case MODIFIABLE:
            return Boolean.class;
        case CLASS: case CERTIFICATE_TYPE: case KEY_TYPE: case MODULUS_BITS: case PRIME_BITS:
        case SUBPRIME_BITS: case VALUE_BITS: case VALUE_LEN: case KEY_GEN_MECHANISM:
            return Integer.class;
        case LABEL: case APPLICATION:
            return String.class;
        case START_DATE: case END_DATE:
            return Date.class;
        case MODULUS: case PUBLIC_EXPONENT: case PRIVATE_EXPONENT: case PRIME_1: case PRIME_2:
        case EXPONENT_1: case EXPONENT_2: case COEFFICIENT: case PRIME: case SUBPRIME: case BASE:
            return BigInteger.class;
        default:
            return byte[].class;
        }
    }

    /** The object class name without CKO_, e.g. "SECRET_KEY". */
    public static String classToString(int objClass) {
        return objClass >= 0 && objClass < CLASSES.size() ? CLASSES.get(objClass)
            : "CKO_0x" + Integer.toHexString(objClass);
    }

    /** The key type name without CKK_, e.g. "DES3". */
    public static String keyToString(int keyType) {
        for (String k : KEYS) {
            try {
                if (!k.equals("X_509") && PKCS11Object.class.getField(k).getInt(null) == keyType)
                    return k;
            } catch (ReflectiveOperationException e) {
                throw new InternalError(e);
            }
        }
        return "CKK_0x" + Integer.toHexString(keyType);
    }

    /** The attribute name, e.g. "CKA_TOKEN". */
    public static String typeToString(int attrType) {
        String s = ATTRIBUTES.get(attrType);
        return s != null ? s : "CKA_0x" + Integer.toHexString(attrType);
    }
}
