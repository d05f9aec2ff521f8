package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;

/**
 * EC private key backed by a PKCS#11 object. The attributes are read once when the key is made.
 * The private value is known only when the caller passes it (a key that was imported, or one the
 * token lets read); without it getS() and getEncoded() return null. getAlgorithm() is "ECDSA",
 * the name under which this provider's signature for the key is found.
 */
public final class PKCS11ECPrivateKey extends PKCS11ECKey implements ECPrivateKey, PKCS11PrivateKey
{
  private static final long serialVersionUID = 2942465542826339531L;

  /** The getters read attrs at these indexes. */
  private static final int[] ATTRS = {PKCS11Object.TOKEN, PKCS11Object.PRIVATE,
    PKCS11Object.MODIFIABLE, PKCS11Object.START_DATE, PKCS11Object.END_DATE, PKCS11Object.DERIVE,
    PKCS11Object.LOCAL, PKCS11Object.SENSITIVE, PKCS11Object.DECRYPT, PKCS11Object.SIGN,
    PKCS11Object.SIGN_RECOVER, PKCS11Object.UNWRAP, PKCS11Object.EXTRACTABLE, PKCS11Object.LABEL,
    PKCS11Object.ID, PKCS11Object.SUBJECT};

  private BigInteger     s = null;

  /**
   * ecParams is the object's CKA_EC_PARAMS; a curve that is not known fails. Explicit id, subject
   * and label take precedence over the object's attributes.
   */
  PKCS11ECPrivateKey(Session sess, PKCS11Object obj, byte[] id, byte[] subject, String label,
                     byte[] ecParams) throws InvalidKeyException
  {
    super(sess, obj, ATTRS, 13, id, subject, label, PKCS11ECKeyFactory.decodeParameters(ecParams));
  }

  /**
   * The same with the private value, which must not be null.
   */
  PKCS11ECPrivateKey(Session sess, PKCS11Object obj, byte[] id, byte[] subject, String label,
                     byte[] ecParams, BigInteger value) throws InvalidKeyException
  {
    this(sess, obj, id, subject, label, ecParams);
    if (value == null)
      throw new InvalidKeyException("No private value");
    s = value;
  }

  public BigInteger getS()
  {
    return s;
  }

  public String getAlgorithm()
  {
    return "ECDSA";
  }

  public String getFormat()
  {
    return (s == null) ? null : "PKCS#8";
  }

  /**
   * The PKCS#8 encoding, made by the JDK's EC key factory, or null without the private value.
   */
  public byte[] getEncoded()
  {
    try {
      return (s == null) ? null
        : PKCS11ECKeyFactory.jdk().generatePrivate(new ECPrivateKeySpec(s, params)).getEncoded();
    }
    catch (InvalidKeySpecException e) {
      return null;
    }
  }

  public Boolean getSensitive()      { return (Boolean)attrs[7]; }
  public Boolean getDecrypt()        { return (Boolean)attrs[8]; }
  public Boolean getSign()           { return (Boolean)attrs[9]; }
  public Boolean getSignRecover()    { return (Boolean)attrs[10]; }
  public Boolean getUnwrap()         { return (Boolean)attrs[11]; }
  public Boolean getExtractable()    { return (Boolean)attrs[12]; }
}
