package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/**
 * This is the DSA Private Key implementation: a private key object on the
 * token. The private value x is known only when the token gives it out (a
 * key that is extractable and not sensitive); otherwise it is null and the
 * key is used through its object alone.
 */
public final class DSAPrivateKey extends PKCS11PrivateKeyImpl implements PKCS11DSAPrivateKey {

	static final long serialVersionUID = 5812245916513349208L;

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
				(BigInteger) s.getAttrValue(o, PKCS11Object.PRIME),
				(BigInteger) s.getAttrValue(o, PKCS11Object.SUBPRIME),
				(BigInteger) s.getAttrValue(o, PKCS11Object.BASE),
				toBigInteger((byte[]) s.getAttrValue(o, PKCS11Object.VALUE)));
	}

	/**
	 * Wraps an existing private key object whose private value is not known;
	 * the domain parameters are read from the object.
	 */
	DSAPrivateKey(Session s, PKCS11Object o, String label, byte[] id,
			byte[] subject, Boolean tokenObj, Boolean sensitive,
			Boolean extractable) throws InvalidKeyException {
		this(s, o, label, id, subject, tokenObj, sensitive, extractable,
				(BigInteger) s.getAttrValue(o, PKCS11Object.PRIME),
				(BigInteger) s.getAttrValue(o, PKCS11Object.SUBPRIME),
				(BigInteger) s.getAttrValue(o, PKCS11Object.BASE), null);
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
		super(PKCS11Object.DSA);
		if (p == null || q == null || g == null) {
			throw new InvalidKeyException("The DSA private key has no domain parameters");
		}
		setObject(s, o, id, subject, label);
		this.prime = p;
		this.subprime = q;
		this.base = g;
		this.value = x;

		this.isToken = flag(s, PKCS11Object.TOKEN, tokenObj);
		this.isSensitive = flag(s, PKCS11Object.SENSITIVE, sensitive);
		this.isExtractable = flag(s, PKCS11Object.EXTRACTABLE, extractable);
		this.isPrivate = (Boolean) s.getAttrValue(o, PKCS11Object.PRIVATE);
		this.isSign = (Boolean) s.getAttrValue(o, PKCS11Object.SIGN);
		this.isSignRecover = (Boolean) s.getAttrValue(o, PKCS11Object.SIGN_RECOVER);
		this.isDecrypt = (Boolean) s.getAttrValue(o, PKCS11Object.DECRYPT);
		this.isUnwrap = (Boolean) s.getAttrValue(o, PKCS11Object.UNWRAP);
		this.isDerive = (Boolean) s.getAttrValue(o, PKCS11Object.DERIVE);
	}

	/** CKA_VALUE is an unsigned big-endian integer. */
	private static BigInteger toBigInteger(byte[] v) {
		return (v != null) ? new BigInteger(1, v) : null;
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

	public String getAlgorithm() {
		return "DSA";
	}

	public String toString() {
		return "IBMPKCS11Impl DSA Private Key:\n Token: " + getToken()
				+ "\n Label: " + getLabel() + "\n Sensitive: "
				+ getSensitive() + "\n p: " + this.prime + "\n q: "
				+ this.subprime + "\n g: " + this.base;
	}
}
