package com.ibm.crypto.pkcs11impl.provider;

import java.io.ByteArrayOutputStream;
import java.security.DigestException;
import java.util.Arrays;

/**
 * A message digest computed on the token with one digest mechanism (C_DigestInit, C_DigestUpdate,
 * C_DigestFinal). The input is kept until the digest is taken, so a Hash holds no session between
 * calls and can be cloned in the middle of a digest.
 */
final class Hash implements Cloneable {

    // longest digest of the mechanisms used (SHA-512)
    private static final int MAX_LENGTH = 64;

    private int mechanism;
    private SessionManager sessionManager;
    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    Hash(int mechanism, SessionManager sessionManager) {
        this.mechanism = mechanism;
        this.sessionManager = sessionManager;
    }

    public Object clone() {
        Hash h = new Hash(mechanism, sessionManager);
        h.data.writeBytes(data.toByteArray());
        return h;
    }

    void engineReset() {
        data.reset();
    }

    void engineUpdate(byte[] input, int offset, int len) {
        data.write(input, offset, len);
    }

    /**
     * Digests the input so far on the token and resets.
     */
    byte[] engineDigest() {
        byte[] in = data.toByteArray();
        data.reset();
        byte[] out = new byte[MAX_LENGTH];
        int len;
        Session session = sessionManager.getOpSession();
        try {
            session.digestInit(mechanism, null);
            session.digestUpdate(in, 0, in.length);
            len = session.digestFinal(out, 0);
        } finally {
            sessionManager.releaseSession(session);
        }
        return Arrays.copyOf(out, len);
    }

    int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        byte[] digest = engineDigest();
        if (len < digest.length)
            throw new DigestException("Output buffer too small: " + len + " < " + digest.length);
        System.arraycopy(digest, 0, buf, offset, digest.length);
        return digest.length;
    }
}
