/*
 * Generates RSA key pairs inside a PKCS#11 token and wraps the resulting token objects as
 * RSAPublicKey and RSAPrivateKey instances. The constructor takes the session manager and
 * configuration from the provider, and one of the initialize methods records the modulus size and,
 * for the spec form, the key attributes. generateKeyPair merges configured attributes with those
 * recorded values and turns them into parallel type and value arrays. It has a session generate
 * the pair, puts the returned objects in public-then-private order, and reads attributes back to
 * build the key objects. The session is released on both the success and failure paths, and the
 * per-object references added to it are tracked in a counter.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.security.pkcs9.UnstructuredName;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.X500Name;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** This class is the generator for generating pkcs11impl rsa key pair
 *  implementations.
 */
public final class RSAPKCS11KeyPairGenerator extends KeyPairGeneratorSpi
{
    private SessionManager sessionManager;

    // key length
    private int modlen = 1024;

    /* input parameters */
    private Config config = null;
    /**
     * Key ID as ISO-8859-1 bytes, one byte per character; it becomes CKA_ID on both generated
     * objects.
     */
    private byte[] id = null;
    /**
     * Raw subject text bytes; generateKeyPair DER-encodes them before storing CKA_SUBJECT.
     */
    private byte[] subject = null;
    private String label = null;
    /**
     * Defaults matter only once initialize with a spec has run, and that call replaces every flag
     * with the spec's value. A null flag leaves its attribute out of the template.
     */
    private Boolean isToken = new Boolean(false);
    private Boolean isSensitive = new Boolean(false);
    private Boolean sign = new Boolean(true);
    private Boolean encrypt = new Boolean(true);
    private Boolean wrapping = new Boolean(true);
    private Boolean extractable = null;
    /**
     * Set only by initialize with a spec. Until then generateKeyPair ignores all the fields above
     * and uses only modlen plus configured attributes.
     */
    private boolean paramsUsed = false;

    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyPairGenerator";

/**
 * Builds the RSAPKCS11KeyPairGenerator object
 *
 */
  public RSAPKCS11KeyPairGenerator(Provider p)
  {
    if(debug != null) debug.entry(16384L,className, "RSAPKCS11KeyPairGenerator");
    // The provider must be an IBMPKCS11Impl; any other Provider type fails this cast with
    // ClassCastException.
    sessionManager = ((IBMPKCS11Impl)p).getSessionManager();
    config = ((IBMPKCS11Impl)p).getConfig();
    if(debug != null) debug.exit(16384L,className, "RSAPKCS11KeyPairGenerator");
  }

  public RSAPKCS11KeyPairGenerator()
  {
    // Looks up the installed provider by name. If none is registered, the lookup gives null and
    // the delegated constructor throws NullPointerException.
    this(Security.getProvider("IBMPKCS11Impl"));
  }


	public void initialize(java.security.spec.AlgorithmParameterSpec params, java.security.SecureRandom random)
		 throws java.security.InvalidAlgorithmParameterException
	{
          if(debug != null) debug.entry(16384L,className, "initialize",params,random);
	  if(params == null || !(params instanceof PKCS11RSAKeyPairParameterSpec))
	  	throw new InvalidAlgorithmParameterException("PKCS11 RSA KeyPair Parameters must be specified");

          PKCS11RSAKeyPairParameterSpec spec = (PKCS11RSAKeyPairParameterSpec)params;
          // The spec's strength is taken without the 512 to 65536 bounds that initialize(int,
          // SecureRandom) enforces.
          modlen = spec.getStrength();
          if (spec.getKeyID() != null) {
	  	try {
		    id = spec.getKeyID().getBytes("8859_1");
		} catch(Exception e) {
		    // Falls back to the platform default charset only if ISO-8859-1 is rejected.
		    id = spec.getKeyID().getBytes();
		}
          }
          if (spec.getSubject() != null) {
        	  try {
  		    subject = spec.getSubject().getBytes("8859_1");
  		} catch(Exception e) {
  		    subject = spec.getSubject().getBytes();
  		}
          }
          label = spec.getLabel();
          // Boolean flags are copied as objects, so a spec that leaves one unset clears the
          // default and the matching attribute is omitted.
          isSensitive =  spec.getSensitive();
          isToken =  spec.getToken();
          sign = spec.getSign();
          encrypt = spec.getEncrypt();
          wrapping = spec.getWrap();
          extractable = spec.getExtractable();
          paramsUsed = true;
          if(debug != null) debug.exit(16384L,className, "initialize");
	}

