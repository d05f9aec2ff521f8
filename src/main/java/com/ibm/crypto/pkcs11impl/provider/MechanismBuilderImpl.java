package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.security.ProviderException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Maps algorithm names, with their aliases and in any case, to the key type,
 * key generation mechanism and default key size of their secret keys, and
 * HMAC names to their sign mechanisms.
 */
final class MechanismBuilderImpl implements KeyMechanismBuilder
{
    private static final long serialVersionUID = -2883745621395476011L;

    /* Key builders by upper-case name or alias */
    private static final HashMap<String, MechanismBuilderImpl> keys =
        new HashMap<String, MechanismBuilderImpl>();

    /* HMAC builders by upper-case name or alias */
    private static final HashMap<String, MechanismBuilderImpl> macs =
        new HashMap<String, MechanismBuilderImpl>();

    static {
        add(keys, new String[] {"RC4", "ARCFOUR"}, PKCS11Object.RC4, PKCS11Mechanism.RC4_KEY_GEN, 128);
        add(keys, new String[] {"DES"}, PKCS11Object.DES, PKCS11Mechanism.DES_KEY_GEN, 64);
        add(keys, new String[] {"DESede", "TripleDES", "3DES", "DES3"},
            PKCS11Object.DES3, PKCS11Mechanism.DES3_KEY_GEN, 192);
        add(keys, new String[] {"AES"}, PKCS11Object.AES, PKCS11Mechanism.AES_KEY_GEN, 128);
        add(keys, new String[] {"Blowfish"}, PKCS11Object.BLOWFISH, PKCS11Mechanism.BLOWFISH_KEY_GEN, 128);
        add(keys, new String[] {"RC2"}, PKCS11Object.RC2, 256, 128);                       // CKM_RC2_KEY_GEN
        add(keys, new String[] {"IDEA"}, PKCS11Object.IDEA, 832, 128);                     // CKM_IDEA_KEY_GEN
        // The generic secret names stay apart, because the key factories compare a key's
        // algorithm with their own.
        add(keys, new String[] {"Generic", "IBMTlsPrf"},
            PKCS11Object.GENERIC_SECRET, PKCS11Mechanism.GENERIC_SECRET_KEY_GEN, 128);
        add(keys, new String[] {"Mac", "MAC"},
            PKCS11Object.GENERIC_SECRET, PKCS11Mechanism.GENERIC_SECRET_KEY_GEN, 128);
        add(keys, new String[] {"TlsRsaPremasterSecret", "IBMTlsRsaPremasterSecret"},
            PKCS11Object.GENERIC_SECRET, PKCS11Mechanism.GENERIC_SECRET_KEY_GEN, 384);
        add(keys, new String[] {"TlsMasterSecret", "IBMTlsMasterSecret"},
            PKCS11Object.GENERIC_SECRET, PKCS11Mechanism.GENERIC_SECRET_KEY_GEN, 384);

        add(macs, new String[] {"HmacMD5"}, PKCS11Object.GENERIC_SECRET, PKCS11Mechanism.MD5_HMAC, 0);
        add(macs, new String[] {"HmacSHA1", "HmacSHA-1"},
            PKCS11Object.GENERIC_SECRET, PKCS11Mechanism.SHA_1_HMAC, 0);
        add(macs, new String[] {"HmacSHA256"}, PKCS11Object.GENERIC_SECRET, PKCS11Mechanism.SHA256_HMAC, 0);
        add(macs, new String[] {"HmacSHA384"}, PKCS11Object.GENERIC_SECRET, PKCS11Mechanism.SHA384_HMAC, 0);
        add(macs, new String[] {"HmacSHA512"}, PKCS11Object.GENERIC_SECRET, PKCS11Mechanism.SHA512_HMAC, 0);
    }

    private String algorithm;
    private Integer keyType;
    private int mechanism;
    private int defaultKeySize;

    private MechanismBuilderImpl(String algorithm, Integer keyType, int mechanism,
                                 int defaultKeySize) {
        this.algorithm = algorithm;
        this.keyType = keyType;
        this.mechanism = mechanism;
        this.defaultKeySize = defaultKeySize;
    }

    /**
     * Registers one builder under the first name, which is its standard name,
     * and under every alias.
     */
    private static void add(HashMap<String, MechanismBuilderImpl> map, String[] names,
                            Integer keyType, int mechanism, int defaultKeySize) {
        MechanismBuilderImpl builder =
            new MechanismBuilderImpl(names[0], keyType, mechanism, defaultKeySize);
        for (int i = 0; i < names.length; i++) {
            map.put(names[i].toUpperCase(Locale.ENGLISH), builder);
        }
    }

    /**
     * Returns the builder for the secret keys of the given algorithm. A name
     * that is not known stands for a generic secret key of that name.
     */
    static KeyMechanismBuilder createKeyMechanismBuilder(String algorithm) {
        MechanismBuilderImpl builder = keys.get(algorithm.toUpperCase(Locale.ENGLISH));
        if (builder == null) {
            builder = new MechanismBuilderImpl(algorithm, PKCS11Object.GENERIC_SECRET,
                                              PKCS11Mechanism.GENERIC_SECRET_KEY_GEN, 128);
        }
        return builder;
    }

    /**
     * Returns the builder for an algorithm of the given service type; only
     * "Mac" is known.
     */
    static MechanismBuilder createMechanismBuilder(String algorithm, String type) {
        MechanismBuilderImpl builder = null;
        if ("Mac".equalsIgnoreCase(type)) {
            builder = macs.get(algorithm.toUpperCase(Locale.ENGLISH));
        }
        if (builder == null) {
            throw new ProviderException("Unsupported " + type + " algorithm " + algorithm);
        }
        return builder;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getMechanism() {
        return mechanism;
    }

    public Integer getKeyType() {
        return keyType;
    }

    public int getDefaultKeySize() {
        return defaultKeySize;
    }
}
