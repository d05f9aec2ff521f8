/*
 * Generates secret keys directly on a PKCS#11 token for one key-generation mechanism. One of the
 * three engineInit overloads records the key size in bytes, and the parameter-spec overload also
 * records the key ID, label and usage flags. engineGenerateKey merges config attributes with those
 * stored settings into one attribute map and flattens it into parallel arrays. It then has an
 * object session generate the key and wraps the result in a GeneralKey. Settings persist between
 * calls, so one init can serve many generated keys.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class GeneralPKCS11KeyGenerator extends KeyGeneratorSpi {

   private SessionManager sessionManager = null;
   private Config config = null;
   /**
    * Key attributes from a parameter spec; null means the attribute is left to the config or the
    * token.
    */
   private byte[] id = null;
   private String label = null;
   private Boolean isToken = null;
   private Boolean isSensitive =null;
   private Boolean encrypt = null;
   private Boolean wrapping = null;
   private Boolean extractable = null;
   /**
    * Set only by the parameter-spec init; without it and without a config, engineGenerateKey fills
    * in default usage flags.
    */
   private boolean keySpecUsed = false;
   /**
    * Zero means no size was chosen, and engineGenerateKey then falls back to the mechanism's
    * default size.
    */
   private int keySize = 0;	 // in bytes
   private KeyMechanismBuilder mechanismBuilder;

   private static Debug debug = 
                         Debug.getInstance("pkcs11impl");
   private static String className = 
    "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator";

   public GeneralPKCS11KeyGenerator(Provider      provider,
				    String        mechanism)
   {
     IBMPKCS11Impl.verifyJceJar();
     this.sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
     this.config = ((IBMPKCS11Impl) provider).getConfig();
     this.mechanismBuilder = MechanismBuilderImpl.createKeyMechanismBuilder(mechanism);
   }

   protected void engineInit(java.security.SecureRandom random)
   {
      // The builder gives the default in bits, so 128 bits becomes 16 bytes; the random source is
      // not used.
      keySize = mechanismBuilder.getDefaultKeySize()/8;
   }

   protected void engineInit(AlgorithmParameterSpec params,
                             java.security.SecureRandom random)
                             throws InvalidAlgorithmParameterException
   {
      if ((params != null) && (params instanceof PKCS11SecretKeyParameterSpec))
      {
         PKCS11SecretKeyParameterSpec newkeyspec = (PKCS11SecretKeyParameterSpec) params;
         try {
           // The key ID is turned into bytes with ISO-8859-1, so each character below 256 gives
           // one byte; if that fails, the platform default charset is used.
           id = ((PKCS11SecretKeyParameterSpec) params).getKeyID().getBytes("8859_1");
         }
         catch (Exception e) {
           id = ((PKCS11SecretKeyParameterSpec) params).getKeyID().getBytes();
         }
         label = newkeyspec.getLabel();
         isToken = newkeyspec.getToken();
         isSensitive = newkeyspec.getSensitive ();
         encrypt = newkeyspec.getEncrypt();
         wrapping = newkeyspec.getWrap();
         extractable = newkeyspec.getExtractable();
         if (params instanceof GeneralPKCS11KeyParameterSpec) {
            GeneralPKCS11KeyParameterSpec generalSpec = (GeneralPKCS11KeyParameterSpec) params;
            // A general spec must name the same key type as this generator's mechanism, otherwise
            // init fails before keySize or keySpecUsed are set; the ID, label and flags stored
            // above are kept.
            if (generalSpec.getKeyType() != mechanismBuilder.getKeyType()) {
                throw new InvalidAlgorithmParameterException("The Secret Key type must be " + mechanismBuilder.getAlgorithm());
            } 
            // DES and DESede specs imply fixed sizes of 8 and 24 bytes; any other spec type leaves
            // keySize as it was.
            keySize = generalSpec.getKeySizeInBytes();
         } else if (params instanceof DESPKCS11KeyParameterSpec)
            keySize = 8;
         else if (params instanceof DESedePKCS11KeyParameterSpec)
            keySize = 24;
  
         keySpecUsed = true;
      } else  {
         throw new InvalidAlgorithmParameterException("PKCS11 Secret Key Parameters must be specified");
      }
   }

   protected void engineInit(int keysize, java.security.SecureRandom random)
   {
        // Bit lengths are checked only for the five listed mechanisms; any other mechanism accepts
        // any value.
        switch (mechanismBuilder.getMechanism()) {
            case PKCS11Mechanism.RC4_KEY_GEN:
	    if (keysize < 40 || keysize > 1024)
	    	throw new InvalidParameterException("ARCFOUR key length must be between 40 and 1024 bits");
        	break;
            case PKCS11Mechanism.DES_KEY_GEN:
	    if (keysize != 64)
	    	throw new InvalidParameterException("DES key length must be 64 bits");
        	break;
	case PKCS11Mechanism.DES3_KEY_GEN:
	    if (keysize != 192)
	    	throw new InvalidParameterException("DESede key length must be 192 bits");
        	break;
	case PKCS11Mechanism.AES_KEY_GEN:
	    if (keysize != 128 && keysize != 192 && keysize != 256)
	    	throw new InvalidParameterException("AES key length must be 128, 192, or 256 bits");
                break;
	case PKCS11Mechanism.BLOWFISH_KEY_GEN:
	    if (keysize < 40  || keysize > 448)
	    	throw new InvalidParameterException("Blowfish key length must be between 40 and 448 bits");
                break;
	default:
                break;
        }

	// The size is stored in bytes with integer division, so an RC4 length of 44 bits becomes 5
	// bytes.
	keySize = keysize/8;

   }

   protected SecretKey engineGenerateKey() {

	 /* Get a session of the object variety, generate the key on the
	 token, then wrap the resulting PKCS11Object in a GeneralKey */

         Session         s = null;
         HashMap keyInfo = new HashMap();

         if (config != null) 
         {
	     // Config attributes go in first, so the spec values put below replace any config entry
	     // with the same attribute type.
	     keyInfo.putAll(config.getAttributes("GENERATE", PKCS11Object.SECRET_KEY, mechanismBuilder.getKeyType())); 
	 }
	 else if (keySpecUsed == false) {
            // These defaults apply only when there is neither a config nor a parameter spec: a
            // session key that is not sensitive and may encrypt, decrypt, wrap and unwrap.
            isToken = new Boolean (false);
            isSensitive = new Boolean (false);
            encrypt = new Boolean (true);
            wrapping= new Boolean (true);
         } 
         
	if (id != null ) keyInfo.put(new Integer(PKCS11Object.ID), id);
	if (label != null ) keyInfo.put(new Integer(PKCS11Object.LABEL), label);
	if (isToken != null ) keyInfo.put(new Integer(PKCS11Object.TOKEN), isToken);
	if (isSensitive != null ) keyInfo.put (new Integer(PKCS11Object.SENSITIVE), isSensitive);
	// One flag controls both directions: encrypt sets ENCRYPT and DECRYPT, and wrapping sets WRAP
	// and UNWRAP.
	if (encrypt != null ) {
            keyInfo.put (new Integer(PKCS11Object.ENCRYPT), encrypt);
            keyInfo.put (new Integer(PKCS11Object.DECRYPT), encrypt);
        }
	if (wrapping != null) {
            keyInfo.put (new Integer(PKCS11Object.WRAP), wrapping);
            keyInfo.put (new Integer(PKCS11Object.UNWRAP), wrapping);
        }
        
        if (extractable != null) {
          keyInfo.put (new Integer(PKCS11Object.EXTRACTABLE), extractable);
        }

       if (keySize > 0) 
           keyInfo.put (new Integer(PKCS11Object.VALUE_LEN), keySize);
        else { //use default key size (mechanismBuilder.getDefaultKeySize()/8)
	    // The one-argument init ignores its argument and sets keySize to the mechanism default,
	    // which is then stored.
	    engineInit(null);
	    keyInfo.put (new Integer(PKCS11Object.VALUE_LEN), keySize);
	    }
       // DES and DESede keys have a fixed length and no CKA_VALUE_LEN attribute
       if (mechanismBuilder.getMechanism() == PKCS11Mechanism.DES_KEY_GEN || mechanismBuilder.getMechanism() == PKCS11Mechanism.DES3_KEY_GEN)
           keyInfo.remove(new Integer(PKCS11Object.VALUE_LEN));

	PKCS11Object newkey; 

	// HashMap iteration order is unspecified, so attributes reach the token in no fixed order, but
	// each type stays paired with its value by index.
	int count = keyInfo.size();
        int[]           attr = new int  [count];
        Object[]        objs = new Object[count];
        int i = 0;

        // Flatten the attributes into parallel arrays
       	Set attrSet = keyInfo.keySet();
       	Iterator iter = attrSet.iterator();

     	while (iter.hasNext()) 
     	{
     	      	Integer intKey = (Integer)iter.next();
	      	attr[i] = intKey.intValue();
	      	objs[i++] = keyInfo.get(intKey);
             	if (debug != null) {
                     debug.text(16384L, className, "engineGenerateKey_0.5", "attrType = " + attr[i-1]);
                     debug.text(16384L, className, "engineGenerateKey_0.5", "attrValue = " + objs[i-1]);
		     }
	}

	try {
	     s = sessionManager.getObjSession();
	     // The mechanism has no parameter; the token builds the key from the template alone.
	     newkey = s.generateKey(mechanismBuilder.getMechanism(), null, attr, objs);
	}
	catch (Exception e) {
             if (debug != null) 
                 debug.exception (16384L, 
                                 className, 
                                 "engineGenerateKey_1", e);
	     // On failure the session is released here, because the finally block below is not reached
	     // from this catch.
	     sessionManager.releaseSession(s);
	     throw new RuntimeException (e.getMessage());
	}
	GeneralKey key;
	try {	    
            key = new GeneralKey(s, newkey, mechanismBuilder.getAlgorithm());
            // session objects (CKA_TOKEN false) keep their session attached to the key
            if (!s.getBoolAttributeValue(newkey, PKCS11Object.TOKEN)) {
                 s.addObject();
                 key.setSession(s);
            }
	}
	catch (Exception e) {
            // The key was made on the token; it is destroyed, not left there without a key.
            s.destroyObject(newkey);
            throw new ProviderException(e);
	}
	finally  {
            sessionManager.releaseSession(s);
	}
	return key;
        
    }

    // Returns the attribute value, or null if it cannot be read.
    private Object getValue (PKCS11Object key, 
                             int attribute) {

       if (debug != null) 
           debug.entry (16384L, className, "getValue", key, new Integer (attribute));

       Object attrValue = null;
	try {
   	    attrValue = key.getAttributeValue(attribute);
	}
	catch (Exception e) {
          if (debug != null) 
              debug.text (16384L, 
                          className,
                          "getValue",
                          e.getMessage());
	  attrValue = null;
	}
          if (debug != null) 
              debug.exit (16384L, className, "getValue");

	return attrValue;
    }
}
