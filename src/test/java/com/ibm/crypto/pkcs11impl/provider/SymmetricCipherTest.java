package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The symmetric cipher jobs: each transformation encrypts and decrypts back on the token and
 * equals the JDK's cipher with the same key bytes and IV; wrong lengths fail; an AES key wraps
 * and unwraps a secret key. Then the rules: mode and padding to mechanism, IVs, parameters.
 */
class SymmetricCipherTest {

    static final byte[] DATA = SecretKeyTest.bytes(64);

    @ParameterizedTest
    @CsvSource({"AES/CBC/PKCS5Padding,AES,16,16", "AES/ECB/NoPadding,AES,32,0",
                "DESede/CBC/PKCS5Padding,DESede,24,8", "DES/ECB/NoPadding,DES,8,0", "RC4,RC4,16,0"})
    void cipherEqualsTheJdk(String transformation, String alg, int keyLen, int ivLen) throws Exception {
        // SoftHSM2 has no RC4 and (with OpenSSL 3) no single DES cipher
        Provider p = alg.startsWith("RC4") || alg.equals("DES") ? TestTokens.nssProvider() : SecretKeyTest.soft();
        byte[] keyBytes = SecretKeyTest.bytes(keyLen);
        SecretKey key = SecretKeyFactory.getInstance(alg, p).generateSecret(new SecretKeySpec(keyBytes, alg));
        IvParameterSpec iv = ivLen == 0 ? null : new IvParameterSpec(SecretKeyTest.bytes(ivLen));
        Cipher c = Cipher.getInstance(transformation, p);
        c.init(Cipher.ENCRYPT_MODE, key, iv);
        // in parts, and again in one part after doFinal
        byte[] enc = concat(c.update(DATA, 0, 5), c.update(DATA, 5, 16));
        enc = concat(enc, c.doFinal(DATA, 21, DATA.length - 21));
        assertArrayEquals(enc, c.doFinal(DATA));
        Cipher jdk = Cipher.getInstance(transformation);
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, alg), iv);
        assertArrayEquals(jdk.doFinal(DATA), enc);
        // a key of the JDK is copied to the token
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, alg), iv);
        assertArrayEquals(DATA, c.doFinal(enc));
    }

    /** NSS refuses part blocks with CBC_PAD: updates that end inside a block still equal the JDK. */
    @ParameterizedTest
    @CsvSource({"AES,16,16", "DES,8,8", "DESede,24,8"})
    void paddedCipherInPartBlocksOnNss(String alg, int keyLen, int ivLen) throws Exception {
        SecretKeySpec key = new SecretKeySpec(SecretKeyTest.bytes(keyLen), alg);
        IvParameterSpec iv = new IvParameterSpec(SecretKeyTest.bytes(ivLen));
        Cipher jdk = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] enc = jdk.doFinal(DATA, 0, 50);
        Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding", TestTokens.nssProvider());
        c.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] dec = concat(c.update(enc, 0, 7), c.update(enc, 7, 16));
        assertArrayEquals(java.util.Arrays.copyOf(DATA, 50), concat(dec, c.doFinal(enc, 23, enc.length - 23)));
        c.init(Cipher.ENCRYPT_MODE, key, iv);
        // a part block gives no output, so it needs no output room
        assertEquals(0, c.update(DATA, 0, 7, new byte[0]));
        byte[] out = c.update(DATA, 7, 16);
        assertArrayEquals(enc, concat(out, c.doFinal(DATA, 23, 27)));
    }

    static byte[] concat(byte[] a, byte[] b) {
        a = a == null ? new byte[0] : a;
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    void wrongLengthWithoutPaddingAndBadPaddingFail() throws Exception {
        SecretKey key = KeyGenerator.getInstance("AES", SecretKeyTest.soft()).generateKey();
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding", SecretKeyTest.soft());
        c.init(Cipher.ENCRYPT_MODE, key);
        assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(DATA, 0, 15));
        // the cipher works again afterwards
        assertEquals(16, c.doFinal(DATA, 0, 16).length);
        c.init(Cipher.DECRYPT_MODE, key);
        c.update(DATA, 0, 20);
        assertThrows(IllegalBlockSizeException.class, () -> c.doFinal());
        // the padding of data decrypted with another key is (nearly always) wrong
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", SecretKeyTest.soft());
        cbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        assertThrows(BadPaddingException.class, () -> cbc.doFinal(new byte[32]));
    }

    @Test
    void aesKeyWrapsAndUnwrapsASecretKey() throws Exception {
        // SoftHSM2 wraps with none of the cipher mechanisms
        Provider p = TestTokens.nssProvider();
        SecretKey kek = KeyGenerator.getInstance("AES", p).generateKey();
        SecretKey des3 = KeyGenerator.getInstance("DESede", p).generateKey();
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", p);
        c.init(Cipher.WRAP_MODE, kek);
        byte[] wrapped = c.wrap(des3);
        AlgorithmParameters params = c.getParameters();
        c.init(Cipher.UNWRAP_MODE, kek, params);
        SecretKey back = (SecretKey) c.unwrap(wrapped, "DESede", Cipher.SECRET_KEY);
        assertTrue(back instanceof GeneralKey);
        assertEquals("DESede", back.getAlgorithm());
        assertArrayEquals(des3.getEncoded(), back.getEncoded());
        // the JDK unwraps it the same
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek.getEncoded(), "AES"), params);
        assertArrayEquals(des3.getEncoded(), jdk.doFinal(wrapped));
    }

    @Test
    void modeAndPaddingChooseTheMechanism() throws Exception {
        Provider p = SecretKeyTest.soft();
        // transformation, a mechanism that Config registered for the family, the chosen one
        String[][] cases = {{"AES/ECB/NoPadding", "4229", "4225"}, {"AES/CBC/NoPadding", "4225", "4226"},
            {"AES/CBC/PKCS5Padding", "4226", "4229"}, {"AES", "4229", "4225"}, {"DES/CBC/NoPadding", "289", "290"},
            {"DESede/CBC/PKCS5Padding", "306", "310"}, {"DESede/ECB/NoPadding", "310", "306"},
            {"Blowfish", "4241", "4241"}, {"Blowfish/CBC/PKCS5Padding", "4241", "4244"}, {"RC4", "273", "273"}};
        for (String[] c : cases) {
            String[] t = c[0].split("/");
            GeneralPKCS11Cipher spi = new GeneralPKCS11Cipher(p, t[0], Integer.parseInt(c[1]));
            if (t.length == 3) {
                spi.engineSetMode(t[1]);
                spi.engineSetPadding(t[2]);
            }
            assertEquals(Integer.parseInt(c[2]), spi.getMechanism(), c[0]);
        }
        // no mechanism: ECB with padding, a stream cipher in CBC, other modes
        assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("AES/ECB/PKCS5Padding", p));
        assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("RC4/CBC/NoPadding", TestTokens.nssProvider()));
        assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("AES/GCM/NoPadding", p));
    }

    @Test
    void ivRulesAndParameters() throws Exception {
        Provider p = SecretKeyTest.soft();
        SecretKey key = KeyGenerator.getInstance("AES", p).generateKey();
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", p);
        // encryption makes a random IV, and the parameters carry it
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = c.getIV();
        assertEquals(16, iv.length);
        AlgorithmParameters params = c.getParameters();
        assertEquals(p, params.getProvider());
        assertArrayEquals(iv, params.getParameterSpec(IvParameterSpec.class).getIV());
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("AES");
        jdk.init(params.getEncoded());
        assertArrayEquals(iv, jdk.getParameterSpec(IvParameterSpec.class).getIV());
        // decryption needs the IV, of one block; ECB takes none
        assertThrows(InvalidKeyException.class, () -> c.init(Cipher.DECRYPT_MODE, key));
        assertThrows(java.security.InvalidAlgorithmParameterException.class,
            () -> c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8])));
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", p);
        assertThrows(java.security.InvalidAlgorithmParameterException.class,
            () -> ecb.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv)));
        // a key of another algorithm is refused
        assertThrows(InvalidKeyException.class,
            () -> c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[8], "DES")));
    }
}
