package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Constants;
import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Generates EC key pairs on the token with CKM_EC_KEY_PAIR_GEN. The curve comes from initialize
 * and the other template attributes from the provider Config.
 */
public final class ECPKCS11KeyPairGenerator extends java.security.KeyPairGeneratorSpi {
    private int modlen = 256;
    private SessionManager sessionManager = null;
    private Config config = null;
    private java.security.spec.AlgorithmParameterSpec params;
    private Boolean isToken = new Boolean(false);
    private Boolean isSensitive = new Boolean(false);
    private Boolean sign = new Boolean(true);
    private Boolean encrypt = new Boolean(true);
    private Boolean wrapping = new Boolean(true);
    private Boolean extractable = null;
    private boolean paramsUsed = false;
    private java.security.SecureRandom random;

    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static java.lang.String className = "com.ibm.crypto.pkcs11impl.provider.ECPKCS11KeyPairGenerator";

    public ECPKCS11KeyPairGenerator(java.security.Provider p) {
	if (debug != null) {
	    debug.entry(16384L, className, "ECPKCS11KeyPairGenerator");
	}

        sessionManager = (((IBMPKCS11Impl)p).getSessionManager());
	config = (((IBMPKCS11Impl)p).getConfig());

	if (debug != null) {
	    debug.exit(16384L, className, "ECPKCS11KeyPairGenerator");
	}
    }

    public ECPKCS11KeyPairGenerator() {
        this(java.security.Security.getProvider("IBMPKCS11Impl"));
    }

    /**
     * Accepts an ECParameterSpec for a curve the key factory knows, or an ECGenParameterSpec
     * naming one. A null or other spec is rejected.
     */
    public void initialize(java.security.spec.AlgorithmParameterSpec params, java.security.SecureRandom random)
	throws java.security.InvalidAlgorithmParameterException {

	if (debug != null) {
	    debug.entry(16384L, className, "initialize", (Object)params, (Object)random);
	}
        if (params == null) {
            throw new java.security.InvalidAlgorithmParameterException(
		"ECParameterSpec must be specified"
	    );
	}

        java.security.spec.ECParameterSpec ecparms;
	if (params instanceof java.security.spec.ECParameterSpec) {
	    ecparms = PKCS11ECKeyFactory.getECParameterSpec(
			(java.security.spec.ECParameterSpec)params
	    );
	    if (ecparms == null) {
		throw new java.security.InvalidAlgorithmParameterException(
		    "Unsupported curve: "+params
		);
	    }
	} else {
	    if (!(params instanceof java.security.spec.ECGenParameterSpec)) {
	        throw new java.security.InvalidAlgorithmParameterException(
		    "ECParameterSpec or ECGenParameterSpec required for EC"
		);
	    }
	    String name = ((java.security.spec.ECGenParameterSpec)params).getName();
	    ecparms = PKCS11ECKeyFactory.getECParameterSpec(name);
	    if (ecparms == null) {
		throw new java.security.InvalidAlgorithmParameterException(
		    "Unknown curve name: "+name
		);
	    }
	}

        this.params = ecparms;
        this.random = random;
	// The field-size bounds of 112 to 2048 bits are checked only after params and random are
	// stored, so a rejected spec still replaces them.
        modlen = ecparms.getCurve().getField().getFieldSize();

        if (modlen < 112) {
            throw new java.security.InvalidAlgorithmParameterException(
		"Key size must be at least 112 bit"
	    );
	}

        if (modlen > 2048) {
            throw new java.security.InvalidAlgorithmParameterException(
		"Key size must be at most 2048 bit"
	    );
	}

	if (debug != null) {
	    debug.exit(16384L, className, "initialize");
	}
    }

    /**
     * Range check first, then a curve is looked up by size. If no curve exists,
     * InvalidParameterException is thrown after modlen and random have already been replaced.
     */
    public void initialize(int modlen, java.security.SecureRandom random) {
	if (debug != null) {
	    debug.entry(16384L, className, "initialize", " "+modlen, (Object)random);
	}

        if (modlen < 112) {
            throw new java.security.InvalidParameterException("Key size must be at least 112 bit");
	}

        if (modlen > 2048) {
            throw new java.security.InvalidParameterException("Key size must be at most 2048 bit");
	}

        this.modlen = modlen;
        this.random = random;
	params = PKCS11ECKeyFactory.getECParameterSpec(modlen);

	if (params == null) {
	    throw new java.security.InvalidParameterException(
		"No EC parameters available for key size "+modlen+" bits");
	}

	if (debug != null) {
	    debug.exit(16384L, className, "initialize");
	}
    }

