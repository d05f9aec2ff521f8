package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.CK_SSL3_MASTER_KEY_DERIVE_PARAMS;
import com.ibm.pkcs11.CK_SSL3_RANDOM_DATA;
import com.ibm.pkcs11.CK_VERSION;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class is a specialized KeyGeneratorSpi to provide generating TlsMasterSecret
 * in PRF Algorithm.
 * 
 * 
 */
public final class PKCS11TlsMasterSecretGenerator extends KeyGeneratorSpi {
	private static Debug debug = Debug.getInstance("pkcs11impl");
	private static String className = "com.ibm.crypto.pkcs11impl.provider.PKCS11TlsMasterSecretGenerator";
	private SessionManager sessionManager = null;
	private Config config = null;
	private KeyMechanismBuilder mechanismBuilder;
	private TlsMasterSecretParameterSpec spec;
	private GeneralKey generalKey;
	private Provider provider;
	private int version;
	private int mechanism;

	/**
	 * Construct a PKCS11TlsMasterSecretGenerator class.
	 * 
	 * @param provider
	 *            The IBMPKCS11Impl provider instance.
	 * @param type
	 *            The algorithm name (unused).
	 * @param mech
	 *            The PKCS11 master key derivation mechanism.
	 */
	public PKCS11TlsMasterSecretGenerator(Provider provider, String type,
			int mech) {
		IBMPKCS11Impl.verifyJceJar();
		this.provider = provider;
		sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
		config = ((IBMPKCS11Impl) provider).getConfig();
		mechanism = mech;
	}
	
