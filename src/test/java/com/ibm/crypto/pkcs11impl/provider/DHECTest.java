/*
 * Checks the provider's DH and EC services on a SoftHSM2 token against the JDK's SunJCE and SunEC
 * providers. provider() builds one provider instance, registers it and logs in once, and every
 * test then reaches it through the static field p. The helpers pair and agree either use that
 * instance or look up a JDK provider by name, so one test can mix token keys and JDK keys. Key
 * agreement results are compared byte for byte between the two sides. The DH parameter checks
 * depend on the provider keeping generated parameters between generators.
 */
package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The DH and EC jobs on SoftHSM2: DH domain parameters made by the token and their encoding, key
 * pairs, key factories, and key agreement against the JDK; then the rules they rest on: curve
 * lookup, the DH parameter cache, key translation and the error messages.
 */
class DHECTest {

    /** EC keys generated for ECDH need CKA_DERIVE, and the derived secrets must be readable. */
    static IBMPKCS11Impl p;

    /**
     * Runs once before any test, so the whole class shares one registered and logged-in provider
     * and token session state.
     */
    @BeforeAll
    static void provider() throws Exception {
        // The name line and the two attribute rules are added to the SoftHSM2 config built by
        // TestTokens, and the provider is built from the joined text.
        p = new IBMPKCS11Impl(TestTokens.config(TestTokens.softhsmConfig(), "name = DHEC\n"
                + "attributes(generate, CKO_PRIVATE_KEY, CKK_EC) = { CKA_DERIVE = true }\n"
                + "attributes(generate, CKO_SECRET_KEY, *) = { CKA_EXTRACTABLE = true }"));
        // Registration lets calls that name no provider object, such as getInstance("DH",
        // "SunJCE"), run alongside this one, while tests reach this provider through p itself.
        Security.addProvider(p);
        // The login handler assumes the first callback it receives is a PasswordCallback, fills it
        // with the test PIN and passes null for the first argument.
        p.login(null, cbs -> ((PasswordCallback) cbs[0]).setPassword(TestTokens.PIN.toCharArray()));
    }

    /** A key pair of the JDK (provider named) or of the token, for a parameter spec or a size. */
    static KeyPair pair(String alg, String provider, Object spec) throws Exception {
        // A null provider selects the token provider object p directly, and any other value is
        // looked up as a registered provider name.
        KeyPairGenerator g = provider != null ? KeyPairGenerator.getInstance(alg, provider)
                : KeyPairGenerator.getInstance(alg, p);
        // An Integer is taken as a key size, for example pair("EC", null, 384), and any other
        // object is cast to AlgorithmParameterSpec, for example an ECGenParameterSpec or a
        // DHParameterSpec.
        if (spec instanceof Integer)
            g.initialize((Integer) spec);
        else
            g.initialize((AlgorithmParameterSpec) spec);
        return g.generateKeyPair();
    }

    /**
     * Runs a two-party agreement in a single phase, with one side's private key and the other
     * side's public key, and returns the raw shared secret; the provider rule is the same as in
     * pair.
     */
    static byte[] agree(String alg, String provider, Key priv, Key pub) throws Exception {
        KeyAgreement a = provider != null ? KeyAgreement.getInstance(alg, provider)
                : KeyAgreement.getInstance(alg, p);
        a.init(priv);
        a.doPhase(pub, true);
        return a.generateSecret();
    }

    @Test
    void dhParametersAreGeneratedOnTheTokenAndEncoded() throws Exception {
        AlgorithmParameterGenerator g = AlgorithmParameterGenerator.getInstance("DH", p);
        g.init(1024);
        // With the existing note, this run checks that a 1024-bit run, whose built-in exponent
        // size is 768, does not leave its value behind: the 576-bit run that follows must report
        // 512.
        g.generateParameters(); // its default exponent size is not kept for the next size
        g.init(576);
        AlgorithmParameters ap = g.generateParameters();
        DHParameterSpec spec = ap.getParameterSpec(DHParameterSpec.class);
        assertEquals(576, spec.getP().bitLength());
        assertEquals(512, spec.getL());
        // A certainty of 40 bounds the chance of a composite passing at 2^-40.
        assertTrue(spec.getP().isProbablePrime(40));

        AlgorithmParameters back = AlgorithmParameters.getInstance("DH", p);
        // The DER encoding is read back by this provider, and p and g must come out unchanged.
        back.init(ap.getEncoded());
        DHParameterSpec b = back.getParameterSpec(DHParameterSpec.class);
        assertEquals(spec.getP(), b.getP());
        assertEquals(spec.getG(), b.getG());
        // the encoding is the PKCS#3 one the JDK reads
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DH", "SunJCE");
        // SunJCE parses the same bytes, which shows the encoding can be exchanged between the two
        // providers.
        jdk.init(ap.getEncoded());
        assertEquals(spec.getP(), jdk.getParameterSpec(DHParameterSpec.class).getP());
    }

