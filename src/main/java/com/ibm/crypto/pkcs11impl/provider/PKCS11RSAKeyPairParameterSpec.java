package com.ibm.crypto.pkcs11impl.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters for an RSA key pair generated on the token: the modulus length
 * in bits and the attributes of the two key objects. The id, subject and label
 * go on both keys; subject is a distinguished name such as "CN=Test, O=Example"
 * (other text is stored as a PKCS#9 unstructured name). The sign, encrypt and
 * wrap flags each set the public key's verify, encrypt and wrap attribute and
 * the private key's sign, decrypt and unwrap attribute; sensitive and
 * extractable apply to the private key only. A null value leaves the attribute
 * to the configuration and the token; sensitive must not be null.
 */
public class PKCS11RSAKeyPairParameterSpec implements AlgorithmParameterSpec
{
    private int strength;
    private String id;
    private String subject;
    private String label;
    private Boolean isToken;
    private Boolean isSensitive;
    private Boolean sign;
    private Boolean encrypt;
    private Boolean wrapping;
    private Boolean extractable;

    public PKCS11RSAKeyPairParameterSpec(int strength, String id, String subject, String label,
	    Boolean token, Boolean sensitive, Boolean sign, Boolean encrypt, Boolean wrapping,
	    Boolean extractable)
    {
	this.strength = strength;
	this.id = id;
	this.subject = subject;
	this.label = label;
	this.isToken = token;
	this.isSensitive = sensitive;
	this.sign = sign;
	this.encrypt = encrypt;
	this.wrapping = wrapping;
	this.extractable = extractable;
    }

    /**
     * Defaults: a session key pair that is not sensitive, for signing,
     * encryption and wrapping.
     */
    public PKCS11RSAKeyPairParameterSpec(int strength, String id, String subject, String label)
    {
	this(strength, id, subject, label, false, false, true, true, true, null);
    }

    public int getStrength()
    {
	return strength;
    }
    public String getKeyID()
    {
	return id;
    }
    public String getSubject()
    {
	return subject;
    }
    public String getLabel()
    {
	return label;
    }
    public Boolean getToken()
    {
	return isToken;
    }
    public Boolean getSensitive()
    {
	return isSensitive;
    }
    public Boolean getSign()
    {
	return sign;
    }
    public Boolean getEncrypt()
    {
	return encrypt;
    }
    public Boolean getWrap()
    {
	return wrapping;
    }
    public Boolean getExtractable()
    {
	return extractable;
    }
}
