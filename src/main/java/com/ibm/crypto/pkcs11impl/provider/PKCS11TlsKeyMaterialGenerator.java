/*
 * Derives SSL 3.0 or TLS 1.0 session key material on a PKCS#11 token from an existing master
 * secret. engineInit must run first. It turns the spec's master secret into a token-backed
 * GeneralKey and accepts the spec only when its protocol version matches the derive mechanism
 * given to the constructor. engineGenerateKey then builds the length and random-data parameters
 * and a template of key attributes, derives on an object session, and wraps the returned MAC keys,
 * cipher keys and IVs in a TlsKeyMaterialSpec. The static name table maps cipher names to PKCS#11
 * key types for that template.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.CK_SSL3_KEY_MAT_OUT;
import com.ibm.pkcs11.CK_SSL3_KEY_MAT_PARAMS;
import com.ibm.pkcs11.CK_SSL3_RANDOM_DATA;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class is a specialized KeyGeneratorSpi to provide TlsKeyMaterial generation operation
 * in SSL Key Derivation Algorithm.
 * 
 */
public final class PKCS11TlsKeyMaterialGenerator extends KeyGeneratorSpi {
	private static Debug debug = Debug.getInstance("pkcs11impl");
	private static String className = "com.ibm.crypto.pkcs11impl.provider.PKCS11TlsKeyMaterialGenerator";
	private SessionManager sessionManager = null;
	private Config config = null;
	private Provider provider;
	private KeyMechanismBuilder mechanismBuilder;
	/**
	 * Null until engineInit succeeds; engineGenerateKey refuses to run while it is null.
	 */
	private TlsKeyMaterialParameterSpec spec;
	private GeneralKey generalKey;
	private int version;
	private int mechanism;
	/**
	 * Keys are stored upper-cased with the English locale, so lookups ignore case: "desede" finds
	 * DES3.
	 */
	private static final HashMap<String, Integer> keyTypes =
		new HashMap<String, Integer>();

	static {
		addKeyType("RC4", PKCS11Object.RC4);
		addKeyType("ARCFOUR", PKCS11Object.RC4);
		addKeyType("DES", PKCS11Object.DES);
		addKeyType("DESede", PKCS11Object.DES3);
		addKeyType("AES", PKCS11Object.AES);
		addKeyType("Blowfish", PKCS11Object.BLOWFISH);
		addKeyType("RC2", PKCS11Object.RC2);
		addKeyType("IDEA", PKCS11Object.IDEA);
		addKeyType("Generic", PKCS11Object.GENERIC_SECRET);
	}

	private static void addKeyType(String name, Integer code) {
		keyTypes.put(name.toUpperCase(Locale.ENGLISH), code);
	}

	/**
	 * Returns -1 for any name not in the table.
	 */
	private int getKeyType(String name) {
		Integer code = keyTypes.get(name.toUpperCase(Locale.ENGLISH));
		return code != null ? code.intValue() : -1;
	}

	/**
	 * Construct a PKCS11TlsKeyMaterialGenerator class.
	 * 
	 * @param provider
	 *            The IBMPKCS11Impl provider instance.
	 * @param type
	 *            The algorithm name (unused).
	 * @param mech
	 *            The PKCS11 key derivation mechanism.
	 */
	public PKCS11TlsKeyMaterialGenerator(Provider provider, String type,
			int mech) {
		IBMPKCS11Impl.verifyJceJar();
		this.provider = provider;
		// The provider must be an IBMPKCS11Impl, or these casts throw ClassCastException.
		sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
		config = ((IBMPKCS11Impl) provider).getConfig();
		mechanism = mech;
	}
	
