/*
 * Represents a TLS master secret that lives as a PKCS#11 token object, built on GeneralKey, which
 * holds the session, object and algorithm name. It also stores the protocol major and minor
 * version given at construction and returns them through the TlsMasterSecret getters. toString
 * builds a multi-line description from the inherited attribute getters and then appends the two
 * versions.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;

import ibm.security.internal.interfaces.TlsMasterSecret;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

class PKCS11TlsMasterSecretKey extends GeneralKey implements TlsMasterSecret {
    
    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.PKCS11TlsMasterSecretKey";

    /**
     * Stored exactly as passed, with no range check, and returned unchanged by getMajorVersion and
     * getMinorVersion.
     */
    private final int majorVersion;
    private final int minorVersion;
    
    /**
     * The session, object and algorithm name go to GeneralKey, which declares InvalidKeyException.
     * The versions are assigned only after that call returns, so a rejected key never gets them.
     */
    PKCS11TlsMasterSecretKey(Session session, PKCS11Object obj, String algName, int majorVersion, int minorVersion) throws InvalidKeyException{
	super(session, obj, algName);
	this.majorVersion = majorVersion;
	this.minorVersion = minorVersion;
    }
    
    /**
     * Each optional attribute is appended only when its getter returns non-null, so an absent
     * attribute leaves no line at all instead of a "null" line. KeyType, key size and both
     * versions are always appended.
     */
    public String toString () {
	
	String returnString = "IBMPKCS11Impl" + " TLS Master Secret Key: ";
	
	if (this.getToken() != null)
	    returnString = returnString + "\n Token: " + this.getToken().booleanValue();
	if (this.getPrivate() != null)
	    returnString = returnString + "\n Private: " + this.getPrivate().booleanValue();
	if (this.getLabel() != null)
	    returnString = returnString + "\n Label: " + this.getLabel();
	if (this.getModifiable() != null)
	    returnString = returnString + "\n Modifiable: " + this.getModifiable().booleanValue();
	
	returnString = returnString + "\n KeyType: " + this.getAlgorithm();
	
	if (this.getID() != null) {
	    try {
		// ISO-8859-1 maps every byte to exactly one char, so an ID of n bytes prints as n
		// characters whatever its content. The fallback below uses the platform default charset
		// instead.
		returnString = returnString + "\n ID: " + new String(this.getID(), "8859_1");
	    }
	    catch (UnsupportedEncodingException e) {
		// just print it as is
		returnString = returnString + "\n ID: " + new String(this.getID());
	    }
	}
	
	if (this.getStartDate() != null)
	    returnString = returnString + "\n Start Date: " + this.getStartDate().toString();
	if (this.getEndDate() != null)
	    returnString = returnString + "\n End Date: " + this.getEndDate().toString();
	if (this.getDerive() != null)
	    returnString = returnString + "\n Derive: " + this.getDerive().booleanValue();
	if (this.getLocal() != null)
	    returnString = returnString + "\n Local: " + this.getLocal().booleanValue();
	if (this.getSensitive() != null)
	    returnString = returnString + "\n Sensitive: " + this.getSensitive().booleanValue();
	if (this.getEncrypt() != null)
	    returnString = returnString + "\n Encrypt: " + this.getEncrypt().booleanValue();
	if (this.getDecrypt() != null)
	    returnString = returnString + "\n Decrypt: " + this.getDecrypt().booleanValue();
	if (this.getSign() != null)
	    returnString = returnString + "\n Sign: " + this.getSign().booleanValue();
	if (this.getVerify() != null)
	    returnString = returnString + "\n Verify: " + this.getVerify().booleanValue();
	if (this.getWrap() != null)
	    returnString = returnString + "\n Wrap: " + this.getWrap().booleanValue();
	if (this.getUnwrap() != null)
	    returnString = returnString + "\n Unwrap: " + this.getUnwrap().booleanValue();
	if (this.getExtractable() != null)
	    returnString = returnString + "\n Extractable: " + this.getExtractable().booleanValue();
	if (this.getAlwaysSensitive() != null)
	    returnString = returnString + "\n Always Sensitive: " + this.getAlwaysSensitive().booleanValue();
	if (this.getNeverExtractable() != null)
	    returnString = returnString + "\n Never Extractable: " + this.getNeverExtractable().booleanValue();
	
	if (this.getValue() != null)
	    returnString = returnString + "\n value: " + this.getValue().toString();
	returnString = returnString + "\n keySize in bytes: " + this.getKeySizeInBytes();
	
	// The versions come from this class's own fields rather than from the token object, so they
	// are printed last, after all inherited attributes.
	returnString = returnString + "\n major version: " + majorVersion;
	returnString = returnString + "\n minor version: " + minorVersion;
	
	return returnString;
    }

    public int getMajorVersion() {return majorVersion;}
    public int getMinorVersion() {return minorVersion;}

}
