/*
 * Tests SessionManager's session pool and Session against a SoftHSM2 token. The token is set up
 * once and its first slot is kept. Each test then builds a manager on a wrapper slot that reports
 * a chosen session limit. Sessions that hold objects are kept apart from plain operation sessions,
 * and the tests check when idle sessions of each kind are reused or lent. The last test checks
 * typed attribute reads and the error codes the token returns.
 */
package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.ProviderException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11TokenInfo;
import com.ibm.pkcs11.nat.NativePKCS11;

/** The session layer the jobs rest on: SessionManager's pool and Session over the SoftHSM2 token. */
class SessionManagerTest {

    static PKCS11Slot slot;

    @BeforeAll
    static void token() throws Exception {
        // Writes the SoftHSM2 conf and initializes the token; this has to happen before
        // libInitialize, because the native library reads the conf when it loads.
        TestTokens.softhsmConfig();
        PKCS11 pkcs11 = new NativePKCS11("/usr/lib/softhsm/softhsm2");
        pkcs11.libInitialize();
        // getSlotList(true) lists only slots that hold a token, so index 0 is the token
        // initialized above.
        slot = pkcs11.getSlotList(true)[0];
    }

    /** A manager of its own, on the token's slot as if it allowed only max sessions. */
    static SessionManager manager(int max) {
        // The anonymous slot passes every call through to the real slot, except the session counts
        // in its token info.
        return SessionManager.getInstance(new PKCS11Slot() {
            public int[] getMechanismList() {
                return slot.getMechanismList();
            }

            public PKCS11TokenInfo getTokenInfo() {
                PKCS11TokenInfo t = slot.getTokenInfo();
                return new PKCS11TokenInfo() {
                    public int flags() {
                        return t.flags();
                    }

                    // Both the read-only and the read-write limit report max, so the manager sees
                    // one limit whichever kind of session it opens.
                    public int maxSessionCount() {
                        return max;
                    }

                    public int maxRwSessionCount() {
                        return max;
                    }

                    public String label() {
                        return t.label();
                    }
                };
            }

            public PKCS11Session openSession(int flags, Object application, Object notify) {
                return slot.openSession(flags, application, notify);
            }

            public void closeAllSessions() {
                slot.closeAllSessions();
            }
        });
    }

    @Test
    void releasedSessionsAreReusedAndObjectSessionsKeptApart() {
        // With max 0 these tests expect new sessions to keep opening; in PKCS#11, 0 stands for no
        // fixed limit.
        SessionManager sm = manager(0);
        Session a = sm.getOpSession();
        sm.releaseSession(a);
        assertSame(a, sm.getOpSession());

        // Once it holds an object, a becomes an object session, so after release it goes to the
        // idle object pool rather than the operation pool.
        a.addObject();
        sm.releaseSession(a);
        Session b = sm.getOpSession();
        assertNotSame(a, b); // below the limit a new session is opened rather than lending a
        assertSame(a, sm.getObjSession());
    }

    @Test
    void atTheLimitIdleObjectSessionsAreLent() {
        SessionManager sm = manager(2);
        Session x = sm.getOpSession(), y = sm.getOpSession();
        x.addObject();
        y.addObject();
        sm.releaseSession(x);
        // y is released last, which makes it the newest idle object session.
        sm.releaseSession(y);
        assertSame(y, sm.getOpSession()); // at the limit the newest idle object session is lent
        assertNotSame(x, sm.getOpSession()); // below it again a new session is opened
    }

    @Test
    void aSessionQueuedAsItsLastObjectIsReleasedCountsTowardsTheLimit() {
        SessionManager sm = manager(1);
        Session a = sm.getOpSession();
        a.addObject();
        sm.releaseSessionAndObj(a);
        assertSame(a, sm.getObjSession()); // at the limit the idle operation session is lent
    }

    @Test
    void lastObjectRemovedDemotesTheIdleObjectSession() {
        SessionManager sm = manager(0);
        Session a = sm.getObjSession();
        a.addObject();
        sm.releaseSession(a);
        // Removing the last object while a is idle moves it back among the operation sessions.
        a.removeObject();
        Session b = sm.getOpSession();
        assertSame(a, b);
        // With its object count already at zero, a further removal is refused.
        assertThrows(ProviderException.class, b::removeObject);
    }

    @Test
    void attributesComeBackTypedAndTokenErrorsKeepTheirCodes() {
        SessionManager sm = manager(0);
        Session s = sm.getOpSession();
        byte[] value = new byte[16];
        // The PKCS#11 attribute types are class, key type, value, token, private, label, sensitive
        // and extractable. The key is a session object that is neither sensitive nor hidden, so
        // its value can be read back.
        PKCS11Object key = s.createObject(new int[] { 0, 0x100, 0x11, 1, 2, 3, 0x103, 0x162 },
                new Object[] { PKCS11Object.SECRET_KEY, PKCS11Object.AES, value, false, false, "k\u00e9y", false, true });
        assertEquals(PKCS11Object.SECRET_KEY, s.getAttrValue(key, 0));
        assertFalse(s.getBoolAttributeValue(key, 1));
        // CKA_MODULUS does not exist on a secret key: the others still come back
        Object[] v = s.getAttrValues(key, new int[] { 3, 0x11, 0x120 });
        assertEquals("k\u00e9y", v[0]);
        assertArrayEquals(value, (byte[]) v[1]);
        assertNull(v[2]);

        assertEquals(18, assertThrows(PKCS11Exception.class, () -> s.getBigIntegerAttributeValue(key, 3)).getCode());
        assertEquals(0xA0, assertThrows(PKCS11Exception.class, () -> s.login(false, "wrong")).getCode());
        s.destroyObject(key);
        // Reading an attribute of a destroyed object gives null rather than an exception.
        assertNull(s.getAttrValue(key, 0));
        sm.releaseSession(s);
    }
}
