package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Date;

/**
 * This is the RSA Private Key implementation: a private key object on the
 * token. The private values are known only when the token gives them out
 * (a key that is extractable and not sensitive); otherwise they are null and the key is used
 * through its object alone.
 */
public final class RSAPrivateKey implements PKCS11RSAPrivateKey {

	static final long serialVersionUID = -2307357291398746425L;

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

	private Integer keyType = PKCS11Object.RSA;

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

	private BigInteger modulus = null;

	private BigInteger publicExponent = null;

	private BigInteger privateExponent = null;

	private BigInteger prime1 = null;

	private BigInteger prime2 = null;

	private BigInteger exponent1 = null;

	private BigInteger exponent2 = null;

	private BigInteger coefficient = null;

	/**
	 * Wraps an existing private key object, reading all its attributes and
	 * values from it.
	 */
	RSAPrivateKey(Session s, PKCS11Object o) throws InvalidKeyException {
		this(s, o, null, null, null, null, null, null, null, null, null,
				(BigInteger) s.getAttrValue(o, 288),
				(BigInteger) s.getAttrValue(o, 290),
				(BigInteger) s.getAttrValue(o, 291),
				(BigInteger) s.getAttrValue(o, 292),
				(BigInteger) s.getAttrValue(o, 293),
				(BigInteger) s.getAttrValue(o, 294),
				(BigInteger) s.getAttrValue(o, 295),
				(BigInteger) s.getAttrValue(o, 296));
	}

	/**
	 * Wraps an existing private key object whose private values are not
	 * known. id, subject and label passed as null are read from the object;
	 * the flags are read from the object, and a flag the token does not give
	 * keeps the value passed.
	 */
	RSAPrivateKey(Session s, PKCS11Object o, byte[] id, byte[] subject,
			String label, Boolean tokenObj, Boolean sensitive, Boolean sign,
			Boolean decrypt, Boolean unwrap, Boolean extractable,
			BigInteger modulus, BigInteger publicExponent)
			throws InvalidKeyException {
		if (modulus == null) {
			throw new InvalidKeyException("The RSA private key has no modulus");
		}
		this.sessionManager = s.getSessionManager();
		this.object = o;
		this.modulus = modulus;
		this.publicExponent = publicExponent;

		this.ID = (id != null) ? (byte[]) id.clone() : (byte[]) s.getAttrValue(o, 258);
		this.subject = (subject != null) ? (byte[]) subject.clone()
				: (byte[]) s.getAttrValue(o, 257);
		this.label = (label != null) ? label : (String) s.getAttrValue(o, 3);

		this.isToken = flag(s, 1, tokenObj);
		this.isSensitive = flag(s, 259, sensitive);
		this.isSign = flag(s, 264, sign);
		this.isDecrypt = flag(s, 261, decrypt);
		this.isUnwrap = flag(s, 263, unwrap);
		this.isExtractable = flag(s, 354, extractable);
		this.isPrivate = (Boolean) s.getAttrValue(o, 2);
		this.isSignRecover = (Boolean) s.getAttrValue(o, 265);
		this.isDerive = (Boolean) s.getAttrValue(o, 268);
	}

	/**
	 * Wraps an existing private key object together with its private values
	 * (which stay unknown where null is passed).
	 */
	RSAPrivateKey(Session s, PKCS11Object o, byte[] id, byte[] subject,
			String label, Boolean tokenObj, Boolean sensitive, Boolean sign,
			Boolean decrypt, Boolean unwrap, Boolean extractable,
			BigInteger modulus, BigInteger publicExponent,
			BigInteger privateExponent, BigInteger prime1, BigInteger prime2,
			BigInteger exponent1, BigInteger exponent2, BigInteger coefficient)
			throws InvalidKeyException {
		this(s, o, id, subject, label, tokenObj, sensitive, sign, decrypt,
				unwrap, extractable, modulus, publicExponent);
		this.privateExponent = privateExponent;
		this.prime1 = prime1;
		this.prime2 = prime2;
		this.exponent1 = exponent1;
		this.exponent2 = exponent2;
		this.coefficient = coefficient;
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

	public BigInteger getModulus() {
		return this.modulus;
	}

	public BigInteger getPublicExponent() {
		if (this.publicExponent == null)
			this.publicExponent = (BigInteger) getValue(290);
		return this.publicExponent;
	}

	public BigInteger getPrivateExponent() {
		return this.privateExponent;
	}

	public BigInteger getPrime1() {
		return this.prime1;
	}

	public BigInteger getPrime2() {
		return this.prime2;
	}

	public BigInteger getExponent1() {
		return this.exponent1;
	}

	public BigInteger getExponent2() {
		return this.exponent2;
	}

	public BigInteger getCoefficient() {
		return this.coefficient;
	}

	public Session getSession() {
		return this.session;
	}

	public SessionManager getSessionManager() {
		return this.sessionManager;
	}

	/**
	 * A token key has no encoding of its own; its values are had through the
	 * RSA key factory of this provider.
	 */
	public byte[] getEncoded() {
		return null;
	}

	public String getFormat() {
		return "PKCS#11";
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String toString() {
		return "IBMPKCS11Impl RSA Private Key:\n Token: " + getToken()
				+ "\n Label: " + this.label + "\n Sensitive: "
				+ getSensitive() + "\n modulus: " + this.modulus
				+ "\n public exponent: " + getPublicExponent();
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
