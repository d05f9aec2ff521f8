package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Mechanism;

import java.security.Provider;

/**
 * DSAforSSL: the DSA counterpart of PKCS11SSLHashingwithRSA. Every update byte is collected and
 * the whole buffer, the hash that SSL made (20 bytes of SHA-1), is signed or verified in one part
 * with CKM_DSA; the signature is DER-encoded.
 */
public final class PKCS11SSLHashingwithDSA extends GeneralSignature {
	public PKCS11SSLHashingwithDSA(Provider provider) {
		super(provider, PKCS11Mechanism.DSA, -1, null);
	}
}
