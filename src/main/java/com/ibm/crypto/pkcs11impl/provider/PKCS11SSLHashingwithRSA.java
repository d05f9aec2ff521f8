/*
 * Signs and verifies with RSA over caller-supplied bytes without hashing them here. Every update
 * is copied into a growing in-memory buffer, and sign or verify hands that whole buffer to a raw
 * RSA_PKCS Signature on a PKCS#11 session. Init takes an operation session from the provider's
 * SessionManager and remembers the key and the direction. Sign and verify release the session in a
 * finally block. Later update, sign or verify calls then re-run init from the remembered key to
 * get a fresh session.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Mechanism;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

public final class PKCS11SSLHashingwithRSA extends SignatureSpi {
	/**
	 * Number of valid bytes at the start of hashData. Each init resets it to zero, and so does a
	 * successful sign or verify.
	 */
	private int count = 0;
	private SessionManager sessionManager;
	/**
	 * Null whenever no token operation is active. Set by init and cleared whenever the session is
	 * released or closed.
	 */
	private Session session;
	private Signature sig;
	/**
	 * Capacity only ever grows; only the first count bytes are passed to the token.
	 */
	private byte[] hashData;
	/**
	 * Together with isSign, this survives session release, so a lazy re-init can restart the same
	 * kind of operation with the same key.
	 */
	private Key sigKey;
	private boolean isSign;

	private final static Debug debug = Debug.getInstance("pkcs11impl");

	public PKCS11SSLHashingwithRSA(Provider provider)
			throws NoSuchAlgorithmException, NoSuchProviderException{
			sig = new Signature(PKCS11Mechanism.RSA_PKCS, provider);
			hashData= new byte[128];
			// The provider must be an IBMPKCS11Impl, or this cast throws ClassCastException.
			sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
	     }

	public PKCS11SSLHashingwithRSA() throws NoSuchAlgorithmException,
	NoSuchProviderException
		{
		// Security.getProvider returns null when no provider of that name is installed, and the
		// delegated constructor then fails on the null provider.
		this(Security.getProvider("IBMPKCS11Impl"));
		}

	protected  void engineSetParameter(java.lang.String param, java.lang.Object value) {}

	protected  java.lang.Object engineGetParameter(java.lang.String param) { return null; }

	protected void engineInitSign(PrivateKey sigKey) throws InvalidKeyException {
		count =0;
		// An operation still bound to the session is ended first, so the token accepts a new init
		// on it.
		if (session != null) {
			cancelOperation();
		}
		if (session == null) {
			session = sessionManager.getOpSession();
		}
		try {
			sig.engineInitSign(session, sigKey);
		} catch (PKCS11Exception p) {
			// A token error leaves an initialised operation possibly pending, so it is ended and
			// the session returned before being reported as InvalidKeyException.
			cancelOperation();
			if (session != null) {
				sessionManager.releaseSession(session);
				session = null;
			}
			throw new InvalidKeyException(p);
		} catch (InvalidKeyException e) {
			sessionManager.releaseSession(session);
			session = null;
			throw e;
		}
		// Direction and key are recorded only after the token accepted the init.
		isSign = true;
		this.sigKey = sigKey;
	}

	private void cancelOperation() {
		if (session == null) {
			return;
		}
		// Sessions holding objects are kept, and their active operation is ended by a throwaway
		// sign over the current buffer (errors ignored) or a dummy verify. Otherwise the session
		// is closed and dropped, and the caller must obtain a new one.
		if (session.hasObjects()) {
			if (isSign) {
				try {
					sig.engineSign(session,hashData ,count);
				} catch (Exception p) {/*ignored*/}
			} else {
				sig.engineDummyVerify(session, "RSA");
			}
		} else {
			sessionManager.closeSession(session);
			session = null;
		}
	}

	protected void engineInitSign(PrivateKey key, java.security.SecureRandom random)
	throws InvalidKeyException {
	engineInitSign(key);
	}

	// engineInitVerify
	protected void engineInitVerify(PublicKey sigKey) throws InvalidKeyException {
		count = 0;
		if (session != null) {
			cancelOperation();
		}
		if (session == null) {
			session = sessionManager.getOpSession();
		}

		try {
			sig.engineInitVerify(session, sigKey);
		} catch (PKCS11Exception p) {
			cancelOperation();
			if (session != null) {
				sessionManager.releaseSession(session);
				session = null;
			}
			throw new InvalidKeyException(p);
		} catch (InvalidKeyException e) {
			sessionManager.releaseSession(session);
			session = null;
			throw e;
		}
		isSign = false;
		this.sigKey = sigKey;
	}

