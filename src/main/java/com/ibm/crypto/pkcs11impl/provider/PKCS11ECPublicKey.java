package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import sun.security.util.DerValue;
import sun.security.util.ECUtil;

/**
 * EC public key backed by a PKCS#11 object. The curve (CKA_EC_PARAMS), the point (CKA_EC_POINT)
 * and the other attributes are read once when the key is made, and the getters return them.
 */
public final class PKCS11ECPublicKey extends PKCS11ECKey implements ECPublicKey, PKCS11PublicKey
{
  private static final long serialVersionUID = -5036011371432432816L;

  /** The getters read attrs at these indexes. */
  private static final int[] ATTRS = {PKCS11Object.TOKEN, PKCS11Object.PRIVATE,
    PKCS11Object.MODIFIABLE, PKCS11Object.START_DATE, PKCS11Object.END_DATE, PKCS11Object.DERIVE,
    PKCS11Object.LOCAL, PKCS11Object.ENCRYPT, PKCS11Object.VERIFY, PKCS11Object.VERIFY_RECOVER,
    PKCS11Object.WRAP, PKCS11Object.LABEL, PKCS11Object.ID, PKCS11Object.SUBJECT,
    PKCS11Object.EC_PARAMS, PKCS11Object.EC_POINT};

  private final ECPoint  w;
  private final byte[]   encodedW;

  /**
   * Explicit id, subject and label take precedence over the object's attributes.
   */
  PKCS11ECPublicKey(Session sess, PKCS11Object obj, byte[] id, byte[] subject, String label)
    throws InvalidKeyException
  {
    super(sess, obj, ATTRS, 11, id, subject, label, null);
    params = PKCS11ECKeyFactory.decodeParameters((byte[])attrs[14]);
    byte[] point = (byte[])attrs[15];
    if (point == null)
      throw new InvalidKeyException("No EC point");
    // The token gives the point in a DER OCTET STRING; a bare point is taken as well.
    ECPoint p;
    try {
      point = new DerValue(point).getOctetString();
      p = ECUtil.decodePoint(point, params.getCurve());
    }
    catch (IOException e) {
      try {
        point = (byte[])attrs[15];
        p = ECUtil.decodePoint(point, params.getCurve());
      }
      catch (IOException e2) {
        throw new InvalidKeyException("Invalid EC point", e2);
      }
    }
    w        = p;
    encodedW = point;
  }

  /**
   * Returns the uncompressed point, the form PKCS11ECKeyFactory.getEncodedPublicValue gives.
   */
  byte[] getEncodedW()
  {
    return encodedW.clone();
  }

  public ECPoint getW()
  {
    return w;
  }

  public String getAlgorithm()
  {
    return "EC";
  }

  public String getFormat()
  {
    return "X.509";
  }

  /**
   * The X.509 SubjectPublicKeyInfo, made by the JDK's EC key factory.
   */
  public byte[] getEncoded()
  {
    try {
      return PKCS11ECKeyFactory.jdk().generatePublic(new ECPublicKeySpec(w, params)).getEncoded();
    }
    catch (InvalidKeySpecException e) {
      return null;
    }
  }

  public Boolean getEncrypt()        { return (Boolean)attrs[7]; }
  public Boolean getVerify()         { return (Boolean)attrs[8]; }
  public Boolean getVerifyRecover()  { return (Boolean)attrs[9]; }
  public Boolean getWrap()           { return (Boolean)attrs[10]; }
}
