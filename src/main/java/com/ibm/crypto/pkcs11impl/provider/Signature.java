package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Mechanism;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;

import sun.security.util.ECUtil;

/**
 * Signs and verifies with one PKCS#11 mechanism on the Session its caller passes in; the caller
 * owns the session. Keys are translated into token keys through this provider's KeyFactory for
 * the mechanism's key type ("RSA", "DSA" or "EC"). The token gives DSA and ECDSA signatures as
 * r||s; they leave and enter this class DER-encoded, as the JDK's own DSA and ECDSA signatures.
 */
final class Signature {
	private final int mechanism;
	private final Provider provider;
	private final String keyAlg;
	private final boolean der;

	/** Length of the token's signature for the key of the last init. */
	private int sigLen;

	/** The last key given to init and its token key, so a repeated init translates only once. */
	private Key lastKey;
	private PKCS11Key tokenKey;

	private static Debug debug = Debug.getInstance("pkcs11impl");

	Signature(int mechanism, Provider provider) {
		this.mechanism = mechanism;
		this.provider = provider;
		// CKM_ECDSA and CKM_ECDSA_SHA1; CKM_DSA and CKM_DSA_SHA1; the rest are RSA.
		keyAlg = mechanism >= PKCS11Mechanism.ECDSA ? "EC"
				: (mechanism == PKCS11Mechanism.DSA || mechanism == PKCS11Mechanism.DSA_SHA1) ? "DSA" : "RSA";
		der = !keyAlg.equals("RSA");
	}

	void engineInitSign(Session session, PrivateKey key) throws InvalidKeyException {
		session.signInit(mechanism, null, translate(key));
	}

	void engineInitVerify(Session session, PublicKey key) throws InvalidKeyException {
		session.verifyInit(mechanism, null, translate(key));
	}

	private com.ibm.pkcs11.PKCS11Object translate(Key key) throws InvalidKeyException {
		if (key instanceof RSAKey) {
			sigLen = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		} else if (key instanceof DSAKey) {
			sigLen = 2 * ((((DSAKey) key).getParams().getQ().bitLength() + 7) / 8);
		} else if (key instanceof ECKey) {
			sigLen = 2 * ((((ECKey) key).getParams().getOrder().bitLength() + 7) / 8);
		} else {
			throw new InvalidKeyException("RSA, DSA or EC key expected");
		}
		if (key != lastKey) {
			try {
				tokenKey = (PKCS11Key) KeyFactory.getInstance(keyAlg, provider).translateKey(key);
			} catch (NoSuchAlgorithmException e) {
				throw new InvalidKeyException(e);
			}
			lastKey = key;
		}
		return tokenKey.getObject();
	}

	/**
	 * Signs data[0..len) in one part; a null data ends a multi-part operation (signFinal).
	 */
	byte[] engineSign(Session session, byte[] data, int len) throws SignatureException {
		byte[] sig = new byte[sigLen];
		int n = (data == null) ? session.signFinal(sig, 0) : session.sign(data, 0, len, sig, 0);
		sig = Arrays.copyOf(sig, n);
		return der ? ECUtil.encodeSignature(sig) : sig;
	}

	/**
	 * Verifies sig over data[0..len) in one part, or ends a multi-part operation when data is
	 * null. A signature the token rejects (CKR_SIGNATURE_INVALID, CKR_SIGNATURE_LEN_RANGE) gives
	 * false; other token errors pass through as PKCS11Exception.
	 */
	boolean engineVerify(Session session, byte[] sig, byte[] data, int len) throws SignatureException {
		if (der) {
			// r and s are padded to half the token's length each.
			byte[] rs = ECUtil.decodeSignature(sig);
			int k = rs.length / 2, h = sigLen / 2;
			sig = rs;
			if (k < h) {
				sig = new byte[sigLen];
				System.arraycopy(rs, 0, sig, h - k, k);
				System.arraycopy(rs, k, sig, sigLen - k, k);
			}
		}
		try {
			return (data == null) ? session.verifyFinal(sig, 0, sig.length)
					: session.verify(data, 0, len, sig, 0, sig.length);
		} catch (PKCS11Exception e) {
			if (e.getCode() == 0xC0 || e.getCode() == 0xC1) {
				return false;
			}
			throw e;
		}
	}

	/**
	 * Ends a pending verify with a made-up signature and drops the result: C_Verify ends a
	 * single-part operation whatever it returns, C_VerifyFinal a multi-part one.
	 */
	void engineDummyVerify(Session session, String keyAlg) {
		if (debug != null)
			debug.text(16384L, "Signature", "engineDummyVerify", keyAlg);
		byte[] dummy = new byte[Math.max(sigLen, 1)];
		try {
			session.verify(dummy, 0, dummy.length, dummy, 0, dummy.length);
		} catch (PKCS11Exception e) {
			try {
				session.verifyFinal(dummy, 0, dummy.length);
			} catch (PKCS11Exception f) {/*ignored*/}
		}
	}
}
