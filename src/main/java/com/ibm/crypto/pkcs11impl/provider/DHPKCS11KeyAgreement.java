/*
 * Performs Diffie-Hellman key agreement by having a PKCS#11 device derive the shared secret from a
 * device-held private key and the peer's public value. engineInit must come first: it converts the
 * private key to this provider's form and records its device object and its P and G parameters.
 * engineDoPhase then checks the peer key against those parameters and stores its Y and the
 * expected secret size. Each generateSecret variant derives a fresh secret from that stored state,
 * so one init and phase can yield several secrets.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

public final class DHPKCS11KeyAgreement extends KeyAgreementSpi
{
  private SessionManager     sessionManager = null;
  private Provider           provider       = null;
  private Config             config         = null;
  private BigInteger         P              = null;
  private BigInteger         G              = null;
  private BigInteger         Y              = null;
  private PKCS11Object       p11ObjX        = null;
  /**
   * Byte length of the prime, rounded up; it is set in engineDoPhase and passed as the derived
   * key's VALUE_LEN.
   */
  private int                secretLen      = 0;

  public DHPKCS11KeyAgreement(Provider provider, String providerName)
  {
    super();

    IBMPKCS11Impl.verifyJceJar();
    this.provider = provider;                                              
    sessionManager = ((IBMPKCS11Impl)provider).getSessionManager();
    config         = ((IBMPKCS11Impl)provider).getConfig();     
  }
                                                                          
  public DHPKCS11KeyAgreement(Provider provider)
  {                                        
    this(provider, null);
  }

  protected void engineInit(Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if (!(key instanceof DHPrivateKey))
      throw new InvalidKeyException("Only DH PrivateKeys expected.");

    // Translation returns the key itself when it already belongs to this provider and otherwise
    // rebuilds it from X, P and G, so the cast holds for any DH private key.
    DHPKCS11PrivateKey dhKey = (DHPKCS11PrivateKey) 
      (new DHPKCS11KeyFactory(provider)).engineTranslateKey(key);

    p11ObjX = dhKey.getObject();
    P       = dhKey.getParams().getP();
    G       = dhKey.getParams().getG();
  }
                                                                          
  protected void engineInit(Key key, AlgorithmParameterSpec params,
    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (params != null)
      throw new InvalidAlgorithmParameterException("Parameters not supported");

    engineInit(key, random);
  }

  protected Key engineDoPhase(Key key, boolean lastPhase)
    throws InvalidKeyException, IllegalStateException
  {
    if (!(key instanceof DHPublicKey))
      throw new InvalidKeyException("Diffie-Hellman public key expected");

    DHPublicKey dhKey = (DHPublicKey)key;

    // P and G are set only by engineInit, so their absence means no key was initialised. A peer
    // parameter that is null is not compared; only a non-null one that differs is refused.
    if ((P != null) && (G != null)) {
      BigInteger prime = dhKey.getParams().getP();
      BigInteger gen   = dhKey.getParams().getG();

      if ((prime != null) && !P.equals(prime))
        throw new InvalidKeyException("Incompatible parameters");
      if ((gen != null) && !G.equals(gen))
        throw new InvalidKeyException("Incompatible parameters");
      Y = dhKey.getY();
      // Example: a 2048-bit prime gives (2048 + 7) >> 3 = 256 bytes.
      secretLen = (P.bitLength() + 7) >> 3;
    }
    else 
      throw new IllegalStateException("Not initialized");

    // No intermediate key is produced, so null is returned whatever lastPhase is; a later call
    // replaces the stored Y.
    return null;
  }

  protected byte [] engineGenerateSecret()
    throws IllegalStateException
  {
    // The defaults describe a generic secret of secretLen bytes. Config attributes for generated
    // generic secrets are added after them, so a config entry with the same attribute type
    // replaces the default.
    Map newAttrMap = new HashMap();

    newAttrMap.put(Integer.valueOf(PKCS11Object.CLASS), 
      PKCS11Object.SECRET_KEY);
    newAttrMap.put(Integer.valueOf(PKCS11Object.KEY_TYPE), 
      PKCS11Object.GENERIC_SECRET);
    newAttrMap.put(Integer.valueOf(PKCS11Object.VALUE_LEN), 
      Integer.valueOf(secretLen));

    if (config != null) {
      Map configMap = config.getAttributes("GENERATE",
                                    PKCS11Object.SECRET_KEY,
                                    PKCS11Object.GENERIC_SECRET);
      newAttrMap.putAll(configMap);
    }

    // Both arrays are filled in one pass over the map, so index j pairs each attribute type with
    // its value; their order follows the HashMap and is not fixed.
    int      newAttrTypes[]  = new int[newAttrMap.size()];
    Object   newAttrValues[] = new Object[newAttrMap.size()];
    Iterator i               = newAttrMap.entrySet().iterator();
    int      j               = 0;
    while (i.hasNext()) {
      Entry e = (Entry)i.next();
      newAttrTypes[j]    = ((Integer)e.getKey()).intValue();
      newAttrValues[j++] = e.getValue();
    }

    // The derived secret is a temporary device object. Its value is read, then the object is
    // destroyed and the session is released in every case.
    Session s = sessionManager.getOpSession();
    try {
      PKCS11Object p11ObjSharedSecret = s.deriveKey(PKCS11Mechanism.DH_PKCS_DERIVE, 
        Y, p11ObjX, newAttrTypes, newAttrValues);
      try {
        return (byte [])(s.getAttrValue(p11ObjSharedSecret, PKCS11Object.VALUE));
      }
      finally {
        s.destroyObject(p11ObjSharedSecret);
      }
    }
    finally {
      sessionManager.releaseSession(s);
    }
  }

  protected int engineGenerateSecret(byte [] sharedSecret, int offset)
    throws IllegalStateException, ShortBufferException
  {
    if (sharedSecret == null)
      throw new ShortBufferException("No buffer provided for shared secret");

    byte [] secret = engineGenerateSecret();

    // This is in bits and shadows the byte-count field. The prime's length is rounded up to whole
    // bytes as in engineDoPhase: for a 1023-bit prime the secret is 128 bytes = 1024 bits, the
    // same, so all 128 bytes are copied.
    int secretLen = secret.length << 3;
	int pLen      = ((P.bitLength() + 7) >> 3) << 3;

    if (secretLen != pLen) {
      // Secret length differs from the prime length: skip the leading byte
      if ((sharedSecret.length - offset) < (secret.length - 1))
        throw new ShortBufferException("Buffer too short for shared secret");
      // Example: with a 1024-bit prime pLen is 1024 bits, and a 129-byte secret gives 1032 bits,
      // so the 128 bytes from index 1 are copied and 128 is returned.
      System.arraycopy(secret, 1, sharedSecret, offset, secret.length - 1);
      return secret.length - 1;
    }

    if ((sharedSecret.length - offset) < secret.length)
      throw new ShortBufferException("Buffer too short to hold shared secret");

    System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
    return secret.length;
  }

  protected SecretKey engineGenerateSecret(String algorithm)
    throws IllegalStateException, InvalidKeyException, NoSuchAlgorithmException
  {
    // A null name yields null before any device call is made.
    if (algorithm == null) 
      return null;
    byte [] secret = engineGenerateSecret();

    // The key is cut from the front of the secret: 8 bytes for DES, 24 for DESede, up to 56 for
    // Blowfish, and for AES 32 if the secret has that many, else 16. Example: a 128-byte secret
    // with AES gives its first 32 bytes, while a 20-byte secret with DESede fails the length check
    // below.
    int outLen = 0;
    if (algorithm.equalsIgnoreCase("DES"))
      outLen = 8;
    else if (algorithm.equalsIgnoreCase("DESede"))
      outLen = 24;
    else if (algorithm.equalsIgnoreCase("Blowfish"))
      outLen = Math.min(56, secret.length);
    else if (algorithm.equalsIgnoreCase("AES")) {
      if (secret.length >= 32)
        outLen = 32;
      else
        outLen = 16;
    } 
    else 
      throw new NoSuchAlgorithmException("Unknown algorithm " + algorithm);

    if (secret.length < outLen)
      throw new InvalidKeyException("Secret too short");
    return new SecretKeySpec(secret, 0, outLen, algorithm); 
  }
}
