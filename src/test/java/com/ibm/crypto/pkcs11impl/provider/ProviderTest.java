/*
 * Checks the IBMPKCS11Impl provider against SoftHSM2 and NSS tokens, from start-up to its
 * services. Providers are built from config files, from a Reader, or from the no-argument
 * constructor plus configure, and providers on the same slot are expected to share one session
 * manager. checkDigest compares each provider digest with the SUN one over split updates, a
 * mid-stream clone and a reset. Other tests cover slot selection errors, mechanisms removed by
 * config, which constructor a service picks, and AuthProvider login and logout.
 */
package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pkcs11.PKCS11Exception;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

/**
 * Provider start (config file, reader, configure), slot choice, service registration and
 * construction, login/logout, and the MessageDigest and SecureRandom services.
 */
class ProviderTest {

    /**
     * The handler fills only cbs[0], so it suits callers that ask for a single PasswordCallback.
     */
    static CallbackHandler pin(String pin) {
        return cbs -> ((PasswordCallback) cbs[0]).setPassword(pin.toCharArray());
    }

    /**
     * A fixed 1000-byte input where each byte is i*7 truncated to 8 bits; for example, index 40
     * gives 280, which is stored as 24.
     */
    static byte[] data() {
        byte[] b = new byte[1000];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (i * 7);
        return b;
    }

    /** Digest on the provider in pieces, with a clone taken half-way and a reset, against the JDK's. */
    static void checkDigest(String alg, Provider p) throws Exception {
        byte[] in = data();
        MessageDigest jdk = MessageDigest.getInstance(alg, "SUN");
        MessageDigest md = MessageDigest.getInstance(alg, p);
        assertSame(p, md.getProvider());
        // 300 bytes plus one single-byte update makes 301 bytes before the clone, so from then on
        // the clone and the original must keep separate state.
        md.update(in, 0, 300);
        md.update(in[300]);
        MessageDigest copy = (MessageDigest) md.clone();
        md.update(in, 301, in.length - 301);
        assertArrayEquals(jdk.digest(in), md.digest(), alg);
        // The clone gets bytes 301 to 399, so it has seen the first 400 bytes. Its digest goes
        // into out at offset 10 with room for 90 bytes, and the returned count must equal the
        // digest length.
        copy.update(in, 301, 99);
        byte[] out = new byte[100];
        int n = copy.digest(out, 10, 90);
        assertEquals(jdk.getDigestLength(), n);
        assertArrayEquals(jdk.digest(Arrays.copyOf(in, 400)), Arrays.copyOfRange(out, 10, 10 + n), alg);
        md.update(in);
        // Data fed before reset must be discarded, leaving the digest of empty input.
        md.reset();
        assertArrayEquals(jdk.digest(new byte[0]), md.digest(), alg);
    }

    @Test
    void providerFromConfigFileRunsDigestsAndRandom() throws Exception {
        Provider p = TestTokens.softhsmProvider();
        assertEquals("IBMPKCS11Impl-SoftHSM", p.getName());
        for (String alg : new String[] { "MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512" })
            checkDigest(alg, p);
        // SoftHSM2 has no MD2
        assertNull(p.getService("MessageDigest", "MD2"));

        // Two draws after a seed must differ and must not be all zeros, and generateSeed must
        // return exactly the requested length.
        SecureRandom r = SecureRandom.getInstance("IBMSecureRandom", p);
        r.setSeed(new byte[] { 1, 2, 3 });
        byte[] a = new byte[32], b = new byte[32];
        r.nextBytes(a);
        r.nextBytes(b);
        assertFalse(Arrays.equals(a, b));
        assertFalse(Arrays.equals(a, new byte[32]));
        assertEquals(16, r.generateSeed(16).length);
        assertSame(p, SecureRandom.getInstance("PKCS11DeviceRNG", p).getProvider());
    }

    @Test
    void md2OnNss() throws Exception {
        checkDigest("MD2", TestTokens.nssProvider());
    }

    @Test
    void jdkLoadingWithConfigureAndReader() throws Exception {
        String cfg = TestTokens.softhsmConfig();
        // as keytool -providerClass ... -providerArg and a java.security entry with an argument do
        Provider p = (Provider) Class.forName(IBMPKCS11Impl.class.getName()).getConstructor().newInstance();
        assertEquals("IBMPKCS11Impl", p.getName());
        Provider q = p.configure(cfg);
        assertEquals("IBMPKCS11Impl-SoftHSM", q.getName());
        checkDigest("SHA-256", q);
        // The extra description line sets the provider info. The two providers, built by different
        // paths on the same token slot, must get the identical session manager.
        Provider s = new IBMPKCS11Impl(new BufferedReader(new FileReader(TestTokens.config(cfg, "description = read"))));
        assertEquals("IBMPKCS11Impl-SoftHSM", s.getName());
        assertEquals("read", s.getInfo());
        assertSame(((IBMPKCS11Impl) q).getSessionManager(), ((IBMPKCS11Impl) s).getSessionManager());
    }

