/*
 * Generates DSA key pairs on the token. The domain parameters come from
 * initialize(AlgorithmParameterSpec), or, after initialize(int), from this provider's DSA
 * parameter generator, which runs at the first generateKeyPair and is then kept. generateKeyPair
 * builds the public and private templates from the config's GENERATE attributes, adds p, q and g
 * to the public one, and has an object session create both objects. It puts them in
 * public-then-private order and wraps them as DSAPublicKey and DSAPrivateKey. A key whose object
 * exists only in the session is bound to that session, and the session is handed back to the
 * manager when the call ends.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.HashMap;
import java.util.Map;

/** This class is the generator for generating pkcs11impl dsa key pair
 *  implementations. The domain parameters are given as a DSAParameterSpec,
 *  or generated on the token for a key size.
 */
public final class DSAPKCS11KeyPairGenerator extends KeyPairGeneratorSpi
{
    private SessionManager sessionManager;
    private Config config = null;
    private Provider provider;

    /**
     * Key size for parameters generated inside generateKeyPair; read only while params is null.
     */
    private int modlen = 1024;
    /**
     * Null means parameters are still to be generated; once generated they are reused for every
     * later pair until initialize is called again.
     */
    private DSAParameterSpec params = null;

    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.DSAPKCS11KeyPairGenerator";

    public DSAPKCS11KeyPairGenerator(Provider p)
    {
	sessionManager = ((IBMPKCS11Impl)p).getSessionManager();
	config = ((IBMPKCS11Impl)p).getConfig();
	provider = p;
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidAlgorithmParameterException
    {
	// A null spec also fails here, since instanceof is false for null.
	if (!(params instanceof DSAParameterSpec))
	    throw new InvalidAlgorithmParameterException("DSA Parameters must be specified");
	this.params = (DSAParameterSpec)params;
    }

    /**
     * The parameters for the key size are generated with the first key pair,
     * through this provider's DSA parameter generator.
     */
    public void initialize(int keysize, SecureRandom random)
    {
	// For example, 576 passes (576 % 64 == 0), 1536 fails (above 1024 and neither 2048 nor 3072),
	// and 3072 passes.
	if (!(keysize == 2048 || keysize == 3072
	      || (keysize >= 512 && keysize <= 1024 && (keysize % 64) == 0)))
	    throw new InvalidParameterException("Key size must be 2048, 3072, or a multiple of 64 "
		+ "from 512 to 1024 (inclusive)");
	modlen = keysize;
	// Clearing the cached parameters makes the next generateKeyPair create parameters of the new
	// size.
	params = null;
    }

    public KeyPair generateKeyPair()
    {
	if (debug != null) debug.entry(16384L, className, "generateKeyPair");
	Session session = null;
	try {
	    if (params == null) {
		// Parameter generation can be slow, so it runs once per size, here rather than in
		// initialize.
		AlgorithmParameterGenerator paramgen =
		    AlgorithmParameterGenerator.getInstance("DSA", provider);
		paramgen.init(modlen);
		params = paramgen.generateParameters().getParameterSpec(DSAParameterSpec.class);
	    }
	    // The config's attributes first, then the domain parameters
	    Map<Integer, Object> pubAttMap = new HashMap<Integer, Object>();
	    Map<Integer, Object> privAttMap = new HashMap<Integer, Object>();
	    if (config != null) {
		pubAttMap.putAll(config.getAttributes("GENERATE", PKCS11Object.PUBLIC_KEY, PKCS11Object.DSA));
		privAttMap.putAll(config.getAttributes("GENERATE", PKCS11Object.PRIVATE_KEY, PKCS11Object.DSA));
	    }
	    // Put after the config entries, so p, q and g override any value the config gives for
	    // these types; the private template gets none, as the key-pair mechanism takes the domain
	    // parameters from the public template.
	    pubAttMap.put(PKCS11Object.PRIME, params.getP());
	    pubAttMap.put(PKCS11Object.SUBPRIME, params.getQ());
	    pubAttMap.put(PKCS11Object.BASE, params.getG());
	    // Each map becomes two parallel arrays; HashMap order is arbitrary, but types[i] always
	    // stays paired with values[i].
	    int[] types = new int[pubAttMap.size()];
	    Object[] values = new Object[pubAttMap.size()];
	    int i = 0;
	    for (Map.Entry<Integer, Object> e : pubAttMap.entrySet()) {
		types[i] = e.getKey().intValue();
		values[i++] = e.getValue();
	    }
	    int[] privTypes = new int[privAttMap.size()];
	    Object[] privValues = new Object[privAttMap.size()];
	    i = 0;
	    for (Map.Entry<Integer, Object> e : privAttMap.entrySet()) {
		privTypes[i] = e.getKey().intValue();
		privValues[i++] = e.getValue();
	    }

	    session = sessionManager.getObjSession();
	    PKCS11Object[] objects = session.generateKeyPair(PKCS11Mechanism.DSA_KEY_PAIR_GEN, null, types, values,
							     privTypes, privValues);
	    // the token may return the two objects in either order
	    if (Integer.valueOf(PKCS11Object.PRIVATE_KEY).equals(session.getAttrValue(objects[0], PKCS11Object.CLASS))) {
		objects = new PKCS11Object[] { objects[1], objects[0] };
	    }
	    // x can be absent when the token keeps the private value secret; the private key then gets
	    // null for x.
	    byte[] y = (byte[])session.getAttrValue(objects[0], PKCS11Object.VALUE);
	    byte[] x = (byte[])session.getAttrValue(objects[1], PKCS11Object.VALUE);
	    DSAPublicKey pubkey = new DSAPublicKey(session, objects[0], null, null, null, null,
						   params.getP(), params.getQ(), params.getG(),
						   new BigInteger(1, y));
	    DSAPrivateKey privkey = new DSAPrivateKey(session, objects[1], null, null, null,
						      null, null, null,
						      params.getP(), params.getQ(), params.getG(),
						      (x != null) ? new BigInteger(1, x) : null);
	    // A key that exists only in the session is bound to this session,
	    // and the session is given a reference for it.
	    if (!session.getBoolAttributeValue(objects[0], PKCS11Object.TOKEN)) {
		pubkey.setSession(session);
		session.addObject();
	    }
	    if (!session.getBoolAttributeValue(objects[1], PKCS11Object.TOKEN)) {
		privkey.setSession(session);
		session.addObject();
	    }
	    if (debug != null) debug.exit(16384L, className, "generateKeyPair");
	    return new KeyPair(pubkey, privkey);
	} catch (Exception e) {
	    if (debug != null) debug.exception(16384L, className, "generateKeyPair", e);
	    // generateKeyPair declares no checked exceptions
	    throw new RuntimeException(e.getMessage(), e);
	} finally {
	    // The session is null when the failure came before it was taken, so there is nothing to
	    // give back.
	    if (session != null)
		sessionManager.releaseSession(session);
	}
    }
}
