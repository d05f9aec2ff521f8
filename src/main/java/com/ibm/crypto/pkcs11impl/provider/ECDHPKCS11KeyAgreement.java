package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.interfaces.ECPublicKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyAgreementSpi;

/**
 * ECDH key agreement carried out on a PKCS#11 token, two parties only. The object must be
 * initialised with a private key, then take exactly one doPhase with the peer's EC public key,
 * before any secret can be generated.
 */
public class ECDHPKCS11KeyAgreement extends KeyAgreementSpi {
    private SessionManager sessionManager = null;
    private Provider provider = null;
    private Config config = null;
    private PKCS11ECPrivateKey privateKey;
    private byte[] publicValue;
    private int secretLen;
    /* for additional key derivation scheme */
    public static final int CKD_NULL = 0x01;

    private static Debug debug = Debug.getInstance("pkcs11impl");

    public ECDHPKCS11KeyAgreement(Provider p, String algString) {
	IBMPKCS11Impl.verifyJceJar();
        provider = p;

        sessionManager = (((IBMPKCS11Impl)p).getSessionManager());
	config = (((IBMPKCS11Impl)p).getConfig());
    }

    public ECDHPKCS11KeyAgreement(Provider p) {
        this(p, null);
    }

    protected void engineInit(java.security.Key key, java.security.SecureRandom param) throws java.security.InvalidKeyException {
        if (!(key instanceof java.security.PrivateKey)) {
            throw new java.security.InvalidKeyException("Key must be " +
				"instance of PrivateKey");
	}

        // Any PrivateKey is turned into a token-backed EC key by the key factory; derivation later
        // uses only that key's token object.
        privateKey = (PKCS11ECPrivateKey) (new PKCS11ECKeyFactory(provider)).
				    implTranslatePrivateKey((java.security.PrivateKey) key);
        // Clearing the peer value lets a re-initialised object accept a new doPhase.
        publicValue = null;
    }

    protected void engineInit(java.security.Key key, java.security.spec.AlgorithmParameterSpec params, java.security.SecureRandom param) throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
        if (params != null) {
            throw new java.security.InvalidAlgorithmParameterException("Parameters "+
							      "not supported");
	}

