package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Constants;
import com.ibm.pkcs11.PKCS11Mechanism;

import java.security.Provider;

/**
 * SHA1withDSA for a token that lacks (or has disabled) CKM_DSA_SHA1: SHA-1 on the token through
 * Hash, then CKM_DSA over the 20-byte digest.
 */
public final class PKCS11SHA1withDSASingle extends GeneralSignature {
	public PKCS11SHA1withDSASingle(Provider provider, String algorithm, int mechanism) {
		super(provider, PKCS11Mechanism.DSA, PKCS11Constants.CKM_SHA_1, null);
	}
}
