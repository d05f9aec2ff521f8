/*
 * Stand-in for the outside class com.ibm.pkcs11.nat.NativePKCS11, which can't be had: a PKCS#11
 * library, reached through the JDK's PKCS#11 wrapper (sun.security.pkcs11.wrapper.PKCS11).
 *
 * The wrapper keeps one instance per library path and calls C_Initialize only when it makes one,
 * so the library record below is shared by every NativePKCS11 of the same file: the first
 * libInitialize initializes the library, the last libFinalize finalizes it, and an initialization
 * after that gets a fresh wrapper instance (the same file under a path written differently).
 * NSS's software token (libsoftokn3) gets its init string in CK_C_INITIALIZE_ARGS.pReserved from
 * the system property "pkcs11.nss.initArgs".
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Slot;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;

public class NativePKCS11 implements PKCS11 {

    /** The initialization state of one library file, shared by all its NativePKCS11 objects. */
    static class Library {
        final File file;
        sun.security.pkcs11.wrapper.PKCS11 p11;
        int users, generation;
        /** The sessions open on the library's slots. */
        final HashSet<NativeSession> sessions = new HashSet<NativeSession>();

        Library(File file) {
            this.file = file;
        }

        /** The wrapper of the initialized library. */
        sun.security.pkcs11.wrapper.PKCS11 p11() {
            if (p11 == null)
                throw new PKCS11Exception(0x190, "CKR_CRYPTOKI_NOT_INITIALIZED");
            return p11;
        }
    }

    private static final HashMap<File, Library> LIBRARIES = new HashMap<File, Library>();

    private final Library library;
    private boolean initialized;

    /**
     * The library named as PKCS11LoginModule passes it, with the "lib" of the file name and the
     * ".so" suffix taken off (a full file name works too).
     */
    public NativePKCS11(String libName) {
        File f = new File(libName);
        String dir = f.getParent() != null ? f.getParent() + File.separator : "";
        String[] names = { libName, dir + "lib" + f.getName() + ".so", dir + "lib" + f.getName(),
            dir + f.getName() + ".so" };
        String[] path = f.getParent() != null ? new String[] { "" }
            : System.getProperty("java.library.path", "").split(File.pathSeparator);
        for (String p : path) {
            for (String n : names) {
                File file = new File(p.isEmpty() ? "" : p + File.separator, n);
                if (file.isFile()) {
                    file = file.getAbsoluteFile();
                    synchronized (LIBRARIES) {
                        library = LIBRARIES.computeIfAbsent(file, Library::new);
                    }
                    return;
                }
            }
        }
        throw new PKCS11Exception("No PKCS#11 library found for " + libName);
    }

    static PKCS11Exception convert(sun.security.pkcs11.wrapper.PKCS11Exception e) {
        PKCS11Exception p = new PKCS11Exception((int) e.getErrorCode(), e.getMessage());
        p.initCause(e);
        return p;
    }

    /** C_Initialize; a second call on the same object fails with CKR_CRYPTOKI_ALREADY_INITIALIZED. */
    public void libInitialize() {
        synchronized (LIBRARIES) {
            if (initialized)
                throw new PKCS11Exception(0x191, "CKR_CRYPTOKI_ALREADY_INITIALIZED");
            if (library.p11 == null) {
                CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
                args.flags = 2; // CKF_OS_LOCKING_OK
                if (library.file.getName().startsWith("libsoftokn"))
                    args.pReserved = System.getProperty("pkcs11.nss.initArgs");
                String path = library.file.getParent() + "/." .repeat(library.generation) + "/"
                    + library.file.getName();
                try {
                    library.p11 = sun.security.pkcs11.wrapper.PKCS11.getInstance(path,
                        "C_GetFunctionList", args, false);
                } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                    throw convert(e);
                } catch (Exception e) {
                    throw (PKCS11Exception) new PKCS11Exception("Cannot load " + path).initCause(e);
                }
                library.generation++;
            }
            library.users++;
            initialized = true;
        }
    }

    /** C_Finalize, once no other object of the same library holds it initialized. */
    public void libFinalize() {
        synchronized (LIBRARIES) {
            if (!initialized)
                throw new PKCS11Exception(0x190, "CKR_CRYPTOKI_NOT_INITIALIZED");
            initialized = false;
            if (--library.users == 0) {
                try {
                    library.p11.C_Finalize(null);
                } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                    throw convert(e);
                } finally {
                    library.p11 = null;
                    synchronized (library.sessions) {
                        library.sessions.clear();
                    }
                }
            }
        }
    }

    public PKCS11Slot[] getSlotList(boolean tokenPresent) {
        try {
            long[] ids = library.p11().C_GetSlotList(tokenPresent);
            PKCS11Slot[] slots = new PKCS11Slot[ids.length];
            for (int i = 0; i < ids.length; i++)
                slots[i] = new NativeSlot(library, ids[i]);
            return slots;
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw convert(e);
        }
    }
}
