/*
 * Imports DSA key material into a PKCS#11 token and wraps token objects as the provider's DSA key
 * classes. To import, the code builds parallel arrays of attribute types and values. It uses the
 * config's IMPORT template when a config exists and a fixed default otherwise. It then creates the
 * object through a session borrowed from the session manager and hands that session back in a
 * finally block. Specs that already name a token object are read back attribute by attribute, and
 * nothing is created. Export turns key objects into DSA or X.509 specs, and translation chains
 * export then import, with each imported object getting a random ID from genID.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
   The key factory that stores the DSA private and public keys
   internally.
   */

public class DSAPKCS11KeyFactory extends java.security.KeyFactorySpi {

    /**
     * Session manager 
     */
    private SessionManager sessionManager = null;

    /**
     * PKCS#11Impl configuration information
     */
    private Config config = null;

    /**
     * Tracing under the provider-wide category; when it is enabled it wins over the class-specific
     * channel below.
     */
    private static final Debug debugImpl =
        Debug.getInstance("pkcs11impl");
    private static final Debug debugKeyFactory =
        Debug.getInstance("dsapkcs11keyfactory");
    /**
     * Resolved once: the provider-wide channel if enabled, otherwise the class channel. Each trace
     * call in this class is guarded by a null check, so null here means tracing is off.
     */
    private static final Debug debug =
        (debugImpl == null ? debugKeyFactory : debugImpl);
    /**
     * Passed as the class argument to each trace entry, exit, text and exception call.
     */
    private static String className =
        "com.ibm.crypto.pkcs11impl.provider.DSAPKCS11KeyFactory";

    /**
       Creates an instance of the class.
       */

    public DSAPKCS11KeyFactory(Provider provider) {

	if (debug != null)
	    debug.entry(16384L, className, "DSAPKCS11KeyFactory");

	// The provider must be the PKCS#11 provider class, and any other Provider type fails this cast
	// with ClassCastException. The session manager and config taken from it are shared by every
	// key this factory creates.
	sessionManager = ((IBMPKCS11Impl)provider).getSessionManager();
	// config may be null; both generate methods then fall back to their fixed attribute templates
	// instead of the IMPORT template.
	config = ((IBMPKCS11Impl)provider).getConfig();

	if (debug != null)
	    debug.exit(16384L, className, "DSAPKCS11KeyFactory");
    }

    public DSAPKCS11KeyFactory() {

	// Looks the provider up by its registered name; if it is not installed getProvider returns
	// null, and the method call on it in the other constructor throws NullPointerException.
	this(Security.getProvider("IBMPKCS11Impl"));
    }


    /**
       This method generates a private key object from the provided key specification.
       @param keySpec the specification of the private key.
       @return the generated key.
       @exception java.security.spec.InvalidKeySpecException Invalid key spec.
       */

