package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Diffie-Hellman public key backed by a PKCS#11 object. y (CKA_VALUE), p (CKA_PRIME) and g
 * (CKA_BASE) are kept with the key. The X.509 encoding is made and read by the JDK's DH key
 * factory of SunJCE.
 */
public final class DHPKCS11PublicKey implements DHPublicKey
{
  private static final long serialVersionUID = 8165431958410207011L;

  private transient PKCS11Object object  = null;
  private transient Session      session = null;
  private BigInteger             y;
  private transient DHParameterSpec params;

  /**
   * A key for a DH public key object on the token.
   */
  DHPKCS11PublicKey(PKCS11Object obj, Session sess) throws InvalidKeyException
  {
    byte[]     value = (byte[])sess.getAttrValue(obj, PKCS11Object.VALUE);
    BigInteger p     = (BigInteger)sess.getAttrValue(obj, PKCS11Object.PRIME);
    BigInteger g     = (BigInteger)sess.getAttrValue(obj, PKCS11Object.BASE);
    if ((value == null) || (p == null) || (g == null))
      throw new InvalidKeyException("Cannot read the DH public key from the token");
    object = obj;
    y      = new BigInteger(1, value);
    params = new DHParameterSpec(p, g);
  }

  /**
   * Imports the key into the token as a public key object with the config's IMPORT attributes.
   */
  DHPKCS11PublicKey(BigInteger y, BigInteger p, BigInteger g, SessionManager sessionManager,
                    Config config) throws InvalidKeyException
  {
    if ((y == null) || (p == null) || (g == null))
      throw new InvalidKeyException("y, p and g must be given");
    Session s = sessionManager.getObjSession();
    try {
      object = PKCS11ECKeyFactory.createObject(s, config, PKCS11Object.PUBLIC_KEY,
        PKCS11Object.DH, new int[] {PKCS11Object.PRIME, PKCS11Object.BASE, PKCS11Object.VALUE},
        new Object[] {p, g, y.toByteArray()});
    }
    finally {
      sessionManager.releaseSession(s);
    }
    this.y = y;
    params = new DHParameterSpec(p, g);
  }

  /**
   * Imports an X.509 encoded DH public key into the token.
   */
  DHPKCS11PublicKey(byte[] encoded, SessionManager sessionManager, Config config)
    throws InvalidKeyException
  {
    this(decode(encoded), sessionManager, config);
  }

  private DHPKCS11PublicKey(DHPublicKeySpec spec, SessionManager sessionManager, Config config)
    throws InvalidKeyException
  {
    this(spec.getY(), spec.getP(), spec.getG(), sessionManager, config);
  }

  private static DHPublicKeySpec decode(byte[] encoded) throws InvalidKeyException
  {
    try {
      return (DHPublicKeySpec)jdk().getKeySpec(
        jdk().generatePublic(new X509EncodedKeySpec(encoded)), DHPublicKeySpec.class);
    }
    catch (GeneralSecurityException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }

  /**
   * The JDK's DH key factory, which does the X.509 and PKCS#8 encoding for the DH keys.
   */
  static KeyFactory jdk() throws GeneralSecurityException
  {
    return KeyFactory.getInstance("DH", "SunJCE");
  }

  void setSession(Session sess)
  {
    session = sess;
  }

  public BigInteger getY()
  {
    return y;
  }

  public DHParameterSpec getParams()
  {
    return params;
  }

  public String getAlgorithm()
  {
    return "DH";
  }

  public String getFormat()
  {
    return "X.509";
  }

  public byte[] getEncoded()
  {
    try {
      return jdk().generatePublic(new DHPublicKeySpec(y, params.getP(), params.getG()))
        .getEncoded();
    }
    catch (GeneralSecurityException e) {
      return null;
    }
  }
}
