package com.ibm.crypto.pkcs11impl.provider;

/**
 * MessageDigestSpi that delegates hashing to a token through Hash, with the mechanism chosen from
 * the algorithm name, ignoring case.
 */
public final class GeneralHashing extends java.security.MessageDigestSpi
			implements java.lang.Cloneable {
    /**
     * Digest sizes in bytes, paired with mechanisms in engineGetDigestLength; SHA3_LENGTH goes
     * with SHA-384 and SHA5_LENGTH with SHA-512.
     */
    private static final int MD2_LENGTH = 16;
    private static final int MD5_LENGTH = 16;
    private static final int SHA_LENGTH = 20;
    private static final int SHA2_LENGTH = 32;
    private static final int SHA3_LENGTH = 48;
    private static final int SHA5_LENGTH = 64;

    private Hash hash;
    private int mechanism;

    public GeneralHashing(java.security.Provider p, java.lang.String algorithm) {
	if (algorithm.equalsIgnoreCase("MD2")) {
            this.mechanism = com.ibm.pkcs11.PKCS11Constants.CKM_MD2;
	} else if (algorithm.equalsIgnoreCase("MD5")) {
            this.mechanism = com.ibm.pkcs11.PKCS11Constants.CKM_MD5;
	} else if (algorithm.equalsIgnoreCase("SHA")) {
            this.mechanism = com.ibm.pkcs11.PKCS11Constants.CKM_SHA_1;
	} else if (algorithm.equalsIgnoreCase("SHA-256")) {
            this.mechanism = com.ibm.pkcs11.PKCS11Constants.CKM_SHA256;
	} else if (algorithm.equalsIgnoreCase("SHA-384")) {
            this.mechanism = com.ibm.pkcs11.PKCS11Constants.CKM_SHA384;
	} else if (algorithm.equalsIgnoreCase("SHA-512")) {
            this.mechanism = com.ibm.pkcs11.PKCS11Constants.CKM_SHA512;
	} else {
	    System.out.println("Algo = "+algorithm);
	}
	init(p);
    }

    private GeneralHashing(GeneralHashing g) {
	this.hash = (Hash)g.hash.clone();
	this.mechanism = g.mechanism;
    }

    public void init(java.security.Provider p) {
        hash = new Hash(this.mechanism, (((IBMPKCS11Impl)p).getSessionManager()));
    }

    protected void engineReset() {
        hash.engineReset();
    }

    /**
     * Returns 0 for any mechanism not listed.
     */
    protected int engineGetDigestLength() {
	int length = 0;
	switch (this.mechanism) {
        case com.ibm.pkcs11.PKCS11Constants.CKM_MD2:
	    length = MD2_LENGTH;
	    break;
        case com.ibm.pkcs11.PKCS11Constants.CKM_MD5:
	    length = MD5_LENGTH;
	    break;
        case com.ibm.pkcs11.PKCS11Constants.CKM_SHA_1:
	    length = SHA_LENGTH;
	    break;
        case com.ibm.pkcs11.PKCS11Constants.CKM_SHA256:
	    length = SHA2_LENGTH;
	    break;
        case com.ibm.pkcs11.PKCS11Constants.CKM_SHA384:
	    length = SHA3_LENGTH;
	    break;
        case com.ibm.pkcs11.PKCS11Constants.CKM_SHA512:
	    length = SHA5_LENGTH;
	    break;
	}
	return length;
    }

    /**
     * A single byte goes through the array path, so both update forms reach Hash the same way.
     */
    protected synchronized void engineUpdate(byte input) {
	byte[] b = new byte[1];
	b[0] = input;
        engineUpdate(b, 0, 1);
    }

    protected synchronized void engineUpdate(byte[] input, int offset, int len) {
        hash.engineUpdate(input, offset, len);
    }

    protected byte[] engineDigest() {
        return hash.engineDigest();
    }

    protected int engineDigest(byte[] digest, int offset, int len) throws java.security.DigestException {
        return hash.engineDigest(digest, offset, len);
    }

    /**
     * Copies the digest so far, through the private copy constructor.
     */
    public Object clone() throws CloneNotSupportedException {
    	return new GeneralHashing(this);
    }
}
