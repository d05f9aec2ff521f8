package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sun.security.util.DerValue;
import sun.security.util.ECUtil;

/**
 * KeyFactory for EC keys. Key specs, X.509/PKCS#8 encodings and EC keys of other providers are
 * imported into the token as session objects (with the config's IMPORT attributes) and come back
 * as PKCS11ECPublicKey/PKCS11ECPrivateKey. The static methods look up the named curves that the
 * JDK knows, which are the curves this provider works with, and encode curves and points the way
 * the token takes them.
 */
public final class PKCS11ECKeyFactory extends KeyFactorySpi
{
  private SessionManager sessionManager = null;
  private Config         config         = null;

  public PKCS11ECKeyFactory(Provider provider)
  {
    sessionManager = ((IBMPKCS11Impl)provider).getSessionManager();
    config         = ((IBMPKCS11Impl)provider).getConfig();
  }

  /**
   * Returns the named curve equal to params, or null if the curve is not a known one.
   */
  static ECParameterSpec getECParameterSpec(ECParameterSpec params)
  {
    return ECUtil.getECParameterSpec(null, params);
  }

  /**
   * Returns the curve of that name or object identifier, or null if there is none.
   */
  static ECParameterSpec getECParameterSpec(String name)
  {
    return ECUtil.getECParameterSpec(null, name);
  }

  /**
   * Returns the first known curve with a field of fieldBits bits (256 gives secp256r1), or null.
   */
  static ECParameterSpec getECParameterSpec(int fieldBits)
  {
    return ECUtil.getECParameterSpec(null, fieldBits);
  }

  /**
   * Returns the CKA_EC_PARAMS value of a known curve: the DER object identifier of its name.
   */
  static byte[] encodeParameters(ECParameterSpec params)
  {
    return ECUtil.encodeECParameterSpec(null, params);
  }

  /**
   * Decodes CKA_EC_PARAMS; an unknown curve or a null value fails.
   */
  static ECParameterSpec decodeParameters(byte[] ecParams) throws InvalidKeyException
  {
    try {
      return ECUtil.getECParameterSpec(null, ecParams);
    }
    catch (IOException | RuntimeException e) {
      throw new InvalidKeyException("Unsupported EC parameters", e);
    }
  }

  /**
   * Returns the uncompressed point (X9.62: 04, X, Y) of the key, as the ECDH derivation takes it.
   */
  static byte[] getEncodedPublicValue(ECPublicKey key)
  {
    return ECUtil.encodePoint(key.getW(), key.getParams().getCurve());
  }

  /**
   * The JDK's EC key factory, which does the X.509 and PKCS#8 encoding for the keys.
   */
  static KeyFactory jdk()
  {
    try {
      return KeyFactory.getInstance("EC", "SunEC");
    }
    catch (GeneralSecurityException e) {
      throw new ProviderException(e);
    }
  }

  /**
   * Creates a key object in session s: its class and key type, the given attributes, then the
   * config's IMPORT attributes for the class and key type, which replace given ones of the same
   * type. A session object is counted on s, so s is kept as an object session.
   */
  static PKCS11Object createObject(Session s, Config config, int objClass, int keyType,
                                   int[] types, Object[] values)
  {
    Map attrs = new HashMap();
    attrs.put(Integer.valueOf(PKCS11Object.CLASS), Integer.valueOf(objClass));
    attrs.put(Integer.valueOf(PKCS11Object.KEY_TYPE), Integer.valueOf(keyType));
    for (int i = 0; i < types.length; i++)
      attrs.put(Integer.valueOf(types[i]), values[i]);
    if (config != null)
      attrs.putAll(config.getAttributes("IMPORT", objClass, keyType));

    int[]    t = new int[attrs.size()];
    Object[] v = new Object[attrs.size()];
    int      j = 0;
    for (Iterator i = attrs.entrySet().iterator(); i.hasNext(); j++) {
      Map.Entry e = (Map.Entry)i.next();
      t[j] = ((Integer)e.getKey()).intValue();
      v[j] = e.getValue();
    }
    PKCS11Object obj = s.createObject(t, v);
    if (!s.getBoolAttributeValue(obj, PKCS11Object.TOKEN))
      s.addObject();
    return obj;
  }

