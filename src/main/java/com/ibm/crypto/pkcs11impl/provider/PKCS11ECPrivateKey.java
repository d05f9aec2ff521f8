package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

/**
 * EC private key backed by a PKCS#11 object. The attributes are read once when the key is made.
 * The private value is known only when the caller passes it (a key that was imported, or one the
 * token lets read); without it getS() and getEncoded() return null. getAlgorithm() is "ECDSA",
 * the name under which this provider's signature for the key is found.
 */
public final class PKCS11ECPrivateKey implements ECPrivateKey, PKCS11PrivateKey
{
  private static final long serialVersionUID = 2942465542826339531L;

  /**
   * CKA_TOKEN, CKA_PRIVATE, CKA_MODIFIABLE, CKA_START_DATE, CKA_END_DATE, CKA_DERIVE, CKA_LOCAL,
   * CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN, CKA_SIGN_RECOVER, CKA_UNWRAP, CKA_EXTRACTABLE,
   * CKA_LABEL, CKA_ID, CKA_SUBJECT: the getters read attrs at these indexes.
   */
  private static final int[] ATTRS = {1, 2, 368, 272, 273, 268, 355, 259, 261, 264, 265, 263, 354,
                                      3, 258, 257};

  private transient PKCS11Object    object;
  private transient Session         session = null;
  private transient SessionManager  sessionManager;
  private transient ECParameterSpec params;
  private final Object[] attrs;
  private BigInteger     s = null;

  /**
   * ecParams is the object's CKA_EC_PARAMS; a curve that is not known fails. Explicit id, subject
   * and label take precedence over the object's attributes.
   */
  PKCS11ECPrivateKey(Session sess, PKCS11Object obj, byte[] id, byte[] subject, String label,
                     byte[] ecParams) throws InvalidKeyException
  {
    params         = PKCS11ECKeyFactory.decodeParameters(ecParams);
    object         = obj;
    sessionManager = sess.getSessionManager();
    attrs          = sess.getAttrValues(obj, ATTRS);
    if (label != null)
      attrs[13] = label;
    if (id != null)
      attrs[14] = id.clone();
    if (subject != null)
      attrs[15] = subject.clone();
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

  void setSession(Session sess)
  {
    session = sess;
  }

  public BigInteger getS()
  {
    return s;
  }

  public ECParameterSpec getParams()
  {
    return params;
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

  public PKCS11Object getObject()
  {
    return object;
  }

  /**
   * Destroys the token object through an operation session.
   */
  public void rm()
  {
    if (session != null)
      session.removeObject();
    session = null;
    if (object != null) {
      Session op = sessionManager.getOpSession();
      try {
        op.destroyObject(object);
        object = null;
      }
      finally {
        sessionManager.releaseSession(op);
      }
    }
  }

  public Boolean getToken()          { return (Boolean)attrs[0]; }
  public Boolean getPrivate()        { return (Boolean)attrs[1]; }
  public Boolean getModifiable()     { return (Boolean)attrs[2]; }
  public Date    getStartDate()      { return (Date)attrs[3]; }
  public Date    getEndDate()        { return (Date)attrs[4]; }
  public Boolean getDerive()         { return (Boolean)attrs[5]; }
  public Boolean getLocal()          { return (Boolean)attrs[6]; }
  public Boolean getSensitive()      { return (Boolean)attrs[7]; }
  public Boolean getDecrypt()        { return (Boolean)attrs[8]; }
  public Boolean getSign()           { return (Boolean)attrs[9]; }
  public Boolean getSignRecover()    { return (Boolean)attrs[10]; }
  public Boolean getUnwrap()         { return (Boolean)attrs[11]; }
  public Boolean getExtractable()    { return (Boolean)attrs[12]; }
  public String  getLabel()          { return (String)attrs[13]; }
  public byte[]  getID()             { return (attrs[14] == null) ? null : ((byte[])attrs[14]).clone(); }
  public byte[]  getSubject()        { return (attrs[15] == null) ? null : ((byte[])attrs[15]).clone(); }
  public Integer getKeyType()        { return Integer.valueOf(PKCS11Object.ECDSA); }
}
