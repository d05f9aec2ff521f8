package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Constants;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Mechanism;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * The token's signatures. A combined mechanism (MD2, MD5, SHA1, SHA256, SHA384 or SHA512 with
 * RSA, SHA1 with DSA, SHA1 with ECDSA) hashes and signs on the token in one multi-part operation.
 * Under the raw CKM_ECDSA the message is hashed on the token by Hash (NONEwithECDSA collects it
 * as it is) and the result signed in one part; the single-part subclasses do the same over
 * CKM_RSA_PKCS (with a DigestInfo prefix) and CKM_DSA. As in PKCS11SSLHashingwithRSA, the session
 * is taken at init and released after each sign or verify, and the next update, sign or verify
 * initialises again from the last key.
 */
public class GeneralSignature extends SignatureSpi {
	private SessionManager sessionManager;
	private Session session;
	private Signature sig;
	/** 0: the mechanism hashes itself; -1: no hash (collected in data); else Hash's mechanism. */
	private int digestMech;
	/** Put before the digest that is signed (DigestInfo for CKM_RSA_PKCS), or null. */
	private byte[] prefix;
	private Hash hash;
	private ByteArrayOutputStream data;
	private Key sigKey;
	private boolean isSign;

	private static Debug debug = Debug.getInstance("pkcs11impl");

	public GeneralSignature(Provider provider, String algorithm, int mechanism) {
		this(provider, mechanism, mechanism != PKCS11Mechanism.ECDSA ? 0 : digestOf(algorithm), null);
	}

	GeneralSignature(Provider provider, int mechanism, int digestMech, byte[] prefix) {
		sig = new Signature(mechanism, provider);
		sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
		this.digestMech = digestMech;
		this.prefix = prefix;
	}

	/** The hash of SHA1/SHA256/SHA384/SHA512withECDSA, -1 for NONEwithECDSA. */
	private static int digestOf(String algorithm) {
		switch (algorithm.substring(0, algorithm.indexOf("with"))) {
		case "SHA1": return PKCS11Constants.CKM_SHA_1;
		case "SHA256": return PKCS11Constants.CKM_SHA256;
		case "SHA384": return PKCS11Constants.CKM_SHA384;
		case "SHA512": return PKCS11Constants.CKM_SHA512;
		default: return -1;
		}
	}

	protected void engineSetParameter(String param, Object value) {}

	protected Object engineGetParameter(String param) { return null; }

	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		init(key, true);
	}

	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		init(key, false);
	}

	private void init(Key key, boolean sign) throws InvalidKeyException {
		// An operation still open on the session is ended first, as in PKCS11SSLHashingwithRSA.
		cancelOperation();
		if (session == null) {
			session = sessionManager.getOpSession();
		}
		try {
			if (sign) {
				sig.engineInitSign(session, (PrivateKey) key);
			} else {
				sig.engineInitVerify(session, (PublicKey) key);
			}
		} catch (PKCS11Exception e) {
			release();
			throw new InvalidKeyException(e);
		} catch (InvalidKeyException e) {
			release();
			throw e;
		}
		isSign = sign;
		sigKey = key;
		if (digestMech > 0) {
			if (hash == null) {
				hash = new Hash(digestMech, sessionManager);
			} else {
				hash.engineReset();
			}
		} else if (digestMech < 0) {
			data = new ByteArrayOutputStream();
		}
	}

	/** Session not yet taken after a sign or verify: initialise again from the last key. */
	private void reinit() throws SignatureException {
		if (session == null) {
			try {
				init(sigKey, isSign);
			} catch (InvalidKeyException e) {
				throw new SignatureException(e);
			}
		}
	}

	/**
	 * A session that holds objects has its operation run to the end and the result dropped;
	 * any other is closed, and init takes a fresh one.
	 */
	private void cancelOperation() {
		if (session == null) {
			return;
		}
		if (session.hasObjects()) {
			try {
				if (isSign) {
					sig.engineSign(session, digestMech == 0 ? null : new byte[0], 0);
				} else {
					sig.engineDummyVerify(session, null);
				}
			} catch (Exception e) {/*ignored*/}
		} else {
			sessionManager.closeSession(session);
			session = null;
		}
	}

	/**
	 * Releases the session after a sign or verify; one that failed (a bad signature encoding, a
	 * token error) may have left its operation open, which is ended first.
	 */
	private void end(boolean done) {
		if (!done) {
			cancelOperation();
		}
		release();
	}

	private void release() {
		if (session != null) {
			sessionManager.releaseSession(session);
			session = null;
		}
	}

	protected void engineUpdate(byte b) throws SignatureException {
		engineUpdate(new byte[] {b}, 0, 1);
	}

	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		reinit();
		if (digestMech > 0) {
			hash.engineUpdate(b, off, len);
		} else if (digestMech < 0) {
			data.write(b, off, len);
		} else {
			try {
				if (isSign) {
					session.signUpdate(b, off, len);
				} else {
					session.verifyUpdate(b, off, len);
				}
			} catch (PKCS11Exception e) {
				end(false);
				throw new SignatureException(e);
			}
		}
	}

	/** The bytes signed in one part, or null when the mechanism hashes itself. */
	private byte[] message() {
		if (digestMech < 0) {
			return data.toByteArray();
		}
		if (digestMech == 0) {
			return null;
		}
		byte[] digest = hash.engineDigest();
		if (prefix == null) {
			return digest;
		}
		byte[] m = new byte[prefix.length + digest.length];
		System.arraycopy(prefix, 0, m, 0, prefix.length);
		System.arraycopy(digest, 0, m, prefix.length, digest.length);
		return m;
	}

	protected byte[] engineSign() throws SignatureException {
		if (!isSign || sigKey == null) {
			throw new SignatureException("Signature object was not properly initialized");
		}
		reinit();
		boolean done = false;
		try {
			byte[] m = message();
			byte[] signature = sig.engineSign(session, m, m == null ? 0 : m.length);
			done = true;
			return signature;
		} catch (PKCS11Exception e) {
			throw new SignatureException(e);
		} finally {
			end(done);
		}
	}

	protected boolean engineVerify(byte[] signature) throws SignatureException {
		if (isSign || sigKey == null) {
			throw new SignatureException("Signature object was not properly initialized");
		}
		reinit();
		boolean done = false;
		try {
			byte[] m = message();
			boolean result = sig.engineVerify(session, signature, m, m == null ? 0 : m.length);
			done = true;
			return result;
		} catch (PKCS11Exception e) {
			throw new SignatureException(e);
		} finally {
			end(done);
		}
	}
}
