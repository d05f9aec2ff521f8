/*
 * Converts Diffie-Hellman keys between key objects and key specifications for this PKCS#11
 * provider. Public and private keys are built either from their numeric values with P and G or
 * from X.509 and PKCS#8 encodings, and each new key is given the provider's session manager and
 * config. engineGetKeySpec goes the other way. engineTranslateKey combines the two, turning a
 * foreign DH key into its value spec and then into a provider key, which DHPKCS11KeyAgreement
 * relies on when it initialises.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class DHPKCS11KeyFactory extends KeyFactorySpi
{
  private SessionManager   sessionManager = null;
  private Config           config = null;
  
  public DHPKCS11KeyFactory(Provider provider)
  {                                  
    IBMPKCS11Impl.verifyJceJar();
    sessionManager = ((IBMPKCS11Impl)provider).getSessionManager();
    config         = ((IBMPKCS11Impl)provider).getConfig();
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec)  
    throws InvalidKeySpecException
  {
    // An InvalidKeyException from the key constructor is reported as InvalidKeySpecException, the
    // only checked type this method declares, with a fixed message in place of the original.
    try {
      if (keySpec instanceof DHPublicKeySpec) {
        DHPublicKeySpec spec = (DHPublicKeySpec)keySpec;
      
        return new DHPKCS11PublicKey(spec.getY(), spec.getP(), spec.getG(),
                                     sessionManager, config);
      }
      else if (keySpec instanceof X509EncodedKeySpec) {
        X509EncodedKeySpec encodedKeySpec = (X509EncodedKeySpec)keySpec;
        return new DHPKCS11PublicKey(encodedKeySpec.getEncoded(), sessionManager, config);
      }
      else {
        throw new InvalidKeySpecException("Inappropriate key specification");
      }
    }
    catch (InvalidKeyException e) {
      throw new InvalidKeySpecException("Inappropriate key specification");
    }
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)  
    throws InvalidKeySpecException
  {
    // This uses the same mapping as for public keys: the values X, P and G, or a PKCS#8 encoding.
    try {
      if (keySpec instanceof DHPrivateKeySpec) {
        DHPrivateKeySpec spec = (DHPrivateKeySpec)keySpec;

        return new DHPKCS11PrivateKey(spec.getX(), spec.getP(), spec.getG(),
                                      sessionManager, config);
      }
      else if (keySpec instanceof PKCS8EncodedKeySpec) {
        return new DHPKCS11PrivateKey
          (  ((PKCS8EncodedKeySpec)keySpec).getEncoded(), sessionManager, config);
      }
      else {
        throw new InvalidKeySpecException("Inappropriate key specification");
      }
    }
    catch (InvalidKeyException e) {
      throw new InvalidKeySpecException("Inappropriate key specification");
    }
  }

  protected KeySpec engineGetKeySpec(Key key, Class spec)  
    throws InvalidKeySpecException
  {
    // The spec returned depends first on the key type and then on the requested class. A request
    // is met when the class is the value spec or the encoded spec, or a subclass of one; any other
    // combination throws InvalidKeySpecException.
    try {
      if (key instanceof DHPublicKey) {
        // Both names are standard library classes, so the ClassNotFoundException branch below only
        // turns a failed lookup into InvalidKeySpecException.
        Class valueSpecClass = Class.forName("javax.crypto.spec.DHPublicKeySpec");
        Class encodedSpecClass = Class.forName("java.security.spec.X509EncodedKeySpec");

        if (valueSpecClass.isAssignableFrom(spec)) { 
          DHPublicKey pub   = (DHPublicKey)key;
          DHParameterSpec p = pub.getParams();
          return new DHPublicKeySpec(pub.getY(), p.getP(), p.getG());
        }
        else if (encodedSpecClass.isAssignableFrom(spec)) 
          return new X509EncodedKeySpec(key.getEncoded());
        else 
          throw new InvalidKeySpecException("Inappropriate key specification");
      }
      else if (key instanceof DHPrivateKey) {
        Class valueSpecClass = Class.forName("javax.crypto.spec.DHPrivateKeySpec");
        Class encodedSpecClass = Class.forName("java.security.spec.PKCS8EncodedKeySpec");
        if (valueSpecClass.isAssignableFrom(spec)) {
          DHPrivateKey priv = (DHPrivateKey)key;
          DHParameterSpec p = priv.getParams();
          return new DHPrivateKeySpec(priv.getX(), p.getP(), p.getG());
        }
        else if (encodedSpecClass.isAssignableFrom(spec)) 
          return new PKCS8EncodedKeySpec(key.getEncoded()); 
        else 
          throw new InvalidKeySpecException("Inappropriate key specification");
      }
      else 
        throw new InvalidKeySpecException("Inappropriate key type");
    }
    catch (ClassNotFoundException e) {
      throw new InvalidKeySpecException("Unsupported key specification: " 
        + e.getMessage());
    }
  }  
                                              
  protected Key  engineTranslateKey(Key key) 
    throws InvalidKeyException
  {                   
    try {
      // Keys already of this provider are returned unchanged. Others go through their value spec,
      // so only Y or X with P and G carry over, not the key's encoding.
      if (key instanceof DHPublicKey) {
        if (key instanceof DHPKCS11PublicKey)
          return key;
        DHPublicKeySpec keySpec = (DHPublicKeySpec)engineGetKeySpec(key, 
          DHPublicKeySpec.class);
        return engineGeneratePublic(keySpec);
      }
      else if (key instanceof DHPrivateKey) {
        if (key instanceof DHPKCS11PrivateKey)
          return key;
        DHPrivateKeySpec keySpec = (DHPrivateKeySpec)engineGetKeySpec(key, 
          DHPrivateKeySpec.class);
        return engineGeneratePrivate(keySpec);
      }
      else 
        throw new InvalidKeyException("Wrong key type");
    }
    catch (InvalidKeySpecException e) {
      // Any spec failure surfaces as InvalidKeyException, to match this method's declared
      // exception.
      throw new InvalidKeyException("Cannot translate key");
    }
  }
}
