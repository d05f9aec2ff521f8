package com.ibm.crypto.pkcs11impl.provider;

import static com.ibm.crypto.pkcs11impl.provider.CertificateFactoryTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.security.cert.IBMCertPath;

/**
 * KeyStore PKCS11IMPLKS on SoftHSM2: entries set, read and deleted, then seen by a fresh load (PIN
 * or callback) and by keytool in its own JVM; then the rules: aliases from labels, chains from the
 * token's certificates, keys turned into token objects labelled with the alias, error paths. The
 * config imports keys as token objects, so keys of other providers stay on the token.
 */
class KeyStoreTest {

    static String config;
    static Provider provider;

    @BeforeAll
    static void install() throws Exception {
        config = TestTokens.config(TestTokens.softhsmConfig(), "name = Store\n"
                + "attributes(import, CKO_PRIVATE_KEY, *) = { CKA_TOKEN = true }\n"
                + "attributes(import, CKO_SECRET_KEY, *) = { CKA_TOKEN = true }");
        provider = new IBMPKCS11Impl(config);
        Security.addProvider(provider);
        Security.addProvider(new IBMCertPath());
    }

    static KeyStore load() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS11IMPLKS", provider);
        ks.load(null, TestTokens.PIN.toCharArray());
        return ks;
    }

    /** An RSA key pair made on the token, as session objects unless token is set. */
    static KeyPair tokenPair(String id, String label, boolean token) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
        g.initialize(new PKCS11RSAKeyPairParameterSpec(1024, id, null, label, token, false, true, true, true, null));
        return g.generateKeyPair();
    }

    /** keytool of this JDK in its own JVM, with the JDK flags and the provider from the config. */
    static String keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        for (String line : Files.readAllLines(Path.of("jvm.args")))
            cmd.add("-J" + line.trim().replace(' ', '='));
        String classes = new File(IBMPKCS11Impl.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Collections.addAll(cmd, "-providerPath", classes, "-providerClass", IBMCertPath.class.getName(),
                "-providerClass", IBMPKCS11Impl.class.getName(), "-providerArg", config,
                "-storetype", "PKCS11IMPLKS", "-keystore", "NONE", "-storepass", TestTokens.PIN);
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void storesEntriesThatAFreshLoadAndKeytoolSee() throws Exception {
        KeyStore ks = load();
        ks.setKeyEntry("JdkRsa", EE_KEYS.getPrivate(), null, new Certificate[] { EE, CA });
        KeyPair pair = tokenPair("token key", "first label", false);
        X509Certificate tokenCert = certificate("CN=Token Key", pair.getPublic(), "CN=Test CA", CA_KEYS.getPrivate(), false);
        ks.setKeyEntry("TokenRsa", pair.getPrivate(), null, new Certificate[] { tokenCert, CA });
        X509Certificate trusted = certificate("CN=Trusted", CA_KEYS.getPublic(), "CN=Trusted", CA_KEYS.getPrivate(), true);
        ks.setCertificateEntry("Trusted", trusted);
        ks.setKeyEntry("Aes", new SecretKeySpec(new byte[16], "AES"), null, null);
        assertArrayEquals(new Certificate[] { EE, CA }, ks.getCertificateChain("jdkrsa"));

        boolean[] asked = { false };
        KeyStore fresh = KeyStore.getInstance("PKCS11IMPLKS", provider);
        fresh.load(() -> new KeyStore.CallbackHandlerProtection(cbs -> {
            asked[0] = true;
            ((PasswordCallback) cbs[0]).setPassword(TestTokens.PIN.toCharArray());
        }));
        assertTrue(asked[0]);
        for (KeyStore k : List.of(ks, fresh)) {
            assertTrue(Collections.list(k.aliases()).containsAll(List.of("jdkrsa", "tokenrsa", "trusted", "aes")));
            assertTrue(k.isKeyEntry("JdkRsa") && k.isKeyEntry("aes") && !k.isKeyEntry("trusted"));
            assertEquals(EE, k.getCertificate("jdkrsa"));
            assertEquals(tokenCert, k.getCertificateChain("TOKENRSA")[0]);
            assertEquals("trusted", k.getCertificateAlias(trusted));
            assertEquals("AES", k.getKey("aes", null).getAlgorithm());
            assertTrue(k.getKey("jdkrsa", null) instanceof PKCS11PrivateKey);
        }

        String list = keytool("-list");
        for (String entry : List.of("jdkrsa,.*PrivateKeyEntry", "tokenrsa,.*PrivateKeyEntry", "trusted,.*trustedCertEntry", "aes,.*SecretKeyEntry"))
            assertTrue(list.matches("(?s).*\n" + entry + ".*"), list);
        String verbose = keytool("-list", "-v");
        assertTrue(verbose.matches("(?s).*Alias name: tokenrsa\n[^*]*Entry type: PrivateKeyEntry\n[^*]*Owner: CN=Token Key\n.*"), verbose);

        for (String alias : List.of("jdkrsa", "tokenrsa", "trusted", "aes"))
            fresh.deleteEntry(alias);
        assertFalse(fresh.containsAlias("aes"));
        KeyStore after = load();
        assertFalse(after.isKeyEntry("jdkrsa") || after.containsAlias("tokenrsa") || after.containsAlias("trusted")
                || after.containsAlias("aes"));
    }

    @Test
    void deletesAKeyWhoseChainCameFromTheJdksFactory() throws Exception {
        KeyStore ks = load();
        KeyPair keys = rsaKeys();
        CertificateFactory jdk = CertificateFactory.getInstance("X.509");
        Certificate ee = jdk.generateCertificate(new ByteArrayInputStream(
                certificate("CN=Delete EE", keys.getPublic(), "CN=Test CA", CA_KEYS.getPrivate(), false).getEncoded()));
        Certificate ca = jdk.generateCertificate(new ByteArrayInputStream(CA.getEncoded()));
        ks.setKeyEntry("delkey", keys.getPrivate(), null, new Certificate[] { ee, ca });
        ks.deleteEntry("delkey");
        assertFalse(ks.containsAlias("delkey"));
        KeyStore after = load();
        // the self-signed root stays on the token (under the key's label) and loads as a certificate entry
        assertFalse(after.isKeyEntry("delkey"));
        assertNull(after.getCertificateAlias(ee));
    }

    @Test
    void aliasesChainsAndTokenObjectsFollowTheRules() throws Exception {
        KeyStore ks = load();
        // a session key is copied to a token object labelled with the alias; a token key is relabelled
        KeyPair session = tokenPair("session", "other", false), token = tokenPair("token", "other", true);
        X509Certificate sessionCert = certificate("CN=Session", session.getPublic(), "CN=Session", CA_KEYS.getPrivate(), false);
        ks.setKeyEntry("Session", session.getPrivate(), null, new Certificate[] { sessionCert });
        ks.setKeyEntry("Token", token.getPrivate(), null, new Certificate[] {
                certificate("CN=Old", token.getPublic(), "CN=Old", CA_KEYS.getPrivate(), false) });
        // a key entry set again replaces the key; its chain goes on the token under the new key's ID
        X509Certificate ca = certificate("CN=Rule CA", CA_KEYS.getPublic(), "CN=Rule CA", CA_KEYS.getPrivate(), true);
        X509Certificate ee = certificate("CN=Rule EE", EE_KEYS.getPublic(), "CN=Rule CA", CA_KEYS.getPrivate(), false);
        ks.setKeyEntry("Token", EE_KEYS.getPrivate(), null, new Certificate[] { ee, ca });
        tokenPair("unlabelled", null, true);

        KeyStore fresh = load();
        List<String> aliases = Collections.list(fresh.aliases());
        // aliases are the labels in lower case; a key without one gets privatekey<n>, and the
        // certificates that share a key's label come back as trusted entries "<label>cert<n>"
        assertTrue(fresh.isKeyEntry("session") && fresh.isKeyEntry("token") && !aliases.contains("other"), aliases.toString());
        assertTrue(aliases.stream().anyMatch(a -> a.matches("privatekey\\d+")), aliases.toString());
        assertEquals(2, aliases.stream().filter(a -> a.matches("tokencert\\d+")).count(), aliases.toString());
        // the chain starts at the certificate that matches the key, though the CA has its ID too
        assertEquals(ee, fresh.getCertificateChain("Token")[0]);
        assertEquals(sessionCert, fresh.getCertificate("session"));
    }

    @Test
    void settingAnEntryAgainReplacesItsTokenObjects() throws Exception {
        KeyStore ks = load();
        // the key's own chain has no root on the token; the same key set again keeps its object
        KeyPair pair = tokenPair("again", "again", true);
        ks.setKeyEntry("again", pair.getPrivate(), null, new Certificate[] {
                certificate("CN=Again", pair.getPublic(), "CN=Absent CA", CA_KEYS.getPrivate(), false) });
        X509Certificate cert = certificate("CN=Again 2", pair.getPublic(), "CN=Again 2", CA_KEYS.getPrivate(), false);
        ks.setKeyEntry("again", ks.getKey("again", null), null, new Certificate[] { cert });
        ks.setKeyEntry("aes again", new SecretKeySpec(new byte[16], "AES"), null, null);
        ks.setKeyEntry("aes again", ks.getKey("aes again", null), null, null);
        ks.setCertificateEntry("twice", CA);
        ks.setCertificateEntry("twice", EE);
        KeyStore fresh = load();
        assertEquals(cert, fresh.getCertificateChain("again")[0]);
        assertNotNull(fresh.getKey("aes again", null));
        assertEquals(EE, fresh.getCertificate("twice"));
        assertEquals(1, Collections.list(fresh.aliases()).stream().filter(a -> a.startsWith("twice")).count());

        // a token key this JDK cannot read (an unknown curve) is left out, and its certificate loads
        SessionManager sm = ((IBMPKCS11Impl) provider).getSessionManager();
        Session s = sm.getObjSession();
        PKCS11Object ec = s.createObject(new int[] { 0, 256, 1, 2, 3, 258, 384, 17 }, new Object[] { PKCS11Object.PRIVATE_KEY,
                PKCS11Object.ECDSA, true, true, "unread", "unread".getBytes(), new byte[] { 6, 3, 42, 3, 4 }, new byte[32] });
        ks.setCertificateEntry("unread", CA);
        try {
            assertTrue(load().isCertificateEntry("unread"));
        } finally {
            s.destroyObject(ec);
            sm.releaseSession(s);
        }
    }

    @Test
    void errorPaths() throws Exception {
        KeyStore ks = load();
        ks.setCertificateEntry("cert", CA);
        ks.setKeyEntry("key", new SecretKeySpec(new byte[16], "AES"), null, null);
        assertEquals("Alias exists for a certificate entry", assertThrows(KeyStoreException.class,
                () -> ks.setKeyEntry("CERT", new SecretKeySpec(new byte[16], "AES"), null, null)).getMessage());
        assertEquals("Cannot overwrite key entry", assertThrows(KeyStoreException.class,
                () -> ks.setCertificateEntry("Key", CA)).getMessage());
        PrivateKey ec = KeyPairGenerator.getInstance("EC", "SunEC").generateKeyPair().getPrivate();
        assertTrue(assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("ec", ec, null, new Certificate[] { CA })).getMessage()
                .endsWith("Keystore can not handle this key algorithm: EC"));
        assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("raw", new byte[16], null));
        assertThrows(IOException.class, () -> ks.store(null, null));
        assertThrows(IllegalArgumentException.class, () -> ks.load((KeyStore.LoadStoreParameter) null));

        ((AuthProvider) provider).logout();
        assertThrows(IOException.class, () -> ks.load(null, "wrong PIN".toCharArray()));
        load();
    }
}
