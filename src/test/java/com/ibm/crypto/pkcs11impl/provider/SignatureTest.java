package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The signature jobs: every registered signature (and the aliases the keystore uses) signs on the
 * token with a token key and with a JDK key, the JDK verifies; the JDK signs and the token
 * verifies, and a changed message or signature fails; RSAforSSL and DSAforSSL over SSL hashes;
 * the single-part fallbacks under a config that disables the combined mechanisms. Then the rules:
 * key translation by the mechanism's key type, the update/sign state, the fallback registration.
 */
class SignatureTest {

    static final byte[] MSG = "The token signs this message.".getBytes();
    static final Map<String, KeyPair> PAIRS = new HashMap<>();

    /** Signature name on the token, its name in the JDK, the token. */
    static Stream<Arguments> algorithms() throws Exception {
        Provider soft = TestTokens.softhsmProvider();
        return Stream.of(
            arguments("MD2withRSA", "MD2withRSA", TestTokens.nssProvider()),
            arguments("MD5withRSA", "MD5withRSA", soft),
            arguments("SHA1withRSA", "SHA1withRSA", soft),
            arguments("SHA256withRSA", "SHA256withRSA", soft),
            arguments("SHA384withRSA", "SHA384withRSA", soft),
            arguments("SHA512withRSA", "SHA512withRSA", soft),
            arguments("RSA", "SHA1withRSA", soft),
            arguments("SHA1withDSA", "SHA1withDSA", soft),
            arguments("DSA", "SHA1withDSA", soft),
            arguments("NONEwithECDSA", "NONEwithECDSA", soft),
            arguments("SHA1withECDSA", "SHA1withECDSA", soft),
            arguments("ECDSA", "SHA1withECDSA", soft),
            arguments("SHA256withECDSA", "SHA256withECDSA", soft),
            arguments("SHA384withECDSA", "SHA384withECDSA", soft),
            arguments("SHA512withECDSA", "SHA512withECDSA", soft));
    }

    static String keyAlg(String jdkAlg) {
        return jdkAlg.endsWith("ECDSA") ? "EC" : jdkAlg.endsWith("DSA") ? "DSA" : "RSA";
    }

    /** A key pair of the token (p) or of the JDK (p null), made once per key type. */
    static KeyPair pair(String keyAlg, Provider p) throws Exception {
        String id = keyAlg + (p == null ? "" : p.getName());
        KeyPair kp = PAIRS.get(id);
        if (kp == null) {
            KeyPairGenerator g = p == null ? KeyPairGenerator.getInstance(keyAlg)
                    : KeyPairGenerator.getInstance(keyAlg, p);
            if (keyAlg.equals("EC"))
                g.initialize(new ECGenParameterSpec("secp256r1"));
            else
                g.initialize(1024);
            PAIRS.put(id, kp = g.generateKeyPair());
        }
        return kp;
    }

    static byte[] sign(String alg, Provider p, PrivateKey key, byte[] msg) throws Exception {
        Signature s = Signature.getInstance(alg, p);
        s.initSign(key);
        s.update(msg);
        return s.sign();
    }

    static boolean verify(String alg, Provider p, PublicKey key, byte[] msg, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(alg, p);
        s.initVerify(key);
        s.update(msg);
        return s.verify(sig);
    }

    /** The JDK's provider for the key type. */
    static Provider jdk(String keyAlg) {
        return java.security.Security.getProvider(
                keyAlg.equals("EC") ? "SunEC" : keyAlg.equals("DSA") ? "SUN" : "SunRsaSign");
    }

    /** The JDK's copy of a token public key. */
    static PublicKey jdkPublic(PublicKey key) throws Exception {
        return KeyFactory.getInstance(key.getAlgorithm().startsWith("EC") ? "EC" : key.getAlgorithm())
                .generatePublic(new X509EncodedKeySpec(key.getEncoded()));
    }

    @ParameterizedTest
    @MethodSource("algorithms")
    void tokenSignsJdkVerifies(String alg, String jdkAlg, Provider p) throws Exception {
        String k = keyAlg(jdkAlg);
        KeyPair token = pair(k, p), jdk = pair(k, null);
        byte[] sig = sign(alg, p, token.getPrivate(), MSG);
        assertTrue(verify(jdkAlg, jdk(k), jdkPublic(token.getPublic()), MSG, sig));
        sig = sign(alg, p, jdk.getPrivate(), MSG);
        assertTrue(verify(jdkAlg, jdk(k), jdk.getPublic(), MSG, sig));
    }

    @ParameterizedTest
    @MethodSource("algorithms")
    void jdkSignsTokenVerifies(String alg, String jdkAlg, Provider p) throws Exception {
        String k = keyAlg(jdkAlg);
        KeyPair jdk = pair(k, null);
        byte[] sig = sign(jdkAlg, jdk(k), jdk.getPrivate(), MSG);
        assertTrue(verify(alg, p, jdk.getPublic(), MSG, sig));
        assertTrue(verify(alg, p, pair(k, p).getPublic(), MSG, sign(alg, p, pair(k, p).getPrivate(), MSG)));
        assertFalse(verify(alg, p, jdk.getPublic(), Arrays.copyOf(MSG, MSG.length - 1), sig));
        sig[sig.length - 1] ^= 1;
        assertFalse(verify(alg, p, jdk.getPublic(), MSG, sig));
    }