	public void initialize(int keysize, java.security.SecureRandom random)
	{
          if(debug != null) debug.entry(16384L,className, "initialize"," " + keysize,random);
	  // Bounds are inclusive: 511 and 65537 are rejected, while 512 and 65536 are accepted. The
	  // random source is ignored, and earlier spec parameters stay in effect.
	  if (keysize < 512)
	    throw new InvalidParameterException("Key size must be at least 512 bit");
          else if (keysize > 65536)
            throw new InvalidParameterException("Key size must be at most 65536 bit");
	  modlen = keysize;
          if(debug != null) debug.exit(16384L,className, "initialize");
	}

	public void initialize(int keysize)
	{
          // Passing null for the random source is harmless because the two-argument form never
          // uses it.
          initialize(keysize, null);
	}

	public java.security.KeyPair generateKeyPair()
	{
            if(debug != null) debug.entry(16384L,className, "generateKeyPair");
            //Get pubic, latter private attributes from config file
            Map pubAttMap = new HashMap();
            // Maps start empty so a provider without configuration still produces a valid
            // template.
            Map privAttMap = new HashMap();
            if(config != null) {
                // Configured attributes form the base; any put below with the same attribute type
                // overrides the configured value.
                pubAttMap = config.getAttributes("GENERATE", PKCS11Object.PUBLIC_KEY, PKCS11Object.RSA);
                privAttMap = config.getAttributes("GENERATE", PKCS11Object.PRIVATE_KEY, PKCS11Object.RSA);
            }
            byte[] subjenc = null;
          /*Modify public and private attributes if they are new parameters*/
            if(paramsUsed) { //params used
            	 if(id != null) {
		     pubAttMap.put(PKCS11Object.ID, id);
		     privAttMap.put(PKCS11Object.ID, id);
            	 }
            	 if(subject != null) {
		     subjenc = encodedSubject(subject);
		     pubAttMap.put(PKCS11Object.SUBJECT, subjenc);
		     privAttMap.put(PKCS11Object.SUBJECT, subjenc);
            	 }
		 if(label != null) {
		     pubAttMap.put(PKCS11Object.LABEL, label);
		     privAttMap.put(PKCS11Object.LABEL, label);
                 }
                 if(isSensitive != null) {
                     // Sensitivity, like extractability below, applies only to the private key
                     // template.
                     privAttMap.put(PKCS11Object.SENSITIVE, isSensitive);
                 }
                 if(isToken != null) {
                     pubAttMap.put(PKCS11Object.TOKEN, isToken);
                     privAttMap.put(PKCS11Object.TOKEN, isToken);
                 }
                 if(sign != null) {
                     // The sign flag sets VERIFY on the public key and SIGN on the private key.
                     // Encrypt and wrap below pair up the same way (ENCRYPT/DECRYPT, WRAP/UNWRAP).
                     pubAttMap.put(PKCS11Object.VERIFY, sign);
                     privAttMap.put(PKCS11Object.SIGN, sign);
                 }
                 if(encrypt != null) {
                     pubAttMap.put(PKCS11Object.ENCRYPT, encrypt);
                     privAttMap.put(PKCS11Object.DECRYPT, encrypt);
                 }
                 if(wrapping != null) {
                     pubAttMap.put(PKCS11Object.WRAP, wrapping);
                     privAttMap.put(PKCS11Object.UNWRAP, wrapping);
                 }
                 if(extractable != null) {
                     privAttMap.put(PKCS11Object.EXTRACTABLE, extractable);
                 }
            }
            // CKA_MODULUS_BITS and CKA_PUBLIC_EXPONENT
            pubAttMap.put(PKCS11Object.MODULUS_BITS, new Integer(modlen));
            // Always overrides any configured value; modulus bits and the public exponent 65537
            // are set even without a spec.
            pubAttMap.put(PKCS11Object.PUBLIC_EXPONENT,
                          new BigInteger("65537"));         


            //Map entries to integer array (type) and object array (value)
            int tps = pubAttMap.size();
            // Flattens the map into parallel arrays in HashMap iteration order; types[i] always
            // pairs with values[i]. Every key must be an Integer or the cast below throws
            // ClassCastException.
            int[] types = new int[tps];
            Object values[] = new Object[tps];
            Set keys = pubAttMap.keySet();
            Iterator iterator = keys.iterator();
            int i = 0;
            while (iterator.hasNext()) {
            	Object key = iterator.next();
            	types[i] = ((Integer)key).intValue();
		values[i++] = pubAttMap.get(key);
            }
            int privTps = privAttMap.size();
            int[] privTypes = new int[privTps];
            Object privValues[] = new Object[privTps];
            Set privKeys = privAttMap.keySet();
            Iterator privIterator = privKeys.iterator();
            i = 0;
            while (privIterator.hasNext()) {
            	Object key = privIterator.next();
            	privTypes[i] = ((Integer)key).intValue();
		privValues[i++] = privAttMap.get(key);
            }

            //End Get arguments

            PKCS11Object[] objects = null;
            PKCS11Object pubKeyObj = null;
            PKCS11Object privKeyObj = null;
            Session session = null;
            // Counts the references added for the generated objects, so the cleanup after a failed
            // key build removes exactly that many.
            int tokcnt = 0; //number of objects in the session to check exit status
          try {
            // The session comes from the manager and must be handed back through releaseSession on
            // every exit below.
            session = sessionManager.getObjSession();
            //Generate keys in token; if error exception is thrown
            objects = session.generateKeyPair(PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN, null, types, values, privTypes, privValues);
            //Add reference in active session list only if the object is on the token
            for(int j = 0; j < objects.length; j++) {
               // Objects that exist only in the session are registered
               // later, once the key wrapping them is built.
               boolean isOnToken = session.getBoolAttributeValue(objects[j], PKCS11Object.TOKEN);
               // Only token objects count here. For example, with the token flag true, both
               // objects add a reference and tokcnt becomes 2.
               if (isOnToken == true) {
	          session.addObject();
	          tokcnt++;
               }
	   }
          } catch(Exception e) {
              if(debug != null) debug.exception(16384L,className, "generateKeyPair_1",e);
              // A generation failure releases the session and is rethrown as an unchecked
              // exception carrying only the message.
              sessionManager.releaseSession(session);
              throw new RuntimeException(e.getMessage());
          }
        KeyPair kp = null;
        try {
          // Token order of the returned objects is not relied on; index 0 is the public key after
          // this call.
          objects = orderObjects(session, objects);
          pubKeyObj = objects[0];
          privKeyObj = objects[1];
         RSAPublicKey pubkey = new RSAPublicKey(session, pubKeyObj, id, subjenc, label,
           isToken, sign, encrypt, wrapping,
           /*input*/
           (BigInteger)getValue(session, pubKeyObj, PKCS11Object.MODULUS),
           (Integer)getValue(session, pubKeyObj, PKCS11Object.MODULUS_BITS),
           (BigInteger)getValue(session, pubKeyObj, PKCS11Object.PUBLIC_EXPONENT));
         // Session-only public keys are bound to this session and counted, so a later failure
         // removes their reference too.
         if(session.getBoolAttributeValue(pubKeyObj, PKCS11Object.TOKEN) == false) {
    	    pubkey.setSession(session);
    	    session.addObject();
    	    tokcnt++;
         }
         RSAPrivateKey privkey = null;
           // When sensitive, only the modulus and public exponent are read from the
           // private key object. When initialized by key size alone, or by a spec that leaves it
           // unset (null), the full read below is attempted.
           if (Boolean.TRUE.equals(isSensitive)) {
             privkey = new RSAPrivateKey(session, privKeyObj, id, subjenc, label,
               isToken, isSensitive, sign, encrypt, wrapping, extractable,
               (BigInteger)getValue(session, privKeyObj, PKCS11Object.MODULUS),
               (BigInteger)getValue(session, privKeyObj, PKCS11Object.PUBLIC_EXPONENT));
           } else {
             // Reads the private exponent and CRT components. If any read fails, for
             // example because the token does not expose them, the key is rebuilt below from the
             // modulus and public exponent only.
             try {
               privkey = new RSAPrivateKey(session, privKeyObj, id, subjenc, label,
                 isToken, isSensitive, sign, encrypt, wrapping, extractable,
                 (BigInteger)getValue(session, privKeyObj, PKCS11Object.MODULUS),
                 (BigInteger)getValue(session, privKeyObj, PKCS11Object.PUBLIC_EXPONENT),
                 (BigInteger)getValue(session, privKeyObj, PKCS11Object.PRIVATE_EXPONENT),
                 (BigInteger)getValue(session, privKeyObj, PKCS11Object.PRIME_1),
                 (BigInteger)getValue(session, privKeyObj, PKCS11Object.PRIME_2),
                 (BigInteger)getValue(session, privKeyObj, PKCS11Object.EXPONENT_1),
                 (BigInteger)getValue(session, privKeyObj, PKCS11Object.EXPONENT_2),
                 (BigInteger)getValue(session, privKeyObj, PKCS11Object.COEFFICIENT));
             } catch (Exception e2) {
               if(debug != null) debug.exception(16384L,className, "generateKeyPair_2",e2);
               privkey = new RSAPrivateKey(session, privKeyObj, id, subjenc, label,
               isToken, isSensitive, sign, encrypt, wrapping, extractable,
               (BigInteger)getValue(session, privKeyObj, PKCS11Object.MODULUS),
               (BigInteger)getValue(session, privKeyObj, PKCS11Object.PUBLIC_EXPONENT));
             }
           }
	   // Session-only private key objects are bound and referenced in the same way as the public
	   // key above.
	   if(session.getBoolAttributeValue(privKeyObj, PKCS11Object.TOKEN) == false) {
	      privkey.setSession(session);
	      session.addObject();
	  }
          kp = new KeyPair(pubkey, privkey);
        } catch (Exception e) {
            if(debug != null) debug.exception(16384L,className, "generateKeyPair_3",e);
            // Undoes exactly the tokcnt references counted above before releasing the session. For
            // example, two token objects plus a failure in the private key build removes 2.
            for(i = 0; i < tokcnt; i++) //remove reference
                session.removeObject();
            sessionManager.releaseSession(session);
            // generateKeyPair declares no checked exceptions
            throw new ProviderException(e);
        }
        // Released only after both key objects have their session references in place.
        sessionManager.releaseSession(session);
        if(debug != null) debug.exit(16384L,className, "generateKeyPair");
        return kp;
	}
        
