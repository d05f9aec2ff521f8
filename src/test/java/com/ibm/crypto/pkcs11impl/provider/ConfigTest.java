package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pkcs11.PKCS11Object;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The Config job (its main on a config file) and the rules the provider takes from Config:
 * attribute sections, mechanism filtering, which mechanism a service keeps, the single-part
 * signature fallbacks and the parse errors.
 */
class ConfigTest {

    /**
     * The first two parameterized cases show that both keys are required, and every other file
     * starts with them.
     */
    private static final String HEAD = "name = T\nlibrary = /usr/lib/libfoo.so\n";

    /**
     * The directory is static and shared by all tests; createTempFile gives each file a unique
     * name, so tests cannot overwrite one another's files.
     */
    @TempDir
    static Path dir;

    static String file(String text) throws Exception {
        Path p = Files.createTempFile(dir, "cfg", ".cfg");
        Files.writeString(p, text);
        return p.toString();
    }

    static Config config(String text) throws Exception {
        return new Config(file(HEAD + text));
    }

    /**
     * Type and algorithm must match exactly and case-sensitively. The result is null when nothing
     * matches, which the assertNull checks rely on.
     */
    static SupportedServices service(SupportedServices[] ss, String type, String alg) {
        return Arrays.stream(ss).filter(s -> s.getType().equals(type) && s.getAlgorithm().equals(alg))
                .findFirst().orElse(null);
    }