    @Test
    void slotChoiceAndBadConfigs() throws Exception {
        String cfg = TestTokens.softhsmConfig();
        String base = "name = L\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n";
        // Looking up the label "test" must land on the same slot as the default config, while NSS
        // slots 0 and 1 get separate managers.
        IBMPKCS11Impl byIndex = new IBMPKCS11Impl(cfg);
        IBMPKCS11Impl byLabel = new IBMPKCS11Impl(writeConfig(base + "tokenLabel = test\n"));
        assertSame(byIndex.getSessionManager(), byLabel.getSessionManager());
        IBMPKCS11Impl nss0 = new IBMPKCS11Impl(TestTokens.nssConfig(0));
        IBMPKCS11Impl nss1 = new IBMPKCS11Impl(TestTokens.nssConfig(1));
        assertNotSame(nss0.getSessionManager(), nss1.getSessionManager());

        // Each bad config fails in the constructor with a ProviderException: an unknown label, a
        // slot index past the list, and a library that cannot be loaded. For the library case, the
        // message only has to start with the fixed text.
        ProviderException e = assertThrows(ProviderException.class,
                () -> new IBMPKCS11Impl(writeConfig(base + "tokenLabel = nope\n")));
        assertEquals("No token with label nope", e.getMessage());
        e = assertThrows(ProviderException.class, () -> new IBMPKCS11Impl(writeConfig(base + "slotListIndex = 7\n")));
        assertEquals("Invalid slot number : 7", e.getMessage());
        e = assertThrows(ProviderException.class,
                () -> new IBMPKCS11Impl(writeConfig("name = M\nlibrary = /no/such/libnothing.so\n")));
        assertTrue(e.getMessage().startsWith("Cannot load the PKCS#11 library /no/such/libnothing.so"), e.getMessage());
    }

    static String writeConfig(String text) throws Exception {
        // Each call gets a fresh temp name, and the file is deleted when the JVM exits.
        File f = File.createTempFile("provider", ".cfg");
        f.deleteOnExit();
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    @Test
    void servicesFollowTokenAndConfigAndPickTheirConstructor() throws Exception {
        // Disabling the mechanism must remove both the service and its entry in the provider's
        // property keys, while the other digests stay registered.
        IBMPKCS11Impl p = new IBMPKCS11Impl(TestTokens.config(TestTokens.softhsmConfig(),
                "disabledMechanisms = { CKM_SHA256 }"));
        assertNull(p.getService("MessageDigest", "SHA-256"));
        assertNotNull(p.getService("MessageDigest", "SHA-512"));
        assertEquals(-1, Collections.list(p.keys()).indexOf("MessageDigest.SHA-256"));

        Provider nss = TestTokens.nssProvider();
        // (Provider, String, int), (Provider, String), (Provider)
        assertEquals("PKCS11TlsRsaPremasterSecretGenerator",
                nss.getService("KeyGenerator", "IBMTlsRsaPremasterSecret").newInstance(null).getClass().getSimpleName());
        assertTrue(nss.getService("MessageDigest", "SHA").newInstance(null) instanceof GeneralHashing);
        assertTrue(nss.getService("SecureRandom", "IBMSecureRandom").newInstance(null)
                instanceof com.ibm.crypto.pkcs11impl.provider.SecureRandom);
        // Asking for SHA-1 returns the service registered as SHA, so SHA-1 is an alias of it.
        assertEquals("SHA", nss.getService("MessageDigest", "SHA-1").getAlgorithm());
    }

    @Test
    void loginAndLogoutWithCallbackHandler() throws Exception {
        AuthProvider p = (AuthProvider) TestTokens.softhsmProvider(); // logged in
        // The shared provider already holds the login, so a second login fails with code 256
        // instead of being ignored.
        PKCS11Exception again = assertThrows(PKCS11Exception.class, () -> p.login(null, pin(TestTokens.PIN)));
        assertEquals(256, again.getCode());
        p.logout();
        // A wrong PIN or no handler at all makes login fail with LoginException. Once a default
        // handler is set, login(null, null) uses it, and a second call again reports code 256.
        assertThrows(LoginException.class, () -> p.login(null, pin("wrong")));
        assertThrows(LoginException.class, () -> p.login(null, null));
        p.setCallbackHandler(pin(TestTokens.PIN));
        p.login(null, null);
        assertEquals(256, assertThrows(PKCS11Exception.class, () -> p.login(null, null)).getCode());
    }
}
