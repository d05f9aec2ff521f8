package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * The key factory that stores the RSA private and public keys on the token.
 * Public keys come from RSAPublicKeySpec, X509EncodedKeySpec or PKCS11KeySpec,
 * private keys from RSAPrivateKeySpec, RSAPrivateCrtKeySpec,
 * PKCS8EncodedKeySpec or PKCS11KeySpec; the attributes of imported keys come
 * from the IMPORT attributes of the config. With publickeyimportonly = true in
 * the config, only public keys are imported: private keys must already be on
 * the token. The encodings (X.509, PKCS#8) are read and written by the JDK's
 * own RSA key factory.
 */
public class RSAPKCS11KeyFactory extends KeyFactorySpi {

	private SessionManager sessionManager = null;

	private Config config = null;

	private Provider provider = null;

	private static Debug debug = Debug.getInstance("pkcs11impl");

	private static String className = "com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyFactory";

	/**
	 * Creates an instance of the class.
	 */
	public RSAPKCS11KeyFactory(Provider provider) {
		this.provider = provider;
		sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
		config = ((IBMPKCS11Impl) provider).getConfig();
	}

	/**
	 * The JDK's RSA key factory, for the encodings and for keys of other
	 * providers.
	 */
	private static KeyFactory jdkFactory() throws InvalidKeySpecException {
		try {
			return KeyFactory.getInstance("RSA", "SunRsaSign");
		} catch (Exception e) {
			throw new InvalidKeySpecException(e.getMessage());
		}
	}

	/**
	 * Generates a public key object on the token from the provided key
	 * specification.
	 */
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		if (debug != null)
			debug.entry(16384L, className, "engineGeneratePublic", keySpec);

		Session session = null;
		try {
			if (keySpec instanceof PKCS11KeySpec) {
				PKCS11Object o = ((PKCS11KeySpec) keySpec).getObject();
				session = sessionManager.getOpSession();
				return new RSAPublicKey(session, o, null, null, null, null,
						null, null, null,
						(BigInteger) session.getAttrValue(o, PKCS11Object.MODULUS),
						(Integer) session.getAttrValue(o, PKCS11Object.MODULUS_BITS),
						(BigInteger) session.getAttrValue(o, PKCS11Object.PUBLIC_EXPONENT));
			}
			byte[] encoded;
			if (keySpec instanceof X509EncodedKeySpec) {
				encoded = ((X509EncodedKeySpec) keySpec).getEncoded();
			} else if (keySpec instanceof RSAPublicKeySpec) {
				encoded = jdkFactory().generatePublic(keySpec).getEncoded();
			} else {
				throw new InvalidKeySpecException("Invalid key spec");
			}
			// RSAPublicKey creates the object from the encoding with the
			// config's IMPORT attributes.
			session = sessionManager.getObjSession();
			return new RSAPublicKey(encoded, session, config);
		} catch (InvalidKeyException e) {
			if (debug != null)
				debug.exception(16384L, className, "engineGeneratePublic", e);
			throw new InvalidKeySpecException("Invalid key spec: " + e.getMessage());
		} finally {
			if (session != null)
				sessionManager.releaseSession(session);
		}
	}

	/**
	 * Generates a private key object on the token from the provided key
	 * specification.
	 */
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		if (debug != null)
			debug.entry(16384L, className, "engineGeneratePrivate", keySpec);

		Session session = null;
		if (keySpec instanceof PKCS11KeySpec) {
			try {
				session = sessionManager.getOpSession();
				return new RSAPrivateKey(session, ((PKCS11KeySpec) keySpec).getObject());
			} catch (InvalidKeyException e) {
				throw new InvalidKeySpecException("Invalid key spec: " + e.getMessage());
			} finally {
				sessionManager.releaseSession(session);
			}
		}
		if (keySpec instanceof PKCS8EncodedKeySpec) {
			keySpec = specOf((java.security.interfaces.RSAPrivateKey) jdkFactory()
					.generatePrivate(keySpec));
		}
		if (!(keySpec instanceof RSAPrivateKeySpec)) {
			throw new InvalidKeySpecException("Invalid key spec");
		}
		if (config != null && config.getPublicKeyImportOnly()) {
			throw new InvalidKeySpecException(
					"Private keys can not be imported: publickeyimportonly is set");
		}

		RSAPrivateKeySpec spec = (RSAPrivateKeySpec) keySpec;
		RSAPrivateCrtKeySpec crt = (spec instanceof RSAPrivateCrtKeySpec)
				? (RSAPrivateCrtKeySpec) spec : null;
		byte[] id = genID();

		// The config's attributes (or the defaults: a session key for signing,
		// decryption and unwrapping) come first; the key's own attributes and
		// values are set over them.
		Map<Integer, Object> attrs = new HashMap<Integer, Object>();
		if (config != null) {
			attrs.putAll(config.getAttributes("IMPORT", PKCS11Object.PRIVATE_KEY,
					PKCS11Object.RSA));
		} else {
			attrs.put(PKCS11Object.PRIVATE, Boolean.TRUE);
			attrs.put(PKCS11Object.TOKEN, Boolean.FALSE);
			attrs.put(PKCS11Object.SENSITIVE, Boolean.FALSE);
			attrs.put(PKCS11Object.SIGN, Boolean.TRUE);
			attrs.put(PKCS11Object.DECRYPT, Boolean.TRUE);
			attrs.put(PKCS11Object.UNWRAP, Boolean.TRUE);
		}
		attrs.put(PKCS11Object.CLASS, PKCS11Object.PRIVATE_KEY);
		attrs.put(PKCS11Object.KEY_TYPE, PKCS11Object.RSA);
		attrs.put(PKCS11Object.ID, id);
		attrs.put(PKCS11Object.MODULUS, spec.getModulus());
		attrs.put(PKCS11Object.PRIVATE_EXPONENT, spec.getPrivateExponent());
		if (crt != null) {
			attrs.put(PKCS11Object.PUBLIC_EXPONENT, crt.getPublicExponent());
			attrs.put(PKCS11Object.PRIME_1, crt.getPrimeP());
			attrs.put(PKCS11Object.PRIME_2, crt.getPrimeQ());
			attrs.put(PKCS11Object.EXPONENT_1, crt.getPrimeExponentP());
			attrs.put(PKCS11Object.EXPONENT_2, crt.getPrimeExponentQ());
			attrs.put(PKCS11Object.COEFFICIENT, crt.getCrtCoefficient());
		}
		int[] types = new int[attrs.size()];
		Object[] values = new Object[attrs.size()];
		int i = 0;
		for (Map.Entry<Integer, Object> e : attrs.entrySet()) {
			types[i] = e.getKey().intValue();
			values[i++] = e.getValue();
		}

		try {
			session = sessionManager.getObjSession();
			PKCS11Object o = session.createObject(types, values);
			RSAPrivateKey key = (crt != null)
					? new RSAPrivateKey(session, o, id, null, null, null, null,
							null, null, null, null, crt.getModulus(),
							crt.getPublicExponent(), crt.getPrivateExponent(),
							crt.getPrimeP(), crt.getPrimeQ(),
							crt.getPrimeExponentP(), crt.getPrimeExponentQ(),
							crt.getCrtCoefficient())
					: new RSAPrivateKey(session, o, id, null, null, null, null,
							null, null, null, null, spec.getModulus(), null,
							spec.getPrivateExponent(), null, null, null, null, null);
			// a session object is registered with the session that created it
			if (!session.getBoolAttributeValue(o, PKCS11Object.TOKEN)) {
				session.addObject();
				key.setSession(session);
			}
			return key;
		} catch (Exception e) {
			if (debug != null)
				debug.exception(16384L, className, "engineGeneratePrivate", e);
			throw new InvalidKeySpecException("Invalid key spec: " + e.getMessage());
		} finally {
			sessionManager.releaseSession(session);
		}
	}

	/**
	 * The key spec of an RSA private key of another provider.
	 */
	private static RSAPrivateKeySpec specOf(java.security.interfaces.RSAPrivateKey k) {
		if (k instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey c = (RSAPrivateCrtKey) k;
			return new RSAPrivateCrtKeySpec(c.getModulus(), c.getPublicExponent(),
					c.getPrivateExponent(), c.getPrimeP(), c.getPrimeQ(),
					c.getPrimeExponentP(), c.getPrimeExponentQ(), c.getCrtCoefficient());
		}
		return new RSAPrivateKeySpec(k.getModulus(), k.getPrivateExponent());
	}

	/**
	 * Returns a key specification (RSAPublicKeySpec, X509EncodedKeySpec,
	 * RSAPrivateKeySpec, RSAPrivateCrtKeySpec, PKCS8EncodedKeySpec) for an RSA
	 * key. The values of a token private key are given out only when the key
	 * is not sensitive.
	 */
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
			throws InvalidKeySpecException {
		if (debug != null)
			debug.entry(16384L, className, "engineGetKeySpec", keySpec);

		KeyFactory jdk = jdkFactory();
		if (key instanceof PKCS11RSAPublicKey) {
			PKCS11RSAPublicKey k = (PKCS11RSAPublicKey) key;
			key = jdk.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
		} else if (key instanceof PKCS11RSAPrivateKey) {
			PKCS11RSAPrivateKey k = (PKCS11RSAPrivateKey) key;
			if (Boolean.TRUE.equals(k.getSensitive()) || k.getPrivateExponent() == null) {
				throw new InvalidKeySpecException("Private key value is not exportable");
			}
			key = jdk.generatePrivate((k.getPrime1() != null)
					? new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
							k.getPrivateExponent(), k.getPrime1(), k.getPrime2(),
							k.getExponent1(), k.getExponent2(), k.getCoefficient())
					: new RSAPrivateKeySpec(k.getModulus(), k.getPrivateExponent()));
		} else if (!(key instanceof java.security.interfaces.RSAKey)) {
			throw new InvalidKeySpecException("Inappropriate key type");
		}
		return jdk.getKeySpec(key, keySpec);
	}

	/**
	 * Returns a token key for the given RSA key: keys of this provider as they
	 * are, other RSA keys imported into the token.
	 */
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (debug != null)
			debug.entry(16384L, className, "engineTranslateKey");

		try {
			if (key instanceof RSAPublicKey || key instanceof RSAPrivateKey) {
				return key;
			} else if (key instanceof java.security.interfaces.RSAPublicKey) {
				java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
				return engineGeneratePublic(new RSAPublicKeySpec(k.getModulus(),
						k.getPublicExponent()));
			} else if (key instanceof java.security.interfaces.RSAPrivateKey) {
				return engineGeneratePrivate(specOf((java.security.interfaces.RSAPrivateKey) key));
			}
			throw new InvalidKeyException("Wrong algorithm type");
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException("Cannot translate key: " + e.getMessage());
		}
	}

	/**
	 * Generates an identifier: "IBMPKCS11" followed by up to 24 random decimal
	 * digits.
	 */
	private byte[] genID() {
		byte[] temp = new byte[24];
		try {
			SecureRandom.getInstance("IBMSecureRandom", provider).nextBytes(temp);
		} catch (Exception e) {
			new SecureRandom().nextBytes(temp);
		}
		String digits = new BigInteger(1, temp).toString();
		if (digits.length() > 24)
			digits = digits.substring(0, 24);
		byte[] id = new byte[33];
		byte[] b = ("IBMPKCS11" + digits).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		System.arraycopy(b, 0, id, 0, b.length);
		return id;
	}
}