    protected PrivateKey engineGeneratePrivate(
        KeySpec keySpec)
        throws
	java.security.spec.InvalidKeySpecException {

	// Declared here so the finally blocks in each branch can hand it back to the session manager.
	Session opSession = null;
    
	if (debug != null) {
	    debug.entry(16384L, className,
	                "engineGeneratePrivate", keySpec);
	}

	// A DSAPrivateKeySpec is imported by creating a new private key object on the token. Any
	// exception along the way, from the config lookup to object creation, is rewrapped as
	// InvalidKeySpecException by the catch below.
	if (keySpec instanceof DSAPrivateKeySpec) {
	    DSAPrivateKeySpec keySp = (DSAPrivateKeySpec)keySpec;
	    BigInteger p = keySp.getP();
	    BigInteger q = keySp.getQ();
	    BigInteger g = keySp.getG();
	    BigInteger x = keySp.getX();

	    opSession = null;
	    try {
		Session objSession = null;
		int[] types = null;
		Object[] values = null;
		boolean isSessionObject = false;
    
		// A fresh random ID per import; it is stored both as the token object's ID attribute and
		// in the returned key.
		byte[] id = genID();
		DSAPrivateKey privateKey = null;
		int attrCnt = 0;

		// numeric attribute types of the object created on the token
		if (config != null) {
		    // TOKEN, PRIVATE, SENSITIVE and SIGN are not among the seven fixed pairs, so in this
		    // branch they are set only if the IMPORT template contains them.
		    HashMap attributes = config.getAttributes("IMPORT",
		                                              PKCS11Object.PRIVATE_KEY,
		                                              PKCS11Object.DSA);
		    Set attrTypes = attributes.keySet();
		    int attrNo = attrTypes.size();

		    // Sized exactly: seven fixed pairs plus one slot per template entry. With a
		    // three-entry template both arrays hold ten elements and attrCnt ends at 10.
		    types = new int[7 + attrNo];
		    values = new Object[7 + attrNo];
		    types[attrCnt] = PKCS11Object.CLASS;
		    values[attrCnt++] = PKCS11Object.PRIVATE_KEY;
		    types[attrCnt] = PKCS11Object.KEY_TYPE;
		    values[attrCnt++] = PKCS11Object.DSA;
		    types[attrCnt] = PKCS11Object.ID;
		    values[attrCnt++] = id;
		    types[attrCnt] = PKCS11Object.PRIME;
		    values[attrCnt++] = p;
		    types[attrCnt] = PKCS11Object.SUBPRIME;
		    values[attrCnt++] = q;
		    types[attrCnt] = PKCS11Object.BASE;
		    values[attrCnt++] = g;
		    types[attrCnt] = PKCS11Object.VALUE;
		    // toByteArray gives two's complement bytes, so a value whose top bit is set gains a
		    // leading zero byte. For example, x with bitLength 160 yields 21 bytes. The byte[]
		    // branches decode VALUE with new BigInteger(byte[]), which reads these bytes
		    // back to the same value.
		    values[attrCnt++] = x.toByteArray();
		    // Template entries are appended after the fixed pairs in the map's iteration order;
		    // the cast requires every key to be an Integer attribute type.
		    Iterator attrKeys = attrTypes.iterator();

		    while(attrKeys.hasNext()) {
			Integer attrType = (Integer)attrKeys.next();
			types[attrCnt] = attrType.intValue();
			values[attrCnt++] = attributes.get(attrType);
		    }
		}
		else {
		    // Without a config the key is imported as a private, non-token session object that is
		    // not sensitive and may sign. types and values must stay index-aligned.
		    types = new int[] {
			PKCS11Object.CLASS,
			PKCS11Object.KEY_TYPE,
			PKCS11Object.ID,
			PKCS11Object.PRIVATE,
			PKCS11Object.TOKEN,
			PKCS11Object.SENSITIVE,
			PKCS11Object.SIGN,
			PKCS11Object.PRIME,
			PKCS11Object.SUBPRIME,
			PKCS11Object.BASE,
			PKCS11Object.VALUE
		    };

		    values = new Object[] {
			PKCS11Object.PRIVATE_KEY,
			PKCS11Object.DSA,
			id,
			Boolean.TRUE,
			Boolean.FALSE,
			Boolean.FALSE,
			Boolean.TRUE,
			p,
			q,
			g,
			x.toByteArray()
		    };
		}

		// p, q and g are printed in full, but only the bit length of x is traced.
		if (debug != null) {
		    debug.text(16384L, className,
		               "engineGeneratePrivate", "P: " + p
			       + "\n bit len: " + p.bitLength());
		    debug.text(16384L, className,
			       "engineGeneratePrivate", "Q: " + q
			       + "\n bit len: " + q.bitLength());
		    debug.text(16384L, className,
			       "engineGeneratePrivate", "G: " + g
			       + "\n bit len: " + g.bitLength());
		    debug.text(16384L, className,
			       "engineGeneratePrivate", "X bit len: "
			       + x.bitLength());
		}
    
		try {
		    // The object session both creates the object and, for a session object, stays bound to
		    // the key. opSession holds the same reference so the finally block can release it.
		    opSession = sessionManager.getObjSession();
		    objSession = opSession;
		    PKCS11Object pkey = objSession.createObject(types, values);

		    // When TOKEN of the created object is false, the object is registered with
		    // addObject and flagged so the key is bound to objSession after the release below.
		    if (!objSession.getBoolAttributeValue(pkey, PKCS11Object.TOKEN)) {
			objSession.addObject();
			isSessionObject = true;
		    }
		    // The key carries the spec's p, q, g and x directly, with no label or subject, TOKEN
		    // and SENSITIVE false and EXTRACTABLE true. These are the same argument positions the
		    // PKCS11KeySpec branch fills from the token.
		    privateKey = new DSAPrivateKey(objSession, pkey, null,
			                           id, null,
			                           Boolean.FALSE,
			                           Boolean.FALSE,
			                           Boolean.TRUE,
			                           p, q, g, x);
		} finally {
		    // Runs whether creation succeeds or throws, so the borrowed session is returned before
		    // any exception reaches the catch below.
		    sessionManager.releaseSession(opSession);
		}
            
		if (isSessionObject)
		    privateKey.setSession(objSession);

		if (debug != null)
		    debug.exit(16384L, className,
		               "engineGeneratePrivate");

		return privateKey;
	    }
	    catch (java.lang.Exception e) {
		if (debug != null) {
		    debug.exception(16384L, className,
		                    "engineGeneratePrivate_1", e);
		    debug.exit(16384L, className,
		               "engineGeneratePrivate");
		}

		// Only the message of the underlying exception is kept; the exception itself is not
		// attached as a cause.
		throw new InvalidKeySpecException("Invalid key spec: "
		                                  + e.getMessage());
	    }
	}
	else if (keySpec instanceof PKCS11KeySpec) {
	    if (debug != null)
		debug.exit(16384L, className,
		           "engineGeneratePrivate_3");

	    // A PKCS11KeySpec already refers to a token object, so nothing is created; each attribute
	    // is read back through an operation session.
	    PKCS11Object pkcs11Obj = ((PKCS11KeySpec)keySpec).getObject();

	    try {
		// The casts below expect PRIME, SUBPRIME and BASE to come back as BigInteger and VALUE as
		// bytes, which new BigInteger reads as two's complement.
		opSession = sessionManager.getOpSession();	    
		// DSAPrivateKey takes LABEL before ID and SUBJECT. DSAPublicKey, further down, takes
		// ID, SUBJECT, then LABEL. Keep each call in step with its own constructor's order.
		return
		    new DSAPrivateKey(opSession, pkcs11Obj,
		                      (String)opSession.getAttrValue(pkcs11Obj, PKCS11Object.LABEL),
		                      (byte[])opSession.getAttrValue(pkcs11Obj, PKCS11Object.ID),
		                      (byte[])opSession.getAttrValue(pkcs11Obj, PKCS11Object.SUBJECT),
		                      (Boolean)opSession.getAttrValue(pkcs11Obj, PKCS11Object.TOKEN),
		                      (Boolean)opSession.getAttrValue(pkcs11Obj, PKCS11Object.SENSITIVE),
		                      (Boolean)opSession.getAttrValue(pkcs11Obj, PKCS11Object.EXTRACTABLE),
		                      (BigInteger)opSession.getAttrValue(pkcs11Obj, PKCS11Object.PRIME),
		                      (BigInteger)opSession.getAttrValue(pkcs11Obj, PKCS11Object.SUBPRIME),
		                      (BigInteger)opSession.getAttrValue(pkcs11Obj, PKCS11Object.BASE),
		                      new BigInteger((byte[])
		                                     opSession.getAttrValue(pkcs11Obj, PKCS11Object.VALUE)));
                    }
		catch (java.lang.Exception e) {
		    // Any failure reading attributes, including a ClassCastException from an attribute of
		    // an unexpected type, becomes InvalidKeySpecException.
		    if (debug != null) {
			debug.exception(16384L, className,
			                "engineGeneratePrivate_4", e);
			debug.exit(16384L, className,
			           "engineGeneratePrivate");
		    }

		    throw new InvalidKeySpecException("Invalid key spec: "
		                                      + e.getMessage());
		}
		finally {
		    sessionManager.releaseSession(opSession);
		}
	    }
	    else {
		if (debug != null) {
		    debug.text(16384L, className,
		               "engineGeneratePrivate_5", 
		               "Invalid key spec");
		    debug.exit(16384L, className,
		               "engineGeneratePrivate");
		}

		// Any other spec type is rejected, including X509EncodedKeySpec, which only the public
		// path accepts.
		throw new InvalidKeySpecException("Invalid key spec");
	    }
	}