    /** Parameters made once for a size are kept for every later generator; 1024 is built in. */
    @Test
    void dhParametersAreCachedBySize() throws Exception {
        AlgorithmParameterGenerator g = AlgorithmParameterGenerator.getInstance("DH", p);
        // The first generation at 640 bits fills the cache entry for that size.
        g.init(640);
        BigInteger first = g.generateParameters().getParameterSpec(DHParameterSpec.class).getP();
        AlgorithmParameterGenerator h = AlgorithmParameterGenerator.getInstance("DH", p);
        // A fresh generator asks for 640 bits with exponent size 100 and still gets the cached
        // prime, so the requested exponent size is not used.
        h.init(new DHGenParameterSpec(640, 100));
        DHParameterSpec again = h.generateParameters().getParameterSpec(DHParameterSpec.class);
        assertEquals(first, again.getP());
        assertEquals(512, again.getL(), "a cached entry keeps its own exponent size");
        // 1024 is not generated: the expected prime is the fixed value written out in hex below,
        // with exponent size 768.
        h.init(1024);
        DHParameterSpec fixed = h.generateParameters().getParameterSpec(DHParameterSpec.class);
        assertEquals(new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d"
                + "58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a"
                + "6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7", 16), fixed.getP());
        assertEquals(768, fixed.getL());
    }

    @Test
    void dhKeyPairsFromParametersAndSize() throws Exception {
        // Initialising by size gives token key classes whose prime has exactly 1024 bits.
        KeyPair bySize = pair("DH", null, 1024);
        assertTrue(bySize.getPublic() instanceof DHPKCS11PublicKey);
        assertTrue(bySize.getPrivate() instanceof DHPKCS11PrivateKey);
        assertEquals(1024, ((DHPublicKey) bySize.getPublic()).getParams().getP().bitLength());

        // SunJCE makes 768-bit parameters, which the token then uses as an explicit
        // DHParameterSpec.
        DHParameterSpec jdkParams = ((DHPublicKey) pair("DH", "SunJCE", 768).getPublic()).getParams();
        KeyPair bySpec = pair("DH", null, jdkParams);
        DHParameterSpec got = ((DHPrivateKey) bySpec.getPrivate()).getParams();
        assertEquals(jdkParams.getP(), got.getP());
        assertEquals(jdkParams.getG(), got.getG());
        // A non-null object shows that the private key is held by a token object.
        assertNotNull(((DHPKCS11PrivateKey) bySpec.getPrivate()).getObject());
    }

    @ParameterizedTest
    @ValueSource(strings = {"secp256r1", "secp384r1", "384"})
    void ecKeyPairsOnNamedCurvesAndBySize(String curve) throws Exception {
        // "384" is the only three-character value, so length 3 selects initialisation by size, and
        // the other values are curve names passed through ECGenParameterSpec.
        KeyPair kp = pair("EC", null, curve.length() == 3 ? (Object) 384 : new ECGenParameterSpec(curve));
        ECPublicKey pub = (ECPublicKey) kp.getPublic();
        // A 384-bit request is expected to give secp384r1, so its parameters come from the name
        // lookup.
        ECParameterSpec want = PKCS11ECKeyFactory.getECParameterSpec(curve.length() == 3 ? "secp384r1" : curve);
        assertEquals(want.getCurve(), pub.getParams().getCurve());
        assertEquals(want.getCurve(), ((ECPrivateKey) kp.getPrivate()).getParams().getCurve());
        // the X.509 encoding is the JDK's, with the point the token made
        ECPublicKey jdk = (ECPublicKey) KeyFactory.getInstance("EC", "SunEC")
                .generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        // SunEC decodes the token key's X.509 bytes, and the point must equal the one the token
        // generated.
        assertEquals(pub.getW(), jdk.getW());
    }

    @Test
    void keyFactoriesTakeEncodingsAndSpecsAndGiveThemBack() throws Exception {
        // The key pair comes from SunEC, so every key below is imported into the token factory
        // from JDK encodings or specs.
        KeyPair ec = pair("EC", "SunEC", new ECGenParameterSpec("secp256r1"));
        KeyFactory f = KeyFactory.getInstance("EC", p);
        PublicKey pub = f.generatePublic(new X509EncodedKeySpec(ec.getPublic().getEncoded()));
        PrivateKey priv = f.generatePrivate(new PKCS8EncodedKeySpec(ec.getPrivate().getEncoded()));
        assertTrue(pub instanceof PKCS11ECPublicKey && priv instanceof PKCS11ECPrivateKey);
        // The encodings the token keys give back must match the JDK bytes exactly for both X.509
        // and PKCS#8.
        assertArrayEquals(ec.getPublic().getEncoded(), f.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded());
        assertArrayEquals(ec.getPrivate().getEncoded(), f.getKeySpec(priv, PKCS8EncodedKeySpec.class).getEncoded());
        // This is a round trip through ECPrivateKeySpec: the spec is taken from the JDK key,
        // turned into a token key and taken out again, and S must survive it.
        ECPrivateKeySpec s = f.getKeySpec(f.generatePrivate(f.getKeySpec(ec.getPrivate(), ECPrivateKeySpec.class)),
                ECPrivateKeySpec.class);
        assertEquals(((ECPrivateKey) ec.getPrivate()).getS(), s.getS());
        ECPublicKeySpec w = f.getKeySpec(f.generatePublic(f.getKeySpec(ec.getPublic(), ECPublicKeySpec.class)),
                ECPublicKeySpec.class);
        assertEquals(((ECPublicKey) ec.getPublic()).getW(), w.getW());
        // The ECDH key factory accepts the same X.509 bytes and gives the same token public key
        // class.
        assertTrue(KeyFactory.getInstance("ECDH", p).generatePublic(new X509EncodedKeySpec(
                ec.getPublic().getEncoded())) instanceof PKCS11ECPublicKey);

        // A 512-bit JDK DH pair is imported, and then its X and Y are read back through the token
        // factory's key specs.
        KeyPair dh = pair("DH", "SunJCE", 512);
        KeyFactory d = KeyFactory.getInstance("DH", p);
        DHPublicKey dpub = (DHPublicKey) d.generatePublic(new X509EncodedKeySpec(dh.getPublic().getEncoded()));
        DHPrivateKey dpriv = (DHPrivateKey) d.generatePrivate(new PKCS8EncodedKeySpec(dh.getPrivate().getEncoded()));
        assertTrue(dpub instanceof DHPKCS11PublicKey && dpriv instanceof DHPKCS11PrivateKey);
        assertEquals(((DHPublicKey) dh.getPublic()).getY(), d.getKeySpec(dpub, DHPublicKeySpec.class).getY());
        assertEquals(((DHPrivateKey) dh.getPrivate()).getX(), d.getKeySpec(dpriv, DHPrivateKeySpec.class).getX());
        // getKeySpec also accepts a JDK key, and generatePublic on the resulting spec keeps Y.
        DHPublicKeySpec spec = d.getKeySpec(dh.getPublic(), DHPublicKeySpec.class);
        assertEquals(spec.getY(), ((DHPublicKey) d.generatePublic(spec)).getY());
    }

    @ParameterizedTest
    @ValueSource(strings = {"secp256r1", "secp384r1"})
    void ecdhAgreesWithTheJdk(String curve) throws Exception {
        KeyPair token = pair("EC", null, new ECGenParameterSpec(curve));
        KeyPair jdk = pair("EC", "SunEC", new ECGenParameterSpec(curve));
        // The reference secret comes from SunEC alone, using the JDK private key and the token
        // public key.
        byte[] secret = agree("ECDH", "SunEC", jdk.getPrivate(), token.getPublic());
        // The token, using its own private key and the JDK public key, must reach the same bytes.
        assertArrayEquals(secret, agree("ECDH", null, token.getPrivate(), jdk.getPublic()));
        // a JDK private key is imported into the token
        assertArrayEquals(secret, agree("ECDH", null, jdk.getPrivate(), token.getPublic()));

        KeyAgreement a = KeyAgreement.getInstance("ECDH", p);
        a.init(token.getPrivate());
        a.doPhase(jdk.getPublic(), true);
        // Asking for an AES key gives a GeneralKey backed by a token object; for both curves the
        // assertion below expects 16 key bytes, readable because of the CKA_EXTRACTABLE rule.
        SecretKey aes = a.generateSecret("AES");
        assertTrue(aes instanceof GeneralKey);
        assertEquals("AES", aes.getAlgorithm());
        assertNotNull(((GeneralKey) aes).getObject());
        assertEquals(16, aes.getEncoded().length);
    }

    @Test
    void dhAgreesWithTheJdk() throws Exception {
        KeyPair token = pair("DH", null, 1024);
        // The JDK pair is built on the token pair's parameters, so both sides share p and g.
        KeyPair jdk = pair("DH", "SunJCE", ((DHPublicKey) token.getPublic()).getParams());
        byte[] secret = agree("DH", "SunJCE", jdk.getPrivate(), token.getPublic());
        assertArrayEquals(secret, agree("DH", null, token.getPrivate(), jdk.getPublic()));
        assertArrayEquals(secret, agree("DH", null, jdk.getPrivate(), token.getPublic()));

        KeyAgreement a = KeyAgreement.getInstance("DH", p);
        a.init(token.getPrivate());
        a.doPhase(jdk.getPublic(), true);
        // Arrays.copyOf keeps the first 32 bytes of the raw secret, so the token's AES key must be
        // exactly that prefix.
        assertArrayEquals(Arrays.copyOf(secret, 32), a.generateSecret("AES").getEncoded());
        // a prime whose size is no whole number of bytes: the buffer form gives the same secret
        KeyPair odd = pair("DH", null, new DHParameterSpec(BigInteger.probablePrime(1020, new SecureRandom()),
                BigInteger.TWO));
        // The same KeyAgreement object is initialised again, here with the odd pair's own private
        // and public key.
        a.init(odd.getPrivate());
        a.doPhase(odd.getPublic(), true);
        // The 128-byte buffer fits the secret of a 1020-bit prime, since 1020 bits round up to 128
        // bytes.
        byte[] buf = new byte[128];
        // The second argument of assertArrayEquals uses the count returned by generateSecret(buf,
        // 0) to cut buf, so only the bytes written are compared with the array form.
        assertArrayEquals(a.generateSecret(), Arrays.copyOf(buf, a.generateSecret(buf, 0)));
    }

    @Test
    void curvesAreLookedUpByNameOidSizeAndParameters() throws Exception {
        ECParameterSpec p256 = PKCS11ECKeyFactory.getECParameterSpec("secp256r1");
        assertEquals(256, p256.getCurve().getField().getFieldSize());
        // The OID string must give the same curve as the name "secp256r1".
        assertEquals(p256.getCurve(), PKCS11ECKeyFactory.getECParameterSpec("1.2.840.10045.3.1.7").getCurve());
        // A lookup by field size, 256 here and 384 below, gives the curve of that size.
        assertEquals(p256.getCurve(), PKCS11ECKeyFactory.getECParameterSpec(256).getCurve());
        assertEquals(PKCS11ECKeyFactory.getECParameterSpec("secp384r1").getCurve(),
                PKCS11ECKeyFactory.getECParameterSpec(384).getCurve());
        // an explicit spec of a known curve is the named curve
        ECParameterSpec copy = new ECParameterSpec(p256.getCurve(), p256.getGenerator(), p256.getOrder(),
                p256.getCofactor());
        // The specs are compared through toString, so the result must be the named spec itself and
        // not the copy passed in.
        assertEquals(p256.toString(), PKCS11ECKeyFactory.getECParameterSpec(copy).toString());
        // Encoding the explicit copy must give exactly the fixed bytes shown.
        assertArrayEquals(new byte[] {6, 8, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 3, 1, 7},
                PKCS11ECKeyFactory.encodeParameters(copy));
        // An unknown name, an unsupported size of 300, or an order reduced by two with cofactor 1
        // all return null rather than throwing.
        assertNull(PKCS11ECKeyFactory.getECParameterSpec("nocurve"));
        assertNull(PKCS11ECKeyFactory.getECParameterSpec(300));
        assertNull(PKCS11ECKeyFactory.getECParameterSpec(new ECParameterSpec(p256.getCurve(), p256.getGenerator(),
                p256.getOrder().subtract(BigInteger.TWO), 1)));
    }

    /** translateKey keeps token keys and imports the keys of other providers. */
    @Test
    void keysAreTranslatedIntoTokenKeys() throws Exception {
        KeyFactory f = KeyFactory.getInstance("EC", p);
        KeyPair token = pair("EC", null, new ECGenParameterSpec("secp256r1"));
        // A key that is already a token key comes back as the same instance.
        assertSame(token.getPublic(), f.translateKey(token.getPublic()));
        assertSame(token.getPrivate(), f.translateKey(token.getPrivate()));
        KeyPair jdk = pair("EC", "SunEC", new ECGenParameterSpec("secp256r1"));
        PKCS11ECPublicKey pub = (PKCS11ECPublicKey) f.translateKey(jdk.getPublic());
        assertEquals(((ECPublicKey) jdk.getPublic()).getW(), pub.getW());
        // The imported key's encoded W must equal the bytes that getEncodedPublicValue gives for
        // the JDK key.
        assertArrayEquals(PKCS11ECKeyFactory.getEncodedPublicValue((ECPublicKey) jdk.getPublic()), pub.getEncodedW());
        PKCS11ECPrivateKey priv = (PKCS11ECPrivateKey) f.translateKey(jdk.getPrivate());
        assertNotNull(priv.getObject());
        // The imported private key reports the algorithm "ECDSA", not "EC".
        assertEquals("ECDSA", priv.getAlgorithm());
        // rm removes the token object, after which getObject returns null.
        priv.rm();
        assertNull(priv.getObject());

        KeyFactory d = KeyFactory.getInstance("DH", p);
        KeyPair dh = pair("DH", "SunJCE", 512);
        assertTrue(d.translateKey(dh.getPrivate()) instanceof DHPKCS11PrivateKey);
        DHPKCS11PublicKey dpub = (DHPKCS11PublicKey) d.translateKey(dh.getPublic());
        // Translating the result again returns the same instance, as for EC.
        assertSame(dpub, d.translateKey(dpub));
    }

    @Test
    void unknownCurvesAndWrongKeysFailWithTheClassesMessages() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", p);
        assertEquals("Unknown curve name: nocurve", assertThrows(InvalidAlgorithmParameterException.class,
                () -> g.initialize(new ECGenParameterSpec("nocurve"))).getMessage());
        // initialize(int) throws InvalidParameterException, unlike the spec form, which throws
        // InvalidAlgorithmParameterException.
        assertEquals("No EC parameters available for key size 300 bits",
                assertThrows(InvalidParameterException.class, () -> g.initialize(300)).getMessage());

        KeyPair ec = pair("EC", "SunEC", new ECGenParameterSpec("secp256r1"));
        KeyPair dh = pair("DH", "SunJCE", 512);
        KeyAgreement e = KeyAgreement.getInstance("ECDH", p);
        assertEquals("Key must be an EC private key with its private value",
                assertThrows(InvalidKeyException.class, () -> e.init(dh.getPrivate())).getMessage());
        // A valid init comes first, so the failure on the next line can only come from doPhase
        // checking the public key.
        e.init(ec.getPrivate());
        assertEquals("Key must be a PublicKey with algorithm EC",
                assertThrows(InvalidKeyException.class, () -> e.doPhase(dh.getPublic(), true)).getMessage());
        KeyAgreement d = KeyAgreement.getInstance("DH", p);
        assertEquals("Only DH PrivateKeys expected.",
                assertThrows(InvalidKeyException.class, () -> d.init(ec.getPrivate())).getMessage());
        // As with ECDH, init succeeds first so that only doPhase rejects the EC public key.
        d.init(dh.getPrivate());
        assertEquals("Diffie-Hellman public key expected",
                assertThrows(InvalidKeyException.class, () -> d.doPhase(ec.getPublic(), true)).getMessage());
        // Each key factory rejects a key of the other family, each with its own message.
        assertEquals("Key must be an EC key", assertThrows(InvalidKeyException.class,
                () -> KeyFactory.getInstance("EC", p).translateKey(dh.getPublic())).getMessage());
        assertEquals("Wrong key type", assertThrows(InvalidKeyException.class,
                () -> KeyFactory.getInstance("DH", p).translateKey(ec.getPublic())).getMessage());
    }
}
