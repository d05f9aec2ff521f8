/*
 * Turns key specifications into secret keys held as objects on a PKCS#11 token, and turns such
 * keys back into specifications. engineGenerateSecret does one of two things. It imports raw key
 * bytes from a SecretKeySpec, DESKeySpec or DESedeKeySpec as a new secret-key object, taking
 * attributes from the config or from built-in defaults. Or it wraps the object already carried by
 * a PKCS11KeySpec. engineGetKeySpec exports a key's value as a SecretKeySpec, and
 * engineTranslateKey chains the two to import a RAW key. Sessions come from the provider's shared
 * session manager and are released in finally blocks.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class GeneralPKCS11KeyFactory extends SecretKeyFactorySpi {
     private SessionManager sessionManager = null;
     private Config config = null;
     /**
      * Built once from the mechanism string and used for the key type and the algorithm name of
      * every key this factory handles.
      */
     private KeyMechanismBuilder mechanismBuilder = null;	
     private Provider provider = null;
   
     private static Debug debug = 
                         Debug.getInstance("pkcs11impl");
   
     /**
      * The provider is cast to IBMPKCS11Impl, so any other Provider type fails here with a
      * ClassCastException.
      */
     public GeneralPKCS11KeyFactory(Provider      provider, 
                                    String        mechanism) {
          IBMPKCS11Impl.verifyJceJar();

          this.sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
          this.config = ((IBMPKCS11Impl) provider).getConfig();
          this.mechanismBuilder = MechanismBuilderImpl.createKeyMechanismBuilder(mechanism);
          this.provider = provider;
     }  //end general key factory
   
     protected SecretKey engineGenerateSecret(KeySpec keySpec)
       throws InvalidKeySpecException{
       if (debug != null) 
           debug.entry(16384L, "GeneralPKCS11KeyFactory", "engineGenerateSecret");
   
       GeneralKey generalPKCSKey = null;
       // The same key type is written into the KEY_TYPE attribute and selects which config
       // attributes apply.
       Integer		keytype = mechanismBuilder.getKeyType();
       
       // Rejects a null spec before either branch, so neither the instanceof checks nor the
       // PKCS11KeySpec cast ever see null.
       if (keySpec == null) 
           throw new InvalidKeySpecException("Inappropriate key specification");
   
       if (!(keySpec instanceof PKCS11KeySpec)) {
           if (debug != null) 
	       debug.text(16384L, "GeneralPKCS11KeyFactory", "engineGenerateSecret", "not a PKCS11KeySpec");
           Session s = null;
           try {
               byte[] key_value = null;
   
               /* If the incoming spec is a raw key specification, create a
                * new key with the same key material.
                */
   
               if (keySpec instanceof SecretKeySpec) {
                 if (debug != null) 
                    debug.text(16384L, "GeneralPKCS11KeyFactory", "engineGenerateSecret", "is a SecretKeySpec");
 	           // The spec's own algorithm name is not checked; its bytes are imported under this
 	           // factory's key type.
 	           key_value = ((SecretKeySpec)keySpec).getEncoded();
	       } else if (keySpec instanceof DESKeySpec) {
                   key_value = ((DESKeySpec)keySpec).getKey();
               } else if (keySpec instanceof DESedeKeySpec) {
                   key_value	= ((DESedeKeySpec)keySpec).getKey();	
               } else {
                   if (debug != null) 
                       debug.text(16384L, "GeneralPKCS11KeyFactory", "engineGenerateSecret", "unknown KeySpec");
                   throw new InvalidKeySpecException("Unknown Key specification");
               }
   
               // Now create the key with all appropriate attributes
               byte[] key_id = genID();
               // Attribute types and values are parallel arrays: entry k of attrTypes pairs with
               // entry k of attrValues.
               int[] attrTypes = null;
               Object[] attrValues = null;
               int mapSize = 0;
   
	       // Bring in config file properties
	       if (config != null) {
	           // Config attributes for importing secret keys of this key type; these supply every
	           // attribute beyond class, type, ID and value.
	           HashMap attributes = config.getAttributes("IMPORT", PKCS11Object.SECRET_KEY, keytype);
	           Set attrSet = attributes.keySet();
		   mapSize = attrSet.size();
		   // Slots 0 to 3 are fixed and config entries fill slots 4 onward; with two config
		   // attributes both arrays have length 6, and the entries land at 4 and 5.
		   attrTypes = new int[mapSize+4];  // +4 for class, type, id, value
		   attrValues = new Object[mapSize+4];  // +4 for class, type, id, value
	           attrTypes[0] = PKCS11Object.CLASS; attrValues[0] = PKCS11Object.SECRET_KEY;
                   attrTypes[1] = PKCS11Object.KEY_TYPE; attrValues[1] = keytype;
                   attrTypes[2] = PKCS11Object.ID; attrValues[2] = key_id;
                   attrTypes[3] = PKCS11Object.VALUE; attrValues[3] = key_value;
	           // Starting i at 1 makes the first write go to i+3 = 4, just past the fixed slots,
	           // and the last to mapSize+3, the final index.
	           int i=1;
                   Iterator iter =	attrSet.iterator();
		   while (iter.hasNext()) {
		       Integer intKey = (Integer)iter.next();
		       attrTypes[i+3] = intKey.intValue();
		       attrValues[i+3] = attributes.get(intKey);
	               if (debug != null) debug.text(16384L, "GeneralPKCS11Factory", "engineGenerateSecret", "attrtype=" + attrTypes[i+3] + ", attrvalue=" + attrValues[i+3]);
		       i++;
		   }
	       }
   
	       else {
	         // Without a config the object gets built-in defaults: a private session object (TOKEN
	         // false), not sensitive, allowed to encrypt, decrypt, wrap and unwrap.
	         Boolean cktrue = Boolean.TRUE;
                 Boolean ckfalse = Boolean.FALSE;
                 attrTypes = new int[] {PKCS11Object.CLASS, PKCS11Object.KEY_TYPE, PKCS11Object.ID, PKCS11Object.PRIVATE,
           				PKCS11Object.TOKEN, PKCS11Object.SENSITIVE, PKCS11Object.ENCRYPT, PKCS11Object.DECRYPT,
              				PKCS11Object.WRAP, PKCS11Object.UNWRAP, PKCS11Object.VALUE};
                 attrValues = new Object[] {PKCS11Object.SECRET_KEY,	keytype,		key_id,			cktrue, 
              				ckfalse,		ckfalse,	cktrue,			new Boolean(cktrue.booleanValue()),  
				     cktrue,		new Boolean(cktrue.booleanValue()),key_value};
	        }
                // Object creation uses an object session; the PKCS11KeySpec branch below uses an
                // op session instead.
                s = sessionManager.getObjSession();
                // A failure to create the object is not caught here and leaves this method as it
                // is, after the finally block releases the session.
                PKCS11Object obj = s.createObject(attrTypes, attrValues);
   
                // Create the GeneralPKCS11Object to be returned
                generalPKCSKey = new GeneralKey(s, obj, mechanismBuilder.getAlgorithm());
                /* session objects (CKA_TOKEN false) keep their session 
                   attached to the key */
                 if (!s.getBoolAttributeValue(obj, PKCS11Object.TOKEN)) {
                     s.addObject();
                     generalPKCSKey.setSession(s);
                 }
           }
   
           catch(InvalidKeyException e) {
               if (debug != null) 
                   debug.exception(16384L, 
                                           "GeneralPKCS11KeyFactory", 
                                           "engineGenerateSecret", e);
               throw new InvalidKeySpecException(e);
           }
   
           finally {
               // The session is released even when it was attached to the key above; the key keeps
               // its own reference.
               if (s!=null)
                   sessionManager.releaseSession(s);
           }
      }
      else { 	
          // No new object is created here; the existing token object in the spec is wrapped under
          // this factory's algorithm name.
          PKCS11Object obj = ((PKCS11KeySpec)keySpec).getObject(); 
   
          Session s = null;
   
          try {
               s = sessionManager.getOpSession();
	       generalPKCSKey = new GeneralKey(s, obj, mechanismBuilder.getAlgorithm());
          }
          catch(InvalidKeyException e) {
               if (debug != null) 
                    debug.exception(16384L, 
                                            "GeneralPKCS11KeyFactory", 
                                            "engineGenerateSecret", e);
               throw new InvalidKeySpecException(e);
          }
          finally {
               if (s!=null) {
                      sessionManager.releaseSession(s);
              }
          }
      }
      if (debug != null) 
          debug.exit(16384L, 
                             "GeneralPKCS11KeyFactory", 
                             "engineGenerateSecret");
   
      return generalPKCSKey;
    }
   
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
                                 throws InvalidKeySpecException {
        try {
	    // Both accepted key kinds must carry this factory's algorithm name, compared without
	    // regard to case.
	    String algorithm = mechanismBuilder.getAlgorithm();
   
            // A PKCS#11-format key can only be exported as SecretKeySpec or a subclass of it, and
            // its value is read from the token object through the GeneralKey cast.
            if ((key!=null) && 
                (key instanceof PKCS11SecretKey) && 
                (key.getAlgorithm().equalsIgnoreCase(algorithm)) && 
                (key.getFormat().equalsIgnoreCase("PKCS#11"))) {  
                   
                Class secretKeySpecClass = Class.forName(
                                 "javax.crypto.spec.SecretKeySpec");
                if ((keySpec != null) && 
                      (secretKeySpecClass.isAssignableFrom(keySpec) )) {
                      // A key marked sensitive never has its value read out; the request fails
                      // before getValue is called.
                      if ( ((GeneralKey)key).getSensitive() ) {
                          throw new PKCS11Exception(
                                         "Secret key value is not exportable");
                      }
                      return new SecretKeySpec(
                             ((GeneralKey)key).getValue(), algorithm);
                } else {
                      throw new InvalidKeySpecException(
                                "Inappropriate key specification");
                }
            } else if ((key != null) && 
              key.getAlgorithm().equalsIgnoreCase( algorithm ) &&
                 key.getFormat().equalsIgnoreCase("RAW") ) {
                // A RAW key already holds its bytes, so getEncoded supplies the spec directly with
                // no token access.
                Class secretKeySpecClass = Class.forName(
                                 "javax.crypto.spec.SecretKeySpec");
                if ((keySpec != null) && 
                      secretKeySpecClass.isAssignableFrom(keySpec) ) {
                      return new SecretKeySpec(key.getEncoded(), algorithm);
                } else {
                      throw new InvalidKeySpecException(
                                "Inappropriate key specification");
                }
	    } else {
                throw new InvalidKeySpecException(
                              "Inappropriate key format/algorithm");
           }
    
        }
        catch (ClassNotFoundException e) {
            // SecretKeySpec is a platform class, so this path only runs if it cannot be loaded.
            throw new InvalidKeySpecException(
                           "Unsupported key specification: " + e.getMessage());
        }
    }
   
    protected SecretKey engineTranslateKey (SecretKey key)
                   throws InvalidKeyException {
        try {
          if ((debug != null) && (key != null))
	       debug.text(16384L, "GeneralPKCS11KeyFactory", "engineTranslateKey", "key.getAlgorithm()=" + key.getAlgorithm() + " mechanismBuilder.getAlgorithm()=" + mechanismBuilder.getAlgorithm() + " key.getFormat=" + key.getFormat());

           // A null key or a different algorithm name is refused before any format test; this also
           // guards the getFormat calls below against null.
           if (  (key == null)||
                (!key.getAlgorithm().equalsIgnoreCase(
                                       mechanismBuilder.getAlgorithm()))) {
	          throw new InvalidKeyException("Inappropriate key format/algorithm");
	   }
           else { 
	       // A PKCS#11 key is returned unchanged, not copied to a new object.
	       if ( key instanceof PKCS11SecretKey ) {
                 return key;   
	       } else if (  key.getFormat().equalsIgnoreCase("RAW") ) {
                 // A RAW key is translated in two steps: engineGetKeySpec extracts a
                 // SecretKeySpec, and engineGenerateSecret imports those bytes as a new token
                 // object with a fresh ID.
                 return engineGenerateSecret( 
                           (SecretKeySpec)this.engineGetKeySpec(key, SecretKeySpec.class) );
               } else {
                 throw new InvalidKeyException(
                                "Inappropriate key format/algorithm");
               }
	   }
        }
        catch (InvalidKeySpecException e) {
             // Every spec failure from either step is reported with this single message, and the
             // original exception is not passed on.
             throw new InvalidKeyException("Cannot translate key");
        }
     }

     // Builds a 33-byte key ID: "IBMPKCS11" followed by up to 24 random decimal digits
     private byte[] genID()
     {
          // Bytes 0 to 8 hold the prefix, and bytes 9 to 32 give room for exactly 24 digits.
          byte[] id = new byte [33];
          byte[] randomBytes = new byte [24];
          try {
             // Random bytes come from the SecureRandom algorithm registered under this name with
             // this factory's provider.
             java.security.SecureRandom sr = java.security.SecureRandom.getInstance("IBMSecureRandom", provider);
	     sr.nextBytes(randomBytes);

          }
          catch(Exception e) {
             // Ignore; the random part then stays all zero
          }
          // The signum of 1 reads the 24 bytes as a non-negative number of up to 192 bits, which
          // can have as many as 58 decimal digits.
          BigInteger bi = new BigInteger(1,randomBytes);

          byte[] digitBytes = null;
          try {
             // Decimal digits are ASCII, so ISO-8859-1 gives one byte per character and digitBytes
             // has the same length as the string.
             digitBytes = bi.toString().getBytes("8859_1");
          }
          catch (UnsupportedEncodingException e) {
            throw new InternalError ("Can not convert string");
          }

          int len = bi.toString().length();

          // Only the leading 24 digits are kept. If the number has fewer than 24 digits, the bytes
          // after the last digit stay zero.
          if (len > 24) len = 24;
          System.arraycopy(digitBytes, 0, id, 9, len);
          id[0] = 'I';
          id[1] = 'B';
          id[2] = 'M';
          id[3] = 'P';
          id[4] = 'K';
          id[5] = 'C';
          id[6] = 'S';
          id[7] = '1';
          id[8] = '1';

          return id;
     }
}