        /**
         * Expects at least two objects and reads CKA_CLASS from the first two. Either
         * public/private order is accepted, and the array is rewritten in place and returned as
         * the same array.
         */
        private PKCS11Object[] orderObjects(Session sess,PKCS11Object[] objects){
            
            if(debug != null) {
                // Array toString yields only the array's type and identity hash, not its contents.
                String params = objects.toString();
                debug.entry(16384L,className, "orderObjects",params);
            }
            // CKA_CLASS of each generated object
            Integer firstClass = (Integer)getValue(sess,objects[0],PKCS11Object.CLASS);
            Integer secondClass = (Integer)getValue(sess,objects[1],PKCS11Object.CLASS);
            PKCS11Object pub = null;
            PKCS11Object priv = null;
            
            // Any other class combination, such as two public keys, is rejected. generateKeyPair
            // catches the RuntimeException and rethrows it as ProviderException.
            if(firstClass.equals(PKCS11Object.PUBLIC_KEY) && secondClass.equals(PKCS11Object.PRIVATE_KEY)){
                pub =  objects[0];
                priv = objects[1];
            } else if(firstClass.equals(PKCS11Object.PRIVATE_KEY) && secondClass.equals(PKCS11Object.PUBLIC_KEY)){
                priv =  objects[0];
                pub = objects[1];
            } else {
                if(debug != null) {
                    debug.text(16384L,className, "orderObjects", "Token returns invalid objects" );
                }
                throw new RuntimeException("Token returns invalid objects");
            }
            objects[0] = pub;
            objects[1] = priv;
            
            if(debug != null) {
                debug.exit(16384L,className, "orderObjects",objects);
            }
            return objects;
        }

