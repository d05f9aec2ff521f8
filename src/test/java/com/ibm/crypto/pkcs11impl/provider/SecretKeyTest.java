/*
 * Tests secret key generation, import and MAC on SoftHSM2, plus RC4 on NSS. soft() lazily makes
 * one provider whose template marks every secret key extractable, so generated and imported keys
 * can be read back with getEncoded. bytes() gives repeatable pseudo-random data. The later tests
 * check the generators' size rules, name lookup in MechanismBuilderImpl, and how config templates
 * reach generated, imported and unwrapped keys.
 */
package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidParameterException;
import java.security.Provider;
import java.util.Random;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The secret key jobs: KeyGenerator, SecretKeyFactory and Mac on the token; then the rules they
 * rest on: key sizes, names and aliases, the attribute templates from the config.
 */
class SecretKeyTest {

    /**
     * Built on first use by soft() and shared by every test after that.
     */
    static Provider soft;

    /** SoftHSM2 makes secret keys unextractable unless the template says otherwise. */
    static synchronized Provider soft() throws Exception {
        // The method is synchronized, so concurrent first calls still create only one provider.
        if (soft == null)
            soft = new IBMPKCS11Impl(TestTokens.config(TestTokens.softhsmConfig(),
                "attributes(*, CKO_SECRET_KEY, *) = { CKA_EXTRACTABLE = true }"));
        // Runs on every call, not just the first, and its result is dropped.
        TestTokens.softhsmProvider(); // logged in
        return soft;
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding Random with n makes the output repeatable: bytes(64) gives the same array each
        // time, though it differs from bytes(1000).
        new Random(n).nextBytes(b);
        return b;
    }

    @ParameterizedTest
    @CsvSource({"AES,128,16", "AES,256,32", "DES,64,8", "DESede,192,24", "Generic,160,20", "ARCFOUR,128,16"})
    void keyGeneratorMakesTokenKeys(String alg, int bits, int len) throws Exception {
        // RC4 comes from NSS, and its key reports the name RC4. The expected length is bits/8, so
        // DES 64 gives 8 bytes and Generic 160 gives 20. Keys made from a size alone are not token
        // objects.
        Provider p = alg.equals("ARCFOUR") ? TestTokens.nssProvider() : soft();
        KeyGenerator kg = KeyGenerator.getInstance(alg, p);
        kg.init(bits);
        GeneralKey k = (GeneralKey) kg.generateKey();
        assertEquals(alg.equals("ARCFOUR") ? "RC4" : alg, k.getAlgorithm());
        assertEquals(len, k.getEncoded().length);
        assertFalse(k.getToken());
    }

    @Test
    void keyGeneratorTakesParameterSpecs() throws Exception {
        Provider p = soft();
        Object[][] cases = {
            {"DES", new DESPKCS11KeyParameterSpec("id1", "des", true, false, true, true, true), 8},
            {"DESede", new DESedePKCS11KeyParameterSpec("id2", "des3", true, false, true, true, true), 24},
            {"AES", new GeneralPKCS11KeyParameterSpec("id3", "aes", true, false, true, true, true, 24, "AES"), 24}};
        for (Object[] c : cases) {
            KeyGenerator kg = KeyGenerator.getInstance((String) c[0], p);
            // Each spec asks for a token object with an ID and a label. After rm() the key no
            // longer holds its object. The AES spec asks for 24 bytes, which is a 192-bit key.
            kg.init((PKCS11SecretKeyParameterSpec) c[1]);
            GeneralKey k = (GeneralKey) kg.generateKey();
            PKCS11SecretKeyParameterSpec spec = (PKCS11SecretKeyParameterSpec) c[1];
            assertEquals(spec.getLabel(), k.getLabel());
            // "8859_1" is an alias of ISO-8859-1, so the ID is one byte per char of the string.
            assertArrayEquals(spec.getKeyID().getBytes("8859_1"), k.getID());
            assertTrue(k.getToken());
            assertEquals(c[2], k.getEncoded().length);
            k.rm();
            assertNull(k.getObject());
        }
        // the spec's key type must be the generator's
        KeyGenerator kg = KeyGenerator.getInstance("DES", p);
        // A general spec naming AES is refused by the DES generator.
        assertThrows(java.security.InvalidAlgorithmParameterException.class,
            () -> kg.init(new GeneralPKCS11KeyParameterSpec("id", "l", 16, "AES")));
    }