    /**
       This method generates a public key object from the provided key specification.
       @param keySpec the specification of the public key.
       @return the generated key.
       @exception java.security.spec.InvalidKeySpecException Invalid key spec.
       */

    protected PublicKey engineGeneratePublic(
        KeySpec keySpec)
        throws
	java.security.spec.InvalidKeySpecException {

	Session opSession = null;
    
	if (debug != null)
	    debug.entry(16384L, className, "engineGeneratePublic",
	                keySpec);

	// Unlike engineGeneratePrivate, this try catches only InvalidKeyException and rewraps it as
	// InvalidKeySpecException; other exceptions are not caught here.
	try {
	    if (keySpec instanceof DSAPublicKeySpec) {
		DSAPublicKeySpec keySp = (DSAPublicKeySpec)keySpec;
		BigInteger p = keySp.getP();
		BigInteger q = keySp.getQ();
		BigInteger g = keySp.getG();
		BigInteger y = keySp.getY();
		opSession = null;

		Session objSession = null;
		int[] types = null;
		Object[] values = null;
		boolean isSessionObject = false;
    
		// Generated before any session is taken, as on the private path.
		byte[] id = genID();
		DSAPublicKey publicKey = null;
		int attrCnt = 0;
    
		// numeric attribute types of the object created on the token
		if (config != null) {
		    HashMap attributes =
			config.getAttributes("IMPORT",
			                     PKCS11Object.PUBLIC_KEY,
			                     PKCS11Object.DSA);
		    // The layout is the same as in engineGeneratePrivate: seven fixed pairs followed by
		    // the config entries, with VALUE carrying y instead of x.
		    Set attrTypes = attributes.keySet();
		    int attrNo = attrTypes.size();

		    // With an empty template the arrays hold just the seven fixed pairs.
		    types = new int[7 + attrNo];
		    values = new Object[7 + attrNo];
		    types[attrCnt] = PKCS11Object.CLASS;
		    values[attrCnt++] = PKCS11Object.PUBLIC_KEY;
		    types[attrCnt] = PKCS11Object.KEY_TYPE;
		    values[attrCnt++] = PKCS11Object.DSA;
		    types[attrCnt] = PKCS11Object.ID;
		    values[attrCnt++] = id;
		    types[attrCnt] = PKCS11Object.PRIME;
		    values[attrCnt++] = p;
		    types[attrCnt] = PKCS11Object.SUBPRIME;
		    values[attrCnt++] = q;
		    types[attrCnt] = PKCS11Object.BASE;
		    values[attrCnt++] = g;
		    types[attrCnt] = PKCS11Object.VALUE;
		    // y gets the same two's complement encoding as x on the private path, so a y whose top
		    // bit is set gains a leading zero byte.
		    values[attrCnt++] = y.toByteArray();
		    Iterator attrKeys = attrTypes.iterator();

		    while(attrKeys.hasNext()) {
			Integer attrType = (Integer)attrKeys.next();
			types[attrCnt] = attrType.intValue();
			values[attrCnt++] = attributes.get(attrType);
		    }
		}
		else {
		    // Default public template: a non-token session object with VERIFY set. Unlike the
		    // private default it sets no PRIVATE or SENSITIVE flag.
		    types = new int[] {
			PKCS11Object.CLASS,
			PKCS11Object.KEY_TYPE,
			PKCS11Object.ID,
			PKCS11Object.TOKEN,
			PKCS11Object.VERIFY,
			PKCS11Object.PRIME,
			PKCS11Object.SUBPRIME,
			PKCS11Object.BASE,
			PKCS11Object.VALUE
		    };
		    values = new Object[] {
			PKCS11Object.PUBLIC_KEY,
			PKCS11Object.DSA,
			id,
			Boolean.FALSE,
			Boolean.TRUE,
			p,
			q,
			g,
			y.toByteArray()
		    };

		}

		// Unlike the private path, the full public value y is traced along with its bit length.
		if (debug != null) {
		    debug.text(16384L, className,
		               "engineGeneratePublic", "P: " + p
			       + "\n bit len: " + p.bitLength());
		    debug.text(16384L, className,
			       "engineGeneratePublic", "Q: " + q
			       + "\n bit len: " + q.bitLength());
		    debug.text(16384L, className,
			       "engineGeneratePublic", "G: " + g
			       + "\n bit len: " + g.bitLength());
		    debug.text(16384L, className,
			       "engineGeneratePublic", "Y: " + y
			       + "\n bit len: " + y.bitLength());
		}

		try {
		    // Borrowed as on the private path; the finally below releases it before setSession
		    // rebinds a session object to the key.
		    opSession = sessionManager.getObjSession();
		    objSession = opSession;
		    PKCS11Object pkey =
			objSession.createObject(types, values);
  
                    if (!objSession.getBoolAttributeValue(pkey, PKCS11Object.TOKEN)) {
                        objSession.addObject();
                        isSessionObject = true;
                    }
		    // Built with the generated ID, no subject or label, TOKEN false and the spec's p, q, g
		    // and y. The PKCS11KeySpec branch below passes the same positions read from the token.
		    publicKey = new DSAPublicKey(objSession, pkey, id,
			                         null, null,
			                         Boolean.FALSE,
			                         p, q, g, y);
		} finally {
		    sessionManager.releaseSession(opSession);
		}
            
		if (isSessionObject)
		    publicKey.setSession(objSession);
    
		if (debug != null)
		    debug.exit(16384L, className,
		               "engineGeneratePublic");

		return publicKey;
	    }
	    else if (keySpec instanceof X509EncodedKeySpec) {
		// The encoded bytes are handed, together with an object session and the config, to a
		// DSAPublicKey constructor. The session is released by the finally once that constructor
		// returns or throws.
		if (debug != null)
		    debug.exit(16384L, className,
		               "engineGeneratePublic");
    
		Session session = null;

		try {
		    session = sessionManager.getObjSession();
		    return new
			DSAPublicKey((((X509EncodedKeySpec)keySpec).getEncoded()),
			             session, config);
		} finally {
		    sessionManager.releaseSession(session);
		}
	    }
	    else if (keySpec instanceof PKCS11KeySpec) {

		if (debug != null)
		    debug.exit(16384L, className,
		               "engineGeneratePublic_3");

		// Reads an existing token object as engineGeneratePrivate does, but TOKEN is the only
		// boolean flag read. A failed cast here is not rewrapped, since only InvalidKeyException
		// is caught below.
		PKCS11Object pkcs11Obj = ((PKCS11KeySpec)keySpec).getObject();
		Session session = null;

		try {
		    session = sessionManager.getOpSession();
		    return
			new DSAPublicKey(session, pkcs11Obj,
			                 (byte[])
			                 session.getAttrValue(pkcs11Obj, PKCS11Object.ID),
			                 (byte[])
			                 session.getAttrValue(pkcs11Obj, PKCS11Object.SUBJECT),
			                 (String)
			                 session.getAttrValue(pkcs11Obj, PKCS11Object.LABEL),
			                 (Boolean)
			                 session.getAttrValue(pkcs11Obj, PKCS11Object.TOKEN),
			                 (BigInteger)
			                 session.getAttrValue(pkcs11Obj, PKCS11Object.PRIME),
			                 (BigInteger)
			                 session.getAttrValue(pkcs11Obj, PKCS11Object.SUBPRIME),
			                 (BigInteger)
			                 session.getAttrValue(pkcs11Obj, PKCS11Object.BASE),
			                 new BigInteger((byte[])
			                                session.getAttrValue(pkcs11Obj, PKCS11Object.VALUE)));
                    }
		finally {
		    sessionManager.releaseSession(session);
		}
	    }
	    else {

		if (debug != null) {
		    debug.text(16384L, className,
		               "engineGeneratePublic_1", "Invalid Key spec");
		    debug.exit(16384L, className,
		               "engineGeneratePublic");
		}

		// Private spec types and any other unknown spec fail here.
		throw new InvalidKeySpecException("Invalid key spec");
	    }

	}
	catch (InvalidKeyException e) {

	    if (debug != null) {
		debug.exception(16384L, className,
		                "engineGeneratePublic_2", e);
		debug.exit(16384L, className,
		           "engineGeneratePublic");
	    }

	    throw new InvalidKeySpecException("Invalid key spec: "
	                                      + e.getMessage());
	}
    }


