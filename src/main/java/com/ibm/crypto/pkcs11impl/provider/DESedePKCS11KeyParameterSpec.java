/*
 * Carries the attribute choices for a triple-DES secret key object on a PKCS#11 device: key type,
 * ID, label and five Boolean flags. Each flag is held as a Boolean so that null can mean the
 * caller set no value. The constructors keep null as null and copy any other value into a new
 * Boolean, and the getters return a fresh copy or null in the same way.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

public class DESedePKCS11KeyParameterSpec implements PKCS11SecretKeyParameterSpec
{
  /**
   * Fixed at DES3 and never changed by a constructor, so getKeyType always reports triple-DES.
   */
  private Integer   keyType             = PKCS11Object.DES3;
  private String    id                  = null;
  private String    label               = null;
  private Boolean   token;
  private Boolean   sensitive;
  private Boolean   encrypt;
  private Boolean   wrapping;
  private Boolean   extractable;
 
  public DESedePKCS11KeyParameterSpec(
  	String id, 
  	String label,
  	Boolean isToken,
  	Boolean isSensitive,
  	Boolean isEncrypt,
  	Boolean isWrapping,
  	Boolean isExtractable
  )
  {
    this.id             		= id;
    this.label          = label;
    
    if(isToken != null) 
    	this.token            		= new Boolean(isToken.booleanValue());
    
    if(isSensitive != null)
    	this.sensitive        	= new Boolean(isSensitive.booleanValue());

    this.encrypt				= isEncrypt;
    if(isEncrypt != null)
    	this.encrypt              = new Boolean(isEncrypt.booleanValue());
    
    this.wrapping              = isWrapping;
    if(isWrapping != null)
    	this.wrapping              = new Boolean(isWrapping.booleanValue());
    
    this.extractable              = isExtractable;
    if(isExtractable != null)
    	this.extractable              = new Boolean(isExtractable.booleanValue());
  }

  /**
   * These defaults give a session object (token false) that is not sensitive and may encrypt, wrap
   * and be extracted.
   */
  public DESedePKCS11KeyParameterSpec(String id, String label)
  {
  	this(id, label, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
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

  /**
   * Null passes through unchanged, so a caller can tell an unset flag from false.
   */
  public Boolean getToken()
  {
  	if(	token != null)
    	return new Boolean(token.booleanValue());
    return token;
  }

  public Boolean getSensitive()
  {
  	if(	sensitive != null)
    	return new Boolean(sensitive.booleanValue());
    return sensitive;
  }
  
  public Boolean getEncrypt()
  {
  	if(	encrypt != null)
  		return new Boolean(encrypt.booleanValue());
	return encrypt;
  }
  
  public Boolean getWrap()
  {
  	if(	wrapping != null)
  		return new Boolean(wrapping.booleanValue());
	return wrapping;
  }
  
  public Boolean getExtractable()
  {
  	if(	extractable != null)
  		return new Boolean(extractable.booleanValue());
	return extractable;
  }
}