protected void engineInitVerify(PublicKey key, java.security.SecureRandom random)
			throws InvalidKeyException {
		engineInitVerify(key);
	}

	protected void engineUpdate(byte value ) {

		// After sign or verify released the session, this re-inits from the stored key; the
		// re-init also resets count to zero.
		if (session == null) {
			if (sigKey == null) {
				throw new RuntimeException("Signature is not initialized");
			}
			try {
				if (isSign) {
						this.engineInitSign((PrivateKey)sigKey);
				} else {
						this.engineInitVerify((PublicKey)sigKey);
				}
			} catch (InvalidKeyException e) {
				if (debug != null) {
					debug.exception(16384L, "PKCS11SSLHashingwithRSA",
							"engineUpdate", e);
				}
				throw new RuntimeException(e);
			}
		}

		// if the buffer is full, grow it by 128 bytes
		if ((count + 1 ) > hashData.length) {
			// Grows one block at a time: with count 128 and capacity 128, the buffer becomes 256
			// bytes.
			byte[] newData = new byte[hashData.length + 128 ];
			System.arraycopy(hashData, 0, newData, 0, hashData.length);
			hashData = newData;
		}
		 hashData[count] = value;
		count = count + 1 ;

					 }


	protected void engineUpdate(byte[] data, int off, int len) {
		// Rejects a range past the array end, e.g. off 10 and len 20 on a 25-byte array.
		if (data.length < (off + len)) {
			throw new IllegalArgumentException("invalid parameter");
		}
		if (session == null) {
			if (sigKey == null) {
				throw new RuntimeException("Signature is not initialized");
			}
			try {
				if (isSign) {
						this.engineInitSign((PrivateKey)sigKey);
				} else {
						this.engineInitVerify((PublicKey)sigKey);
				}
			} catch (InvalidKeyException e) {
				if (debug != null) {
					debug.exception(16384L, "PKCS11SSLHashingwithRSA",
							"engineUpdate", e);
				}
				throw new RuntimeException(e);
			}
		}
		if ((count + len) > hashData.length) {
			// Grows by len plus a 128-byte block: capacity 128, count 100 and len 50 gives 306
			// bytes.
			byte[] newData = new byte[hashData.length + 128+len];
			System.arraycopy(hashData, 0, newData, 0, hashData.length);
			hashData = newData;
		}
		System.arraycopy(data, off, hashData, count ,len);
		count = count + len;
	}

	protected  byte[] engineSign() throws SignatureException {
		if(debug != null) debug.entry(16384L, "PKCS11SSLHashingwithRSA","engineSign");
		// Only an object last initialised for signing may sign.
		if (!isSign || sigKey == null) {
			throw new SignatureException("Signature object was not properly initialized");
		}
		if (session == null) {
			try {
				engineInitSign((PrivateKey)sigKey);
			} catch (InvalidKeyException e) {
				throw new SignatureException(e);
			}
		}
		byte[] signature;
		try {
			  signature = sig.engineSign(session,hashData,count);
		}catch (PKCS11Exception e) {
			// The pending token operation is ended before rethrowing; the finally block still
			// releases the session.
			cancelOperation();
			throw e;
		} finally {
			if (session != null) {
				sessionManager.releaseSession(session);
				session = null;
			}
		}
		  // Reached only on success, so a failed sign keeps its bytes until the next init clears
		  // them.
		  count = 0;
		 if(debug != null) debug.exit(16384L, "PKCS11SSLHashingwithRSA","engineSigne");
		return signature;
	}

	protected boolean engineVerify(byte[] signature) throws SignatureException {
		if(debug != null) debug.entry(16384L, "PKCS11SSLHashingwithRSA","engineVerify");
		boolean result = false;
		if (isSign || sigKey == null) {
			throw new SignatureException("Signature object was not properly initialized");
		}
		if (session == null) {
			try {
				engineInitVerify((PublicKey)sigKey);
			} catch (InvalidKeyException e) {
				throw new SignatureException(e);
			}
		}

		try {
			result = sig.engineVerify(session, signature, hashData,count);
		} catch (PKCS11Exception p) {
			cancelOperation();
			throw p;
		} catch (Exception e) {
			// Any error other than a token error, such as a malformed signature, surfaces as
			// SignatureException.
			throw new SignatureException("invalid encoding for signature :" + e);
		} finally {
			if (session != null) {
				sessionManager.releaseSession(session);
				session = null;
			}
		}
		 count = 0;
		 if(debug != null) debug.exit(16384L, "PKCS11SSLHashingwithRSA","engineVerify");
		return result;
	}
}