	protected void engineInit(SecureRandom random) {
		throw new InvalidParameterException(
		"TlsMasterSecretGenerator must be initialized using a TlsMasterSecretParameterSpec");
}

protected void engineInit(int keysize, SecureRandom random) {
throw new InvalidParameterException(
		"TlsMasterSecretGenerator must be initialized using a TlsMasterSecretParameterSpec");
}

protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) 
		throws InvalidAlgorithmParameterException {
	if(params == null || !(params instanceof TlsMasterSecretParameterSpec)) {
		throw new InvalidAlgorithmParameterException(
		"TlsMasterSecretGenerator must be initialized using a TlsMasterSecretParameterSpec");
	}
	
	spec = (TlsMasterSecretParameterSpec)params;
	// The premaster secret is translated using its own algorithm name, so the factory matches its
	// type.
	SecretKey key = spec.getPremasterSecret();
	GeneralPKCS11KeyFactory keyFactory 
		= new GeneralPKCS11KeyFactory(provider, key.getAlgorithm());
	SecretKey k = null;
	try {
		k = keyFactory.engineTranslateKey(key);
		if(debug != null) {
			debug.text(16384L, className,"engineInit", 
					"after translation, key from algorithm parameter spec is " 
					+ k);
		}
	} catch(InvalidKeyException ke) {
		if(debug != null) {
			debug.exception(16384L, className, "engineInit", ke);
		}
		throw new InvalidAlgorithmParameterException(ke);
	}
	if(k instanceof GeneralKey) {
		generalKey = (GeneralKey) k;
	} else {
		throw new InvalidAlgorithmParameterException(
		"cannot covert to appropriate key from AlgorithmParameterSpec");
	}
	
	// version: major in the high byte, minor in the low byte
	version = spec.getMajorVersion() << 8 | spec.getMinorVersion();

	// check for the correct major and minor versions.
	int majorVer = spec.getMajorVersion();
	int minorVer = spec.getMinorVersion();
	// Only SSL 3.0 with SSL3_MASTER_KEY_DERIVE and TLS 1.0 with TLS_MASTER_KEY_DERIVE pass; any
	// other pairing is rejected.
	if(majorVer == 3) {
		switch(minorVer) {
		case 0x00 : // SSL_3.0
			if(mechanism != PKCS11Mechanism.SSL3_MASTER_KEY_DERIVE) {
				throw new InvalidAlgorithmParameterException("not a supported minor version " 
						+ minorVer);
			}
			break;
		case 0x01 : // TLS 1.0
			if(mechanism != PKCS11Mechanism.TLS_MASTER_KEY_DERIVE) {
				throw new InvalidAlgorithmParameterException("not a supported minor version " 
						+ minorVer);
			}
		break;
		default :
			throw new InvalidAlgorithmParameterException("not a supported minor version " 
					+ minorVer);
		}

	} else {
		throw new InvalidAlgorithmParameterException("not a supported major version " 
				+ majorVer);
	}

}

	/**
	 * Derives the master secret from the premaster secret.
	 * 
	 * @return SecretKey
	 */
	protected SecretKey engineGenerateKey() {
		if(spec  == null) {
			throw new IllegalStateException("TlsMasterSecretGenerator must be initialized");
		}
		CK_VERSION versions = null;
				
		//set the version in CK_SSL_MASTER_DERIVE, when the premaster secret is
		//of TlsRsaPremasterSecret type
		if (generalKey.getAlgorithm().equals("TlsRsaPremasterSecret")) {
			// Versions are passed only for an RSA premaster secret. For any other premaster they
			// stay null, and the version put into the returned key stays at its 0xff default.
			versions = new CK_VERSION((byte)(spec.getMajorVersion()), 
					(byte)(spec.getMinorVersion()));
		}

		byte[] clientRandom = spec.getClientRandom();
		byte[] serverRandom = spec.getServerRandom();
		 
		CK_SSL3_RANDOM_DATA random = new CK_SSL3_RANDOM_DATA(clientRandom, 
				serverRandom);
		CK_SSL3_MASTER_KEY_DERIVE_PARAMS params 
				= new CK_SSL3_MASTER_KEY_DERIVE_PARAMS(random, versions);
		
		//specifying the key object attributes
		HashMap<Integer, Object> attribMap 
				= new HashMap<Integer, Object>();
		// Configured generation attributes are loaded first, so the class, type and 48-byte length
		// put afterwards override them.
		if (config != null){
			attribMap.putAll(config.getAttributes("GENERATE",
				PKCS11Object.SECRET_KEY, PKCS11Object.GENERIC_SECRET));
			attribMap.put(PKCS11Object.VALUE_LEN, 48); // master secret size
		}
		
		// These are set even without a config, so the derived key is always a 48-byte generic
		// secret.
		attribMap.put(PKCS11Object.CLASS,
					  PKCS11Object.SECRET_KEY);
		attribMap.put(PKCS11Object.KEY_TYPE,
					  PKCS11Object.GENERIC_SECRET);
		attribMap.put(PKCS11Object.VALUE_LEN,
				48);
		
		//Fetching the derived attributes of attrType and attrValue 
		//that will be passed on to derive the key object 
		int[] attrType = new int[attribMap.size()];
		Object[] attrValue = new Object[attribMap.size()];
		// Both arrays are filled in the same pass, so index j pairs each type with its value.
		int j = 0;
		for(Map.Entry<Integer,Object> me : attribMap.entrySet())
		{
			attrType[j] = me.getKey();
			attrValue[j] = me.getValue();
			if (debug != null) {
				debug.text(16384L, className,"engineGenerateKey", "attrType="+attrType[j]+", attrValue="+attrValue[j]);
			}
			j++;
		}
		
		// derive the master secret key object
		Session session = null;
		PKCS11Object keyObject = null;
		try {
			session = sessionManager.getObjSession();
			keyObject = session.deriveKey(
					mechanism, params, generalKey.getObject(), attrType, attrValue);
			//record the newly created object in the session
			session.addObject();
		} catch (Exception e) {
			if(debug != null) {
				debug.exception(16384L, className,"engineGenerateKey", e);
			}
			// The session may be null if getObjSession itself failed.
			sessionManager.releaseSession(session);
			throw new RuntimeException(e);
		}
		
		//Get the major and minor version returned in params.version
		//by the derivation
		byte majorVer = (byte)0xff;
		byte minorVer = (byte)0xff;
		// Only when versions was passed does params.version hold the version the token reports;
		// otherwise both stay 0xff, which is -1 as a Java byte.
		if(versions != null) {
			majorVer = params.version.getMajorVersion();
			minorVer = params.version.getMinorVersion();
		}
		if(debug != null) {
			debug.text(16384L, className,"engineGenerateKey", "major="+majorVer+", minor="+minorVer);
		}
		
		try {
			// The key keeps the session reference, but the session is still released in finally.
			// If wrapping fails, the caller receives null rather than an exception.
			return new PKCS11TlsMasterSecretKey(session, keyObject, "TlsMasterSecret",
										majorVer, minorVer);
		} catch (InvalidKeyException ike) {
			if(debug != null) {
				debug.exception(16384L, className,"engineGenerateKey", ike);
			}
			return null;
		} finally {
			sessionManager.releaseSession(session);
		}	
	}
}