    /**
       This method returns a key specification for a DSA key.
       @param key                        the key.
       @param keySpec                    the information about the key.
       @return the key specification.
       @exception InvalidKeySpecException Invalid private/public key spec
       */

    protected <T extends KeySpec> T engineGetKeySpec(Key key,
	Class<T> keySpec) throws InvalidKeySpecException {

	// Tracing calls key.toString. With tracing off, a null key matches no branch and ends in the
	// final "Inappropriate key type" exception.
	if (debug != null) {
	    String keyId = key.toString();
	    debug.entry(16384L, className, "engineGetKeySpec",
	                keyId, keySpec);
	}

	try {

	    // Provider public keys are checked before the standard interface, so a key matching both
	    // is exported from its own stored fields. isAssignableFrom matches when the requested
	    // class is DSAPublicKeySpec or a subclass of it.
	    if (key instanceof PKCS11DSAPublicKey) {
		Class dsaPublicKeySpecCls =
		    Class.forName("java.security.spec.DSAPublicKeySpec");
		Class x509EncodedKeySpecCls =
		    Class.forName("java.security.spec.X509EncodedKeySpec");

		if (dsaPublicKeySpecCls.isAssignableFrom(keySpec)) {
                    DSAPublicKey pKey = (DSAPublicKey)key;

		    if (debug != null)
			debug.exit(16384L, className,
			           "engineGetKeySpec", 
			           "DSAPublicKeySpec");

		    // DSAPublicKeySpec takes y first, then p, q and g, which is the order of getValue,
		    // getPrime, getSubprime and getBase here.
		    return (T) new DSAPublicKeySpec(pKey.getValue(),
			                            pKey.getPrime(),
			                            pKey.getSubprime(),
			                            pKey.getBase());
                } else if (x509EncodedKeySpecCls.isAssignableFrom(keySpec)) {

		    if (debug != null) {
			debug.exit(16384L, className,
			           "engineGetKeySpec", 
			           "X509EncodedKeySpec");
		    }

		    // The encoding comes from the key's own getEncoded.
		    return (T) new X509EncodedKeySpec(key.getEncoded());
		} else {

		    if (debug != null) {
			debug.text(16384L, className,
			           "engineGetKeySpec", 
			           "Inappropriate key specification");
			debug.exit(16384L, className,
			           "engineGetKeySpec");
		    }

		    throw new
			InvalidKeySpecException("Inappropriate key specification");
		}
	    }

	    // Keys from other providers are exported through the standard interface, reading p, q and
	    // g from getParams.
	    if (key instanceof java.security.interfaces.DSAPublicKey) {
		Class dsaPublicKeySpecCls =
		    Class.forName("java.security.spec.DSAPublicKeySpec");
		Class x509EncodedKeySpecCls =
		    Class.forName("java.security.spec.X509EncodedKeySpec");

		if (dsaPublicKeySpecCls.isAssignableFrom(keySpec)) {
                    java.security.interfaces.DSAPublicKey pKey =
		        (java.security.interfaces.DSAPublicKey)key;
			DSAParams params = pKey.getParams();

		    if (debug != null) {
			debug.exit(16384L, className,
			           "engineGetKeySpec",
			           "DSAPublicKeySpec_1");
		    }

		    return (T) new DSAPublicKeySpec(pKey.getY(), 
			                            params.getP(),
			                            params.getQ(), 
			                            params.getG());
                } else if (x509EncodedKeySpecCls.isAssignableFrom(keySpec)) {

		    if (debug != null) {
			debug.exit(16384L, className,
			           "engineGetKeySpec",
			           "X509EncodedKeySpec_1");
		    }

		    return (T) new X509EncodedKeySpec(key.getEncoded());
		} else {

		    if (debug != null) {
			debug.text(16384L, className,
			           "engineGetKeySpec", 
			           "Inappropriate key specification");
			debug.exit(16384L, className,
			           "engineGetKeySpec");
		    }

		    throw new
			InvalidKeySpecException("Inappropriate key specification");
		}
	    }

	    // Provider private keys can only be exported as DSAPrivateKeySpec, and only when the key
	    // is not marked sensitive.
	    if (key instanceof PKCS11DSAPrivateKey) {
		Class dsaPrivateKeySpecCls =
		    Class.forName("java.security.spec.DSAPrivateKeySpec");

		if (dsaPrivateKeySpecCls.isAssignableFrom(keySpec)) {
                    DSAPrivateKey pKey = (DSAPrivateKey)key;

		    if (pKey.getSensitive()) {

			if (debug != null) {
			    debug.text(16384L, className,
			               "engineGetKeySpec",
			               "Private key value is not exportable");
			    debug.exit(16384L, className, "engineGetKeySpec");
			}

			// The ClassNotFoundException handler below does not catch this, so it leaves the
			// method as a PKCS11Exception.
			throw new PKCS11Exception("Private key value is not exportable");
		    }

		    if (debug != null) {
			debug.exit(16384L, className,
			           "engineGetKeySpec", 
			           "DSAPrivateKeySpec");
		    }

		    return (T) new DSAPrivateKeySpec(pKey.getValue(),
			                             pKey.getPrime(),
			                             pKey.getSubprime(),
			                             pKey.getBase());
                } else {

		    if (debug != null) {
			debug.text(16384L, className,
			           "engineGetKeySpec", 
			           "Inappropriate key specification");
			debug.exit(16384L, className, "engineGetKeySpec");
		    }

		    throw new
			InvalidKeySpecException("Inappropriate key specification");

		}
	    }

	    // Foreign private keys are exported from getX and getParams. A request for any other spec
	    // type throws without the trace calls the other branches make.
	    if (key instanceof java.security.interfaces.DSAPrivateKey) {
		Class dsaPrivateKeySpecCls =
		    Class.forName("java.security.spec.DSAPrivateKeySpec");

		if (dsaPrivateKeySpecCls.isAssignableFrom(keySpec)) {
                    java.security.interfaces.DSAPrivateKey pKey =
		        (java.security.interfaces.DSAPrivateKey)key;
			DSAParams params = pKey.getParams();

		    if (debug != null) {
			debug.exit(16384L, className,
			           "engineGetKeySpec",
			           "DSAPrivateKeySpec_1");
		    }

		    return (T) new DSAPrivateKeySpec(pKey.getX(),
			                             params.getP(),
			                             params.getQ(),
			                             params.getG());
                } else
		    throw new InvalidKeySpecException("Inappropriate key specification");
	    }

	    if (debug != null) {
		debug.text(16384L, className,
		           "engineGetKeySpec",
		           "Inappropriate key specification");
		debug.exit(16384L, className, "engineGetKeySpec");
	    }

	    // Reached for keys of any non-DSA type, since each branch above either returns or throws.
	    throw new InvalidKeySpecException("Inappropriate key type");
	} catch (ClassNotFoundException e) {

	    if (debug != null) {
		debug.exception(16384L, className,
		                "engineGetKeySpec", e);
		debug.exit(16384L, className,
		           "engineGetKeySpec");
	    }

	    // The lookups name standard java.security.spec classes; if one cannot be loaded, the
	    // failure is reported as an unsupported spec.
	    throw new InvalidKeySpecException("Unsupported key specification: "
	                                      + e.getMessage());
	}
    }


