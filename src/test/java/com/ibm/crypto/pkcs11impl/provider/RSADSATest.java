/*
 * Exercises the provider's RSA and DSA services on SoftHSM2, using JDK key pairs made once in
 * setUp as the reference. Keys made or imported on the token are checked by round trips with
 * SunJCE, SunRsaSign and SUN. Each round trip encrypts on one side and decrypts on the other,
 * encodes and decodes, or exports key specs and compares the values. provider() builds further
 * providers on the same token with extra config lines, which later tests use to check attribute
 * templates and the publickeyimportonly option. crypt() runs one cipher operation on a provider
 * given as an object or by name.
 */
package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.DSAParams;
import java.security.spec.*;

import javax.crypto.*;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The RSA and DSA jobs on SoftHSM2: key pair generators, key factories (encodings, key specs,
 * keys of the JDK, translateKey), DSA parameters, the RSA cipher against the JDK's, wrap and
 * unwrap. Then the rules: config attribute templates, publickeyimportonly, key spec conversions
 * and error paths.
 */
class RSADSATest {

    /**
     * Shared by all tests: the SoftHSM provider, plus JDK-made 2048-bit RSA and DSA key pairs that
     * serve as the known-good side of each comparison.
     */
    static Provider p;
    static KeyPair jdkRsa, jdkDsa;

    @BeforeAll
    static void setUp() throws Exception {
        p = TestTokens.softhsmProvider();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(2048);
        jdkRsa = g.generateKeyPair();
        g = KeyPairGenerator.getInstance("DSA", "SUN");
        g.initialize(2048);
        jdkDsa = g.generateKeyPair();
    }

    /** A provider on the same token with extra config lines. */
    static Provider provider(String name, String lines) throws Exception {
        // The name line comes first so each extra provider has its own name. Login is tried on
        // every call; code 256 is accepted because the slot may already be logged in, and any
        // other PKCS#11 error still fails the test.
        IBMPKCS11Impl q = new IBMPKCS11Impl(TestTokens.config(TestTokens.softhsmConfig(), "name = " + name + "\n" + lines));
        try {
            q.login(null, cbs -> ((PasswordCallback) cbs[0]).setPassword(TestTokens.PIN.toCharArray()));
        } catch (com.ibm.pkcs11.PKCS11Exception e) {
            assertEquals(256, e.getCode()); // already logged in
        }
        return q;
    }

    static byte[] crypt(String alg, Object prov, int mode, Key k, byte[] data) throws Exception {
        // prov is either a Provider object or a provider name; any other type fails the String
        // cast.
        Cipher c = (prov instanceof Provider) ? Cipher.getInstance(alg, (Provider) prov)
                                              : Cipher.getInstance(alg, (String) prov);
        c.init(mode, k);
        return c.doFinal(data);
    }

