/*
 * Keeps a token private key object and caches its attributes for subclasses. setObject takes the
 * object and reads id, subject and label from it unless they are given. setSession records the
 * session the key is counted on. Each flag left null is read on first use through getValue, which
 * borrows an op session from the session manager for each read. rm unregisters the session and
 * destroys the object, after which getValue returns null.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.util.Date;

/**
 * The common part of the token private keys RSAPrivateKey and DSAPrivateKey:
 * the object, its session bookkeeping and the private key attributes.
 */
abstract class PKCS11PrivateKeyImpl implements PKCS11PrivateKey {

	/**
	 * Set by setObject and cleared by rm only after destroyObject succeeds; while it is null every
	 * getter that reads falls back to null.
	 */
	private PKCS11Object object = null;

	private SessionManager sessionManager = null;

	/**
	 * The session that counts this key as a session object; rm calls removeObject on it once and
	 * then drops it.
	 */
	private Session session = null;

	/* the flags, set by the subclasses' constructors */
	Boolean isToken = null;

	Boolean isPrivate = null;

	private String label = null;

	private Boolean isModifiable = null;

	private Integer keyType;

	private byte[] ID = null;

	private Date startDate = null;

	private Date endDate = null;

	Boolean isDerive = null;

	private Boolean isLocal = null;

	private byte[] subject = null;

	Boolean isSensitive = null;

	Boolean isDecrypt = null;

	Boolean isSign = null;

	Boolean isSignRecover = null;

	Boolean isUnwrap = null;

	Boolean isExtractable = null;

	PKCS11PrivateKeyImpl(Integer keyType) {
		// The key type is fixed at construction and never read from the token.
		this.keyType = keyType;
	}

	/**
	 * Takes the object; id, subject and label passed as null are read from
	 * it.
	 */
	void setObject(Session s, PKCS11Object o, byte[] id, byte[] subject,
			String label) {
		this.sessionManager = s.getSessionManager();
		this.object = o;
		// Given id and subject arrays are copied, so later changes to the caller's arrays do not
		// reach the key.
		this.ID = (id != null) ? id.clone() : (byte[]) s.getAttrValue(o, PKCS11Object.ID);
		this.subject = (subject != null) ? subject.clone()
				: (byte[]) s.getAttrValue(o, PKCS11Object.SUBJECT);
		this.label = (label != null) ? label : (String) s.getAttrValue(o, PKCS11Object.LABEL);
	}

	/**
	 * Reads a flag from the object; a flag the token does not give keeps the
	 * value passed.
	 */
	Boolean flag(Session s, int type, Boolean given) {
		// If the token gives null for SIGN and given is TRUE, the result is TRUE; any value the
		// token gives wins over the one passed.
		Boolean b = (Boolean) s.getAttrValue(this.object, type);
		return (b != null) ? b : given;
	}
	void setSession(Session s) {
		this.session = s;
	}

	public PKCS11Object getObject() {
		return this.object;
	}

	public void rm() {
		Session s = null;

		// The session is unregistered once, even if the destroy below fails.
		if (this.session != null) {
			// Clearing the field right away means a second rm does not unregister the session
			// again.
			this.session.removeObject();
			this.session = null;
		}

		if (this.object != null) {
			try {
				// If destroyObject throws, the exception is dropped and object stays set, so a
				// later rm tries the destroy again.
				s = sessionManager.getOpSession();
				s.destroyObject(this.object);
				this.object = null;
			} catch (Exception e) {
			} finally {
				sessionManager.releaseSession(s);
			}
		}
	}

	public Boolean getToken() {
		// Null means not read yet. An attribute the token does not give stays null, so each call
		// asks the token again.
		if (this.isToken == null)
			this.isToken = (Boolean) getValue(PKCS11Object.TOKEN);
		return this.isToken;
	}

	public Boolean getPrivate() {
		if (this.isPrivate == null)
			this.isPrivate = (Boolean) getValue(PKCS11Object.PRIVATE);
		return this.isPrivate;
	}

	public String getLabel() {
		return this.label;
	}

	public Boolean getModifiable() {
		if (this.isModifiable == null)
			this.isModifiable = (Boolean) getValue(PKCS11Object.MODIFIABLE);
		return this.isModifiable;
	}

	public Integer getKeyType() {
		return this.keyType;
	}

	public byte[] getID() {
		if (this.ID == null)
			this.ID = (byte[]) getValue(PKCS11Object.ID);
		// Cached arrays and dates are handed out as clones, so callers cannot change what the key
		// holds.
		return (this.ID != null) ? this.ID.clone() : null;
	}

	public Date getStartDate() {
		if (this.startDate == null)
			this.startDate = (Date) getValue(PKCS11Object.START_DATE);
		return (this.startDate != null) ? (Date) this.startDate.clone() : null;
	}

	public Date getEndDate() {
		if (this.endDate == null)
			this.endDate = (Date) getValue(PKCS11Object.END_DATE);
		return (this.endDate != null) ? (Date) this.endDate.clone() : null;
	}

	public Boolean getDerive() {
		if (this.isDerive == null)
			this.isDerive = (Boolean) getValue(PKCS11Object.DERIVE);
		return this.isDerive;
	}

	public Boolean getLocal() {
		if (this.isLocal == null)
			this.isLocal = (Boolean) getValue(PKCS11Object.LOCAL);
		return this.isLocal;
	}

	public byte[] getSubject() {
		if (this.subject == null)
			this.subject = (byte[]) getValue(PKCS11Object.SUBJECT);
		return (this.subject != null) ? this.subject.clone() : null;
	}

	public Boolean getSensitive() {
		if (this.isSensitive == null)
			this.isSensitive = (Boolean) getValue(PKCS11Object.SENSITIVE);
		return this.isSensitive;
	}

	public Boolean getDecrypt() {
		if (this.isDecrypt == null)
			this.isDecrypt = (Boolean) getValue(PKCS11Object.DECRYPT);
		return this.isDecrypt;
	}

	public Boolean getSign() {
		if (this.isSign == null)
			this.isSign = (Boolean) getValue(PKCS11Object.SIGN);
		return this.isSign;
	}

	public Boolean getSignRecover() {
		if (this.isSignRecover == null)
			this.isSignRecover = (Boolean) getValue(PKCS11Object.SIGN_RECOVER);
		return this.isSignRecover;
	}

	public Boolean getUnwrap() {
		if (this.isUnwrap == null)
			this.isUnwrap = (Boolean) getValue(PKCS11Object.UNWRAP);
		return this.isUnwrap;
	}

	public Boolean getExtractable() {
		if (this.isExtractable == null)
			this.isExtractable = (Boolean) getValue(PKCS11Object.EXTRACTABLE);
		return this.isExtractable;
	}

	public Session getSession() {
		return this.session;
	}

	public SessionManager getSessionManager() {
		return this.sessionManager;
	}

	/**
	 * A token key has no encoding of its own; its values are had through the
	 * key factory of this provider for its algorithm.
	 */
	public byte[] getEncoded() {
		return null;
	}

	public String getFormat() {
		return "PKCS#11";
	}

	Object getValue(int type) {
		if (this.object == null)
			return null;
		// Each read borrows its own op session; the finally returns it even when getAttrValue
		// throws.
		Session s = sessionManager.getOpSession();
		try {
			return s.getAttrValue(this.object, type);
		} finally {
			sessionManager.releaseSession(s);
		}
	}
}
