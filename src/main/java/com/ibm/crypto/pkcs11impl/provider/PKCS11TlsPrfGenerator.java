/*
 * Computes TLS PRF output on a PKCS#11 token as a KeyGeneratorSpi. engineInit accepts only a
 * TlsPrfParameterSpec and keeps it. It translates the spec's secret into a GeneralKey through
 * GeneralPKCS11KeyFactory, using NULL_KEY when the spec has no secret. engineGenerateKey reads
 * that stored spec and key and UTF-8-encodes the label. It passes seed, label and output length in
 * CK_TLS_PRF_PARAMS to a TLS_PRF deriveKey call on an operation session, then returns the output
 * bytes as a "TlsPrf" SecretKeySpec. The int-keysize and random-only init forms always throw, so
 * the spec form must run before generation.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.CK_TLS_PRF_PARAMS;
import com.ibm.pkcs11.PKCS11Mechanism;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * SSL/TLS TLS PRF generator.
 */
final class PKCS11TlsPrfGenerator extends KeyGeneratorSpi {

    // debug object
    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.PKCS11TlsPrfGenerator";

    // SessionManager instance
    private SessionManager sessionManager = null;

    // the Config instance from the IBMPKCS11Impl provider
    private Config config = null;

    // KeyMechanismBuilder instance that builds mechanism
    private KeyMechanismBuilder mechanismBuilder;

    // the TlsPrfParameterSpec object
    private TlsPrfParameterSpec spec;

    // the GeneralKey object
    private GeneralKey generalKey;

    // Provider object for generalKey translation
    private Provider provider;

    // create a secret key loosely meaning the bytes are null
    // but with nonnull algorithm for key translation later
    private static final SecretKey NULL_KEY = new SecretKey() {
            public byte[] getEncoded() {
                return new byte[0];
            }    
            public String getFormat() {
                return "RAW";
            }
            public String getAlgorithm() {
                return "Generic";
            }
        };

    /**
     * PKCS11TlsPrfGenerator constructor which takes the preferred algorithm and a Provider object 
     */
    PKCS11TlsPrfGenerator (Provider provider, String algName) {

        IBMPKCS11Impl.verifyJceJar();
        this.provider = provider;

        // The provider must be an IBMPKCS11Impl, otherwise these casts throw ClassCastException.
        sessionManager = ((IBMPKCS11Impl)provider).getSessionManager();
        config = ((IBMPKCS11Impl)provider).getConfig();
        mechanismBuilder = MechanismBuilderImpl.createKeyMechanismBuilder(algName);
    }

    protected void engineInit (AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {

	if (params == null || !(params instanceof TlsPrfParameterSpec))
	    throw new InvalidAlgorithmParameterException("params must be specified and be an instance of TlsPrfParameterSpec");
	
	spec = (TlsPrfParameterSpec) params;
        SecretKey key = spec.getSecret();
        if (key == null) {
            key = NULL_KEY;
        }
        // The factory is created for the key's own algorithm, so for a missing secret it is
        // "Generic" from NULL_KEY.
        GeneralPKCS11KeyFactory factory = new GeneralPKCS11KeyFactory(provider, key.getAlgorithm());
        SecretKey tmpKey = null;
        try {
            tmpKey = factory.engineTranslateKey(key);
        } catch (InvalidKeyException ike) {
            if (debug != null) {
                debug.exception(16384L, className, "engineInit", ike);
            }
            // The InvalidKeyException is wrapped so the caller sees the exception type this method
            // declares.
            throw new InvalidAlgorithmParameterException(ike);
        }
	// Only a GeneralKey is accepted because engineGenerateKey needs its getObject() token handle
	// as the base key for the derivation.
	if (tmpKey instanceof GeneralKey)
	    generalKey = (GeneralKey) tmpKey;
	else
	    throw new InvalidAlgorithmParameterException("cannot covert to appropriate key from AlgorithmParameterSpec");
    }

    /**
     * The PRF needs a seed, label and output length that a key size cannot supply, so this form
     * always throws.
     */
    protected void engineInit (int keysize, SecureRandom random) {

        throw new InvalidParameterException("params must be specified and be an instance of TlsPrfParameterSpec");
    }

    protected void engineInit (SecureRandom random) {

        throw new InvalidParameterException("params must be specified and be an instance of TlsPrfParameterSpec");
    }

    protected SecretKey engineGenerateKey() {

        // Only spec is checked here, because spec and generalKey are set in the same engineInit
        // call.
        if(spec == null) {
	    throw new IllegalStateException("TlsPrfGenerator must be initialized");
        }

        byte[] encodedLabel = null;
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run; it rethrows unchecked because this method declares no checked exceptions.
            encodedLabel = spec.getLabel().getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        CK_TLS_PRF_PARAMS param = new CK_TLS_PRF_PARAMS(
                spec.getSeed(), encodedLabel, spec.getOutputLength());


	// Empty templates pass no extra attributes to the derive call.
	int[] attrInt = new int[0];
	Object[] attrObject = new Object[0];

	Session tmpSession = null;
	try {
	    // The session is taken inside the try so the finally returns it whether deriveKey succeeds
	    // or throws.
	    tmpSession = sessionManager.getOpSession();
	    tmpSession.deriveKey(PKCS11Mechanism.TLS_PRF, param,
                    generalKey.getObject(), attrInt, attrObject);
	} catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, "engineGenerateKey", e);
            }
	    throw new RuntimeException(e);
	} finally {
            sessionManager.releaseSession(tmpSession);
	}

	// The result is read from param after deriveKey, so the PRF output comes back through the
	// parameter object as raw bytes, not as a new token object.
	return new SecretKeySpec(param.getOutput(), "TlsPrf");
    }
}