        /**
         * Callers cast the returned attribute value to the type they expect; a token returning
         * another type raises ClassCastException there.
         */
        private Object getValue(Session sess, PKCS11Object obj, int type){
          //return attvalue
            return sess.getAttrValue(obj,type);
        }

        /**
         * First tries to parse the subject as an X.500 distinguished name such as "CN=Test,
         * O=Example" and DER-encodes the resulting Name. If parsing or encoding throws, the whole
         * text is encoded as a PKCS#9 UnstructuredName instead. If that also fails, a
         * RuntimeException is thrown.
         */
        private byte[] encodedSubject(byte[] subjectBytes) {
		DerOutputStream derout = null;
		byte[] enc = null;
		try {
		    if(debug != null ) debug.text(16384L,className, "encodedSubject","Try DER encoding public key subject name as X500 name initially");
		    derout = new DerOutputStream();
		    // Decoding with ISO-8859-1 reverses the encoding done in initialize, so each original
		    // character comes back unchanged.
		    X500Name x500name = new X500Name(new String(subjectBytes,"8859_1"));
		    x500name.encode(derout);
		    enc = derout.toByteArray();
		} catch (Exception se) {
                        try {
				if(debug != null ) debug.text(16384L,className, "encodedSubject","DER encode public key subject name as UnstructuredName instead");
				derout = new DerOutputStream();
		                UnstructuredName us = new UnstructuredName(new String[] { new String(subjectBytes,"8859_1") });
				us.encode(derout);
				enc = derout.toByteArray();
			} catch (Exception e) {
        	if(debug != null ) debug.exception(16384L,className, "generateKeyPair_2.3",e);
			// Only the message is kept; the cause is not chained into the new exception.
			throw new RuntimeException(e.getMessage());
			}
		}
		return enc;
        }
}
