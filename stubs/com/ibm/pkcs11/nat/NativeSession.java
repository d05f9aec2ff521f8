/*
 * Part of the stand-in for the outside package com.ibm.pkcs11.nat, which can't be had: a session
 * on a PKCS#11 slot, each method the matching C_ call of the JDK's PKCS#11 wrapper. Templates
 * become CK_ATTRIBUTE arrays (null values left out), attribute values come back in the Java types
 * of PKCS11Object.valueClass, mechanism parameters become the wrapper's CK_MECHANISM and what the
 * token returns through them is copied back into the caller's parameter object.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.CK_ECDH1_DERIVE_PARAMS;
import com.ibm.pkcs11.CK_SSL3_KEY_MAT_PARAMS;
import com.ibm.pkcs11.CK_SSL3_MASTER_KEY_DERIVE_PARAMS;
import com.ibm.pkcs11.CK_SSL3_RANDOM_DATA;
import com.ibm.pkcs11.CK_TLS_PRF_PARAMS;
import com.ibm.pkcs11.CK_VERSION;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11Slot;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_DATE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SSL3_KEY_MAT_OUT;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

class NativeSession implements PKCS11Session {

    final NativeSlot slot;
    final long handle;

    NativeSession(NativeSlot slot, long handle) {
        this.slot = slot;
        this.handle = handle;
    }

    /** One call of the wrapper, its exception turned into com.ibm.pkcs11.PKCS11Exception. */
    private interface Call<T> {
        T run(PKCS11 p) throws PKCS11Exception;
    }

    private <T> T call(Call<T> c) {
        try {
            return c.run(slot.library.p11());
        } catch (PKCS11Exception e) {
            throw NativePKCS11.convert(e);
        }
    }

    private PKCS11Object object(long h) {
        return h == 0 ? null : new PKCS11Object(this, h);
    }

    private static long h(PKCS11Object o) {
        return o == null ? 0 : o.getHandle();
    }

    private static byte[] part(byte[] b, int off, int len) {
        return Arrays.copyOfRange(b, off, off + len);
    }

    /** Copies a result into out at ofs, or fails with CKR_BUFFER_TOO_SMALL. */
    private static int put(byte[] r, byte[] out, int ofs) {
        if (out == null || r.length > out.length - ofs)
            throw new com.ibm.pkcs11.PKCS11Exception(0x150, "CKR_BUFFER_TOO_SMALL");
        System.arraycopy(r, 0, out, ofs, r.length);
        return r.length;
    }

    static CK_ATTRIBUTE[] template(int[] types, Object[] values) {
        ArrayList<CK_ATTRIBUTE> t = new ArrayList<CK_ATTRIBUTE>();
        for (int i = 0; types != null && i < types.length; i++) {
            Object v = values[i];
            long type = types[i] & 0xFFFFFFFFL;
            if (v instanceof Integer)
                t.add(new CK_ATTRIBUTE(type, ((Integer) v).longValue()));
            else if (v instanceof BigInteger)
                t.add(new CK_ATTRIBUTE(type, (BigInteger) v));
            else if (v instanceof String)
                t.add(new CK_ATTRIBUTE(type, ((String) v).getBytes(StandardCharsets.UTF_8)));
            else if (v != null)
                t.add(new CK_ATTRIBUTE(type, v));
        }
        return t.toArray(new CK_ATTRIBUTE[0]);
    }

    /** The wrapper's value of the attribute in the Java type of PKCS11Object.valueClass. */
    static Object value(int type, Object v) {
        Class c = PKCS11Object.valueClass(type);
        if (c == Integer.class && v instanceof Long)
            return Integer.valueOf(((Long) v).intValue());
        if (c == BigInteger.class && v instanceof byte[])
            return new BigInteger(1, (byte[]) v);
        if (c == String.class && v == null)
            return ""; // the wrapper gives null for a value of length zero, such as an empty label
        if (c == String.class && v instanceof char[]) {
            char[] ch = (char[]) v;
            byte[] b = new byte[ch.length];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) ch[i];
            return new String(b, StandardCharsets.UTF_8);
        }
        if (c == Date.class && v instanceof CK_DATE) {
            CK_DATE d = (CK_DATE) v;
            try {
                return new GregorianCalendar(Integer.parseInt(new String(d.year)),
                    Integer.parseInt(new String(d.month)) - 1, Integer.parseInt(new String(d.day))).getTime();
            } catch (RuntimeException e) {
                return null; // an empty date
            }
        }
        return v;
    }

    private static sun.security.pkcs11.wrapper.CK_SSL3_RANDOM_DATA random(CK_SSL3_RANDOM_DATA r) {
        return new sun.security.pkcs11.wrapper.CK_SSL3_RANDOM_DATA(r.clientRandom, r.serverRandom);
    }

    private static sun.security.pkcs11.wrapper.CK_VERSION version(CK_VERSION v) {
        return v == null ? null : new sun.security.pkcs11.wrapper.CK_VERSION(v.major, v.minor);
    }

    static CK_MECHANISM mechanism(int mech, Object p) {
        long m = mech & 0xFFFFFFFFL;
        if (p == null)
            return new CK_MECHANISM(m);
        if (p instanceof byte[])
            return new CK_MECHANISM(m, (byte[]) p);
        if (p instanceof BigInteger)
            return new CK_MECHANISM(m, (BigInteger) p);
        if (p instanceof CK_VERSION)
            return new CK_MECHANISM(m, version((CK_VERSION) p));
        if (p instanceof CK_SSL3_MASTER_KEY_DERIVE_PARAMS) {
            CK_SSL3_MASTER_KEY_DERIVE_PARAMS mp = (CK_SSL3_MASTER_KEY_DERIVE_PARAMS) p;
            return new CK_MECHANISM(m, new sun.security.pkcs11.wrapper.CK_SSL3_MASTER_KEY_DERIVE_PARAMS(
                random(mp.random), version(mp.version)));
        }
        if (p instanceof CK_SSL3_KEY_MAT_PARAMS) {
            CK_SSL3_KEY_MAT_PARAMS kp = (CK_SSL3_KEY_MAT_PARAMS) p;
            return new CK_MECHANISM(m, new sun.security.pkcs11.wrapper.CK_SSL3_KEY_MAT_PARAMS(
                kp.macSizeInBits, kp.keySizeInBits, kp.ivSizeInBits, kp.isExport, random(kp.random)));
        }
        if (p instanceof CK_TLS_PRF_PARAMS) {
            CK_TLS_PRF_PARAMS pp = (CK_TLS_PRF_PARAMS) p;
            return new CK_MECHANISM(m, new sun.security.pkcs11.wrapper.CK_TLS_PRF_PARAMS(pp.seed, pp.label,
                pp.output));
        }
        if (p instanceof CK_ECDH1_DERIVE_PARAMS) {
            CK_ECDH1_DERIVE_PARAMS ep = (CK_ECDH1_DERIVE_PARAMS) p;
            return new CK_MECHANISM(m, new sun.security.pkcs11.wrapper.CK_ECDH1_DERIVE_PARAMS(ep.kdf,
                ep.sharedData, ep.publicData));
        }
        throw new com.ibm.pkcs11.PKCS11Exception(0x71, "CKR_MECHANISM_PARAM_INVALID: " + p.getClass());
    }

    public PKCS11Slot getSlot() {
        return slot;
    }

    public Object getID() {
        return Long.valueOf(handle);
    }

    public void login(boolean so, Object pin) {
        char[] p = pin == null ? null : pin instanceof char[] ? (char[]) pin : pin.toString().toCharArray();
        call(w -> { w.C_Login(handle, so ? 0 : 1, p); return null; });
    }

    public void logout() {
        call(w -> { w.C_Logout(handle); return null; });
    }

    public void close() {
        synchronized (slot.library.sessions) {
            slot.library.sessions.remove(this);
        }
        call(w -> { w.C_CloseSession(handle); return null; });
    }

    public PKCS11Object createObject(int[] types, Object[] values) {
        return object(call(w -> w.C_CreateObject(handle, template(types, values))));
    }

    public PKCS11Object copy(PKCS11Object obj, int[] types, Object[] values) {
        return object(call(w -> w.C_CopyObject(handle, h(obj), template(types, values))));
    }

    public void destroyObject(PKCS11Object obj) {
        call(w -> { w.C_DestroyObject(handle, h(obj)); return null; });
    }

    public boolean getBoolAttributeValue(PKCS11Object obj, int type) {
        return Boolean.TRUE.equals(getAttributeValue(obj, type));
    }

    public Object getAttributeValue(PKCS11Object obj, int type) {
        return getAttributeValues(obj, new int[] { type }, 1)[0];
    }

    public Object[] getAttributeValues(PKCS11Object obj, int[] types, int count) {
        CK_ATTRIBUTE[] a = new CK_ATTRIBUTE[count];
        for (int i = 0; i < count; i++)
            a[i] = new CK_ATTRIBUTE(types[i] & 0xFFFFFFFFL);
        call(w -> { w.C_GetAttributeValue(handle, h(obj), a); return null; });
        Object[] v = new Object[count];
        for (int i = 0; i < count; i++)
            v[i] = value(types[i], a[i].pValue);
        return v;
    }

    public void findObjectsInit(int[] types, Object[] values) {
        call(w -> { w.C_FindObjectsInit(handle, template(types, values)); return null; });
    }

    public PKCS11Object findObject() {
        long[] found = call(w -> w.C_FindObjects(handle, 1));
        return found.length == 0 ? null : object(found[0]);
    }

    public void findObjectsFinal() {
        call(w -> { w.C_FindObjectsFinal(handle); return null; });
    }

    public void seedRandom(byte[] b, int off, int len) {
        call(w -> { w.C_SeedRandom(handle, part(b, off, len)); return null; });
    }

    public void generateRandom(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        call(w -> { w.C_GenerateRandom(handle, r); return null; });
        System.arraycopy(r, 0, b, off, len);
    }

    public PKCS11Object generateKey(int mech, Object param, int[] types, Object[] values) {
        return object(call(w -> w.C_GenerateKey(handle, mechanism(mech, param), template(types, values))));
    }

    public PKCS11Object[] generateKeyPair(int mech, Object param, int[] pubTypes, Object[] pubValues,
            int[] privTypes, Object[] privValues) {
        long[] k = call(w -> w.C_GenerateKeyPair(handle, mechanism(mech, param),
            template(pubTypes, pubValues), template(privTypes, privValues)));
        return new PKCS11Object[] { object(k[0]), object(k[1]) };
    }

    /**
     * C_DeriveKey. CKM_TLS_PRF on a token that lacks it but has NSS's TLS PRF mechanism is carried
     * out as a signature with that mechanism over label||seed, keyed with the base key.
     */
    public PKCS11Object deriveKey(int mech, Object param, PKCS11Object base, int[] types, Object[] values) {
        if (mech == NativeSlot.TLS_PRF && param instanceof CK_TLS_PRF_PARAMS
                && Arrays.stream(slot.tokenMechanisms()).noneMatch(m -> m == NativeSlot.TLS_PRF)) {
            CK_TLS_PRF_PARAMS p = (CK_TLS_PRF_PARAMS) param;
            byte[] data = Arrays.copyOf(p.label, p.label.length + p.seed.length);
            System.arraycopy(p.seed, 0, data, p.label.length, p.seed.length);
            byte[] out = call(w -> {
                // a derived secret need not allow signing: sign with a copy that does
                long key = w.C_CopyObject(handle, h(base), template(new int[] { PKCS11Object.SIGN },
                    new Object[] { Boolean.TRUE }));
                try {
                    w.C_SignInit(handle, new CK_MECHANISM(NativeSlot.NSS_TLS_PRF & 0xFFFFFFFFL), key);
                    w.C_SignUpdate(handle, 0, data, 0, data.length);
                    return w.C_SignFinal(handle, p.output.length);
                } finally {
                    w.C_DestroyObject(handle, key);
                }
            });
            System.arraycopy(out, 0, p.output, 0, p.output.length);
            return null;
        }
        CK_MECHANISM m = mechanism(mech, param);
        PKCS11Object key = object(call(w -> w.C_DeriveKey(handle, m, h(base), template(types, values))));
        // copy back what the token returned through the parameters
        if (param instanceof CK_SSL3_MASTER_KEY_DERIVE_PARAMS && ((CK_SSL3_MASTER_KEY_DERIVE_PARAMS) param).version != null) {
            sun.security.pkcs11.wrapper.CK_VERSION v =
                ((sun.security.pkcs11.wrapper.CK_SSL3_MASTER_KEY_DERIVE_PARAMS) m.pParameter).pVersion;
            ((CK_SSL3_MASTER_KEY_DERIVE_PARAMS) param).version = new CK_VERSION(v.major, v.minor);
        } else if (param instanceof CK_SSL3_KEY_MAT_PARAMS) {
            CK_SSL3_KEY_MAT_OUT o =
                ((sun.security.pkcs11.wrapper.CK_SSL3_KEY_MAT_PARAMS) m.pParameter).pReturnedKeyMaterial;
            com.ibm.pkcs11.CK_SSL3_KEY_MAT_OUT r = ((CK_SSL3_KEY_MAT_PARAMS) param).getReturnedKeyMaterial();
            r.clientMacSecret = object(o.hClientMacSecret);
            r.serverMacSecret = object(o.hServerMacSecret);
            r.clientKey = object(o.hClientKey);
            r.serverKey = object(o.hServerKey);
            r.ivClient = o.pIVClient == null || o.pIVClient.length == 0 ? null : o.pIVClient;
            r.ivServer = o.pIVServer == null || o.pIVServer.length == 0 ? null : o.pIVServer;
        } else if (param instanceof CK_TLS_PRF_PARAMS) {
            byte[] out = ((sun.security.pkcs11.wrapper.CK_TLS_PRF_PARAMS) m.pParameter).pOutput;
            System.arraycopy(out, 0, ((CK_TLS_PRF_PARAMS) param).output, 0, out.length);
        }
        return key;
    }

    public int wrapKey(int mech, Object param, PKCS11Object wrappingKey, PKCS11Object key, byte[] out, int outOfs) {
        return put(call(w -> w.C_WrapKey(handle, mechanism(mech, param), h(wrappingKey), h(key))), out, outOfs);
    }

    public PKCS11Object unwrapKey(int mech, Object param, PKCS11Object unwrappingKey, byte[] in, int inOfs,
            int inLen, int[] types, Object[] values) {
        return object(call(w -> w.C_UnwrapKey(handle, mechanism(mech, param), h(unwrappingKey),
            part(in, inOfs, inLen), template(types, values))));
    }

    public void encryptInit(int mech, Object param, PKCS11Object key) {
        call(w -> { w.C_EncryptInit(handle, mechanism(mech, param), h(key)); return null; });
    }

    public int encrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) {
        return call(w -> w.C_Encrypt(handle, 0, in, inOfs, inLen, 0, out, outOfs, out.length - outOfs));
    }

    public int encryptUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) {
        return call(w -> w.C_EncryptUpdate(handle, 0, in, inOfs, inLen, 0, out, outOfs, out.length - outOfs));
    }

    public int encryptFinal(byte[] out, int outOfs) {
        return call(w -> w.C_EncryptFinal(handle, 0, out, outOfs, out.length - outOfs));
    }

    public void decryptInit(int mech, Object param, PKCS11Object key) {
        call(w -> { w.C_DecryptInit(handle, mechanism(mech, param), h(key)); return null; });
    }

    public int decrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) {
        return call(w -> w.C_Decrypt(handle, 0, in, inOfs, inLen, 0, out, outOfs, out.length - outOfs));
    }

    public int decryptUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) {
        return call(w -> w.C_DecryptUpdate(handle, 0, in, inOfs, inLen, 0, out, outOfs, out.length - outOfs));
    }

    public int decryptFinal(byte[] out, int outOfs) {
        return call(w -> w.C_DecryptFinal(handle, 0, out, outOfs, out.length - outOfs));
    }

    public void digestInit(int mech, Object param) {
        call(w -> { w.C_DigestInit(handle, mechanism(mech, param)); return null; });
    }

    public void digestUpdate(byte[] in, int ofs, int len) {
        call(w -> { w.C_DigestUpdate(handle, 0, in, ofs, len); return null; });
    }

    public int digestFinal(byte[] out, int ofs) {
        return call(w -> w.C_DigestFinal(handle, out, ofs, out.length - ofs));
    }

    public void signInit(int mech, Object param, PKCS11Object key) {
        call(w -> { w.C_SignInit(handle, mechanism(mech, param), h(key)); return null; });
    }

    public int sign(byte[] in, int ofs, int len, byte[] sig, int sigOfs) {
        return put(call(w -> w.C_Sign(handle, part(in, ofs, len))), sig, sigOfs);
    }

    public void signUpdate(byte[] in, int ofs, int len) {
        call(w -> { w.C_SignUpdate(handle, 0, in, ofs, len); return null; });
    }

    public int signFinal(byte[] sig, int sigOfs) {
        return put(call(w -> w.C_SignFinal(handle, 0)), sig, sigOfs);
    }

    public void verifyInit(int mech, Object param, PKCS11Object key) {
        call(w -> { w.C_VerifyInit(handle, mechanism(mech, param), h(key)); return null; });
    }

    /** False for CKR_SIGNATURE_INVALID and CKR_SIGNATURE_LEN_RANGE. */
    private boolean verified(Call<Object> c) {
        try {
            c.run(slot.library.p11());
            return true;
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() == 0xC0 || e.getErrorCode() == 0xC1)
                return false;
            throw NativePKCS11.convert(e);
        }
    }

    public boolean verify(byte[] in, int ofs, int len, byte[] sig, int sigOfs, int sigLen) {
        return verified(w -> { w.C_Verify(handle, part(in, ofs, len), part(sig, sigOfs, sigLen)); return null; });
    }

    public void verifyUpdate(byte[] in, int ofs, int len) {
        call(w -> { w.C_VerifyUpdate(handle, 0, in, ofs, len); return null; });
    }

    public boolean verifyFinal(byte[] sig, int sigOfs, int sigLen) {
        return verified(w -> { w.C_VerifyFinal(handle, part(sig, sigOfs, sigLen)); return null; });
    }

    public String toString() {
        return "session " + handle + " on " + slot;
    }
}