    /**
       Returns a token key object matching the specified algorithm key object. 
       @param key any key object.
       @return the translated key object.
       @exception InvalidKeyException The key cannot be translated.
       */

    protected Key engineTranslateKey(Key key)
        throws InvalidKeyException {

	if (debug != null) {
	    String keyId = key.toString();
	    debug.entry(16384L, className,
	                "engineTranslateKey", keyId);
	}

	try {
	    // Public keys are checked first. A key already of this provider's DSAPublicKey class is
	    // returned as is. Any other DSA public key is exported to a DSAPublicKeySpec and
	    // re-imported, which creates a new token object with a fresh random ID.
	    if (key instanceof java.security.interfaces.DSAPublicKey) {

		if (key instanceof DSAPublicKey)
	    	    return key;
		else {
		    DSAPublicKeySpec keySpec = engineGetKeySpec(key,
			DSAPublicKeySpec.class);

		    if (debug != null)
			debug.exit(16384L, className,
			           "engineTranslateKey",
			           "DSAPublicKey");

		    return engineGeneratePublic(keySpec);
		}
	    } else if (key instanceof java.security.interfaces.DSAPrivateKey) {

		if (key instanceof DSAPrivateKey)
		    return key;
		else {
		    // Foreign private keys take the same route through engineGeneratePrivate, so x must be
		    // readable from the source key.
		    DSAPrivateKeySpec keySpec = engineGetKeySpec(key,
			DSAPrivateKeySpec.class);

		    if (debug != null)
			debug.exit(16384L, className,
			           "engineTranslateKey",
			           "DSAPrivateKey");

		    return engineGeneratePrivate(keySpec);
		}

	    } else {

		if (debug != null) {
		    debug.text(16384L, className,
		               "engineTranslateKey", 
		               "Wrong algorithm type");
		    debug.exit(16384L, className,
		               "engineTranslateKey");
		}

		// Non-DSA keys are rejected before any spec work.
		throw new InvalidKeyException("Wrong algorithm type");
	    }
	} catch (InvalidKeySpecException ex) {

	    if (debug != null) {
		debug.exception(16384L, className,
		                "engineTranslateKey", ex);
		debug.exit(16384L, className,
		           "engineTranslateKey");
	    }

	    // Spec failures from either the export or the import step become InvalidKeyException
	    // carrying the original message.
	    throw new InvalidKeyException("Cannot translate key: " +
	                                  ex.getMessage());
	}
    }

