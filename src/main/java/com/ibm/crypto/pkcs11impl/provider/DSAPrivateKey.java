package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.util.Date;

/**
 * This is the DSA Private Key implementation: a private key object on the
 * token. The private value x is known only when the token gives it out (a
 * key that is extractable and not sensitive); otherwise it is null and the
 * key is used through its object alone.
 */
public final class DSAPrivateKey implements PKCS11DSAPrivateKey {

	static final long serialVersionUID = 5812245916513349208L;

	private PKCS11Object object = null;

	private SessionManager sessionManager = null;

	/**
	 * Set only for session objects, which are registered with the session
	 * that created them; rm unregisters through it.
	 */
	private Session session = null;

	private Boolean isToken = null;

	private Boolean isPrivate = null;

	private String label = null;

	private Boolean isModifiable = null;

	private Integer keyType = PKCS11Object.DSA;

	private byte[] ID = null;

	private Date startDate = null;

	private Date endDate = null;

	private Boolean isDerive = null;

	private Boolean isLocal = null;

	private byte[] subject = null;

	private Boolean isSensitive = null;

	private Boolean isDecrypt = null;

	private Boolean isSign = null;

	private Boolean isSignRecover = null;

	private Boolean isUnwrap = null;

	private Boolean isExtractable = null;

	private BigInteger prime = null;

	private BigInteger subprime = null;

	private BigInteger base = null;

	private BigInteger value = null;

	/**
	 * Wraps an existing private key object, reading all its attributes and
	 * values from it.
	 */
	DSAPrivateKey(Session s, PKCS11Object o) throws InvalidKeyException {
		this(s, o, null, null, null, null, null, null,
				(BigInteger) s.getAttrValue(o, 304),
				(BigInteger) s.getAttrValue(o, 305),
				(BigInteger) s.getAttrValue(o, 306),
				toBigInteger((byte[]) s.getAttrValue(o, 17)));
	}

	/**
	 * Wraps an existing private key object whose private value is not known;
	 * the domain parameters are read from the object.
	 */
	DSAPrivateKey(Session s, PKCS11Object o, String label, byte[] id,
			byte[] subject, Boolean tokenObj, Boolean sensitive,
			Boolean extractable) throws InvalidKeyException {
		this(s, o, label, id, subject, tokenObj, sensitive, extractable,
				(BigInteger) s.getAttrValue(o, 304),
				(BigInteger) s.getAttrValue(o, 305),
				(BigInteger) s.getAttrValue(o, 306), null);
	}

	/**
	 * Wraps an existing private key object with its domain parameters and
	 * private value x (unknown where null is passed). Note the order label,
	 * id, subject. label, id and subject passed as null are read from the
	 * object; the flags are read from the object, and a flag the token does not
	 * give keeps the value passed.
	 */
	DSAPrivateKey(Session s, PKCS11Object o, String label, byte[] id,
			byte[] subject, Boolean tokenObj, Boolean sensitive,
			Boolean extractable, BigInteger p, BigInteger q, BigInteger g,
			BigInteger x) throws InvalidKeyException {
		if (p == null || q == null || g == null) {
			throw new InvalidKeyException("The DSA private key has no domain parameters");
		}
		this.sessionManager = s.getSessionManager();
		this.object = o;
		this.prime = p;
		this.subprime = q;
		this.base = g;
		this.value = x;

		this.ID = (id != null) ? (byte[]) id.clone() : (byte[]) s.getAttrValue(o, 258);
		this.subject = (subject != null) ? (byte[]) subject.clone()
				: (byte[]) s.getAttrValue(o, 257);
		this.label = (label != null) ? label : (String) s.getAttrValue(o, 3);

		this.isToken = flag(s, 1, tokenObj);
		this.isSensitive = flag(s, 259, sensitive);
		this.isExtractable = flag(s, 354, extractable);
		this.isPrivate = (Boolean) s.getAttrValue(o, 2);
		this.isSign = (Boolean) s.getAttrValue(o, 264);
		this.isSignRecover = (Boolean) s.getAttrValue(o, 265);
		this.isDecrypt = (Boolean) s.getAttrValue(o, 261);
		this.isUnwrap = (Boolean) s.getAttrValue(o, 263);
		this.isDerive = (Boolean) s.getAttrValue(o, 268);
	}

	/** CKA_VALUE is an unsigned big-endian integer. */
	private static BigInteger toBigInteger(byte[] v) {
		return (v != null) ? new BigInteger(1, v) : null;
	}

	private Boolean flag(Session s, int type, Boolean given) {
		Boolean b = (Boolean) s.getAttrValue(this.object, type);
		return (b != null) ? b : given;
	}

	void setSession(Session s) {
		this.session = s;
	}

	public PKCS11Object getObject() {
		return this.object;
	}

