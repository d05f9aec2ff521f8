package com.ibm.crypto.pkcs11impl.provider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.Provider;
import java.security.Security;

import javax.security.auth.callback.PasswordCallback;

import com.ibm.pkcs11.PKCS11Exception;

/**
 * The test tokens, made from nothing once per test JVM under the build directory ("tokens.dir",
 * set by surefire): a SoftHSM2 token in the directory that $SOFTHSM2_CONF names (the conf file is
 * rewritten here, before the library reads it) and an NSS database made with certutil, both with
 * the user PIN {@link #PIN}; and the provider config files for them.
 */
public class TestTokens {

    public static final String PIN = "12345678";

    private static final File DIR = new File(System.getProperty("tokens.dir", "target/tokens"),
            Long.toString(ProcessHandle.current().pid())).getAbsoluteFile();

    static {
        DIR.mkdirs();
    }

    private static String softhsm, nss;
    private static Provider softhsmProvider, nssProvider;

    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException(String.join(" ", command) + " failed: " + out);
    }

    private static String write(String name, String text) throws IOException {
        File f = new File(DIR, name);
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    /** NSS's software token library, in the multiarch folder of /usr/lib. */
    static String nssLibrary() {
        for (File d : new File("/usr/lib").listFiles()) {
            if (new File(d, "libsoftokn3.so").isFile())
                return new File(d, "libsoftokn3.so").getPath();
        }
        throw new IllegalStateException("libsoftokn3.so not found under /usr/lib/*/");
    }

    /** A config file for a fresh SoftHSM2 token (slot list index 0) with the user PIN. */
    public static synchronized String softhsmConfig() throws Exception {
        if (softhsm == null) {
            File tokens = new File(DIR, "softhsm");
            tokens.mkdirs();
            String conf = System.getenv("SOFTHSM2_CONF");
            if (conf == null)
                throw new IllegalStateException("SOFTHSM2_CONF is not set");
            Files.writeString(new File(conf).toPath(), "directories.tokendir = " + tokens
                    + "\nobjectstore.backend = file\nlog.level = ERROR\n");
            run("softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", PIN, "--so-pin", PIN);
            softhsm = write("softhsm.cfg", "name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n"
                    + "slotListIndex = 0\n");
        }
        return softhsm;
    }

    /**
     * A config file for NSS's software token: slot list index 0 is the crypto services slot (no
     * login), 1 the key database (PIN). Sets the init string property pkcs11.nss.initArgs.
     */
    public static synchronized String nssConfig(int slotListIndex) throws Exception {
        if (nss == null) {
            File db = new File(DIR, "nss");
            db.mkdirs();
            run("certutil", "-N", "-d", "sql:" + db, "-f", write("pin.txt", PIN + "\n"));
            System.setProperty("pkcs11.nss.initArgs",
                    "configdir='sql:" + db + "' certPrefix='' keyPrefix='' secmod='' flags=");
            nss = nssLibrary();
        }
        return write("nss" + slotListIndex + ".cfg", "name = NSS" + slotListIndex + "\nlibrary = " + nss
                + "\nslotListIndex = " + slotListIndex + "\n");
    }

    /** A config file with the lines of base and then extraLines. */
    public static String config(String base, String extraLines) throws Exception {
        File f = Files.createTempFile(DIR.toPath(), "test", ".cfg").toFile();
        Files.writeString(f.toPath(), Files.readString(new File(base).toPath()) + extraLines + "\n");
        return f.getPath();
    }

    private static Provider provider(String config) {
        Provider p = new IBMPKCS11Impl(config);
        Security.addProvider(p);
        return p;
    }

    /** The shared provider on the SoftHSM2 token, logged in with the PIN. */
    public static synchronized Provider softhsmProvider() throws Exception {
        if (softhsmProvider == null) {
            Provider p = provider(softhsmConfig());
            try {
                ((AuthProvider) p).login(null, cbs -> ((PasswordCallback) cbs[0]).setPassword(PIN.toCharArray()));
            } catch (PKCS11Exception e) {
                if (e.getCode() != 256) // CKR_USER_ALREADY_LOGGED_IN
                    throw e;
            }
            softhsmProvider = p;
        }
        return softhsmProvider;
    }

    /** The shared provider on NSS's crypto services slot (index 0). */
    public static synchronized Provider nssProvider() throws Exception {
        if (nssProvider == null)
            nssProvider = provider(nssConfig(0));
        return nssProvider;
    }
}