    @Test
    void sslSignaturesOverSslHashes() throws Exception {
        Provider p = TestTokens.softhsmProvider();
        byte[] md5sha1 = Arrays.copyOf(MSG, 36), sha1 = Arrays.copyOf(MSG, 20);
        KeyPair rsa = pair("RSA", p), dsa = pair("DSA", p), jdkRsa = pair("RSA", null);

        // RSAforSSL: PKCS#1 block type 1 over the 36 bytes, which RSA decryption with the public key gives back
        byte[] sig = sign("RSAforSSL", p, rsa.getPrivate(), md5sha1);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        c.init(Cipher.DECRYPT_MODE, jdkPublic(rsa.getPublic()));
        assertArrayEquals(md5sha1, c.doFinal(sig));
        c.init(Cipher.ENCRYPT_MODE, jdkRsa.getPrivate());
        assertTrue(verify("RSAforSSL", p, jdkRsa.getPublic(), md5sha1, c.doFinal(md5sha1)));

        // DSAforSSL is the JDK's NONEwithDSA
        sig = sign("DSAforSSL", p, dsa.getPrivate(), sha1);
        assertTrue(verify("NONEwithDSA", jdk("DSA"), jdkPublic(dsa.getPublic()), sha1, sig));
        sig = sign("NONEwithDSA", jdk("DSA"), pair("DSA", null).getPrivate(), sha1);
        assertTrue(verify("DSAforSSL", p, pair("DSA", null).getPublic(), sha1, sig));
    }

    @Test
    void fallbacksSignWhenCombinedMechanismsAreDisabled() throws Exception {
        TestTokens.softhsmProvider(); // logs the token in
        Provider p = new IBMPKCS11Impl(TestTokens.config(TestTokens.softhsmConfig(),
                "name = Fallback\ndisabledMechanisms = { CKM_SHA1_RSA_PKCS CKM_SHA256_RSA_PKCS"
                + " CKM_SHA384_RSA_PKCS CKM_SHA512_RSA_PKCS CKM_DSA_SHA1 }"));
        // the fallback registration: SHA1withRSA needs none of the SHA RSA mechanisms left
        assertEquals(GeneralSignatureSingleRSA.class.getName(),
                p.getService("Signature", "SHA1withRSA").getClassName());
        assertEquals(PKCS11SHA1withDSASingle.class.getName(),
                p.getService("Signature", "SHA1withDSA").getClassName());
        assertNull(p.getService("Signature", "SHA256withRSA"));
        for (String alg : new String[] {"SHA1withRSA", "SHA1withDSA"}) {
            String k = keyAlg(alg);
            KeyPair jdk = pair(k, null);
            byte[] sig = sign(alg, p, jdk.getPrivate(), MSG);
            assertTrue(verify(alg, jdk(k), jdk.getPublic(), MSG, sig));
            assertTrue(verify(alg, p, jdk.getPublic(), MSG, sign(alg, jdk(k), jdk.getPrivate(), MSG)));
            sig[sig.length - 1] ^= 1;
            assertFalse(verify(alg, p, jdk.getPublic(), MSG, sig));
        }
    }

    @Test
    void keyIsTranslatedByTheMechanismsKeyType() throws Exception {
        Provider p = TestTokens.softhsmProvider();
        Signature s = Signature.getInstance("SHA1withDSA", p);
        assertThrows(InvalidKeyException.class, () -> s.initSign(pair("RSA", null).getPrivate()));
        assertThrows(InvalidKeyException.class, () -> s.initVerify(pair("EC", p).getPublic()));
        // a failed init leaves the object usable with a right key
        s.initSign(pair("DSA", null).getPrivate());
        s.update(MSG);
        assertTrue(verify("SHA1withDSA", jdk("DSA"), pair("DSA", null).getPublic(), MSG, s.sign()));
    }

    /**
     * A new init ends the open operation; after sign or verify the object starts again from the
     * same key, for the multi-part (RSA), hash-then-sign (ECDSA) and collecting (NONE) kinds.
     */
    @ParameterizedTest
    @ValueSource(strings = {"SHA256withRSA", "SHA256withECDSA", "NONEwithECDSA"})
    void signatureObjectIsReusedAfterSignAndInit(String alg) throws Exception {
        Provider p = TestTokens.softhsmProvider();
        String k = keyAlg(alg);
        KeyPair kp = pair(k, p);
        PublicKey pub = jdkPublic(kp.getPublic());
        Signature s = Signature.getInstance(alg, p);
        s.initSign(kp.getPrivate());
        s.update(new byte[] {1, 2, 3});
        s.initSign(kp.getPrivate());
        byte[][] sigs = new byte[2][];
        for (int i = 0; i < 2; i++) {
            s.update(MSG, 0, 4);
            s.update(MSG[4]);
            s.update(MSG, 5, MSG.length - 5);
            sigs[i] = s.sign();
            assertTrue(verify(alg, jdk(k), pub, MSG, sigs[i]));
        }
        s.initVerify(kp.getPublic());
        s.update(MSG);
        s.initVerify(kp.getPublic());
        for (byte[] sig : sigs) {
            s.update(MSG);
            assertTrue(s.verify(sig));
        }
    }
}
