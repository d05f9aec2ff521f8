package com.ibm.crypto.pkcs11impl.provider;

import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * This is the SecureRandom engine.
 * All calls go to the PKCS#11 library to return the random bytes.
 */
public final class SecureRandom extends SecureRandomSpi
{

    private SessionManager sessionManager = null;
    static final long serialVersionUID = 8121567603736529455L;

    /**
     * Creates a secure random number generator using
     * the IBMPKCS11Impl Provider
     */
    public SecureRandom()
    {
        // Requires a provider of type IBMPKCS11Impl installed under that name. If none is
        // installed, getProvider returns null and the next line throws NullPointerException.
        IBMPKCS11Impl provider = (IBMPKCS11Impl)
            Security.getProvider("IBMPKCS11Impl");
        sessionManager = provider.getSessionManager();
    }

    /**
     * Creates a secure random number generator using the provided provider.
     */
    public SecureRandom(Provider provider)
    {
        this.sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
    }

    /**
     * Seeds the random number generator with a call to the PKCS#11 library
     */
    protected synchronized void engineSetSeed(byte[] seed)
    {
        // Each call borrows an operation session and always returns it in finally.
        Session s = null;
        try
        {
            s = sessionManager.getOpSession();
            // seed must be non-null.
            s.seedRandom(seed, 0, seed.length);
        }
        finally
        {
            sessionManager.releaseSession(s);
        }
    }

    /**
     * Fills the given array with random bytes using the PKCS#11 library.
     */
    protected synchronized void engineNextBytes(byte[] bytes)
    {
        Session s = null;
        try
        {
            s = sessionManager.getOpSession();
            s.generateRandom(bytes, 0, bytes.length);
        }
        finally
        {
            sessionManager.releaseSession(s);
        }
    }

    /**
     * Generates a seed the specified number of bytes long.
     *
     * @param numBytes Number of bytes to generate
     *
     * @return Seed
     */
    protected byte[] engineGenerateSeed(int numBytes)
    {
        // Seeds come from the same token generator as engineNextBytes; a negative numBytes throws
        // NegativeArraySizeException.
        byte[] bytes = new byte[numBytes];
        Session s = null;
        try
        {
            s = sessionManager.getOpSession();
            s.generateRandom(bytes, 0, bytes.length);
        }
        finally
        {
            sessionManager.releaseSession(s);
        }
        return bytes;
    }

}
