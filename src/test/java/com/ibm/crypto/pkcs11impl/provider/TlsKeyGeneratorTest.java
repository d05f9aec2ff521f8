/*
 * Runs the provider's TLS key generators on a token and SunJCE's on the same parameter specs, then
 * compares the derived bytes, and checks which versions, spec types and cipher names each
 * generator accepts. Setup fills two static providers before any test: p, the shared token
 * provider, and tls, built from a copy of token 0's config. Tests build specs from fixed byte
 * patterns and run them through generate for the token and jdk for SunJCE. Expected refusals go
 * through assertFails, which pins the exact message init throws.
 */
package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.*;

import ibm.security.internal.interfaces.TlsMasterSecret;
import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;
import ibm.security.internal.spec.TlsMasterSecretParameterSpec;
import ibm.security.internal.spec.TlsPrfParameterSpec;
import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The TLS key derivation jobs on NSS's crypto token (pre-master secret, master secret, key
 * material, PRF), each compared with the JDK's own TLS key generators on the same inputs, and the
 * rules they rest on: which protocol version each mechanism serves, the spec type, and the key
 * sizes per cipher.
 */
class TlsKeyGeneratorTest {

    /** p: the shared provider; tls: one whose config leaves the TLS 1.0 mechanisms serving */
    static Provider p, tls;
    /**
     * Fixed 32-byte randoms, so both sides derive from identical input: CLIENT is 1, 8, 15, … and
     * SERVER is 2, 9, 16, ….
     */
    static final byte[] CLIENT = fill(32, 1), SERVER = fill(32, 2);

    /**
     * Runs once before any test; every test reads p or tls, so nothing works without it.
     */
    @BeforeAll
    static void provider() throws Exception {
        p = TestTokens.nssProvider();
        // The copy is placed in the same directory as token 0's config, under a unique name
        // starting with tls and ending in .cfg.
        Path cfg = Files.createTempFile(Path.of(TestTokens.nssConfig(0)).getParent(), "tls", ".cfg");
        // Every NSS0 in the copied text becomes NSSTLS, and the disabledMechanisms line is
        // appended directly after the file's last character, so the config must end with a line
        // break or the two lines would merge.
        Files.writeString(cfg, Files.readString(Path.of(TestTokens.nssConfig(0))).replace("NSS0", "NSSTLS")
                + "disabledMechanisms = { CKM_SSL3_MASTER_KEY_DERIVE CKM_SSL3_MASTER_KEY_DERIVE_DH"
                + " CKM_SSL3_KEY_AND_MAC_DERIVE }\n");
        // The provider is used only by passing the object to getInstance, so it does not need to
        // be registered with Security.
        tls = new IBMPKCS11Impl(cfg.toString());
    }

