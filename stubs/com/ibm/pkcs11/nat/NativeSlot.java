/*
 * Part of the stand-in for the outside package com.ibm.pkcs11.nat, which can't be had: a slot of a
 * PKCS#11 library, over the JDK's PKCS#11 wrapper. Equal slots have the same library and slot id.
 * A slot with NSS's own TLS PRF mechanism (0x80000373) also lists CKM_TLS_PRF (888), which
 * NativeSession carries out with it. The JDK's wrapper has no C_CloseAllSessions, so the slot
 * keeps the sessions opened through it and closes them one by one.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11TokenInfo;

import java.util.ArrayList;
import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

class NativeSlot implements PKCS11Slot {

    static final int NSS_TLS_PRF = 0x80000373, TLS_PRF = 888;

    final NativePKCS11.Library library;
    final long id;

    NativeSlot(NativePKCS11.Library library, long id) {
        this.library = library;
        this.id = id;
    }

    /** The mechanisms as the token lists them. */
    int[] tokenMechanisms() {
        try {
            return Arrays.stream(library.p11().C_GetMechanismList(id)).mapToInt(m -> (int) m).toArray();
        } catch (PKCS11Exception e) {
            throw NativePKCS11.convert(e);
        }
    }

    public int[] getMechanismList() {
        int[] mechs = tokenMechanisms();
        if (Arrays.stream(mechs).anyMatch(m -> m == NSS_TLS_PRF)
                && Arrays.stream(mechs).noneMatch(m -> m == TLS_PRF)) {
            mechs = Arrays.copyOf(mechs, mechs.length + 1);
            mechs[mechs.length - 1] = TLS_PRF;
        }
        return mechs;
    }

    public PKCS11TokenInfo getTokenInfo() {
        final CK_TOKEN_INFO info;
        try {
            info = library.p11().C_GetTokenInfo(id);
        } catch (PKCS11Exception e) {
            throw NativePKCS11.convert(e);
        }
        return new PKCS11TokenInfo() {
            public int flags() {
                return (int) info.flags;
            }

            public int maxSessionCount() {
                return (int) info.ulMaxSessionCount;
            }

            public int maxRwSessionCount() {
                return (int) info.ulMaxRwSessionCount;
            }

            public String label() {
                return new String(info.label).trim();
            }
        };
    }

    public PKCS11Session openSession(int flags, Object application, Object notify) {
        try {
            NativeSession s = new NativeSession(this, library.p11().C_OpenSession(id, flags & 0xFFFFFFFFL, null, null));
            synchronized (library.sessions) {
                library.sessions.add(s);
            }
            return s;
        } catch (PKCS11Exception e) {
            throw NativePKCS11.convert(e);
        }
    }

    public void closeAllSessions() {
        ArrayList<NativeSession> open;
        synchronized (library.sessions) {
            open = new ArrayList<NativeSession>(library.sessions);
        }
        for (NativeSession s : open)
            if (s.slot.equals(this))
                s.close();
    }

    public boolean equals(Object o) {
        return o instanceof NativeSlot && ((NativeSlot) o).library == library && ((NativeSlot) o).id == id;
    }

    public int hashCode() {
        return library.file.hashCode() + (int) id;
    }

    public String toString() {
        return "slot " + id + " of " + library.file;
    }
}