    /**
       Generate Identifier.
       */
    private byte[] genID() {

	// 33 bytes: a nine-byte ASCII prefix at offsets 0 to 8, followed by up to 24 decimal digits at
	// offsets 9 to 32.
	byte[] id = new byte[33];
	byte[] randomBytes = new byte[24];
	SecureRandom sr = null;
	int len = 0;
	// Offset where the digits start, right after the prefix.
	int i = 9;

	try {
	    // Prefers the provider's own SecureRandom, named with the config's provider-name suffix
	    // when a config exists. Any failure to obtain or use it falls back to a default
	    // SecureRandom.
	    sr = SecureRandom.getInstance("IBMSecureRandom",
	        (config == null) ? "IBMPKCS11Impl" : "IBMPKCS11Impl" + config.getProviderNameSuffix());
	    sr.nextBytes(randomBytes);    
	} catch (java.lang.Exception e) {
	    new SecureRandom().nextBytes(randomBytes);
	}

	// Signum 1 makes the 192 random bits a non-negative number from 0 up to 2^192 - 1, which has
	// at most 58 decimal digits.
	BigInteger num = new BigInteger(1, randomBytes);
	byte[] digits = null;

	try {
	    // Decimal digits are single bytes in ISO-8859-1, so the string length computed below
	    // equals the byte count of digits.
	    digits = num.toString().getBytes("8859_1");
	} catch (java.io.UnsupportedEncodingException e) {
	    throw new InternalError("Can not convert string");
	}

	len = num.toString().length();

	// Only the leading 24 digits fit after the prefix, so a 58-digit number keeps its first 24
	// digits. A 20-digit number fills offsets 9 to 28 and leaves offsets 29 to 32 zero.
	if (len > 24) 
	    len = 24;

	// the decimal digits follow the "IBMPKCS11" prefix
	System.arraycopy(digits, 0, id, i, len);
	// The prefix is written after the copy. The copy starts at offset 9, so neither step
	// overwrites the other.
	id[0] = (byte)'I';
	id[1] = (byte)'B';
	id[2] = (byte)'M';
	id[3] = (byte)'P';
	id[4] = (byte)'K';
	id[5] = (byte)'C';
	id[6] = (byte)'S';
	id[7] = (byte)'1';
	id[8] = (byte)'1';

	return id;
    }
}