        engineInit(key, param);
    }

    protected java.security.Key engineDoPhase(java.security.Key key, boolean lastPhase) throws java.security.InvalidKeyException, java.lang.IllegalStateException {
        if (privateKey == null) {
            throw new IllegalStateException("Not initialized");
	}

        // A non-null peer value marks the single allowed phase as done.
        if (publicValue != null) {
            throw new IllegalStateException("Phase already executed");
	}

        if (!lastPhase) {
            throw new IllegalStateException("Only two party agreement " +
					    "supported, lastPhase must be true");
	}

        if (!(key instanceof java.security.interfaces.ECPublicKey)) {
            throw new InvalidKeyException("Key must be a PublicKey " +
					  "with algorithm EC");
	}

	// Token public keys supply their encoded point directly; other ECPublicKey implementations are
	// encoded by the key factory.
	if (key instanceof com.ibm.crypto.pkcs11impl.provider.PKCS11ECPublicKey) {
	    publicValue = ((PKCS11ECPublicKey)key).getEncodedW();
	} else {
	    publicValue = PKCS11ECKeyFactory.getEncodedPublicValue((ECPublicKey)key);
	}
        // secretLen, in bytes, is the upper bound later enforced on a configured CKA_VALUE_LEN for
        // Generic and RC4 secrets.
        secretLen = ((java.security.interfaces.ECPublicKey)key).getParams().getCurve().getField().getFieldSize() + 7;
	secretLen = secretLen >> 3;
	if (debug != null) {
	    debug.text(16384L, "ECDHPKCS11KeyAgreement", "engineDoPhase", "secret len = "+secretLen);
	}
        return null;
    }

    /**
     * Derives a generic secret, reads its CKA_VALUE and destroys the derived token object so only
     * the bytes leave this method. The private key and peer value are kept, so a further call
     * derives again.
     */
    protected byte[] engineGenerateSecret() throws java.lang.IllegalStateException {
      Session sess = null;
      byte [] secret = null;
      try {
	sess = sessionManager.getOpSession();
	java.security.Key key = generateSecret(sess, "Generic");
        try {
          secret = (byte[])(sess.getAttrValue(((GeneralKey)key).getObject(), com.ibm.pkcs11.PKCS11Constants.CKA_VALUE));
        } finally {
          sess.destroyObject(((GeneralKey)key).getObject());
        }
        sessionManager.releaseSession(sess);
        return secret;

      }
      catch (Exception e) {
        // Every failure, including a failed session fetch, is reported as IllegalStateException.
        sessionManager.releaseSession(sess);
        throw new IllegalStateException(e);
      }

    }

    /**
     * The buffer is checked only after derivation, and the derived object is already destroyed, so
     * after a ShortBufferException a retry derives again.
     */
    protected int engineGenerateSecret(byte[] sharedSecret,
			int offset) throws java.lang.IllegalStateException,
						javax.crypto.ShortBufferException {
	Session sess = null;
        java.security.Key key;
        byte[] secret;

        try { 
		sess = sessionManager.getOpSession();
		key = generateSecret(sess, "Generic");
		try {
		    secret = (byte[])(sess.getAttrValue(((GeneralKey)key).getObject(), com.ibm.pkcs11.PKCS11Constants.CKA_VALUE));
		} finally {
		    sess.destroyObject(((GeneralKey)key).getObject());
		}
	} catch (Exception e) {
		sessionManager.releaseSession(sess);
                throw new IllegalStateException(e);
        }

        sessionManager.releaseSession(sess);

        // Needs secret.length bytes from offset; for example, a 32-byte secret at offset 8 needs
        // an array of at least 40.
        if ((offset + secret.length) > sharedSecret.length) {
            throw new javax.crypto.ShortBufferException("Need " +
							    secret.length + " bytes, only " +
							    (sharedSecret.length - offset) +
							    " available");
	}

        System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
        return secret.length;
    }

    /**
     * The derived object is not destroyed here because the returned key refers to it and keeps the
     * object session. NoSuchAlgorithmException passes through unchanged; any other failure becomes
     * IllegalStateException.
     */
    protected javax.crypto.SecretKey engineGenerateSecret(java.lang.String algorithm) throws java.lang.IllegalStateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException {
	Session sess = null;

        try { 
		sess = sessionManager.getObjSession();

		javax.crypto.SecretKey key;
		key = generateSecret(sess, algorithm);

		((GeneralKey)key).setSession(sess);

		sessionManager.releaseSession(sess);

		return key;
	} catch (java.security.NoSuchAlgorithmException e) {
		sessionManager.releaseSession(sess);
		throw e;
	} catch (Exception e) {
		sessionManager.releaseSession(sess);
                throw new IllegalStateException(e);
        }
    }
	
    /**
     * Maps the algorithm name to a PKCS#11 key type and length, builds the template and derives
     * with CKM_ECDH1_DERIVE. Needs both init and doPhase, otherwise IllegalStateException.
     */
    private javax.crypto.SecretKey generateSecret(Session sess, java.lang.String algorithm) throws java.lang.IllegalStateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException {
        javax.crypto.SecretKey sk = null;
        if (algorithm == null) {
            throw new NoSuchAlgorithmException("Algorithm must not be null");
	}

        if ((privateKey != null) && (publicValue != null)) {
	    Integer p11alg = PKCS11Object.GENERIC_SECRET;
            // Generic and RC4 use secretLen when it is positive, otherwise 8; the other algorithms
            // below set a fixed length.
            int keyLength = 8;
	    if (secretLen > 0) {
		keyLength = secretLen;
	    }

	    if (algorithm.equalsIgnoreCase("Generic")) {
		p11alg = PKCS11Object.GENERIC_SECRET;
	    } else if (algorithm.equalsIgnoreCase("DES")) {
		p11alg = PKCS11Object.DES;
		keyLength = 8;
	    } else if (algorithm.equalsIgnoreCase("DESede") || 
				algorithm.equalsIgnoreCase("TripleDES") ||
				algorithm.equalsIgnoreCase("3DES")) {
		p11alg = PKCS11Object.DES3;
		keyLength = 24;
	    } else if (algorithm.equalsIgnoreCase("Blowfish")) {
		p11alg = PKCS11Object.BLOWFISH;
		keyLength = 56;
	    } else if (algorithm.equalsIgnoreCase("AES")) {
		p11alg = PKCS11Object.AES;
		keyLength = 16;
	    } else if (algorithm.equalsIgnoreCase("RC4")) {
		p11alg = PKCS11Object.RC4;
	    } else {
		throw new NoSuchAlgorithmException("Unknown algorithm " +
						    algorithm);
	    }

      HashMap attrmap = new HashMap();

      attrmap.put(new Integer(com.ibm.pkcs11.PKCS11Constants.CKA_CLASS), PKCS11Object.SECRET_KEY);
      attrmap.put(new Integer(com.ibm.pkcs11.PKCS11Constants.CKA_KEY_TYPE), p11alg);
      attrmap.put(new Integer(com.ibm.pkcs11.PKCS11Constants.CKA_VALUE_LEN), new Integer(keyLength));
      // Config attributes go in after the defaults, so they replace any default entry with the
      // same type.
      if (config != null) {          //override default param with the config setting value
        attrmap.putAll(config.getAttributes("GENERATE", PKCS11Object.SECRET_KEY, p11alg));
      }

      int attrlen = attrmap.size();

      int[] type = new int[attrlen];
      Object[] value = new Object[attrlen];

      attrlen = 0;
      for(Iterator it = attrmap.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
	if (debug != null) {
	    debug.text(16384L, "ECDHPKCS11KeyAgreement", "generateSecret", "secret key type = "+((Integer)entry.getKey()).intValue()+", value = "+entry.getValue());
	}
        // check for Generic and RC4 supported key length
	if (((Integer)entry.getKey()).intValue() == com.ibm.pkcs11.PKCS11Constants.CKA_VALUE_LEN) {
	    if (algorithm.equalsIgnoreCase("Generic") || algorithm.equalsIgnoreCase("RC4")) {
		if (((Integer)entry.getValue()).intValue() <= secretLen) {
		    type[attrlen] = ((Integer)entry.getKey()).intValue();
		    value[attrlen] = entry.getValue();
		} else {
		     throw new java.lang.IllegalStateException("Key size is out of range.");
		}
	    } else {
	        type[attrlen] = com.ibm.pkcs11.PKCS11Constants.CKA_VALUE_LEN;
		value[attrlen] = Integer.valueOf(keyLength);
	    }
	    attrlen++;
        } else {
            type[attrlen] = ((Integer)entry.getKey()).intValue();
            value[attrlen++] = entry.getValue();
        }

      }


            // With CKD_NULL and no shared data, the raw ECDH value against the peer's encoded
            // point becomes the secret key's value.
            PKCS11Object sksecret = sess.deriveKey(com.ibm.pkcs11.PKCS11Constants.CKM_ECDH1_DERIVE,  
				new com.ibm.pkcs11.CK_ECDH1_DERIVE_PARAMS(CKD_NULL, null, publicValue), privateKey.getObject(), type, value);

             sk = new GeneralKey(sess, sksecret, algorithm);
        } else {
            throw new java.lang.IllegalStateException("Not initialized correctly");
	}

        return sk;
    }
}
