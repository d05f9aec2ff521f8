/*
 * Wraps one PKCS11Session pooled by SessionManager and passes token work (login, objects,
 * attributes, random data, key generation, signing, verifying, digests, encryption, key wrapping)
 * straight to it. Beside the handle it keeps two pieces of pooling state. The object count from
 * addObject and removeObject decides which queue a release uses. The last-access time is stamped
 * by the manager and tested by SessionQueue.cleanup through isAlive. When removeObject brings the
 * count to zero, it asks the manager to demote the session. Multi-part operations run as Init,
 * then any Updates, then Final, all on this same session.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.security.ProviderException;
import java.util.concurrent.atomic.AtomicInteger;

public class Session {

    /**
     * Maximum time allowed before a session is assumed dead.
     */
    private static final long MAX_IDLE_TIME = 180000L; //3 minutes

    /**
     * The manager of this session object.
     */
    private SessionManager manager;

    /**
     * The PKCS11Session object from the JNI layer
     */
    private PKCS11Session session;

    /**
     * The new (IBM) sessions has a concept of object session
     * and operation session.
     */
    private boolean isObjSess;

    /**
     * Flag to indicate if this session has any object
     */
    private boolean hasObjs;

    /**
     * The last time this object was accessed.
     */
    private long lastAccess;

    /**
     * Net count of addObject calls minus removeObject calls; hasObjects reads it when the manager
     * decides which queue a released session joins.
     */
    private final AtomicInteger createdObjects; 

    private static Debug debug = Debug.getInstance("pkcs11impl");

    Session(SessionManager manager, PKCS11Session session,
		    boolean isObjSess) {

		this.manager = manager;
		this.session = session;
		this.isObjSess = isObjSess;

		// Starting the idle clock here means a freshly opened session counts as alive until
		// MAX_IDLE_TIME has passed.
		this.lastAccess = System.currentTimeMillis();
		this.createdObjects = new AtomicInteger();
    }

    boolean hasObjects() {
		return createdObjects.intValue() > 0;
    }

	void addObject() {
		createdObjects.incrementAndGet();
	}

	/**
	 * Decrement the object counter. If the counter goes down to 0, it will
	 * notify the session manager to demote this session to operation session.
	 */
	void removeObject() {
		// decrementAndGet returns the new value. For example, 1 becomes 0 and triggers demotion,
		// while 0 becomes -1 and throws.
		int objCreated = createdObjects.decrementAndGet();

		if (objCreated == 0)
			manager.demoteObjSession(this);
		else if (objCreated < 0)
			throw new ProviderException("Internal error: objects created " + objCreated);
	}

    int[] getMechanismList() {
		// The list comes from the slot that opened this session, so it describes the token rather
		// than anything done in this session.
		return session.getSlot().getMechanismList();
    }

    void setObjSession(boolean isObjSession) {
		// The manager clears this flag each time it moves the session into the operation queue.
		this.isObjSess = isObjSession;
    }

    boolean isAlive(long time) {
		// The comparison is strict, so exactly three minutes idle counts as dead. For example,
		// lastAccess 1000 and time 181000 differ by 180000, which is not below MAX_IDLE_TIME, so
		// the result is false.
		return (time - lastAccess)< MAX_IDLE_TIME;
    }

    /**
     * Set the access time.
     */
    void setAccessTime(long time) {
		// The manager passes the same time it then gives to SessionQueue.cleanup, so a
		// just-released session is never the one judged dead.
		this.lastAccess = time;
    }

    long getAccessTime() {
		return this.lastAccess;
    }

    public void login(boolean userType, Object pin) throws
	PKCS11Exception {
		session.login(userType, pin);
    }

    public void logout()throws PKCS11Exception {
		session.logout();
    }

    public PKCS11Object createObject(int[] attrTypes, Object[] attrValues)
	throws PKCS11Exception {
		return session.createObject(attrTypes, attrValues);
    }

    public void destroyObject(PKCS11Object obj)
	throws PKCS11Exception {
		session.destroyObject(obj);
    }

    public boolean getBoolAttributeValue(PKCS11Object obj, int attrType) {
		// Any PKCS11Exception becomes false, so callers cannot tell an attribute that is false
		// from one that could not be read.
		try	{
	    	return session.getBoolAttributeValue(obj, attrType);
		} catch (PKCS11Exception e) {
	    	return false;
		}
    }

    public Object getAttrValue(PKCS11Object obj, int attrType) {
		Object retval;
		try {
	    	// A failed read returns null instead of throwing; getAttrValues relies on this to fill
	    	// gaps.
	    	retval =  session.getAttributeValue(obj, attrType);
		} catch (PKCS11Exception e)	{
			if (debug != null)
            	debug.text(16384L, "Session","getAttrValue", "return null, attr="+attrType);
	    	retval = null;
		}
		return retval;
    }

	// Get multiple attributes at one time
    public Object[] getAttrValues(PKCS11Object obj, int[] attrTypes) {
		Object[] retvalues;

		try {
	    	// One batch call is tried first; any exception from it drops through to the
	    	// per-attribute loop below instead of propagating.
	    	return session.getAttributeValues(obj, attrTypes, attrTypes.length);
		} catch (PKCS11Exception e) {
			if (debug != null)
            	debug.text(16384L, "Session","getAttrValues",
				"exception = " + e.getMessage());
		}

		/*
		 * Fall back to reading the attributes one at a time;
		 * attributes that cannot be read are returned as null.
		 */
		retvalues = new Object[attrTypes.length];
		// For types {a, b, c} where only b cannot be read, the result is {value of a, null, value
		// of c}.
		for (int i = 0; i < attrTypes.length; i++)
			retvalues[i] = getAttrValue(obj, attrTypes[i]);

		return retvalues;
    }

	/**
     * Seed Random Number Generator
     */
    public void seedRandom(byte[]seed, int offset, int length)
	throws PKCS11Exception {
		session.seedRandom(seed, offset, length);
    }

    public void generateRandom(byte[]randomBytes, int offset, int length)
	throws PKCS11Exception {
		session.generateRandom(randomBytes, offset, length);
    }

    public PKCS11Object[] generateKeyPair(int mech,
		Object mechArgs,
		int[] publicTemplateTypes,
		Object[] publicTemplateValues,
		int[] privateTemplateTypes,
		Object[] privateTemplateValues)
		throws PKCS11Exception {
		return session.generateKeyPair(mech, mechArgs, publicTemplateTypes,
				publicTemplateValues, privateTemplateTypes,
				privateTemplateValues);
    }

    public PKCS11Object generateKey(int mech,
		Object mechArgs,
		int[] templateTypes,
		Object[] templateValues) throws PKCS11Exception {
		return session.generateKey(mech, mechArgs, templateTypes,
				templateValues);
    }

    /**
     * Get the manager of this session
     */
    public SessionManager getSessionManager() {
		return manager;
    }

    /**
     * This routine will take attrType and try to recast
     * value as BigInteger, this routine will check for validity
     */

    public BigInteger getBigIntegerAttributeValue(PKCS11Object key, int attrType)
	throws PKCS11Exception {

		// 18 = CKR_ATTRIBUTE_TYPE_INVALID
		if (PKCS11Object.valueClass(attrType) != BigInteger.class)
			throw new PKCS11Exception(18);

		// This line is reached only when valueClass reports BigInteger; unlike getAttrValue, a
		// failed read here propagates the PKCS11Exception instead of returning null.
		return (BigInteger) session.getAttributeValue(key,attrType);
    }

    public int sign(byte[] data, int dataOfs, int dataLen, byte[] sig,
		int sigOfs) throws PKCS11Exception {
		return session.sign(data, dataOfs, dataLen, sig, sigOfs);
    }

    public void signInit(int mech, Object mechparam, PKCS11Object key)
			throws PKCS11Exception {
		// The signing started here is finished by sign, or by signUpdate then signFinal, on this
		// same session. Releasing it in between puts it back in a queue where another caller may
		// take it.
		session.signInit(mech, mechparam, key);
    }

    public void signUpdate(byte[] data, int dataOfs, int dataLen)
			throws PKCS11Exception {
		session.signUpdate(data, dataOfs, dataLen);
    }

    public int signFinal(byte[] sig, int sigOfs)
		throws PKCS11Exception {
		return session.signFinal(sig, sigOfs);	
    }

    public PKCS11Object copy(PKCS11Object obj, int[] templateTypes,
			Object[] templateValues) throws PKCS11Exception {
		return session.copy(obj, templateTypes, templateValues);
    }

    public void findObjectsInit(int[] templateTypes, Object[] templateValues)
			throws PKCS11Exception {
		// After this, findObject is called repeatedly, and findObjectsFinal ends the search on the
		// same session.
		session.findObjectsInit(templateTypes, templateValues);
    }

    public void findObjectsFinal() throws PKCS11Exception {
		session.findObjectsFinal();
    }

    public PKCS11Object findObject() throws PKCS11Exception {
		return session.findObject();
    }

    public void close() throws PKCS11Exception {
		// SessionQueue.cleanup and SessionManager.closeSession reach the token through this call;
		// the wrapper keeps no closed flag of its own.
		session.close();
    }

    public boolean verifyFinal(byte[] sig, int sigOfs, int sigLen)
			throws PKCS11Exception {
		return session.verifyFinal(sig, sigOfs, sigLen);
    }

    public void verifyUpdate(byte[] data, int dataOfs, int dataLen)
			throws PKCS11Exception {
		session.verifyUpdate(data, dataOfs, dataLen);
    }

    public boolean verify(byte[] data, int dataOfs, int dataLen,
			byte[] signature, int sigOfs, int sigLen)
			throws PKCS11Exception {
		return session.verify(data, dataOfs, dataLen,
				signature, sigOfs, sigLen);
    }

    public void verifyInit(int signMech, Object signMechParam, PKCS11Object key)
			throws PKCS11Exception {
		// Like signing, verification runs verifyInit, then verify, or verifyUpdate followed by
		// verifyFinal, on one session.
		session.verifyInit(signMech, signMechParam, key);
    }

    public void digestInit(int dgstMech, Object dgstMechParam)
			throws PKCS11Exception {
		// Digesting follows the same order: digestInit, any digestUpdate calls, then digestFinal.
		session.digestInit(dgstMech, dgstMechParam);
   	}

    public void digestUpdate(byte[] data, int dataOfs, int dataLen)
			throws PKCS11Exception {
		session.digestUpdate(data, dataOfs, dataLen);
   	}

    public int digestFinal(byte[] hash, int hashOfs)
			throws PKCS11Exception {
		return session.digestFinal(hash, hashOfs);
    }

    public PKCS11Object deriveKey(int mech, Object mechParam,
			PKCS11Object base, int[] templateTypes,
			Object[] templateValues)
			throws PKCS11Exception {
		return session.deriveKey(mech, mechParam, base,
			templateTypes, templateValues);
    }

    public void decryptInit(int mech, Object mechParam, PKCS11Object key)
			throws PKCS11Exception {
		// decryptInit must come before decrypt or before decryptUpdate and decryptFinal on this
		// session; the int results are passed back from the session unchanged.
		session.decryptInit(mech, mechParam, key);
    }

    public int decryptUpdate(byte[] in, int inOfs, int inLen,
			byte[] out, int outOfs)
			throws PKCS11Exception {
		return session.decryptUpdate(in, inOfs, inLen, out, outOfs);
    }

    public int decryptFinal(byte[] out,  int outOfs)
			throws PKCS11Exception {
		return session.decryptFinal(out, outOfs);
    }

    public int decrypt(byte[] in, int inOfs, int inLen,
			byte[] out, int outOfs)
			throws PKCS11Exception {
		return session.decrypt(in, inOfs, inLen, out, outOfs);
    }

    public void encryptInit(int mech, Object mechParam, PKCS11Object key)
			throws PKCS11Exception {
		// encryptInit opens the operation that encrypt, or encryptUpdate and encryptFinal,
		// complete on this session.
		session.encryptInit(mech, mechParam, key);
    }

    public int encryptUpdate(byte[] in, int inOfs, int inLen,
			byte[] out, int outOfs)
			throws PKCS11Exception {
		return session.encryptUpdate(in, inOfs, inLen, out, outOfs);
    }

    public int encryptFinal(byte[] out, int outOfs)
			throws PKCS11Exception {
		return session.encryptFinal(out, outOfs);
    }

    public int encrypt(byte[] in, int inOfs, int inLen,
			byte[] out, int outOfs)
			throws PKCS11Exception {
		return session.encrypt(in, inOfs, inLen, out, outOfs);
    }

    public PKCS11Object unwrapKey(int mech, Object mechParam,
			PKCS11Object key, byte[] wrappedKey,
			int wrappedOfs, int wrappedLen,
			int[] templateTypes, Object[] templateValues)
			throws PKCS11Exception {
		return session.unwrapKey(mech, mechParam, key, wrappedKey,
			wrappedOfs, wrappedLen, templateTypes, templateValues);
    }

    public int wrapKey(int mech, Object mechParam, PKCS11Object key,
			PKCS11Object obj, byte[] wrapped, int wrappedOfs)
			throws PKCS11Exception {
		return session.wrapKey(mech, mechParam, key, obj,
				wrapped, wrappedOfs);
    }

    public Object getID() {
		// The manager uses this handle ID only in its debug messages.
		return session.getID();
    }
}