	/**
	 * Unregisters from the creating session first, then destroys the object
	 * through a borrowed operation session.
	 */
	public void rm() {
		Session s = null;

		if (this.session != null) {
			this.session.removeObject();
		}

		if (this.object != null) {
			try {
				s = sessionManager.getOpSession();
				s.destroyObject(this.object);
				this.object = null;
				this.session = null;
			} catch (Exception e) {
			} finally {
				sessionManager.releaseSession(s);
			}
		}
	}

	/**
	 * Attributes not yet known are read from the object on first use and
	 * cached; a null result is read again on each call.
	 */
	public Boolean getToken() {
		if (this.isToken == null)
			this.isToken = (Boolean) getValue(1);
		return this.isToken;
	}

	public Boolean getPrivate() {
		if (this.isPrivate == null)
			this.isPrivate = (Boolean) getValue(2);
		return this.isPrivate;
	}

	public String getLabel() {
		return this.label;
	}

	public Boolean getModifiable() {
		if (this.isModifiable == null)
			this.isModifiable = (Boolean) getValue(368);
		return this.isModifiable;
	}

	public Integer getKeyType() {
		return this.keyType;
	}

	public byte[] getID() {
		if (this.ID == null)
			this.ID = (byte[]) getValue(258);
		return (this.ID != null) ? (byte[]) this.ID.clone() : null;
	}

	public Date getStartDate() {
		if (this.startDate == null)
			this.startDate = (Date) getValue(272);
		return (this.startDate != null) ? (Date) this.startDate.clone() : null;
	}

	public Date getEndDate() {
		if (this.endDate == null)
			this.endDate = (Date) getValue(273);
		return (this.endDate != null) ? (Date) this.endDate.clone() : null;
	}

	public Boolean getDerive() {
		if (this.isDerive == null)
			this.isDerive = (Boolean) getValue(268);
		return this.isDerive;
	}

	public Boolean getLocal() {
		if (this.isLocal == null)
			this.isLocal = (Boolean) getValue(355);
		return this.isLocal;
	}

	public byte[] getSubject() {
		if (this.subject == null)
			this.subject = (byte[]) getValue(257);
		return (this.subject != null) ? (byte[]) this.subject.clone() : null;
	}

	public Boolean getSensitive() {
		if (this.isSensitive == null)
			this.isSensitive = (Boolean) getValue(259);
		return this.isSensitive;
	}

	public Boolean getDecrypt() {
		if (this.isDecrypt == null)
			this.isDecrypt = (Boolean) getValue(261);
		return this.isDecrypt;
	}

	public Boolean getSign() {
		if (this.isSign == null)
			this.isSign = (Boolean) getValue(264);
		return this.isSign;
	}

	public Boolean getSignRecover() {
		if (this.isSignRecover == null)
			this.isSignRecover = (Boolean) getValue(265);
		return this.isSignRecover;
	}

	public Boolean getUnwrap() {
		if (this.isUnwrap == null)
			this.isUnwrap = (Boolean) getValue(263);
		return this.isUnwrap;
	}

	public Boolean getExtractable() {
		if (this.isExtractable == null)
			this.isExtractable = (Boolean) getValue(354);
		return this.isExtractable;
	}

	public BigInteger getPrime() {
		return this.prime;
	}

	public BigInteger getSubprime() {
		return this.subprime;
	}

	public BigInteger getBase() {
		return this.base;
	}

	public BigInteger getValue() {
		return this.value;
	}

	/**
	 * Same as getValue(), under the name DSAPrivateKey callers expect.
	 */
	public BigInteger getX() {
		return this.value;
	}

	public DSAParams getParams() {
		return new DSAParameterSpec(this.prime, this.subprime, this.base);
	}

	public Session getSession() {
		return this.session;
	}

	public SessionManager getSessionManager() {
		return this.sessionManager;
	}

	/**
	 * A token key has no encoding of its own; its values are had through the
	 * DSA key factory of this provider.
	 */
	public byte[] getEncoded() {
		return null;
	}

	public String getFormat() {
		return "PKCS#11";
	}

	public String getAlgorithm() {
		return "DSA";
	}

	public String toString() {
		return "IBMPKCS11Impl DSA Private Key:\n Token: " + getToken()
				+ "\n Label: " + this.label + "\n Sensitive: "
				+ getSensitive() + "\n p: " + this.prime + "\n q: "
				+ this.subprime + "\n g: " + this.base;
	}

	/**
	 * Borrows an operation session for a single attribute read and returns
	 * it to the manager.
	 */
	private Object getValue(int type) {
		if (this.object == null)
			return null;
		Session s = sessionManager.getOpSession();
		try {
			return s.getAttrValue(this.object, type);
		} finally {
			sessionManager.releaseSession(s);
		}
	}
}
