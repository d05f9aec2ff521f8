package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;

/**
 * Diffie-Hellman private key backed by a PKCS#11 object, which DHPKCS11KeyAgreement derives
 * with. x (CKA_VALUE) is known only when the key was imported or the token lets it be read;
 * without it getX() and getEncoded() return null. The PKCS#8 encoding is made and read by the
 * JDK's DH key factory of SunJCE.
 */
public final class DHPKCS11PrivateKey implements DHPrivateKey
{
  private static final long serialVersionUID = -1318519394402447371L;

  private transient PKCS11Object object  = null;
  private transient Session      session = null;
  private BigInteger             x       = null;
  private transient DHParameterSpec params;

  /**
   * A key for a DH private key object on the token. The private value length is CKA_VALUE_BITS.
   */
  DHPKCS11PrivateKey(PKCS11Object obj, Session sess) throws InvalidKeyException
  {
    byte[]     value = (byte[])sess.getAttrValue(obj, PKCS11Object.VALUE);
    BigInteger p     = (BigInteger)sess.getAttrValue(obj, PKCS11Object.PRIME);
    BigInteger g     = (BigInteger)sess.getAttrValue(obj, PKCS11Object.BASE);
    Integer    l     = (Integer)sess.getAttrValue(obj, PKCS11Object.VALUE_BITS);
    if ((p == null) || (g == null))
      throw new InvalidKeyException("Cannot read the DH private key from the token");
    object = obj;
    if (value != null)
      x = new BigInteger(1, value);
    params = new DHParameterSpec(p, g, (l == null) ? 0 : l.intValue());
  }

  /**
   * Imports the key into the token as a private key object that may derive, with the config's
   * IMPORT attributes.
   */
  DHPKCS11PrivateKey(BigInteger x, BigInteger p, BigInteger g, SessionManager sessionManager,
                     Config config) throws InvalidKeyException
  {
    if ((x == null) || (p == null) || (g == null))
      throw new InvalidKeyException("x, p and g must be given");
    Session s = sessionManager.getObjSession();
    try {
      object = PKCS11ECKeyFactory.createObject(s, config, PKCS11Object.PRIVATE_KEY,
        PKCS11Object.DH, new int[] {PKCS11Object.PRIME, PKCS11Object.BASE,
        PKCS11Object.VALUE, PKCS11Object.DERIVE},
        new Object[] {p, g, x.toByteArray(), Boolean.TRUE});
    }
    finally {
      sessionManager.releaseSession(s);
    }
    this.x = x;
    params = new DHParameterSpec(p, g);
  }

  /**
   * Imports a PKCS#8 encoded DH private key into the token.
   */
  DHPKCS11PrivateKey(byte[] encoded, SessionManager sessionManager, Config config)
    throws InvalidKeyException
  {
    this(decode(encoded), sessionManager, config);
  }

  private DHPKCS11PrivateKey(DHPrivateKeySpec spec, SessionManager sessionManager, Config config)
    throws InvalidKeyException
  {
    this(spec.getX(), spec.getP(), spec.getG(), sessionManager, config);
  }

  private static DHPrivateKeySpec decode(byte[] encoded) throws InvalidKeyException
  {
    try {
      return (DHPrivateKeySpec)DHPKCS11PublicKey.jdk().getKeySpec(DHPKCS11PublicKey.jdk()
        .generatePrivate(new PKCS8EncodedKeySpec(encoded)), DHPrivateKeySpec.class);
    }
    catch (GeneralSecurityException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }

  void setSession(Session sess)
  {
    session = sess;
  }

  PKCS11Object getObject()
  {
    return object;
  }

  public BigInteger getX()
  {
    return x;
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
    return (x == null) ? null : "PKCS#8";
  }

  public byte[] getEncoded()
  {
    try {
      return (x == null) ? null : DHPKCS11PublicKey.jdk()
        .generatePrivate(new DHPrivateKeySpec(x, params.getP(), params.getG())).getEncoded();
    }
    catch (GeneralSecurityException e) {
      return null;
    }
  }
}
