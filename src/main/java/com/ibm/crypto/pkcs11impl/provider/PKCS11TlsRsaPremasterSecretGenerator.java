/*
 * Generates an SSL/TLS RSA pre-master secret as a PKCS#11 token object through a KeyGeneratorSpi.
 * The constructor fixes the PKCS#11 mechanism. engineInit accepts only a
 * TlsRsaPremasterSecretParameterSpec whose version is 3.0 with SSL3_PRE_MASTER_KEY_GEN or 3.1 with
 * TLS_PRE_MASTER_KEY_GEN. engineGenerateKey builds an attribute template from the config's
 * GENERATE attributes for generic secret keys, with VALUE_LEN forced to 48. It then calls
 * generateKey with the spec's version on an object session, counts the new object on that session
 * and wraps it as a GeneralKey named "TlsRsaPremasterSecret". The session is released on each
 * path, and the object is destroyed and uncounted if wrapping fails.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.CK_VERSION;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * SSL/TLS RSA pre-master secret generator. Supports protocol
 * versions 3.0 and 3.1.
 */
public final class PKCS11TlsRsaPremasterSecretGenerator extends KeyGeneratorSpi {
    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.PKCS11TlsRsaPremasterSecretGenerator";

    // SessionManager instance
    private SessionManager sessionManager = null;

    // the Config instance from the IBMPKCS11Impl provider
    private Config config = null;

    // KeyMechanismBuilder instance that builds mechanism
    private KeyMechanismBuilder mechanismBuilder;

    /**
     * Set by engineInit; engineGenerateKey throws IllegalStateException while it is still null.
     */
    private TlsRsaPremasterSecretParameterSpec spec;

    // PKCS#11 key generation mechanism
    private int mechanism;
    
    
    /**
     * The provider must be an IBMPKCS11Impl, otherwise the casts below throw ClassCastException.
     */
    public PKCS11TlsRsaPremasterSecretGenerator(Provider provider, String algName, int mechanism){

	IBMPKCS11Impl.verifyJceJar();

	sessionManager = ((IBMPKCS11Impl)provider).getSessionManager();
	config = ((IBMPKCS11Impl)provider).getConfig();
	mechanismBuilder = MechanismBuilderImpl.createKeyMechanismBuilder(algName);
	
	this.mechanism = mechanism;
	
	if (debug != null) {
	    debug.text(16384L, className, "PKCS11TlsRsaPremasterSecretGenerator()", "get mechanism type=" + mechanism);
	}
    }

     /**
     * @param params : needs to be TlsRsaPremasterSecretParameterSpec
     * @param random : ignored
     */
    protected void engineInit (AlgorithmParameterSpec params,SecureRandom random) throws InvalidAlgorithmParameterException {

	if (params == null || !(params instanceof TlsRsaPremasterSecretParameterSpec))
	    throw new InvalidAlgorithmParameterException("params must be specified and be an instance of TlsRsaPremasterSecretParameterSpec");

	spec = (TlsRsaPremasterSecretParameterSpec) params;
	int major = spec.getMajorVersion();
	int minor = spec.getMinorVersion();

	// Example: version 3.1 with TLS_PRE_MASTER_KEY_GEN passes, and 3.1 with
	// SSL3_PRE_MASTER_KEY_GEN throws. Version 3.2, or any major other than 3, throws whatever the
	// mechanism.
	if (major == 0x03) {
	    if (minor == 0x00) {
		if(mechanism!=PKCS11Mechanism.SSL3_PRE_MASTER_KEY_GEN)
		    throw new InvalidAlgorithmParameterException("not a supported minor version " + minor);
	    } else if (minor == 0x01) {
		if(mechanism!=PKCS11Mechanism.TLS_PRE_MASTER_KEY_GEN)
		    throw new InvalidAlgorithmParameterException("not a supported minor version " + minor);
	    } else {
		throw new InvalidAlgorithmParameterException("not a supported minor version " + minor);
	    }
	} else {
	    throw new InvalidAlgorithmParameterException("not a supported major version " + major);
	}
    }