    @Test
    void mainPrintsSettingsMechanismsAttributesAndServices() throws Exception {
        String f = file("# a token\nname = Test\ndescription = A test token\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n"
                + "slotListIndex = 1\nenabledMechanisms = {\n  CKM_MD5\n  CKM_DES3_KEY_GEN\n}\n"
                + "attributes = compatibility\nattributes(generate, CKO_SECRET_KEY, CKK_AES) = {\n  CKA_TOKEN = true\n}\n");
        // System.out is replaced so that main's printing can be captured; the finally block
        // restores it even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Config.main(new String[] { f });
        } finally {
            System.setOut(old);
        }
        // Carriage returns are stripped so the "\n"-based expectations hold on any platform's line
        // separator.
        String s = out.toString().replace("\r", "");
        assertTrue(s.contains("-Test A test token"), s);
        // The report prints the name with a leading "-" and shows slotListIndex = 1 as slot = 1.
        assertTrue(s.contains("library = /usr/lib/softhsm/libsofthsm2.so\nname = -Test\ndescription = A test token\n"
                + "tokenlabel = null\nslot = 1\n"), s);
        // \S* lets the printed mechanism names carry any prefix, such as CKM_.
        assertTrue(s.matches("(?s).*enabledMechanisms = \\S*MD5, \\S*DES3_KEY_GEN, .*"), s);
        assertTrue(s.matches("(?s).*Attributes = \\S*TOKEN = true, \n.*"), s);
        // main's token list is cut down to the enabled MD5 and DES3 key generation
        assertTrue(s.contains("Type:MessageDigest\nAlgorithm:MD5\n"), s);
        // "Alaises" is matched as main prints it, from getAlaises.
        assertTrue(s.contains("Type:KeyGenerator\nAlgorithm:DESede\nClassName:com.ibm.crypto.pkcs11impl.provider."
                + "GeneralPKCS11KeyGenerator\nAlaises:[TripleDES, 3DES]"), s);
        // No RSA mechanism is enabled, so no RSA service is listed.
        assertFalse(s.contains("Algorithm:RSA"), s);
        // IBMSecureRandom is listed even though only MD5 and DES3 key generation are enabled.
        assertTrue(s.contains("Algorithm:IBMSecureRandom"), s);
    }

    @Test
    void attributeSectionsApplyInFileOrderLastMatchWins() throws Exception {
        // Sections apply in file order. For generate of an AES secret key, the wildcard sets TOKEN
        // and SENSITIVE to false, the generate section sets TOKEN to true and VALUE_LEN to 0x10,
        // and the AES section sets SENSITIVE back to true.
        Config c = config("attributes = compatibility\n"
                + "attributes(*, *, *) = { CKA_TOKEN = false CKA_SENSITIVE = false }\n"
                + "attributes(generate, CKO_SECRET_KEY, CKK_AES) = {\n CKA_TOKEN = true\n # comment\n CKA_VALUE_LEN = 0x10\n}\n"
                + "attributes(*, *, AES) = { CKA_SENSITIVE = true }\n"
                + "attributes(import, *, *) = { CKA_EXTRACTABLE = null }\n"
                + "attributes(generate, CKO_PRIVATE_KEY, CKK_RSA) = { CKA_SIGN = false }\n");
        // The resulting map is TOKEN (1) = true, SENSITIVE (0x103) = true and VALUE_LEN (0x161) =
        // 16; "GENERATE" matches the lower-case operation in the file.
        assertEquals(Map.of(1, true, 0x103, true, 0x161, 16),
                c.getAttributes("GENERATE", PKCS11Object.SECRET_KEY, PKCS11Object.AES));
        // For a DES import, the AES and generate sections do not apply. The wildcard's false
        // values and the compatibility entries 0x104 to 0x107 remain.
        HashMap<Integer, Object> imp = new HashMap<>(Map.of(1, false, 0x103, false, 0x104, true, 0x105, true,
                0x106, false, 0x107, false));
        // Map.of rejects null values, so EXTRACTABLE's null from the import section goes in
        // through put. It stays in the map as a key with a null value.
        imp.put(0x162, null);
        assertEquals(imp, c.getAttributes("import", PKCS11Object.SECRET_KEY, PKCS11Object.DES));
        // compatibility's RSA private section, then the wildcard, then the later RSA override
        assertEquals(Map.of(2, true, 1, false, 0x103, false, 0x105, true, 0x107, true, 0x108, false),
                c.getAttributes("GENERATE", PKCS11Object.PRIVATE_KEY, PKCS11Object.RSA));
    }

    @Test
    void mechanismListsFilterTheTokenAndTheFirstMechanismKeepsTheService() throws Exception {
        // The order matters: the first number in the array that yields a shared service keeps it
        // when no list reorders them.
        int[] token = { 880, 884, 528, 592, 289, 290 };
        // no list: every token mechanism, the first of a shared service wins
        SupportedServices[] all = config("").getSupportedServices(token);
        // Both pre-master mechanisms give this service, and 880 comes first in the token array.
        assertEquals(880, service(all, "KeyGenerator", "IBMTlsRsaPremasterSecret").getMechanism());
        assertEquals(289, service(all, "Cipher", "DES").getMechanism());
        // 289 and 290 both yield Cipher DES; equality on type and algorithm leaves one entry.
        assertEquals(1, Arrays.stream(all).filter(s -> s.getAlgorithm().equals("DES")).count());
        assertNotNull(service(all, "MessageDigest", "MD5"));
        // an enabled list keeps its own order and drops what the token lacks
        SupportedServices[] en = config("enabledMechanisms = { CKM_TLS_PRE_MASTER_KEY_GEN CKM_SSL3_PRE_MASTER_KEY_GEN "
                + "CKM_SHA256 CKM_SHA512 }").getSupportedServices(token);
        // The enabled list names the TLS mechanism first, so 884 now keeps the service.
        assertEquals(884, service(en, "KeyGenerator", "IBMTlsRsaPremasterSecret").getMechanism());
        assertNotNull(service(en, "MessageDigest", "SHA-256"));
        assertNull(service(en, "MessageDigest", "MD5"));
        // SHA-512 is enabled, but the token array lacks it, so it is not offered.
        assertNull(service(en, "MessageDigest", "SHA-512"));
        assertNull(service(en, "Cipher", "DES"));
        // a disabled list removes its mechanisms
        SupportedServices[] dis = config("disabledMechanisms = {\n CKM_SSL3_PRE_MASTER_KEY_GEN CKM_SHA256\n}")
                .getSupportedServices(token);
        // Disabling one of the pair leaves the other, 884, to provide the service.
        assertEquals(884, service(dis, "KeyGenerator", "IBMTlsRsaPremasterSecret").getMechanism());
        assertNull(service(dis, "MessageDigest", "SHA-256"));
        assertNotNull(service(dis, "MessageDigest", "MD5"));
        // services that need no mechanism are always there
        assertEquals(-1, service(dis, "KeyStore", "PKCS11IMPLKS").getMechanism());
        assertEquals(-1, service(dis, "CertificateFactory", "X509").getMechanism());
    }

    @Test
    void singlePartSignaturesStandInForMissingCombinedMechanisms() throws Exception {
        Config c = config("");
        // None of the combined signature numbers 4, 5, 6 or 18 are in this array.
        SupportedServices[] single = c.getSupportedServices(new int[] { 1, 17, 512, 528, 544 });
        String pkg = "com.ibm.crypto.pkcs11impl.provider.";
        for (Object[] e : new Object[][] { { "MD2withRSA", "GeneralSignatureSingleRSA", 4 },
                { "MD5withRSA", "GeneralSignatureSingleRSA", 5 }, { "SHA1withRSA", "GeneralSignatureSingleRSA", 6 },
                { "SHA1withDSA", "PKCS11SHA1withDSASingle", 17 } }) {
            SupportedServices s = service(single, "Signature", (String) e[0]);
            assertEquals(pkg + e[1], s.getClassName());
            // Each fallback reports the combined mechanism it stands in for, such as 4, 5 or 6 for
            // RSA, even though that number is not in the token array.
            assertEquals(e[2], s.getMechanism());
        }
        // The SHA1withRSA fallback keeps the plain "RSA" alias.
        assertTrue(service(single, "Signature", "SHA1withRSA").getAlaises().contains("RSA"));
        // combined mechanisms present: no fallbacks
        SupportedServices[] combined = c.getSupportedServices(new int[] { 1, 5, 18, 64, 17, 528, 544 });
        // With the combined mechanisms present, both signatures use the general class instead of a
        // single-part one.
        assertEquals(pkg + "GeneralSignature", service(combined, "Signature", "MD5withRSA").getClassName());
        assertEquals(pkg + "GeneralSignature", service(combined, "Signature", "SHA1withDSA").getClassName());
        // This array yields no SHA1withRSA service at all.
        assertNull(service(combined, "Signature", "SHA1withRSA"));
        // no CKM_RSA_PKCS: no RSA fallback either
        assertNull(service(c.getSupportedServices(new int[] { 528 }), "Signature", "MD5withRSA"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "name = T|You must specify a provider name and library",
        "library = /l.so|You must specify a provider name and library",
        "colour = red|Unexpected attribute found, please check your config file at line 3",
        "slot = 0\\ntokenLabel = t|You cannot provide slot or slotListIndex at the same time with token label",
        "tokenLabel = t\\nslotListIndex = 1|slot, slotListIndex and tokenlabel are mutually exclusive",
        "enabledMechanisms = { CKM_MD5 }\\ndisabledMechanisms = { CKM_SHA256 }|You cannot provide both enabled and disabled",
        "enabledMechanisms = { CKM_NOPE }|Unexpected mechanism found: NOPE",
        "enabledMechanisms = { MD5 }|Unexpected mechanism found: MD5",
        "disabledMechanisms = { CKM_MD5|Cannot parse the config file in its current format",
        "attributes(*, *, *) = { CKA_NOPE = true }|Unexpected attribute name found: NOPE",
        "attributes(*, *, *) = { TOKEN = true }|Unexpected attribute name found: TOKEN",
        "attributes(*, *, *) = { CKA_TOKEN = maybe }|Unexpected format found : CKA_TOKEN = maybe",
        "attributes(*, *, *) = { CKA_TOKEN }|Wrong attributes format",
        "attributes(make, *, *) = { CKA_TOKEN = true }|Valid values for operation are generate, import or *",
        "attributes(*, CKO_DATA, *) = { CKA_TOKEN = true }|Valid values for keytype are",
        "attributes(*, *, CKK_FOO) = { CKA_TOKEN = true }|Unexpected key algorithm found: CKK_FOO",
        "attributes(*, *) = { CKA_TOKEN = true }|Attributes have incorrect format",
        "attributes = strict|Unexpected attributes value found at line 3",
        "publicKeyImportOnly = yes|Unexpected format found : publicKeyImportOnly" })
    void badFilesEndWithConfigsMessage(String lines, String message) throws Exception {
        // The CSV holds backslash-n as two characters; here it becomes a newline, and a final
        // newline ends the last line.
        String text = lines.replace("\\n", "\n") + "\n";
        // Cases that start with name or library test the missing-key error, so HEAD is not added
        // in front of them.
        String f = file(lines.startsWith("name") || lines.startsWith("library") ? text : HEAD + text);
        // Any RuntimeException subclass is accepted, and only the message opening is checked,
        // because some messages continue beyond the text given.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new Config(f));
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }
}
