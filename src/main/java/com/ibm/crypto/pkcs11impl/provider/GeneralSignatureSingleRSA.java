package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Constants;
import com.ibm.pkcs11.PKCS11Mechanism;

import java.security.Provider;
import java.util.HexFormat;

/**
 * MD2withRSA, MD5withRSA and SHA1withRSA for a token that lacks (or has disabled) the combined
 * mechanism (CKM_MD2_RSA_PKCS, CKM_MD5_RSA_PKCS or CKM_SHA1_RSA_PKCS) it is registered under: the
 * message is hashed on the token by Hash, and the DigestInfo of the hash is signed in one part
 * with CKM_RSA_PKCS.
 */
public final class GeneralSignatureSingleRSA extends GeneralSignature {
	private static final int[] DIGESTS = {
		PKCS11Constants.CKM_MD2, PKCS11Constants.CKM_MD5, PKCS11Constants.CKM_SHA_1 };

	/** DER DigestInfo up to the digest octets, for MD2, MD5 and SHA-1. */
	private static final String[] PREFIXES = {
		"3020300c06082a864886f70d020205000410",
		"3020300c06082a864886f70d020505000410",
		"3021300906052b0e03021a05000414" };

	public GeneralSignatureSingleRSA(Provider provider, String algorithm, int mechanism) {
		super(provider, PKCS11Mechanism.RSA_PKCS, DIGESTS[mechanism - PKCS11Mechanism.MD2_RSA_PKCS],
				HexFormat.of().parseHex(PREFIXES[mechanism - PKCS11Mechanism.MD2_RSA_PKCS]));
	}
}
