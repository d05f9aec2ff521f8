/*
 * Generates DSA domain parameters on the token for a prime size set by either engineInit.
 * engineGenerateParameters has the token create a temporary domain-parameters object with
 * CKA_PRIME_BITS set. It reads p, q and g from that object and destroys it. It then wraps them in
 * this provider's DSA AlgorithmParameters.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAGenParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * Generates DSA domain parameters on the token (CKM_DSA_PARAMETER_GEN). The
 * prime size is 512 to 1024 bits in steps of 64, 2048 or 3072, also when given
 * by a DSAGenParameterSpec; the token chooses the size of the subprime.
 */
public final class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi
{
    /**
     * Used when neither engineInit is called first.
     */
    private int primeSize = 1024;
    private Provider provider = null;

    public DSAParameterGenerator(Provider provider)
    {
	this.provider = provider;
    }

    protected void engineInit(int size, SecureRandom random)
    {
	if (!(size == 2048 || size == 3072 || (size >= 512 && size <= 1024 && (size % 64) == 0)))
	    throw new InvalidParameterException("Prime size must be 2048, 3072, or a multiple of 64 "
		+ "from 512 to 1024 (inclusive)");
	primeSize = size;
    }

    protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
	throws InvalidAlgorithmParameterException
    {
	if (!(genParamSpec instanceof DSAGenParameterSpec))
	    throw new InvalidAlgorithmParameterException("Inappropriate parameter type");
	try {
	    // The prime length goes through the same size check as engineInit(int), and its unchecked
	    // exception becomes the checked one this method declares.
	    engineInit(((DSAGenParameterSpec)genParamSpec).getPrimePLength(), random);
	} catch (InvalidParameterException e) {
	    throw new InvalidAlgorithmParameterException(e.getMessage());
	}
    }

    protected AlgorithmParameters engineGenerateParameters()
    {
	SessionManager sessionMgr = ((IBMPKCS11Impl)provider).getSessionManager();
	Session session = null;
	try {
	    session = sessionMgr.getObjSession();
	    // The template names only the class, key type and prime size; the token picks the subprime
	    // and generator.
	    PKCS11Object domainParams = session.generateKey(8192, null,
		new int[] { PKCS11Object.CLASS, PKCS11Object.KEY_TYPE, PKCS11Object.PRIME_BITS },
		new Object[] { PKCS11Object.DOMAIN_PARAMETERS, PKCS11Object.DSA,
			       Integer.valueOf(primeSize) });
	    DSAParameterSpec spec;
	    try {
		spec = new DSAParameterSpec(
		    session.getBigIntegerAttributeValue(domainParams, PKCS11Object.PRIME),
		    session.getBigIntegerAttributeValue(domainParams, PKCS11Object.SUBPRIME),
		    session.getBigIntegerAttributeValue(domainParams, PKCS11Object.BASE));
	    } finally {
		// Destroyed in the finally block, so the temporary object is removed even when reading an
		// attribute fails.
		session.destroyObject(domainParams);
	    }
	    AlgorithmParameters algParams = AlgorithmParameters.getInstance("DSA", provider);
	    algParams.init(spec);
	    return algParams;
	} catch (Exception e) {
	    // The SPI method declares no checked exceptions, so any failure, token or provider lookup,
	    // is wrapped.
	    throw new RuntimeException("DSA parameter generation failed: " + e.getMessage(), e);
	} finally {
	    sessionMgr.releaseSession(session);
	}
    }
}
