package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * This is the RSA Private Key implementation: a private key object on the
 * token. The private values are known only when the token gives them out
 * (a key that is extractable and not sensitive); otherwise they are null and the key is used
 * through its object alone.
 */
public final class RSAPrivateKey extends PKCS11PrivateKeyImpl implements PKCS11RSAPrivateKey {

	static final long serialVersionUID = -2307357291398746425L;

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
				(BigInteger) s.getAttrValue(o, PKCS11Object.MODULUS),
				(BigInteger) s.getAttrValue(o, PKCS11Object.PUBLIC_EXPONENT),
				(BigInteger) s.getAttrValue(o, PKCS11Object.PRIVATE_EXPONENT),
				(BigInteger) s.getAttrValue(o, PKCS11Object.PRIME_1),
				(BigInteger) s.getAttrValue(o, PKCS11Object.PRIME_2),
				(BigInteger) s.getAttrValue(o, PKCS11Object.EXPONENT_1),
				(BigInteger) s.getAttrValue(o, PKCS11Object.EXPONENT_2),
				(BigInteger) s.getAttrValue(o, PKCS11Object.COEFFICIENT));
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
		super(PKCS11Object.RSA);
		if (modulus == null) {
			throw new InvalidKeyException("The RSA private key has no modulus");
		}
		setObject(s, o, id, subject, label);
		this.modulus = modulus;
		this.publicExponent = publicExponent;

		this.isToken = flag(s, PKCS11Object.TOKEN, tokenObj);
		this.isSensitive = flag(s, PKCS11Object.SENSITIVE, sensitive);
		this.isSign = flag(s, PKCS11Object.SIGN, sign);
		this.isDecrypt = flag(s, PKCS11Object.DECRYPT, decrypt);
		this.isUnwrap = flag(s, PKCS11Object.UNWRAP, unwrap);
		this.isExtractable = flag(s, PKCS11Object.EXTRACTABLE, extractable);
		this.isPrivate = (Boolean) s.getAttrValue(o, PKCS11Object.PRIVATE);
		this.isSignRecover = (Boolean) s.getAttrValue(o, PKCS11Object.SIGN_RECOVER);
		this.isDerive = (Boolean) s.getAttrValue(o, PKCS11Object.DERIVE);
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

	public BigInteger getModulus() {
		return this.modulus;
	}

	public BigInteger getPublicExponent() {
		if (this.publicExponent == null)
			this.publicExponent = (BigInteger) getValue(PKCS11Object.PUBLIC_EXPONENT);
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

	public String getAlgorithm() {
		return "RSA";
	}

	public String toString() {
		return "IBMPKCS11Impl RSA Private Key:\n Token: " + getToken()
				+ "\n Label: " + getLabel() + "\n Sensitive: "
				+ getSensitive() + "\n modulus: " + this.modulus
				+ "\n public exponent: " + getPublicExponent();
	}
}
