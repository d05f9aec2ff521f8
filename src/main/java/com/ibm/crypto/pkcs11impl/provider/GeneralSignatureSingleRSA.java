package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Constants;

import java.security.Provider;
import java.util.HexFormat;

/**
 * MD2withRSA, MD5withRSA and SHA1withRSA for a token that lacks (or has disabled) the combined
 * mechanism 4, 5 or 6 it is registered under: the message is hashed on the token by Hash, and
 * the DigestInfo of the hash is signed in one part with CKM_RSA_PKCS.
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
		super(provider, 1, DIGESTS[mechanism - 4], HexFormat.of().parseHex(PREFIXES[mechanism - 4]));
	}
}
