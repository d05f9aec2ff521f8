/*
 * Drives the PKCS#11 JAAS login module end to end. context() writes a one-entry JAAS file beside
 * the SoftHSM config and builds a LoginContext whose handler answers the module's two callbacks
 * with a library string and a PIN. The first test logs in on SoftHSM2 and on NSS slot 1, finds the
 * principal the module adds, and checks that logout closes its sessions. The parameterized test
 * feeds bad library, slot and PIN values and checks that each login fails with the expected
 * message and leaves no principal behind.
 */
package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.URIParameter;

import javax.security.auth.Subject;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.ibm.crypto.pkcs11impl.module.PKCS11Principal;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.nat.NativePKCS11;

/** The JAAS login job: PKCS11LoginModule through a LoginContext and a JAAS config file. */
class PKCS11LoginModuleTest {

    static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";

    /**
     * The handler casts by position, so the module must ask for the library text first and the PIN
     * second. The Configuration is read from the written file through a URIParameter, not from the
     * JVM-wide login config.
     */
    static LoginContext context(Subject subject, String library, String pin) throws Exception {
        TestTokens.softhsmConfig();
        TestTokens.nssConfig(1);
        File jaas = new File(new File(TestTokens.softhsmConfig()).getParentFile(), "jaas.config");
        Files.writeString(jaas.toPath(),
                "PKCS11 {\n  com.ibm.crypto.pkcs11impl.module.PKCS11LoginModule required;\n};\n");
        return new LoginContext("PKCS11", subject, cbs -> {
            ((TextInputCallback) cbs[0]).setText(library);
            ((PasswordCallback) cbs[1]).setPassword(pin.toCharArray());
        }, Configuration.getInstance("JavaLoginConfig", new URIParameter(jaas.toURI())));
    }

    @Test
    void loginAddsThePrincipalAndLogoutRemovesItAndClosesTheSessions() throws Exception {
        // The ":1" suffix picks slot 1 of the NSS library, and the principal's name echoes the
        // whole string, suffix included.
        for (String library : new String[] { SOFTHSM, TestTokens.nssLibrary() + ":1" }) {
            Subject subject = new Subject();
            LoginContext lc = context(subject, library, TestTokens.PIN);
            lc.login();
            PKCS11Principal p = subject.getPrincipals(PKCS11Principal.class).iterator().next();
            assertEquals(library, p.getName());
            // a session of the logged-in slot sees the user's login
            Session s = p.getSessionManager().getOpSession();
            // Code 256 from a login on a fresh session shows that the token already counts the
            // user as logged in.
            PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> s.login(false, TestTokens.PIN));
            assertEquals(256, e.getCode()); // CKR_USER_ALREADY_LOGGED_IN
            p.getSessionManager().releaseSession(s);

            lc.logout();
            assertTrue(subject.getPrincipals().isEmpty());
            // Once logged out, the session obtained before logout fails its next call.
            assertThrows(PKCS11Exception.class, () -> s.generateRandom(new byte[1], 0, 1));
            assertThrows(PKCS11Exception.class, p.getSessionManager()::getOpSession); // nor gives null for a new one
        }
    }

    /** The library name with its ":slot" suffix, and the PIN; each failure fails the login. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "/usr/lib/softhsm/libsofthsm2.so   | wrong    | CKR_PIN_INCORRECT",
        "/usr/lib/softhsm/libsofthsm2.so:x | 12345678 | Invalid slot number",
        "/usr/lib/softhsm/libsofthsm2.so:9 | 12345678 | Invalid slot number : 9",
        "/usr/lib/softhsm/libsofthsm2      | 12345678 | Invalid library name",
        "/usr/lib/nowhere/libnone.so:1     | 12345678 | Invalid dll name : /usr/lib/nowhere/none" })
    void badLibrarySlotOrPinFailsTheLogin(String library, String pin, String message) throws Exception {
        Subject subject = new Subject();
        LoginContext lc = context(subject, library, pin);
        LoginException e = assertThrows(LoginException.class, lc::login);
        // The check uses contains, so the LoginException's message need only include the module's
        // text. For example, the last case expects libnone.so:1 to be reported as
        // /usr/lib/nowhere/none.
        assertTrue(e.getMessage().contains(message), e.getMessage());
        assertTrue(subject.getPrincipals().isEmpty());
        // the failed login left no library initialized, and a logout after it has nothing to close
        assertThrows(PKCS11Exception.class, () -> new NativePKCS11(SOFTHSM).getSlotList(true));
        lc.logout();
    }
}