    /**
     * @param random : ignored
     */
    protected void engineInit (int keysize, SecureRandom random) {

        throw new InvalidParameterException("params must be specified and be an instance of TlsRsaPremasterSecretParameterSpec");
    }

    /**
     * @param random : ignored
     */
    protected void engineInit (SecureRandom random) {

        throw new InvalidParameterException("params must be specified and be an instance of TlsRsaPremasterSecretParameterSpec");
    }

    protected SecretKey engineGenerateKey() {

	PKCS11Object obj = null;

	// Keyed by attribute type, so the VALUE_LEN put below replaces any length from the config. The
	// array order then follows HashMap iteration order, not config order.
	Map<Integer,Object> attrMap = new HashMap<Integer,Object>();
	int[] attrInt = null;
	Object[] attrObject = null;

	if(spec == null) {
	    throw new IllegalStateException("TlsRsaPremasterSecretGenerator must be initialized");
	}

	if (config != null) {

	    attrMap.putAll(config.getAttributes("GENERATE", PKCS11Object.SECRET_KEY,
						PKCS11Object.GENERIC_SECRET));
	    // SSL/TLS pre-master secrets are 48 bytes, so the token is asked for exactly that length.
	    attrMap.put(PKCS11Object.VALUE_LEN, 48);

	    // The VALUE_LEN put makes the map non-empty, so this branch always runs when a config
	    // exists.
	    if (!attrMap.isEmpty()) {
		attrInt = new int[attrMap.size()];
		attrObject = new Object[attrMap.size()];

		Integer type = null;
		int i = 0;
                // Each type and its value are stored at the same index i, so attrInt[i] and
                // attrObject[i] stay paired.
                Iterator<Integer> itr = attrMap.keySet().iterator();
		while (itr.hasNext()) {
		    type = itr.next();
		    attrInt[i] = type.intValue();
		    attrObject[i] = attrMap.get(type);
		    i++;
		}
	    }
	} else {
	    // no config
	    attrInt = new int[0];
	    attrObject = new Object[0];
	}

	if (debug != null) {
	    for (int i = 0; i < attrInt.length; i++) {
		debug.text(16384L, className, "engineGenerateKey",
			   "attrType=" + attrInt[i] + ", attrValue=" + attrObject[i]);
	    }
	}

	int major = spec.getMajorVersion();
	int minor = spec.getMinorVersion();
	// engineInit allowed only major 3 and minor 0 or 1, so the byte casts lose nothing.
	CK_VERSION ver = new CK_VERSION((byte)major, (byte)minor);

	Session tmpSession = null;
	try {
	    // The session stays held past this block because the returned GeneralKey is built with it.
	    tmpSession = sessionManager.getObjSession();
	    obj = tmpSession.generateKey(mechanism, ver, attrInt, attrObject);
	    // add it to our object count
	    tmpSession.addObject();
	} catch (Exception e) {
	    if (debug != null) {
		debug.exception(16384L, className, "engineGenerateKey", e);
	    }

	    // Released here because the second try block, whose finally also releases, is never
	    // reached on this path.
	    sessionManager.releaseSession(tmpSession);

	    // Only the message is kept; the original exception is not attached as the cause.
	    throw new RuntimeException(e.getMessage());
	}

	// The finally releases the session once the GeneralKey is built, whether construction succeeds
	// or fails. On failure the new token object is destroyed.
	try {
	    return new GeneralKey(tmpSession, obj, "TlsRsaPremasterSecret");
	} catch (Exception e) {
	    // Destroying the object and then calling removeObject undoes both the generateKey and the
	    // addObject above, keeping the session's object count in step.
	    tmpSession.destroyObject(obj);
	    tmpSession.removeObject();
	    throw new ProviderException(e);
	} finally {
	    sessionManager.releaseSession(tmpSession);
	}
    }
}
