package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.io.Serializable;
import java.security.spec.ECParameterSpec;
import java.util.Date;

/**
 * The common part of the token EC keys PKCS11ECPublicKey and PKCS11ECPrivateKey: the object, its
 * session bookkeeping, the curve and the attributes both read once when the key is made. The
 * attribute types start with CKA_TOKEN, CKA_PRIVATE, CKA_MODIFIABLE, CKA_START_DATE,
 * CKA_END_DATE, CKA_DERIVE, CKA_LOCAL, and hold CKA_LABEL, CKA_ID, CKA_SUBJECT from labelAt on.
 */
abstract class PKCS11ECKey implements Serializable
{
  private static final long serialVersionUID = -3226386180575374437L;

  transient PKCS11Object    object;
  transient Session         session = null;
  transient SessionManager  sessionManager;
  transient ECParameterSpec params;
  final Object[] attrs;
  private final int labelAt;

  /**
   * Explicit id, subject and label take precedence over the object's attributes.
   */
  PKCS11ECKey(Session sess, PKCS11Object obj, int[] types, int labelAt, byte[] id, byte[] subject,
              String label, ECParameterSpec params)
  {
    this.params    = params;
    object         = obj;
    sessionManager = sess.getSessionManager();
    attrs          = sess.getAttrValues(obj, types);
    this.labelAt   = labelAt;
    if (label != null)
      attrs[labelAt] = label;
    if (id != null)
      attrs[labelAt + 1] = id.clone();
    if (subject != null)
      attrs[labelAt + 2] = subject.clone();
  }

  void setSession(Session sess)
  {
    session = sess;
  }

  public ECParameterSpec getParams()
  {
    return params;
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
  public String  getLabel()          { return (String)attrs[labelAt]; }
  public byte[]  getID()             { return (attrs[labelAt + 1] == null) ? null : ((byte[])attrs[labelAt + 1]).clone(); }
  public byte[]  getSubject()        { return (attrs[labelAt + 2] == null) ? null : ((byte[])attrs[labelAt + 2]).clone(); }
  public Integer getKeyType()        { return Integer.valueOf(PKCS11Object.ECDSA); }
}
