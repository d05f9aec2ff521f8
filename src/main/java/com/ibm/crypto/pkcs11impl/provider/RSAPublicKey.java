/*
 * Represents an RSA public key that is both an X.509-encodable key and a handle to a PKCS#11 key
 * object held through a session manager. Two constructors wrap an existing token object and read
 * its attributes through the caller's session; the second of these also builds DER key bits from
 * the given modulus and exponent. The third decodes an encoded key, generates a random label and
 * creates a matching object on the token, from a Config template or a fixed default. Most
 * attribute getters read lazily through an operation session borrowed from the SessionManager and
 * cache the result. rm unregisters the key from its session and destroys the token object.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.security.pkcs9.UnstructuredName;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This is the RSA Public Key implementation.
 */
public final class RSAPublicKey extends X509Key implements
		PKCS11RSAPublicKey, Serializable {

	/**
	 * Token handle used by every lazy getter; rm sets it to null only after a successful destroy.
	 */
	private PKCS11Object object = null;

	private SessionManager sessionManager = null;

	private Config config = null;

	/**
	 * Set only when this key was counted on a session through addObject, or through setSession; rm
	 * calls removeObject on it once and then clears it.
	 */
	private Session session = null;

	static final long serialVersionUID = 8371797842697540042L;

	/**
	 * The Boolean, Date, array and number caches use null to mean "not read yet". If the token
	 * returns null, the cache stays null and the next getter call queries the token again.
	 */
	private Boolean isToken = null;

	private Boolean isPrivate = null;

	private String label = null;

	private Boolean isModifiable = null;

	/**
	 * Fixed at RSA and never read from the token.
	 */
	private Integer keyType = PKCS11Object.RSA;

	private byte[] ID = null;

	private Date startDate = null;

	private Date endDate = null;

	private Boolean isDerive = null;

	private Boolean isLocal = null;

	private byte[] subject = null;

	private Boolean isEncrypt = null;

	private Boolean isVerify = null;

	private Boolean isVerifyRecover = null;

	private Boolean isWrap = null;

	private BigInteger modulus = null;

	private Integer modulusBits = null;

	private BigInteger publicExponent = null;

	private static Debug debug = Debug.getInstance("pkcs11impl");

	private static String className = "com.ibm.crypto.pkcs11impl.provider.RSAPublicKey";

	/**
	 * Wraps an existing PKCS#11 key object, reading missing attributes from
	 * the given session.
	 */
	RSAPublicKey(Session s, PKCS11Object o, byte[] id, byte[] subject,
			String label, Boolean tokenObj, Boolean priObj, Boolean mod,
			Boolean der) throws InvalidKeyException {
		this.sessionManager = s.getSessionManager();
		this.object = o;

		// Caller-supplied ID, subject and label are copied. Only a null argument makes the
		// constructor read that attribute from the object, through the caller's session s rather
		// than a borrowed operation session.
		if (id != null) {
			this.ID = new byte[id.length];
			System.arraycopy(id, 0, this.ID, 0, id.length);
		} else {
			this.ID = (byte[]) getValue(s, this.object, PKCS11Object.ID);
		}

		if (subject != null) {
			this.subject = new byte[subject.length];
			System.arraycopy(subject, 0, this.subject, 0, subject.length);
		} else {
			this.subject = (byte[]) getValue(s, this.object, PKCS11Object.SUBJECT);
		}

		if (label != null) {
			this.label = new String(label);
		} else {
			this.label = (String) getValue(s, this.object, PKCS11Object.LABEL);
		}

		// The eleven reads from here down run unconditionally, so building a key this way always
		// costs that many attribute queries on s.
		this.isToken = (Boolean) getValue(s, this.object, PKCS11Object.TOKEN);

		this.isVerify = (Boolean) getValue(s, this.object, PKCS11Object.VERIFY);

		this.isEncrypt = (Boolean) getValue(s, this.object, PKCS11Object.ENCRYPT);

		this.isWrap = (Boolean) getValue(s, this.object, PKCS11Object.WRAP);

		this.isPrivate = (Boolean) getValue(s, this.object, PKCS11Object.PRIVATE);

		this.isModifiable = (Boolean) getValue(s, this.object, PKCS11Object.MODIFIABLE);

		this.startDate = (Date) getValue(s, this.object, PKCS11Object.START_DATE);

		this.endDate = (Date) getValue(s, this.object, PKCS11Object.END_DATE);

		this.isDerive = (Boolean) getValue(s, this.object, PKCS11Object.DERIVE);

		this.isLocal = (Boolean) getValue(s, this.object, PKCS11Object.LOCAL);

		this.isVerifyRecover = (Boolean) getValue(s, this.object, PKCS11Object.VERIFY_RECOVER);
	}

	/**
	 * Wraps an existing PKCS#11 key object together with its key values.
	 */
	RSAPublicKey(Session s, PKCS11Object o, byte[] id, byte[] subject,
			String label, Boolean tokenObj, Boolean priObj, Boolean mod,
			Boolean der, BigInteger modulus, Integer modulusBits,
			BigInteger publicExponent) throws InvalidKeyException {

		this(s, o, id, subject, label, tokenObj, priObj, mod, der);

		// Each value is rebuilt from its byte form, so this key keeps its own BigInteger and
		// Integer instances instead of the caller's.
		if (modulus != null) {
			this.modulus = new BigInteger(modulus.toByteArray());
		}
		if (modulusBits != null) {
			this.modulusBits = new Integer(modulusBits.intValue());
		}
		if (publicExponent != null) {
			this.publicExponent = new BigInteger(publicExponent.toByteArray());
		}

		algid = new AlgIdRSA();
		try {
			// Key bits are a DER SEQUENCE of two INTEGERs (tag 2), modulus first and exponent
			// second, which is the order parseKeyBits reads them back in.
			DerValue[] derInputValues = new DerValue[2];
			derInputValues[0] = new DerValue((byte) 2, this.modulus
					.toByteArray());
			derInputValues[1] = new DerValue((byte) 2,
					this.publicExponent.toByteArray());

			DerOutputStream keyDerOut = new DerOutputStream();
			keyDerOut.putSequence(derInputValues);
			// The key bits are stored before encode() is called. An IOException from building the
			// sequence or from encoding is rethrown as InvalidKeyException carrying its message.
			this.key = keyDerOut.toByteArray();
			encode();
		} catch (IOException ioE) {
			throw new InvalidKeyException("could not DER encode: "
					+ ioE.getMessage());
		}
	}

	/**
	 * Creates the key object on the token from its encoded form.
	 */
	RSAPublicKey(byte[] input, Session s, Config cfg)
			throws InvalidKeyException {
		if (debug != null) {
			debug.entry(16384L, className, "RSAPublicKey", input);
		}

		// The token template below takes modulus and publicExponent from the fields as they stand
		// after this call, so decoding has to happen before the template is built.
		decode(input);

		if (cfg != null) {
			this.label = genLabel(cfg.getProviderNameSuffix());
		} else {
			this.label = genLabel(null);
		}

		// Build the corresponding PKCS#11 public key template
		int[] templateAttr = null; // Attribute types for template
		Object[] templateVal = null; // Attribute values for template

		if (cfg != null) {
			// The configured IMPORT attributes follow five fixed slots. For example, three
			// configured attributes give arrays of length 8, with the extras at indices 5, 6 and
			// 7.
			HashMap importPublicKeyProps = cfg.getAttributes("IMPORT",
					PKCS11Object.PUBLIC_KEY, PKCS11Object.RSA);
			Set attrSet = importPublicKeyProps.keySet();
			int attrSetSize = attrSet.size();
			templateAttr = new int[5 + attrSetSize];
			templateVal = new Object[5 + attrSetSize];

			// setup mandatory props
			templateAttr[0] = PKCS11Object.CLASS;
			templateAttr[1] = PKCS11Object.KEY_TYPE;
			templateAttr[2] = PKCS11Object.LABEL;
			templateAttr[3] = PKCS11Object.MODULUS;
			templateAttr[4] = PKCS11Object.PUBLIC_EXPONENT;

			templateVal[0] = PKCS11Object.PUBLIC_KEY;
			templateVal[1] = PKCS11Object.RSA;
			templateVal[2] = this.label;
			templateVal[3] = modulus;
			templateVal[4] = publicExponent;

			// set up the rest of the props
			int idx = 1;
			Iterator iterator = attrSet.iterator();
			while (iterator.hasNext()) {
				Integer t = (Integer) iterator.next();
				templateAttr[4 + idx] = t.intValue();
				templateVal[4 + idx] = importPublicKeyProps.get(t);
				idx++;
			}
		} else {
			// Without a Config, the key is created with nine fixed attributes: a session object
			// marked usable for verify, encrypt and wrap.
			templateAttr = new int[9];
			templateVal = new Object[9];
			templateAttr[0] = PKCS11Object.CLASS;
			templateAttr[1] = PKCS11Object.KEY_TYPE;
			templateAttr[2] = PKCS11Object.LABEL;
			// TOKEN is the attribute getToken reads back, so FALSE here makes the new key a
			// session object.
			templateAttr[3] = PKCS11Object.TOKEN;
			templateAttr[4] = PKCS11Object.VERIFY;
			templateAttr[5] = PKCS11Object.ENCRYPT;
			templateAttr[6] = PKCS11Object.WRAP;
			templateAttr[7] = PKCS11Object.MODULUS;
			templateAttr[8] = PKCS11Object.PUBLIC_EXPONENT;

			templateVal[0] = PKCS11Object.PUBLIC_KEY;
			templateVal[1] = PKCS11Object.RSA;
			templateVal[2] = this.label;
			templateVal[3] = Boolean.FALSE;
			templateVal[4] = Boolean.TRUE;
			templateVal[5] = Boolean.TRUE;
			templateVal[6] = Boolean.TRUE;
			templateVal[7] = modulus;
			templateVal[8] = publicExponent;

		}

		// Create the key on the card

		this.sessionManager = s.getSessionManager();
		// createObject receives the attribute types and values as parallel arrays, so
		// templateAttr[i] must describe templateVal[i].
		this.object = s.createObject(templateAttr, templateVal);

		// A session object is registered with the session that created it
		if (getToken() != null) {
			// getToken reads TOKEN from the new object through a borrowed operation session. Both
			// a false value and an unreadable (null) value count the object on s.
			if (isToken.booleanValue() == false) {
				s.addObject();
				this.session = s;
			}
		} else {
			s.addObject();
			this.session = s;
		}

		if (debug != null) {
			debug.exit(16384L, className, "RSAPublicKey");
		}
	}

	protected void parseKeyBits() throws InvalidKeyException {
		if (debug != null) {
			debug.exit(16384L, className, "parseKeyBits");
		}

		try {
			// getSequence(2) expects the two INTEGERs written by the second constructor. Any
			// failure, including a missing element, is wrapped in InvalidKeyException.
			DerInputStream inputStreamDer = new DerInputStream(key);
			DerValue[] derInputValues = inputStreamDer.getSequence(2);
			this.modulus = derInputValues[0].getInteger();
			this.publicExponent = derInputValues[1].getInteger();
		} catch (Exception e) {
			if (debug != null) {
				debug.text(16384L, className, "parseKeyBits",
						"Invalid key value");
			}

			throw new InvalidKeyException("Invalid key value \n"
					+ e.getMessage());
		}

		if (debug != null) {
			debug.exit(16384L, className, "parseKeyBits");
		}
	}

	void setSession(Session s) {
		this.session = s;
	}

	public PKCS11Object getObject() {
		return this.object;
	}

	/**
	 * Reads TOKEN once through an operation session and caches it. The import constructor relies
	 * on this to decide whether to register the object with its session.
	 */
	public Boolean getToken() {
		if (this.isToken == null)
			this.isToken = (Boolean) getValue(this.object, PKCS11Object.TOKEN);
		return this.isToken;
	}

	public void rm() {
		Session s = null;

		// The session is unregistered once, even if the destroy below fails.
		if (this.session != null) {
			this.session.removeObject();
			this.session = null;
		}

		if (this.object != null) {
			try {
				// The borrowed session is released in finally whether or not the destroy succeeds.
				// Exceptions are swallowed, so rm never throws, and a failed destroy leaves object
				// set so a later rm retries it.
				s = sessionManager.getOpSession();
				s.destroyObject(this.getObject());
				// The handle is cleared only after a successful destroy; an exception leaves it set.
				this.object = null;
			} catch (Exception e) {
			} finally {
				sessionManager.releaseSession(s);
			}
		}
	}

	protected void finalize() throws Throwable {
	}

	public Boolean getPrivate() {
		if (this.isPrivate == null)
			this.isPrivate = (Boolean) getValue(this.object, PKCS11Object.PRIVATE);
		return this.isPrivate;
	}

	public String getLabel() {
		return this.label;
	}

	public Boolean getModifiable() {
		if (this.isModifiable == null)
			this.isModifiable = (Boolean) getValue(this.object, PKCS11Object.MODIFIABLE);
		return this.isModifiable;
	}

	public Integer getKeyType() {
		return this.keyType;
	}

	/**
	 * Returns a copy, so callers cannot change the cached ID. The same holds for the dates and the
	 * subject below.
	 */
	public byte[] getID() {
		if (this.ID == null) {
			this.ID = (byte[]) getValue(this.object, PKCS11Object.ID);
		}

		if (this.ID != null) {
			return ID.clone();
		} else {
			return null;
		}
	}

	public Date getStartDate() {
		if (this.startDate == null) {
			this.startDate = (Date) getValue(this.object, PKCS11Object.START_DATE);
		}

		if (this.startDate != null) {
			return (Date) this.startDate.clone();
		} else {
			return null;
		}
	}

	public Date getEndDate() {
		if (this.endDate == null) {
			this.endDate = (Date) getValue(this.object, PKCS11Object.END_DATE);
		}

		if (this.endDate != null) {
			return (Date) this.endDate.clone();
		} else {
			return null;
		}
	}

	public Boolean getDerive() {
		if (this.isDerive == null) {
			this.isDerive = (Boolean) getValue(this.object, PKCS11Object.DERIVE);
		}

		return this.isDerive;
	}

	public Boolean getLocal() {
		if (this.isLocal == null) {
			this.isLocal = (Boolean) getValue(this.object, PKCS11Object.LOCAL);
		}

		return this.isLocal;
	}

	public byte[] getSubject() {
		if (this.subject == null) {
			this.subject = (byte[]) getValue(this.object, PKCS11Object.SUBJECT);
		}

		if (this.subject != null) {
			return subject.clone();
		} else {
			return null;
		}
	}

	public Boolean getEncrypt() {
		if (this.isEncrypt == null) {
			this.isEncrypt = (Boolean) getValue(this.object, PKCS11Object.ENCRYPT);
		}

		return this.isEncrypt;
	}

	public Boolean getVerify() {
		if (this.isVerify == null) {
			this.isVerify = (Boolean) getValue(this.object, PKCS11Object.VERIFY);
		}

		return this.isVerify;
	}

	public Boolean getVerifyRecover() {
		if (this.isVerifyRecover == null) {
			this.isVerifyRecover = (Boolean) getValue(this.object, PKCS11Object.VERIFY_RECOVER);
		}

		return this.isVerifyRecover;
	}

	public Boolean getWrap() {
		if (this.isWrap == null) {
			this.isWrap = (Boolean) getValue(this.object, PKCS11Object.WRAP);
		}

		return this.isWrap;
	}

	/**
	 * Unlike the exponent, the modulus is never read from the token, so a key built by the first
	 * constructor alone returns null here.
	 */
	public BigInteger getModulus() {
		return this.modulus;
	}

	/**
	 * Falls back to the token's MODULUS_BITS attribute when no value was passed in.
	 */
	public Integer getModulusBits() {
		if (this.modulusBits == null) {
			this.modulusBits = (Integer) getValue(this.object, PKCS11Object.MODULUS_BITS);
		}

		return this.modulusBits;
	}

	public BigInteger getPublicExponent() {
		if (this.publicExponent == null) {
			this.publicExponent = (BigInteger) getValue(this.object, PKCS11Object.PUBLIC_EXPONENT);
		}

		return this.publicExponent;
	}

	public Session getSession() {
		return this.session;
	}

	public SessionManager getSessionManager() {
		return this.sessionManager;
	}

	/**
	 * Every getter called here may query the token. Formatting a key whose attributes are not
	 * cached can therefore borrow and release many operation sessions in turn.
	 */
	public String toString() {
		String display = "IBMPKCS11Impl" + " RSA Public Key: ";
		display += "\n Token: ";
		if (this.getToken() != null) {
			display += isToken.booleanValue();
		}

		display += "\n Private: ";
		if (this.getPrivate() != null) {
			display += isPrivate.booleanValue();
		}

		display += "\n Label: ";
		if (this.getLabel() != null) {
			display += label;
		}

		display += "\n Modifiable: ";
		if (this.getModifiable() != null) {
			display += isModifiable.booleanValue();
		}

		display += "\n KeyType: " + this.keyType.toString();

		display += "\n ID: ";
		if (this.getID() != null) {
			try {
				// ISO-8859-1 maps each ID byte to one character, so arbitrary binary IDs print
				// without decoding errors.
				display += new String(this.ID, "8859_1");
			} catch (java.io.UnsupportedEncodingException e) {
				display += new String(this.ID);
			}
		}

		display += "\n Start Date: ";
		if (this.getStartDate() != null) {
			display += this.startDate.toString();
		}

		display += "\n End Date: ";
		if (this.getEndDate() != null) {
			display += this.endDate.toString();
		}

		display += "\n Derive: ";
		if (this.getDerive() != null) {
			display += this.isDerive.booleanValue();
		}

		display += "\n Local: ";
		if (this.getLocal() != null) {
			display += this.isLocal.booleanValue();
		}

		display += "\n Subject: ";
		// The subject is shown as an X.500 name if it parses as one, otherwise as an unstructured
		// name, and otherwise as raw ISO-8859-1 text.
		if (this.getSubject() != null) {
			try {
				X500Name x500 = new X500Name(this.subject);
				display += x500.toString();
			} catch (IOException e) {
				try {
					UnstructuredName un = new UnstructuredName(this.subject);
					display += un.toString();
				} catch (IOException ee) {
					try {
						display += new String(this.subject, "8859_1");
					} catch (java.io.UnsupportedEncodingException eee) {
						display += new String(this.subject);
					}
				}
			}
		}

		display += "\n Encrypt: ";
		if (this.getEncrypt() != null) {
			display += isEncrypt.booleanValue();
		}

		display += "\n Verify: ";
		if (this.getVerify() != null) {
			display += isVerify.booleanValue();
		}

		display += "\n VerifyRecover: ";
		if (this.getVerifyRecover() != null) {
			display += isVerifyRecover.booleanValue();
		}

		display += "\n Wrap: ";
		if (this.getWrap() != null) {
			display += isWrap.booleanValue();
		}

		display += "\n modulus: ";
		if (this.getModulus() != null) {
			display += modulus.toString();
		}

		display += "\n modulus bits: ";
		if (this.getModulusBits() != null) {
			display += modulusBits.toString();
		}

		display += "\n public exponent: ";
		if (this.getPublicExponent() != null) {
			display += publicExponent.toString();
		}

		return display;
	}

	public String getFormat() {
		return "PKCS#11";
	}

	public String getAlgorithm() {
		return "RSA";
	}

	/**
	 * Uses the caller's session as given, with no acquire or release; the constructors rely on
	 * this.
	 */
	private Object getValue(Session session, PKCS11Object object, int type) {
		return session.getAttrValue(object, type);
	}

	private Object getValue(PKCS11Object object, int type) {
		// Borrows an operation session for a single attribute read and hands it back to the
		// manager.
		Session session = sessionManager.getOpSession();

		Object result = null;
		result = session.getAttrValue(object, type);
		sessionManager.releaseSession(session);

		return result;
	}

	// generates a 32 byte label: the prefix 'IBMPKCS11' followed by the
	// decimal digits of a random value
	private String genLabel(String suffix) {

		// Builds the label in a 32-byte buffer: a 9-byte prefix at indices 0 to 8, followed by up
		// to 23 decimal digits at indices 9 to 31.
		byte[] l = new byte[32];
		byte[] randomValue = new byte[24];
		String random = null;
		byte[] tmpRandom = null;

		int labelLength = 0;
		BigInteger bigRand = null;

		// randomly generate a 24bytes(192bits) big int value
		String providerName = null;
		if (suffix == null)
			providerName = "IBMPKCS11Impl";
		else
			providerName = "IBMPKCS11Impl" + suffix;

		// The random source is looked up from the provider named with the Config suffix. Any
		// failure, such as an unregistered provider, falls back to the default SecureRandom.
		try {
			java.security.SecureRandom rs = java.security.SecureRandom
					.getInstance("IBMSecureRandom", providerName);
			rs.nextBytes(randomValue);
		} catch (Exception e) {
			new java.security.SecureRandom().nextBytes(randomValue);
		}

		// Signum 1 keeps the value non-negative, so its decimal string has no minus sign. A
		// 192-bit value can have up to 58 digits.
		bigRand = new BigInteger(1, randomValue);

		try {
			tmpRandom = bigRand.toString().getBytes("8859_1");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new InternalError("Can not convert string");
		}

		// For example, a 58-digit value keeps only its first 23 digits. A value with 20 digits
		// fills indices 9 to 28 and leaves indices 29 to 31 as zero bytes.
		labelLength = bigRand.toString().length();

		// at most 23 digits fit after the prefix
		if (labelLength > 23)
			labelLength = 23;

		// copy to the label byte array
		System.arraycopy(tmpRandom, 0, l, 9, labelLength);

		// set the prefix IBMPKCS11
		l[0] = 73;
		l[1] = 66;
		l[2] = 77;
		l[3] = 80;
		l[4] = 75;
		l[5] = 67;
		l[6] = 83;
		l[7] = 49;
		l[8] = 49;

		String outLableString = null;
		try {
			// Decoding with ISO-8859-1 keeps one character per byte, so the label is always 32
			// characters long, including any trailing zero characters.
			outLableString = new String(l, "8859_1");
		} catch (java.io.UnsupportedEncodingException e) {
			outLableString = new String(l);
		}

		return outLableString;
	}
}