    /**
     * Deterministic bytes start + 7·i, cut to a byte; fill(48, 3) runs 3, 10, 17, … and wraps at i
     * = 37 (262 becomes 6).
     */
    static byte[] fill(int n, int start) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (start + 7 * i);
        return b;
    }

    /**
     * Initialises with the spec alone, so any randomness the generator needs comes from its
     * default source.
     */
    static SecretKey generate(String alg, Provider prov, AlgorithmParameterSpec spec) throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance(alg, prov);
        kg.init(spec);
        return kg.generateKey();
    }

    /**
     * SunJCE is found by name among the registered providers; if it were absent, getInstance would
     * get a null provider and throw IllegalArgumentException.
     */
    static SecretKey jdk(String alg, AlgorithmParameterSpec spec) throws Exception {
        return generate(alg, Security.getProvider("SunJCE"), spec);
    }

    /**
     * Client and server versions are the same; the high byte is the major version and the low byte
     * the minor, so 0x0300 is 3.0.
     */
    static SecretKey premaster(int version) throws Exception {
        return generate("IBMTlsRsaPremasterSecret", p, new TlsRsaPremasterSecretParameterSpec(version, version));
    }

    /** A key material spec for a cipher that is not an export one (NSS derives no export keys). */
    static AlgorithmParameterSpec keyMaterialSpec(int minor, String cipher, int key, int iv, int mac) {
        // Fixed 48-byte master secret, major version 3, and an expanded key length of 0; the
        // trailing "NONE", 0, 0 are the PRF hash name, hash length and block size.
        return new TlsKeyMaterialParameterSpec(new SecretKeySpec(fill(48, 3), "TlsMasterSecret"), 3, minor,
                CLIENT, SERVER, cipher, key, 0, iv, mac, "NONE", 0, 0);
    }

    /** Compares key bytes; DES keys without their parity bits, which NSS sets. */
    static void assertKey(SecretKey expected, SecretKey actual) {
        // When SunJCE gives no key for a part, such as the cipher key of a NULL cipher, the token
        // must give none either.
        if (expected == null) {
            assertNull(actual);
            return;
        }
        byte[] e = expected.getEncoded(), a = actual.getEncoded();
        // The mask runs only for algorithm names starting with DES and stops at the shorter array,
        // so 0x0B and 0x0A both become 0x0A, while a length mismatch still fails below.
        for (int i = 0; expected.getAlgorithm().startsWith("DES") && i < e.length && i < a.length; i++) {
            e[i] &= (byte) 0xfe;
            a[i] &= (byte) 0xfe;
        }
        assertArrayEquals(e, a);
    }

    static void assertIv(IvParameterSpec expected, IvParameterSpec actual) {
        // Passes when both IVs are absent and fails when only one side has an IV.
        assertArrayEquals(expected == null ? null : expected.getIV(), actual == null ? null : actual.getIV());
    }

    /**
     * Derives key material on the token and with the JDK and compares all six parts. (Method
     * signatures here, lambdas' captures included, name no ibm.* spec: surefire reflects on them in
     * Maven's own JVM, which lacks the export of sun.security.internal.spec that those extend.)
     */
    static SecretKey assertKeyMaterialAsJdk(KeyGenerator kg, AlgorithmParameterSpec spec) throws Exception {
        // Re-initialises the caller's generator, so one instance can serve many specs, as
        // keySizesFollowTheCipher does.
        kg.init(spec);
        TlsKeyMaterialSpec k = (TlsKeyMaterialSpec) kg.generateKey();
        // The same spec object goes to SunJCE, which accepts it because the ibm specs extend the
        // sun ones.
        sun.security.internal.spec.TlsKeyMaterialSpec j = (sun.security.internal.spec.TlsKeyMaterialSpec) jdk(
                "SunTlsKeyMaterial", spec);
        assertKey(j.getClientMacKey(), k.getClientMacKey());
        assertKey(j.getServerMacKey(), k.getServerMacKey());
        assertKey(j.getClientCipherKey(), k.getClientCipherKey());
        assertKey(j.getServerCipherKey(), k.getServerCipherKey());
        assertIv(j.getClientIv(), k.getClientIv());
        assertIv(j.getServerIv(), k.getServerIv());
        // The token's material is returned so callers can check algorithm names and IV lengths.
        return k;
    }

    static void assertFails(String message, KeyGenerator kg, AlgorithmParameterSpec spec) {
        // The message must match exactly, so rewording a generator's message breaks the test;
        // another exception type, or none, fails too.
        assertEquals(message, assertThrows(InvalidAlgorithmParameterException.class, () -> kg.init(spec)).getMessage());
    }

    @Test
    void premasterSecretCarriesTheRequestedVersion() throws Exception {
        TlsRsaPremasterSecretParameterSpec spec = new TlsRsaPremasterSecretParameterSpec(0x0300, 0x0300);
        SecretKey k = generate("IBMTlsRsaPremasterSecret", p, spec);
        SecretKey j = jdk("SunTlsRsaPremasterSecret", spec);
        assertEquals(j.getAlgorithm(), k.getAlgorithm());
        // A premaster secret is 48 bytes; only its first two bytes, the version, are fixed, and
        // the rest is random, so only that prefix is compared with the JDK's.
        assertEquals(48, k.getEncoded().length);
        assertArrayEquals(new byte[] { 3, 0 }, Arrays.copyOf(k.getEncoded(), 2));
        assertArrayEquals(Arrays.copyOf(j.getEncoded(), 2), Arrays.copyOf(k.getEncoded(), 2));
    }

    @Test
    void masterSecretEqualsTheJdks() throws Exception {
        SecretKey pm = premaster(0x0300);
        TlsMasterSecret k = (TlsMasterSecret) generate("IBMTlsMasterSecret", p,
                new TlsMasterSecretParameterSpec(pm, 3, 0, CLIENT, SERVER, "NONE", 0, 0));
        // SunJCE gets the premaster as plain bytes in a SecretKeySpec, which requires the token's
        // key to return its encoding.
        sun.security.internal.interfaces.TlsMasterSecret j = (sun.security.internal.interfaces.TlsMasterSecret) jdk(
                "SunTlsMasterSecret", new TlsMasterSecretParameterSpec(
                new SecretKeySpec(pm.getEncoded(), pm.getAlgorithm()), 3, 0, CLIENT, SERVER, "NONE", 0, 0));
        assertEquals(48, k.getEncoded().length);
        assertArrayEquals(j.getEncoded(), k.getEncoded());
        // The major version is always 3 here; the minor version must be the one SunJCE reports.
        assertEquals(3, k.getMajorVersion());
        assertEquals(j.getMinorVersion(), k.getMinorVersion());
    }

    @Test
    void keyMaterialEqualsTheJdks() throws Exception {
        // An AES-128 suite with a 16-byte key, a 16-byte IV and a 20-byte SHA-1 MAC key, under
        // version 3.0.
        TlsKeyMaterialSpec k = (TlsKeyMaterialSpec) assertKeyMaterialAsJdk(
                KeyGenerator.getInstance("IBMTlsKeyMaterial", p), keyMaterialSpec(0, "AES", 16, 16, 20));
        assertEquals("AES", k.getClientCipherKey().getAlgorithm());
        assertEquals(16, k.getServerIv().getIV().length);
    }

    @Test
    void prfOutputEqualsTheJdks() throws Exception {
        // Shaped like a TLS 1.0 Finished computation: the label "client finished", a 36-byte seed
        // (an MD5 hash of 16 bytes and a SHA-1 hash of 20) and 12 bytes of output.
        TlsPrfParameterSpec spec = new TlsPrfParameterSpec(new SecretKeySpec(fill(48, 5), "TlsMasterSecret"),
                "client finished", fill(36, 9), 12, "NONE", 0, 0);
        // Run on the tls provider rather than p.
        assertArrayEquals(jdk("SunTlsPrf", spec).getEncoded(), generate("IBMTlsPrf", tls, spec).getEncoded());
    }

    @Test
    void eachMechanismServesOnlyItsVersion() throws Exception {
        // NSS lists the SSL 3.0 mechanisms first, so by default they serve the names: SSL 3.0 only
        SecretKey pm = premaster(0x0300);
        // Each generator named for 3.0 on p refuses minor version 1 at init, before any key is
        // made.
        assertFails("not a supported minor version 1", KeyGenerator.getInstance("IBMTlsRsaPremasterSecret", p),
                new TlsRsaPremasterSecretParameterSpec(0x0301, 0x0301));
        assertFails("not a supported minor version 1", KeyGenerator.getInstance("IBMTlsMasterSecret", p),
                new TlsMasterSecretParameterSpec(pm, 3, 1, CLIENT, SERVER, "NONE", 0, 0));
        assertFails("not a supported minor version 1", KeyGenerator.getInstance("IBMTlsKeyMaterial", p),
                keyMaterialSpec(1, "AES", 16, 16, 20));
        // with those disabled the TLS 1.0 mechanisms serve 3.1 and refuse 3.0
        KeyGenerator master = KeyGenerator.getInstance("IBMTlsMasterSecret", tls);
        // On tls the master-secret generator accepts 3.1, and its result must equal SunJCE's for
        // the same premaster bytes.
        master.init(new TlsMasterSecretParameterSpec(pm, 3, 1, CLIENT, SERVER, "NONE", 0, 0));
        assertArrayEquals(jdk("SunTlsMasterSecret", new TlsMasterSecretParameterSpec(new SecretKeySpec(
                pm.getEncoded(), pm.getAlgorithm()), 3, 1, CLIENT, SERVER, "NONE", 0, 0)).getEncoded(),
                master.generateKey().getEncoded());
        // The same generator refuses 3.0 with the mirror-image message.
        assertFails("not a supported minor version 0", master,
                new TlsMasterSecretParameterSpec(pm, 3, 0, CLIENT, SERVER, "NONE", 0, 0));
        KeyGenerator keys = KeyGenerator.getInstance("IBMTlsKeyMaterial", tls);
        // A 32-byte AES key under 3.1, checked part by part against SunJCE.
        assertKeyMaterialAsJdk(keys, keyMaterialSpec(1, "AES", 32, 16, 20));
        assertFails("not a supported minor version 0", keys, keyMaterialSpec(0, "AES", 32, 16, 20));
        // no mechanism serves 3.2 or major 2
        assertFails("not a supported minor version 2", KeyGenerator.getInstance("IBMTlsRsaPremasterSecret", p),
                new TlsRsaPremasterSecretParameterSpec(0x0302, 0x0302));
        // A major version other than 3 gets its own message, naming the major version.
        assertFails("not a supported major version 2", master,
                new TlsMasterSecretParameterSpec(pm, 2, 0, CLIENT, SERVER, "NONE", 0, 0));
        assertFails("not a supported minor version 2", keys, keyMaterialSpec(2, "AES", 32, 16, 20));
    }

    @Test
    void aSpecOfTheWrongTypeFailsWithTheGeneratorsMessage() throws Exception {
        IvParameterSpec wrong = new IvParameterSpec(new byte[8]);
        // Each generator name paired with the exact message its init must give for a spec of a
        // foreign type.
        String[][] cases = {
                { "IBMTlsRsaPremasterSecret", "params must be specified and be an instance of TlsRsaPremasterSecretParameterSpec" },
                { "IBMTlsMasterSecret", "TlsMasterSecretGenerator must be initialized using a TlsMasterSecretParameterSpec" },
                { "IBMTlsKeyMaterial", "TlsKeyMaterialGenerator must be initialized with TlsKeyMaterialParameterSpec" },
                { "IBMTlsPrf", "params must be specified and be an instance of TlsPrfParameterSpec" } };
        // IvParameterSpec is none of the four accepted spec types, so every generator must refuse
        // it.
        for (String[] c : cases)
            assertFails(c[1], KeyGenerator.getInstance(c[0], p), wrong);
    }

    @Test
    void keySizesFollowTheCipher() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("IBMTlsKeyMaterial", p);
        // cipher, key, IV and MAC lengths in bytes, as TLS cipher suites give them
        Object[][] suites = { { "DESede", 24, 8, 20 }, { "DES", 8, 8, 20 }, { "RC4", 16, 0, 16 }, { "NULL", 0, 0, 20 } };
        for (Object[] s : suites) {
            TlsKeyMaterialSpec k = (TlsKeyMaterialSpec) assertKeyMaterialAsJdk(kg,
                    keyMaterialSpec(0, (String) s[0], (Integer) s[1], (Integer) s[2], (Integer) s[3]));
            // Skipped for NULL, whose zero-length key has no algorithm to check.
            if ((Integer) s[1] != 0)
                assertEquals(s[0], k.getClientCipherKey().getAlgorithm());
        }
        // init accepts an unknown cipher name; the refusal comes only when the key is generated.
        kg.init(keyMaterialSpec(0, "Camellia", 16, 16, 20));
        // Generation fails with a ProviderException naming the cipher, not with
        // InvalidAlgorithmParameterException.
        assertEquals("Unknown algorithm: Camellia", assertThrows(ProviderException.class, kg::generateKey).getMessage());
    }
}