    public  void initialize(int keysize) {
        initialize(keysize, null);
    }

    /**
     * Builds the public template from the Config attributes plus CKA_EC_PARAMS and the private
     * template from the Config attributes alone. Throws ProviderException if building the key
     * objects fails.
     */
    public java.security.KeyPair generateKeyPair() {

	if (debug != null) {
	    debug.entry(16384L, className, "generateKeyPair");
	}

        HashMap keyattrmap = null;
      if (config != null) {
        keyattrmap = config.getAttributes("GENERATE", PKCS11Object.PUBLIC_KEY, PKCS11Object.ECDSA);
      }
      else {
        keyattrmap = new HashMap();
      }
        byte[] paramsEnc = PKCS11ECKeyFactory.encodeParameters((java.security.spec.ECParameterSpec)params);

      // One extra slot holds CKA_EC_PARAMS, written after all Config entries.
      int attrlen = keyattrmap.size() + 1;

      int[] pubtype = new int[attrlen];
      Object[] pubvalue = new Object[attrlen];

      attrlen = 0;
      Set pubSet = keyattrmap.keySet();
      for(Iterator it = pubSet.iterator(); it.hasNext(); ) {
        Integer pub_type = (Integer)(it.next());
        pubtype[attrlen] = pub_type.intValue();
        pubvalue[attrlen++] = keyattrmap.get(pub_type);
	if (debug != null) {
	    debug.text(16384L, "ECPKCS11KeyPairGenerator", "generateKeyPair", "pub attribute type = "+pubtype[attrlen-1]+" pub attribute value = "+pubvalue[attrlen-1]);
	}
      }

      pubtype[attrlen] = PKCS11Constants.CKA_EC_PARAMS;
      pubvalue[attrlen] = paramsEnc;

      HashMap attrmap = null;
      if (config != null) {
        attrmap = config.getAttributes("GENERATE", PKCS11Object.PRIVATE_KEY, PKCS11Object.ECDSA);
      }
      else {
        attrmap = new HashMap();
      }

      attrlen = attrmap.size();

      int[] type = new int[attrlen];
      Object[] value = new Object[attrlen];

      attrlen = 0;
      for(Iterator it = attrmap.keySet().iterator(); it.hasNext(); ) {
        Integer prv_type = (Integer)(it.next());
        type[attrlen] = prv_type.intValue();
        value[attrlen++] = attrmap.get(prv_type);
	if (debug != null) {
	    debug.text(16384L, "ECPKCS11KeyPairGenerator", "generateKeyPair", "priv attribute type = "+type[attrlen-1]+" priv attribute value = "+value[attrlen-1]);
	}
      }

      String serverprivobj = "";
      PKCS11ECPublicKey outPub = null;
      PKCS11ECPrivateKey outPriv = null;
      com.ibm.pkcs11.PKCS11Object pub;
      com.ibm.pkcs11.PKCS11Object priv;
      Object keyBytes = null;

	Session sess = null;
	KeyPair pair = null;
        int addedObjects = 0;
        com.ibm.pkcs11.PKCS11Object[] keyobjs;


	try {
         sess = sessionManager.getObjSession();
         keyobjs = sess.generateKeyPair(com.ibm.pkcs11.PKCS11Constants.CKM_EC_KEY_PAIR_GEN, null, pubtype, pubvalue, type, value);
         // Each token object is registered with the session, and addedObjects records how many
         // (and the session objects registered below) so the failure path below can undo exactly
         // those registrations.
         for (int i = 0; i < keyobjs.length; i++) {
           if (sess.getBoolAttributeValue(keyobjs[i], PKCS11Constants.CKA_TOKEN)) {
	      sess.addObject();
              addedObjects++;
	   }
      	 }
	} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384L, className, "generateKeyPair_1", e);
			}
		sessionManager.releaseSession(sess);
		throw new RuntimeException(e.getMessage());
	}

	try {
	// The token may return the two objects in either order; after this call, index 0 is public and
	// index 1 is private.
	keyobjs = orderObjects(sess, keyobjs);
         pub  = keyobjs[0];
         priv = keyobjs[1];

         outPub = new PKCS11ECPublicKey(sess, pub, null,
				null, null);

         // A non-token object lives only as long as its session, so the key holds the session and
         // the object is counted on it.
         if (!(sess.getBoolAttributeValue(pub, PKCS11Constants.CKA_TOKEN)))
           {
              outPub.setSession(sess);
              sess.addObject();
              addedObjects++;
           }

  	 if (isSensitive.booleanValue()) {
         outPriv = new PKCS11ECPrivateKey(sess, priv, null,
				null, null,
                               (byte[])getValue(sess, priv, PKCS11Constants.CKA_EC_PARAMS)
         );
  	 } else {
           // Reading CKA_VALUE can be refused by the token; the fallback builds the private key
           // from its parameters alone.
           try {

            outPriv = new PKCS11ECPrivateKey(sess, priv, null,
				null, null,
                               (byte[])getValue(sess, priv, PKCS11Constants.CKA_EC_PARAMS),
                               new BigInteger(1, (byte[])getValue(sess, priv, PKCS11Constants.CKA_VALUE))
            );
            
           }
           catch (Exception e) {
 		   if (debug != null) {
			debug.exception(16384L, className, "generateKeyPair_2", e);
		   }
            outPriv = new PKCS11ECPrivateKey(sess, priv, null,
				null, null,
                               (byte[])getValue(sess, priv, PKCS11Constants.CKA_EC_PARAMS)
            );
           }
  	 }

	if (!(sess.getBoolAttributeValue(priv, PKCS11Constants.CKA_TOKEN)))
           {
              outPriv.setSession(sess);
              sess.addObject();
           }
            
	pair = new KeyPair(outPub, outPriv);

	} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384L, className, "generateKeyPair_3", e);
			}

	// Undoes the registrations counted above before throwing.
	for (int i = 0; i < addedObjects; i++) {
	    sess.removeObject();
	}

		sessionManager.releaseSession(sess);
		throw new java.security.ProviderException(e);
	}

	sessionManager.releaseSession(sess);

	if (debug != null) {
	    debug.exit(16384L, className, "generateKeyPair");
	}

	return pair;
    }

    /**
     * orderObjects returns an array of size 2 with the first position
     * containing the public key object of the key pair and the second
     * position the private key object.  This method is required because
     * the order of the objects returned from the call
     * Session.generateKeyPair is not known to be first the public half
     * followed by the private.
     */
    private com.ibm.pkcs11.PKCS11Object[] orderObjects(Session sess, com.ibm.pkcs11.PKCS11Object[] keyobjs) {
	if (debug != null) {
	    debug.entry(16384L, className, "orderObjects", keyobjs.toString());
	}

	com.ibm.pkcs11.PKCS11Object pub = null;
	com.ibm.pkcs11.PKCS11Object priv = null;
	// Exactly one PUBLIC_KEY and one PRIVATE_KEY object are required; any other pair of classes
	// throws RuntimeException.
	Integer firstClass = (Integer)getValue(sess, keyobjs[0], PKCS11Constants.CKA_CLASS);
	Integer secondClass = (Integer)getValue(sess, keyobjs[1], PKCS11Constants.CKA_CLASS);
	boolean ok = false;

	if (firstClass.equals(com.ibm.pkcs11.PKCS11Object.PUBLIC_KEY) && secondClass.equals(com.ibm.pkcs11.PKCS11Object.PRIVATE_KEY)) {
	    pub  = keyobjs[0];
	    priv = keyobjs[1];
	    ok = true;
	} else if (firstClass.equals(com.ibm.pkcs11.PKCS11Object.PRIVATE_KEY) && secondClass.equals(com.ibm.pkcs11.PKCS11Object.PUBLIC_KEY)) {
	    pub  = keyobjs[1];
	    priv = keyobjs[0];
	    ok = true;
	}

	if (!ok) {
	    if (debug != null) {
		debug.text(16384L, className, "orderObjects", "Token returns invalid objects");
	    }
	    throw new RuntimeException("Token returns invalid objects");
	}

	// Reorders the caller's array in place and returns that same array.
	keyobjs[0] = pub;
	keyobjs[1] = priv;

	if (debug != null) {
	    debug.exit(16384L, className, "orderObjects", keyobjs);
	}

	return keyobjs;
    }

    /**
     * Wrapper method for Session.getAttrValue()
     */
    private Object getValue(final Session sess, final PKCS11Object obj, final int type) {
	return sess.getAttrValue(obj, type);
    }

}