    @Test
    void rsaKeyPairGeneratorMakesTokenKeys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", p);
        // For each size the modulus must have exactly that many bits and be shared by both halves.
        // Text that SunJCE encrypts with the token public key must then decrypt on the token.
        for (int size : new int[] {1024, 2048}) {
            g.initialize(size);
            KeyPair kp = g.generateKeyPair();
            RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
            RSAPrivateKey priv = (RSAPrivateKey) kp.getPrivate();
            assertEquals(size, pub.getModulus().bitLength());
            assertEquals(pub.getModulus(), priv.getModulus());
            byte[] ct = crypt("RSA", "SunJCE", Cipher.ENCRYPT_MODE, pub, "msg".getBytes());
            assertEquals("msg", new String(crypt("RSA", p, Cipher.DECRYPT_MODE, priv, ct)));
        }
    }

    @Test
    void rsaKeyPairGeneratorTakesLabelIdSubjectAndFlags() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", p);
        // The booleans are not named here. The assertions below pin what they must produce:
        // getToken false, verify on, wrap and unwrap off, and extractable on.
        g.initialize(new PKCS11RSAKeyPairParameterSpec(1024, "id-1", "CN=Test, O=Example", "label-1",
                false, false, true, true, false, true));
        KeyPair kp = g.generateKeyPair();
        PKCS11RSAPublicKey pub = (PKCS11RSAPublicKey) kp.getPublic();
        PKCS11RSAPrivateKey priv = (PKCS11RSAPrivateKey) kp.getPrivate();
        byte[] dn = new X500Principal("CN=Test, O=Example").getEncoded();
        for (PKCS11Key k : new PKCS11Key[] {pub, priv}) {
            assertEquals("label-1", k.getLabel());
            // The ID is kept as the ISO-8859-1 bytes of the string, so "id-1" becomes four bytes.
            assertEquals("id-1", new String(k.getID(), StandardCharsets.ISO_8859_1));
            assertEquals(Boolean.FALSE, k.getToken());
        }
        // Both keys must hold the same DER bytes that X500Principal produces for the name.
        assertArrayEquals(dn, pub.getSubject());
        assertArrayEquals(dn, priv.getSubject());
        assertEquals(Boolean.TRUE, pub.getVerify());
        assertEquals(Boolean.FALSE, pub.getWrap());
        assertEquals(Boolean.FALSE, priv.getUnwrap());
        assertEquals(Boolean.TRUE, priv.getExtractable());
        // not sensitive and extractable: the private values come out
        RSAPrivateCrtKeySpec s = KeyFactory.getInstance("RSA", p).getKeySpec(priv, RSAPrivateCrtKeySpec.class);
        // p times q must give the modulus, which shows that the exported CRT values are the real
        // ones.
        assertEquals(pub.getModulus(), s.getPrimeP().multiply(s.getPrimeQ()));

        // a subject that is no distinguished name is stored as a PKCS#9 unstructured name
        g.initialize(new PKCS11RSAKeyPairParameterSpec(1024, "id-2", "just a name", "label-2"));
        // ISO-8859-1 maps one byte to one char, so the tail of the stored bytes can be compared as
        // text. X500Principal rejecting the bytes shows they are not a DN.
        byte[] un = ((PKCS11RSAPublicKey) g.generateKeyPair().getPublic()).getSubject();
        assertTrue(new String(un, StandardCharsets.ISO_8859_1).endsWith("just a name"));
        assertThrows(IllegalArgumentException.class, () -> new X500Principal(un));
        // sensitive left unset: the token's default
        g.initialize(new PKCS11RSAKeyPairParameterSpec(1024, "id-3", null, "label-3", false, null, true, true, true, null));
        // null leaves sensitive unset, and generation must still succeed.
        assertTrue(g.generateKeyPair().getPrivate() instanceof RSAPrivateKey);
    }

    @Test
    void dsaKeyPairGeneratorMakesTokenKeys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", p);
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        // Given a size, the generator makes its own 1024-bit parameters. Given the JDK's 2048-bit
        // parameters, it must reuse them, so q and p match those of the JDK key.
        assertEquals(1024, ((DSAPublicKey) kp.getPublic()).getParams().getP().bitLength());
        assertTrue(kp.getPrivate() instanceof DSAPrivateKey);
        DSAParams jp = ((java.security.interfaces.DSAKey) jdkDsa.getPublic()).getParams();
        g.initialize(new DSAParameterSpec(jp.getP(), jp.getQ(), jp.getG()));
        kp = g.generateKeyPair();
        DSAPublicKey pub = (DSAPublicKey) kp.getPublic();
        assertEquals(jp.getQ(), pub.getSubprime());
        assertEquals(jp.getP(), ((DSAPrivateKey) kp.getPrivate()).getPrime());
        // 1000 is refused as a size by initialize itself.
        assertThrows(InvalidParameterException.class, () -> g.initialize(1000));
    }

    @Test
    void rsaKeyFactoryTakesEncodingsAndSpecsAndGivesSpecsBack() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("RSA", p);
        KeyFactory jdk = KeyFactory.getInstance("RSA", "SunRsaSign");
        java.security.interfaces.RSAPublicKey jpub = (java.security.interfaces.RSAPublicKey) jdkRsa.getPublic();
        // The CRT spec of the JDK key supplies the expected private values.
        RSAPrivateCrtKeySpec crt = jdk.getKeySpec(jdkRsa.getPrivate(), RSAPrivateCrtKeySpec.class);

        // The three ways in are the X.509 encoding, a modulus-and-exponent spec, and translateKey
        // on the JDK key. Each result must export the JDK's exact X.509 bytes and modulus.
        PublicKey[] pubs = {kf.generatePublic(new X509EncodedKeySpec(jpub.getEncoded())),
            kf.generatePublic(new RSAPublicKeySpec(jpub.getModulus(), jpub.getPublicExponent())),
            (PublicKey) kf.translateKey(jpub)};
        for (PublicKey k : pubs) {
            assertTrue(k instanceof RSAPublicKey);
            assertArrayEquals(jpub.getEncoded(), kf.getKeySpec(k, X509EncodedKeySpec.class).getEncoded());
            assertEquals(jpub.getModulus(), kf.getKeySpec(k, RSAPublicKeySpec.class).getModulus());
        }
        // Private keys come from a PKCS#8 encoding, a CRT spec and translateKey. Each must export
        // the JDK's PKCS#8 bytes and CRT coefficient, and translating a token key returns that
        // same object.
        PrivateKey[] privs = {kf.generatePrivate(new PKCS8EncodedKeySpec(jdkRsa.getPrivate().getEncoded())),
            kf.generatePrivate(crt), (PrivateKey) kf.translateKey(jdkRsa.getPrivate())};
        for (PrivateKey k : privs) {
            assertTrue(k instanceof RSAPrivateKey);
            assertArrayEquals(jdkRsa.getPrivate().getEncoded(),
                    kf.getKeySpec(k, PKCS8EncodedKeySpec.class).getEncoded());
            assertEquals(crt.getCrtCoefficient(), kf.getKeySpec(k, RSAPrivateCrtKeySpec.class).getCrtCoefficient());
            assertSame(k, kf.translateKey(k));
        }
        // a private key without CRT values (SoftHSM2 can't use one: its decryption crashes)
        PrivateKey plain = kf.generatePrivate(new RSAPrivateKeySpec(crt.getModulus(), crt.getPrivateExponent()));
        // Only the private exponent is read back from this key; no operation is run with it.
        assertEquals(crt.getPrivateExponent(), kf.getKeySpec(plain, RSAPrivateKeySpec.class).getPrivateExponent());
    }

    @Test
    void dsaKeyFactoryTakesEncodingsAndSpecsAndGivesSpecsBack() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("DSA", p);
        KeyFactory jdk = KeyFactory.getInstance("DSA", "SUN");
        DSAPublicKeySpec ps = jdk.getKeySpec(jdkDsa.getPublic(), DSAPublicKeySpec.class);
        DSAPrivateKeySpec xs = jdk.getKeySpec(jdkDsa.getPrivate(), DSAPrivateKeySpec.class);
        // Public keys come from an encoding, a spec or translateKey, and private keys from a spec
        // or translateKey. Each must give back the JDK's encoding, Y or X.
        for (PublicKey k : new PublicKey[] {kf.generatePublic(new X509EncodedKeySpec(jdkDsa.getPublic().getEncoded())),
                kf.generatePublic(ps), (PublicKey) kf.translateKey(jdkDsa.getPublic())}) {
            assertTrue(k instanceof DSAPublicKey);
            assertArrayEquals(jdkDsa.getPublic().getEncoded(), kf.getKeySpec(k, X509EncodedKeySpec.class).getEncoded());
            assertEquals(ps.getY(), kf.getKeySpec(k, DSAPublicKeySpec.class).getY());
        }
        for (PrivateKey k : new PrivateKey[] {kf.generatePrivate(xs), (PrivateKey) kf.translateKey(jdkDsa.getPrivate())}) {
            assertTrue(k instanceof DSAPrivateKey);
            assertEquals(xs.getX(), kf.getKeySpec(k, DSAPrivateKeySpec.class).getX());
        }
        // imported keys get random IDs from the provider's own SecureRandom
        assertFalse(java.util.Arrays.equals(((DSAPrivateKey) kf.generatePrivate(xs)).getID(),
                ((DSAPrivateKey) kf.generatePrivate(xs)).getID()));
        // also through a provider that is not registered, and the labels of imported RSA keys
        KeyFactory uf = KeyFactory.getInstance("DSA", provider("Unlisted", ""));
        assertFalse(java.util.Arrays.equals(((DSAPrivateKey) uf.generatePrivate(xs)).getID(),
                ((DSAPrivateKey) uf.generatePrivate(xs)).getID()));
        KeyFactory rf = KeyFactory.getInstance("RSA", provider("Unlisted2", ""));
        X509EncodedKeySpec rs = new X509EncodedKeySpec(jdkRsa.getPublic().getEncoded());
        assertNotEquals(((RSAPublicKey) rf.generatePublic(rs)).getLabel(), ((RSAPublicKey) rf.generatePublic(rs)).getLabel());
    }

    @Test
    void dsaParametersAreGeneratedEncodedAndDecoded() throws Exception {
        AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance("DSA", p);
        // A parameter round trip: SUN reads the provider's encoding, and the provider reads SUN's
        // re-encoding back. The bytes and q must survive unchanged.
        apg.init(1024);
        AlgorithmParameters ours = apg.generateParameters();
        DSAParameterSpec s = ours.getParameterSpec(DSAParameterSpec.class);
        assertEquals(1024, s.getP().bitLength());
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DSA", "SUN");
        jdk.init(ours.getEncoded());
        assertEquals(s.getG(), jdk.getParameterSpec(DSAParameterSpec.class).getG());
        AlgorithmParameters back = AlgorithmParameters.getInstance("DSA", p);
        back.init(jdk.getEncoded());
        assertArrayEquals(jdk.getEncoded(), back.getEncoded());
        assertEquals(s.getQ(), back.getParameterSpec(DSAParameterSpec.class).getQ());
    }

    @Test
    void rsaCipherMatchesTheJdk() throws Exception {
        // The private key is imported from PKCS#8 and the public key by translateKey, so both
        // sides are token keys.
        PrivateKey tokenPriv = KeyFactory.getInstance("RSA", p).generatePrivate(
                new PKCS8EncodedKeySpec(jdkRsa.getPrivate().getEncoded()));
        PublicKey tokenPub = (PublicKey) KeyFactory.getInstance("RSA", p).translateKey(jdkRsa.getPublic());
        byte[] msg = "a secret message".getBytes();
        // PKCS#1 encryption padding is random, so ciphertexts are not compared; the other side
        // decrypts each one instead. Both the token public key and the plain JDK public key go
        // through the provider's cipher.
        for (String alg : new String[] {"RSA", "RSA/ECB/PKCS1Padding", "RSAforSSL", "RSA/SSL/PKCS1Padding"}) {
            for (PublicKey pub : new PublicKey[] {tokenPub, jdkRsa.getPublic()}) {
                byte[] ct = crypt(alg, p, Cipher.ENCRYPT_MODE, pub, msg);
                assertArrayEquals(msg, crypt("RSA/ECB/PKCS1Padding", "SunJCE", Cipher.DECRYPT_MODE, jdkRsa.getPrivate(), ct));
            }
            byte[] ct = crypt("RSA/ECB/PKCS1Padding", "SunJCE", Cipher.ENCRYPT_MODE, jdkRsa.getPublic(), msg);
            assertArrayEquals(msg, crypt(alg, p, Cipher.DECRYPT_MODE, tokenPriv, ct));
        }
        // A 256-byte block holding the value 42 is below the 2048-bit modulus, and unpadded RSA is
        // deterministic. The provider's ciphertext must therefore equal SunJCE's byte for byte.
        byte[] raw = new byte[256];
        raw[255] = 42;
        assertArrayEquals(crypt("RSA/ECB/NoPadding", "SunJCE", Cipher.ENCRYPT_MODE, jdkRsa.getPublic(), raw),
                crypt("RSA/ECB/NoPadding", p, Cipher.ENCRYPT_MODE, tokenPub, raw));
        // error paths
        Cipher c = Cipher.getInstance("RSA", p);
        // Decrypting with a public key is refused at init. For a 2048-bit key, PKCS#1 allows at
        // most 256 - 11 = 245 input bytes, so 250 must fail. The private-key result of raw is not
        // a valid PKCS#1 block, and OAEP is not offered.
        assertThrows(InvalidKeyException.class, () -> c.init(Cipher.DECRYPT_MODE, tokenPub));
        c.init(Cipher.ENCRYPT_MODE, tokenPub);
        assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(new byte[250]));
        c.init(Cipher.DECRYPT_MODE, tokenPriv);
        assertThrows(BadPaddingException.class, () -> c.doFinal(raw));
        assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("RSA/ECB/OAEPPadding", p));
    }

    @Test
    void rsaWrapsAndUnwrapsAnAesKey() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES", p);
        // A 16-byte AES key is made through the provider's own spec. getEncoded below must return
        // its bytes, so the spec has to leave the key readable.
        kg.init(new GeneralPKCS11KeyParameterSpec("aes", "aes", false, false, true, true, true, 16, "AES"));
        SecretKey aes = kg.generateKey();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", p);
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        Cipher c = Cipher.getInstance("RSA", p);
        c.init(Cipher.WRAP_MODE, kp.getPublic());
        byte[] wrapped = c.wrap(aes);
        c.init(Cipher.UNWRAP_MODE, kp.getPrivate());
        // The unwrapped key must be a token secret key that decrypts what the original encrypted.
        Key unwrapped = c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        assertTrue(unwrapped instanceof PKCS11SecretKey);
        byte[] block = new byte[16];
        byte[] ct = crypt("AES/ECB/NoPadding", p, Cipher.ENCRYPT_MODE, aes, block);
        assertArrayEquals(block, crypt("AES/ECB/NoPadding", p, Cipher.DECRYPT_MODE, unwrapped, ct));
        // Decrypting the wrapped blob as plain PKCS#1 data yields the raw AES bytes, so wrapping
        // here is PKCS#1 encryption of the key value.
        assertArrayEquals(aes.getEncoded(), crypt("RSA/ECB/PKCS1Padding", p, Cipher.DECRYPT_MODE, kp.getPrivate(), wrapped));
    }

    @Test
    void badKeySpecsFailWithTheFactoryMessage() throws Exception {
        // Specs and keys of the wrong algorithm or encoding fail with InvalidKeySpecException or
        // InvalidKeyException. Where only the start of the message is fixed, the parser's detail
        // follows "Invalid key spec: ".
        KeyFactory kf = KeyFactory.getInstance("RSA", p);
        DSAPublicKeySpec dsa = new DSAPublicKeySpec(BigInteger.ONE, BigInteger.ONE, BigInteger.ONE, BigInteger.ONE);
        assertEquals("Invalid key spec", assertThrows(InvalidKeySpecException.class, () -> kf.generatePublic(dsa)).getMessage());
        assertEquals("Invalid key spec", assertThrows(InvalidKeySpecException.class,
                () -> kf.generatePrivate(new X509EncodedKeySpec(jdkRsa.getPublic().getEncoded()))).getMessage());
        assertTrue(assertThrows(InvalidKeySpecException.class,
                () -> kf.generatePublic(new X509EncodedKeySpec(jdkDsa.getPublic().getEncoded())))
                .getMessage().startsWith("Invalid key spec: "));
        assertThrows(InvalidKeySpecException.class, () -> kf.getKeySpec(jdkDsa.getPublic(), RSAPublicKeySpec.class));
        assertThrows(InvalidKeyException.class, () -> kf.translateKey(jdkDsa.getPublic()));
        assertEquals("Invalid key spec", assertThrows(InvalidKeySpecException.class,
                () -> KeyFactory.getInstance("DSA", p).generatePublic(new RSAPublicKeySpec(BigInteger.ONE, BigInteger.ONE))).getMessage());
        // The RSA generator accepts only the provider's own parameter spec, not the JDK's
        // RSAKeyGenParameterSpec.
        assertEquals("PKCS11 RSA KeyPair Parameters must be specified", assertThrows(InvalidAlgorithmParameterException.class,
                () -> KeyPairGenerator.getInstance("RSA", p).initialize(new RSAKeyGenParameterSpec(1024, BigInteger.TWO))).getMessage());
    }

    @Test
    void importedKeysTakeTheConfigAttributes() throws Exception {
        // The three templates target imported RSA private keys, imported RSA public keys and
        // generated DSA private keys. Each assertion below checks one of them.
        Provider q = provider("Attrs", "attributes(import, CKO_PRIVATE_KEY, CKK_RSA) = { CKA_SENSITIVE = true }\n"
                + "attributes(import, CKO_PUBLIC_KEY, CKK_RSA) = { CKA_WRAP = false }\n"
                + "attributes(generate, CKO_PRIVATE_KEY, CKK_DSA) = { CKA_EXTRACTABLE = true }\n");
        KeyFactory kf = KeyFactory.getInstance("RSA", q);
        PKCS11RSAPrivateKey priv = (PKCS11RSAPrivateKey) kf.translateKey(jdkRsa.getPrivate());
        // The sensitive private key keeps its values in the token, so exporting a spec fails with
        // the fixed message.
        assertEquals(Boolean.TRUE, priv.getSensitive());
        assertEquals("Private key value is not exportable", assertThrows(InvalidKeySpecException.class,
                () -> kf.getKeySpec(priv, RSAPrivateKeySpec.class)).getMessage());
        assertEquals(Boolean.FALSE, ((PKCS11RSAPublicKey) kf.translateKey(jdkRsa.getPublic())).getWrap());
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", q);
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        assertEquals(Boolean.TRUE, ((DSAPrivateKey) kp.getPrivate()).getExtractable());
        // The template makes the key extractable, so x can be read out and y = g^x mod p checked
        // against the public key.
        assertEquals(((DSAPublicKey) kp.getPublic()).getY(), ((DSAPublicKey) kp.getPublic()).getBase()
                .modPow(((DSAPrivateKey) kp.getPrivate()).getX(), ((DSAPublicKey) kp.getPublic()).getPrime()));
    }

    @Test
    void publicKeyImportOnlyRefusesPrivateKeys() throws Exception {
        // With the option on, public keys still import. Private keys are refused through
        // generatePrivate, translateKey, or a cipher init with a JDK private key, and the first
        // message names the option in lowercase.
        Provider q = provider("PublicOnly", "publicKeyImportOnly = true\n");
        KeyFactory kf = KeyFactory.getInstance("RSA", q);
        assertTrue(kf.generatePublic(new X509EncodedKeySpec(jdkRsa.getPublic().getEncoded())) instanceof RSAPublicKey);
        assertTrue(assertThrows(InvalidKeySpecException.class,
                () -> kf.generatePrivate(new PKCS8EncodedKeySpec(jdkRsa.getPrivate().getEncoded())))
                .getMessage().contains("publickeyimportonly"));
        assertThrows(InvalidKeyException.class, () -> kf.translateKey(jdkRsa.getPrivate()));
        assertThrows(InvalidKeyException.class,
                () -> Cipher.getInstance("RSA", q).init(Cipher.DECRYPT_MODE, jdkRsa.getPrivate()));
    }
}