  private static ECParameterSpec curve(ECParameterSpec params) throws InvalidKeySpecException
  {
    ECParameterSpec named = (params == null) ? null : getECParameterSpec(params);
    if (named == null)
      throw new InvalidKeySpecException("Unsupported curve: " + params);
    return named;
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
  {
    if (keySpec instanceof X509EncodedKeySpec) {
      ECPublicKey k = (ECPublicKey)jdk().generatePublic(keySpec);
      keySpec = new ECPublicKeySpec(k.getW(), k.getParams());
    }
    if (!(keySpec instanceof ECPublicKeySpec))
      throw new InvalidKeySpecException("Only ECPublicKeySpec and X509EncodedKeySpec supported "
        + "for EC public keys");

    ECPublicKeySpec spec   = (ECPublicKeySpec)keySpec;
    ECParameterSpec params = curve(spec.getParams());

    Session s = sessionManager.getObjSession();
    try {
      // CKA_EC_POINT is the point in a DER OCTET STRING
      byte[] point = new DerValue(DerValue.tag_OctetString,
        ECUtil.encodePoint(spec.getW(), params.getCurve())).toByteArray();
      PKCS11Object obj = createObject(s, config, PKCS11Object.PUBLIC_KEY, PKCS11Object.ECDSA,
        new int[] {PKCS11Object.EC_PARAMS, PKCS11Object.EC_POINT, PKCS11Object.VERIFY},
        new Object[] {encodeParameters(params), point, Boolean.TRUE});
      PKCS11ECPublicKey key = new PKCS11ECPublicKey(s, obj, null, null, null);
      if (!key.getToken().booleanValue())
        key.setSession(s);
      return key;
    }
    catch (IOException | InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
    finally {
      sessionManager.releaseSession(s);
    }
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
  {
    if (keySpec instanceof PKCS8EncodedKeySpec) {
      ECPrivateKey k = (ECPrivateKey)jdk().generatePrivate(keySpec);
      keySpec = new ECPrivateKeySpec(k.getS(), k.getParams());
    }
    if (!(keySpec instanceof ECPrivateKeySpec))
      throw new InvalidKeySpecException("Only ECPrivateKeySpec and PKCS8EncodedKeySpec supported "
        + "for EC private keys");

    ECPrivateKeySpec spec     = (ECPrivateKeySpec)keySpec;
    ECParameterSpec  params   = curve(spec.getParams());
    byte[]           ecParams = encodeParameters(params);

    Session s = sessionManager.getObjSession();
    try {
      // The VALUE, a BigInteger, goes to the token as its unsigned bytes.
      PKCS11Object obj = createObject(s, config, PKCS11Object.PRIVATE_KEY, PKCS11Object.ECDSA,
        new int[] {PKCS11Object.EC_PARAMS, PKCS11Object.VALUE, PKCS11Object.DERIVE,
          PKCS11Object.SIGN},
        new Object[] {ecParams, spec.getS(), Boolean.TRUE, Boolean.TRUE});
      PKCS11ECPrivateKey key = new PKCS11ECPrivateKey(s, obj, null, null, null, ecParams,
                                                      spec.getS());
      if (!key.getToken().booleanValue())
        key.setSession(s);
      return key;
    }
    catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage(), e);
    }
    finally {
      sessionManager.releaseSession(s);
    }
  }

  protected KeySpec engineGetKeySpec(Key key, Class spec) throws InvalidKeySpecException
  {
    if (key instanceof ECPublicKey) {
      ECPublicKey pub = (ECPublicKey)key;
      if (ECPublicKeySpec.class.isAssignableFrom(spec))
        return new ECPublicKeySpec(pub.getW(), pub.getParams());
      if (X509EncodedKeySpec.class.isAssignableFrom(spec))
        return new X509EncodedKeySpec(pub.getEncoded());
    }
    else if (key instanceof ECPrivateKey) {
      ECPrivateKey priv = (ECPrivateKey)key;
      // A sensitive token key does not give its private value away.
      if (priv.getS() == null)
        throw new InvalidKeySpecException("The private value of the key is not available");
      if (ECPrivateKeySpec.class.isAssignableFrom(spec))
        return new ECPrivateKeySpec(priv.getS(), priv.getParams());
      if (PKCS8EncodedKeySpec.class.isAssignableFrom(spec))
        return new PKCS8EncodedKeySpec(priv.getEncoded());
    }
    else
      throw new InvalidKeySpecException("Key must be an EC key");
    throw new InvalidKeySpecException("Inappropriate key specification");
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException
  {
    if ((key instanceof PKCS11ECPublicKey) || (key instanceof PKCS11ECPrivateKey))
      return key;
    if (key instanceof PrivateKey)
      return implTranslatePrivateKey((PrivateKey)key);
    if (!(key instanceof ECPublicKey))
      throw new InvalidKeyException("Key must be an EC key");
    try {
      ECPublicKey pub = (ECPublicKey)key;
      return engineGeneratePublic(new ECPublicKeySpec(pub.getW(), pub.getParams()));
    }
    catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }

  /**
   * Returns a token EC private key for key: itself if it is one, else the key imported.
   */
  PrivateKey implTranslatePrivateKey(PrivateKey key) throws InvalidKeyException
  {
    if (key instanceof PKCS11ECPrivateKey)
      return key;
    if (!(key instanceof ECPrivateKey) || (((ECPrivateKey)key).getS() == null))
      throw new InvalidKeyException("Key must be an EC private key with its private value");
    try {
      ECPrivateKey priv = (ECPrivateKey)key;
      return engineGeneratePrivate(new ECPrivateKeySpec(priv.getS(), priv.getParams()));
    }
    catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }
}