    @ParameterizedTest
    @CsvSource({"AES,100,'AES key length must be 128, 192, or 256 bits'",
                "DES,56,DES key length must be 64 bits",
                "DESede,168,DESede key length must be 192 bits"})
    void keyGeneratorRefusesSizes(String alg, int bits, String message) throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance(alg, TestTokens.softhsmProvider());
        // init itself refuses these sizes, with exactly these messages.
        assertEquals(message, assertThrows(InvalidParameterException.class, () -> kg.init(bits)).getMessage());
    }

    @Test
    void secretKeyFactoryImportsAndExports() throws Exception {
        Provider p = soft();
        // DESKeySpec and DESedeKeySpec take the first 8 or 24 bytes, and those are the values the
        // factory must hand back.
        byte[] aes = bytes(16), des = new DESKeySpec(bytes(8)).getKey(), des3 = new DESedeKeySpec(bytes(24)).getKey();
        Object[][] cases = {{"AES", new SecretKeySpec(aes, "AES"), aes},
                            {"DES", new DESKeySpec(des), des},
                            {"TripleDES", new DESedeKeySpec(des3), des3}};
        for (Object[] c : cases) {
            SecretKeyFactory f = SecretKeyFactory.getInstance((String) c[0], p);
            SecretKey k = f.generateSecret((java.security.spec.KeySpec) c[1]);
            assertTrue(k instanceof PKCS11SecretKey);
            // Exporting through SecretKeySpec works here only because soft() made the keys
            // extractable.
            SecretKeySpec back = (SecretKeySpec) f.getKeySpec(k, SecretKeySpec.class);
            assertArrayEquals((byte[]) c[2], back.getEncoded());
            // a token key translates to itself
            assertSame(k, f.translateKey(k));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"HmacMD5", "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512"})
    void macEqualsTheJdk(String alg) throws Exception {
        // The token gets all 1000 bytes in three updates of 300, 1 and 699. The JDK Mac comes from
        // the default provider.
        byte[] key = bytes(64), data = bytes(1000);
        Mac mac = Mac.getInstance(alg, TestTokens.softhsmProvider());
        // The token key is named Generic, while the JDK key carries the HMAC name.
        mac.init(new SecretKeySpec(key, "Generic"));
        mac.update(data, 0, 300);
        mac.update(data[300]);
        mac.update(data, 301, 699);
        byte[] token = mac.doFinal();
        Mac jdk = Mac.getInstance(alg);
        jdk.init(new SecretKeySpec(key, alg));
        assertArrayEquals(jdk.doFinal(data), token);
        assertEquals(jdk.getMacLength(), mac.getMacLength());
        // after doFinal the Mac starts again with the same key
        assertArrayEquals(token, mac.doFinal(data));
        // a new key while an operation is open
        mac.update(data);
        mac.init(new SecretKeySpec(data, 0, 64, "Generic"));
        jdk.init(new SecretKeySpec(data, 0, 64, alg));
        assertArrayEquals(jdk.doFinal(key), mac.doFinal(key));
    }

    @Test
    void namesAndAliasesIgnoreCase() {
        KeyMechanismBuilder b = MechanismBuilderImpl.createKeyMechanismBuilder("tripledes");
        assertEquals("DESede", b.getAlgorithm());
        // Lookup ignores case and maps aliases to one shared builder, so 3DES returns the very
        // object found for tripledes. The mechanism codes are compared as plain numbers.
        assertSame(MechanismBuilderImpl.createKeyMechanismBuilder("3DES"), b);
        assertEquals(305, b.getMechanism());
        assertEquals(4240, MechanismBuilderImpl.createKeyMechanismBuilder("BLOWFISH").getMechanism());
        // names of their own stay apart, for the factories compare them
        assertEquals("Mac", MechanismBuilderImpl.createKeyMechanismBuilder("MAC").getAlgorithm());
        KeyMechanismBuilder other = MechanismBuilderImpl.createKeyMechanismBuilder("TlsPremasterSecret");
        assertEquals("TlsPremasterSecret", other.getAlgorithm());
        assertEquals(com.ibm.pkcs11.PKCS11Object.GENERIC_SECRET, (int) other.getKeyType());
        // The spelling HMACSHA-1 still resolves, while an unknown name throws ProviderException.
        assertEquals(545, MechanismBuilderImpl.createMechanismBuilder("HMACSHA-1", "Mac").getMechanism());
        assertThrows(java.security.ProviderException.class,
            () -> MechanismBuilderImpl.createMechanismBuilder("HmacFoo", "Mac"));
    }

    @Test
    void attributeTemplatesComeFromTheConfig() throws Exception {
        Provider p = new IBMPKCS11Impl(TestTokens.config(TestTokens.softhsmConfig(),
            "attributes(generate, CKO_SECRET_KEY, CKK_AES) = { CKA_SENSITIVE = true }\n"
            + "attributes(import, CKO_SECRET_KEY, CKK_DES3) = { CKA_ENCRYPT = false CKA_SENSITIVE = false }\n"));
        KeyGenerator kg = KeyGenerator.getInstance("AES", p);
        // No init is called, so the default size applies. The generate template makes the key
        // sensitive, so no encoding comes out.
        GeneralKey aes = (GeneralKey) kg.generateKey();
        assertTrue(aes.getSensitive());
        assertNull(aes.getEncoded());
        assertEquals(16, aes.getKeySizeInBytes());       // the default size
        GeneralKey des3 = (GeneralKey) SecretKeyFactory.getInstance("DESede", p)
            .generateSecret(new SecretKeySpec(bytes(24), "DESede"));
        assertFalse(des3.getEncrypt());
        assertEquals("DESede", des3.getAlgorithm());
        // unwrapped keys: class and type, then the config's attributes
        Object[] t = ConstructKeys.constructSecretKeyAttrs("3des", ((IBMPKCS11Impl) p).getConfig());
        java.util.Map<Integer, Object> m = new java.util.HashMap<>();
        for (int i = 0; i < ((int[]) t[0]).length; i++) m.put(((int[]) t[0])[i], ((Object[]) t[1])[i]);
        assertEquals(java.util.Map.of(0, 4, 256, 0x15, 260, false, 259, false), m);
    }
}
