/*
 * Generates Diffie-Hellman key pairs on a PKCS#11 device. One of the initialize methods must be
 * called first. The keysize form has the provider's own DH parameter generator produce P and G,
 * the spec form takes the parameters it is given, and both store the SecureRandom. generateKeyPair
 * then builds public and private attribute templates from those parameters plus any configured
 * attributes, seeds the device from the SecureRandom, asks the device for the pair and wraps the
 * two device objects in this provider's key classes.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.security.AlgorithmParameterGenerator;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.spec.DHParameterSpec;

public final class DHPKCS11KeyPairGenerator extends KeyPairGeneratorSpi 
{
  private SessionManager     sessionManager = null;                              
  private DHParameterSpec    dhparamSpec    = null;
  private Provider           provider       = null;     
  private SecureRandom       random         = null;     
  private Config             config         = null;
                                                                            
  public DHPKCS11KeyPairGenerator(Provider provider)
  {
    super();
    IBMPKCS11Impl.verifyJceJar();  
    sessionManager = ((IBMPKCS11Impl)provider).getSessionManager();
    config         = ((IBMPKCS11Impl)provider).getConfig(); 
    this.provider  = provider;
  }

  public void initialize(int keysize, SecureRandom random) 
  {
    // Example: 768 is accepted, while 1000 (1000 % 64 = 40) and 1088 (above 1024) are rejected.
    if ((keysize < 512) || (keysize > 1024) || ((keysize % 64) != 0))
      throw new InvalidParameterException("Keysize must be multiple of 64, "
        + "and can only range from 512 to 1024 (inclusive)");

    this.random = random;

    try {
      // The parameters come from the same provider that owns this generator and are read back as a
      // DHParameterSpec.
      AlgorithmParameterGenerator paramgen = 
        AlgorithmParameterGenerator.getInstance("DH", provider);

      paramgen.init(keysize);
      dhparamSpec = (DHParameterSpec)paramgen.generateParameters()
        .getParameterSpec(DHParameterSpec.class);
    }
    catch (NoSuchAlgorithmException e) {
      // Both failures become the unchecked InvalidParameterException, since this initialize form
      // declares no checked exception.
      throw new InvalidParameterException(e.getMessage());
    }
    catch (InvalidParameterSpecException e) {
      throw new InvalidParameterException(e.getMessage());
    }
  }

  /**
   * Generate a generic Diffie-Hellman key pair..
   */
  public KeyPair generateKeyPair() 
  {
    PKCS11Object pubKeyObj  = null;
    PKCS11Object privKeyObj = null;
    DHPKCS11PublicKey  pub  = null;
    DHPKCS11PrivateKey priv = null;

    try {
      // Defaults are added first and config entries after them, so a configured attribute of the
      // same type replaces PRIME, BASE, DERIVE or VALUE_BITS.
      Map newPubAttrMap  = new HashMap();

      newPubAttrMap.put(Integer.valueOf(PKCS11Object.PRIME), 
        dhparamSpec.getP());
      newPubAttrMap.put(Integer.valueOf(PKCS11Object.BASE), 
        dhparamSpec.getG());

      if (config != null) {
        Map configMap = config.getAttributes("GENERATE",
                                      PKCS11Object.PUBLIC_KEY,
                                      PKCS11Object.DH);
        newPubAttrMap.putAll(configMap);
      }

      // getL is autoboxed to Integer; it is 0 when the parameter spec gave no private value
      // length, and then CKA_VALUE_BITS is left to the device.
      Map newPrivAttrMap = new HashMap();
      newPrivAttrMap.put(Integer.valueOf(PKCS11Object.DERIVE),
        Boolean.TRUE);
      if (dhparamSpec.getL() > 0)
        newPrivAttrMap.put(Integer.valueOf(PKCS11Object.VALUE_BITS), 
          dhparamSpec.getL());

      if (config != null) {
        Map configMap = config.getAttributes("GENERATE",
                                     PKCS11Object.PRIVATE_KEY,
                                     PKCS11Object.DH);
        newPrivAttrMap.putAll(configMap);
      }

      // Each map is flattened into parallel type and value arrays; the shared index keeps each
      // pair together, while their order is that of the HashMap.
      int      newPubAttrTypes[]  = new int[newPubAttrMap.size()];
      Object   newPubAttrValues[] = new Object[newPubAttrMap.size()];
      Iterator i                  = newPubAttrMap.entrySet().iterator();
      int      j                  = 0;
      while (i.hasNext()) {
        Entry e = (Entry)i.next();
        newPubAttrTypes[j]    = ((Integer)e.getKey()).intValue();
        newPubAttrValues[j++] = e.getValue();
      }

      int      newPrivAttrTypes[]  = new int[newPrivAttrMap.size()];
      Object   newPrivAttrValues[] = new Object[newPrivAttrMap.size()];
      Iterator p                   = newPrivAttrMap.entrySet().iterator();
      int      q                   = 0;
      while (p.hasNext()) {
        Entry e = (Entry)p.next();
        newPrivAttrTypes[q]    = ((Integer)e.getKey()).intValue();
        newPrivAttrValues[q++] = e.getValue();
      }

      Session s = null; 
      try {
        s = sessionManager.getObjSession();
        // Sixteen bytes from the stored SecureRandom seed the device generator before each pair,
        // so the SecureRandom given to initialize must not be null.
        s.seedRandom(random.generateSeed(16), 0, 16);
        PKCS11Object[] keyPair = s.generateKeyPair(PKCS11Mechanism.DH_PKCS_KEY_PAIR_GEN, null, newPubAttrTypes,
          newPubAttrValues, newPrivAttrTypes, newPrivAttrValues);

        pubKeyObj      = keyPair[0];
        privKeyObj     = keyPair[1];
        boolean pubIsToken  = s.getBoolAttributeValue(pubKeyObj,  PKCS11Object.TOKEN);
        boolean privIsToken = s.getBoolAttributeValue(privKeyObj, PKCS11Object.TOKEN);  

        // A key that is not a token object is counted on the session with addObject and bound to
        // it with setSession; a token key is wrapped without either step.
        if (!pubIsToken) {
          s.addObject();
          pub = new DHPKCS11PublicKey(pubKeyObj, s);
	      pub.setSession(s);
        }
        else
          pub = new DHPKCS11PublicKey(pubKeyObj, s);

        if (!privIsToken) {
          s.addObject();
          priv = new DHPKCS11PrivateKey(privKeyObj, s);
	      priv.setSession(s);
        }
        else
          priv = new DHPKCS11PrivateKey(privKeyObj, s);
      }
      finally {
        // This runs on every path, including a failed generation, so the session goes back to the
        // manager once the keys are built.
        sessionManager.releaseSession(s);
      }

      return new KeyPair(pub, priv); 
    }
    catch(InvalidKeyException e) {
      // generateKeyPair declares no checked exceptions, so a failure to wrap a device object is
      // rethrown unchecked with the same message.
      throw new RuntimeException(e.getMessage());
    }
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    // Any spec other than DHParameterSpec is refused. An accepted spec is stored as given, without
    // the range check that the keysize form applies.
    if ((params == null) || !(params instanceof DHParameterSpec)) 
      throw new InvalidAlgorithmParameterException("DHParameterSpec must be "
        + "specified");
    
    this.dhparamSpec = (DHParameterSpec)params;
    this.random      = random;
  }
}