	/**
	 * Only the parameter-spec overload can initialise this generator; this one and the key-size
	 * overload always throw.
	 */
	protected void engineInit(SecureRandom random) {
		throw new InvalidParameterException(
		"TlsKeyMaterialGenerator must be initialized with TlsKeyMaterialParameterSpec");
}

protected void engineInit(int keysize, SecureRandom random) {
throw new InvalidParameterException(
		"TlsKeyMaterialGenerator must be initialized with TlsKeyMaterialParameterSpec");
}

protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) 
		throws InvalidAlgorithmParameterException {

	if(params == null || !(params instanceof TlsKeyMaterialParameterSpec)) {
		throw new InvalidAlgorithmParameterException(
		"TlsKeyMaterialGenerator must be initialized with TlsKeyMaterialParameterSpec");
	}
	spec = (TlsKeyMaterialParameterSpec)params;
	SecretKey key = spec.getMasterSecret();
	GeneralPKCS11KeyFactory keyFactory 
		= new GeneralPKCS11KeyFactory(provider, "TlsMasterSecret");
	SecretKey k = null;
	try {
		// The master secret may arrive as any SecretKey; translation must yield a GeneralKey so
		// its token object can serve as the derive base.
		k = keyFactory.engineTranslateKey(key);
	} catch(InvalidKeyException ke) {
		throw new InvalidAlgorithmParameterException(ke);
	}
	if(k instanceof GeneralKey) {
		generalKey = (GeneralKey)k;
	} else {
		throw new InvalidAlgorithmParameterException(
		"cannot covert to appropriate key from AlgorithmParameterSpec");
	}
	
	// version: major in the high byte, minor in the low byte
	version = spec.getMajorVersion() << 8 | spec.getMinorVersion();

	// check for the correct major and minor versions.
	int majorVer = spec.getMajorVersion();
	int minorVer = spec.getMinorVersion();
	// Only two pairings pass: 3.0 with SSL3_KEY_AND_MAC_DERIVE, and 3.1 with
	// TLS_KEY_AND_MAC_DERIVE. Any other major version, minor version or mismatched mechanism is
	// rejected.
	if(majorVer == 3) {
		switch(minorVer) {
		case 0x00 : // SSL_3.0
			if(mechanism != PKCS11Mechanism.SSL3_KEY_AND_MAC_DERIVE) {
				throw new InvalidAlgorithmParameterException("not a supported minor version " 
						+ minorVer);
			}
			break;
		case 0x01 : // TLS 1.0
			if(mechanism != PKCS11Mechanism.TLS_KEY_AND_MAC_DERIVE) {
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
	 * Derives the MAC keys, cipher keys and IVs from the master secret.
	 * 
	 * @return TlsKeyMaterialSpec holding the derived key material
	 */
	protected SecretKey engineGenerateKey() {
		if(spec  == null) {
			throw new IllegalStateException("TlsKeyMaterialGenerator must be initialized");
		}
		// Spec lengths are in bytes and the token parameters take bits, so each is shifted left by
		// 3: a 20-byte MAC key gives 160.
		int macBits = spec.getMacKeyLength() << 3;
		int ivBits =  spec.getIvLength() << 3;
		int effbits = spec.getExpandedCipherKeyLength() << 3;
		int keyBits = spec.getCipherKeyLength() << 3;
		
		boolean isExport;
		// A nonzero expanded length marks an export cipher. A 5-byte key expanded to 16 bytes
		// gives keyBits 40 and effbits 128, hence VALUE_LEN 16. For a non-export 16-byte key,
		// effbits copies keyBits, also giving 16.
		if(effbits != 0) {
			isExport = true;
		} else {
			isExport = false;
			effbits = keyBits;
		}
		
         CK_SSL3_RANDOM_DATA random = new CK_SSL3_RANDOM_DATA(spec.getClientRandom(), 
                 spec.getServerRandom());
		
         CK_SSL3_KEY_MAT_PARAMS params 
                                = new CK_SSL3_KEY_MAT_PARAMS(macBits, keyBits, ivBits, isExport, random);
	                        	
		String algName = spec.getCipherAlgorithm();
		int algNum = getKeyType(algName);
		if (algNum < 0) {
			// An unknown cipher name is tolerated only when no cipher key is derived, and the
			// generic secret type is then used for the configuration lookup.
			if (keyBits != 0) {
			throw new ProviderException("Unknown algorithm: " +
						spec.getCipherAlgorithm());
			}
			algNum = PKCS11Object.GENERIC_SECRET;
		}

		HashMap<Integer, Object> attribMap = new HashMap<Integer, Object>();

		// Configured GENERATE attributes for a secret key of this type form the base template.
		if(config != null) {
			attribMap.putAll(config.getAttributes("GENERATE",
			     										PKCS11Object.SECRET_KEY,
			     										new Integer(algNum)));
		}

		// When no cipher key is derived, the template gets no class, key type or length entries
		// from here.
		if(keyBits != 0) {
			// class, key type and value length override the configured attributes
			attribMap.put(PKCS11Object.CLASS, PKCS11Object.SECRET_KEY);
			attribMap.put(PKCS11Object.KEY_TYPE, new Integer(algNum));
			attribMap.put(PKCS11Object.VALUE_LEN, effbits>>3);
		}

		//Fetching the derived attributes of attrType and attrValue 
		//that will be passed on to derive the key object 
		int[] attrType = new int[attribMap.size()];
		// The two arrays are filled in step, so index j pairs each attribute type with its value,
		// in HashMap iteration order.
		Object[] attrValue = new Object[attribMap.size()];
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
		
		//derive the key material.
		Session session = null;
		try {
			session = sessionManager.getObjSession();
			// The return value is not used; the derived key handles come back through params.
			session.deriveKey(
					mechanism, params, generalKey.getObject(), attrType, attrValue);
						
		 } catch (Exception e) {
			 if (debug != null) {
				 debug.exception(16384L,className,"engineGenerateKey",e);
			 }
			 // The session is returned before the failure is rethrown unchecked, carrying only the
			 // original message.
			 sessionManager.releaseSession(session);
			 throw new RuntimeException(e.getMessage());
		 }
		
		// Read only after deriveKey, which filled this output structure inside params.
		CK_SSL3_KEY_MAT_OUT keyMat = params.getReturnedKeyMaterial();
		
		// create GeneralKeys out of these keys.
		GeneralKey clientMacSecret = null;
		GeneralKey serverMacSecret = null;
		GeneralKey clientKey = null;
		GeneralKey serverKey = null;
		try {
			clientMacSecret = new GeneralKey(session, keyMat.clientMacSecret, "MAC");
			serverMacSecret = new GeneralKey(session, keyMat.serverMacSecret, "MAC");

			// Cipher keys exist only when a nonzero cipher key length was requested; otherwise
			// both stay null in the result.
			if (keyBits != 0)
			{
				clientKey = new GeneralKey(session, keyMat.clientKey, algName);
				serverKey = new GeneralKey(session, keyMat.serverKey, algName);
			}
		} catch(InvalidKeyException e) {
			if (debug != null) {
				debug.exception(16384L,className,"engineGenerateKey",e);
			}
			throw new ProviderException(e);
		} finally {
			// Runs whether or not the keys could be wrapped, so the object session is always
			// handed back.
			sessionManager.releaseSession(session);
		}
		
		IvParameterSpec clientIv = null;
		IvParameterSpec serverIv = null;
		
		// An IV spec stays null when the token returned no bytes for that side.
		if(keyMat.ivClient != null) clientIv = new IvParameterSpec(keyMat.ivClient);
		if(keyMat.ivServer != null) serverIv = new IvParameterSpec(keyMat.ivServer);
		
		return new TlsKeyMaterialSpec(clientMacSecret, serverMacSecret, clientKey, clientIv,
										serverKey, serverIv);	   
	}
}
