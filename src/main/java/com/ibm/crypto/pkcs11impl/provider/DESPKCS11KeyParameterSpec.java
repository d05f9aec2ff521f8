/*
 * Carries the settings for a DES secret key on a PKCS#11 token: a fixed DES key type, an id, a
 * label and five optional Boolean flags. A null flag stays null through construction and the
 * getters. A non-null flag is copied into a new Boolean both when stored and when returned.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

public class DESPKCS11KeyParameterSpec implements PKCS11SecretKeyParameterSpec
{
    private Integer keyType = 	PKCS11Object.DES;
    private String id = null;
    private String label = null;
    private Boolean isToken;
    private Boolean isSensitive;
    private Boolean encrypt;
    private Boolean wrapping;
    private Boolean extractable;

    public DESPKCS11KeyParameterSpec(String id, String label, Boolean token, Boolean sensitive, Boolean encrypt, Boolean wrapping, Boolean extractable)
    {
	this.id = id;
	this.label = label;
	if(token != null) this.isToken = new Boolean(token.booleanValue());
	if(sensitive != null) this.isSensitive = new Boolean(sensitive.booleanValue());
	this.encrypt = encrypt;
	if(encrypt != null) this.encrypt = new Boolean(encrypt.booleanValue());
	this.wrapping = wrapping;
	if(wrapping != null) this.wrapping = new Boolean(wrapping.booleanValue());
	this.extractable = extractable;
	if(extractable != null) this.extractable = new Boolean(extractable.booleanValue());
    }

    public DESPKCS11KeyParameterSpec(String id, String label)
    {
	// Two-argument form: not a token object and not sensitive, with encrypt, wrap and extractable
	// all true.
	this(id, label, false, false, true, true, true);
    }

    public Integer getKeyType()
    {
	return keyType;
    }
    public String getKeyID()
    {
	return id;
    }
    public String getLabel()
    {
	return label;
    }
    public Boolean getToken()
    {
        // Each getter returns a fresh Boolean for a set flag, so compare results with equals or
        // booleanValue, not ==.
        if(isToken != null)
            return new Boolean(isToken.booleanValue());
	else
            return isToken;
    }
    public Boolean getSensitive()
    {
        if(isSensitive != null)
	    return new Boolean(isSensitive.booleanValue());
	else
            return isSensitive;
    }
    public Boolean getEncrypt()
    {
        if(encrypt != null)
	    return new Boolean(encrypt.booleanValue());
	else
            return encrypt;
    }
    public Boolean getWrap()
    {
        if(wrapping != null)
            return new Boolean(wrapping.booleanValue());
	else
            return wrapping;
    }
    public Boolean getExtractable()
    {
        if(extractable != null)
            return new Boolean(extractable.booleanValue());
	else
            return extractable;
    }
}
