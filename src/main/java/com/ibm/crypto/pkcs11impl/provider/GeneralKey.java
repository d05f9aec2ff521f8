package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.util.Date;

/**
 * Wraps a PKCS11Object and reads its attributes from the token only on first use. A non-null
 * answer is cached in the matching field; a null answer is not cached, so the next call asks the
 * token again. Null from a getter means the attribute is unknown or unavailable.
 */
public class GeneralKey implements GeneralPKCS11Key, Serializable
{
	// For ensuring Serialization is ok for versions of the product
	private static final long serialVersionUID = 3617574881836020272L;

    /**
     * Set to null by rm() after the token object is destroyed; from then on getters return only
     * values cached earlier, or null.
     */
    private PKCS11Object object = null;
    private Session session = null;
    private SessionManager sessionManager;

    /* Following flag is to determine if this key was created as a Token Key or
    a Session Key */
    private Boolean isToken = null;

    /* Flag for privateKey. If this flag is true, app needs to login to token
    to use the key */
    private Boolean isPrivate = null;

    /* Label for the key */
    private String  label = null;

    /* Following flag is to determine if this key can be changed or not */
    private Boolean isModifiable = null;

    /*  Builder for the key type and algorithm of this key */
    KeyMechanismBuilder mechanismBuilder;

    /*  Application supplied ID for the key.
     Not necessarily unique.*/
    private byte[] ID = null;

    /* Start date of the key. */
    private Date startDate = null;

    /* End date of the key. */
    private Date endDate = null;

    /* Following boolean determines if other keys can be derived from this key */
    private Boolean isDerive = null;

    /* Following boolean determines if this key was generated locally on the
    token */
    private Boolean isLocal = null;

    /* Following boolean means this key will not be revealed unencrypted */
    private Boolean isSensitive = null;

    /* Following boolean determines if this key can be used for encryption */
    private Boolean isEncrypt = null;

    /* Following boolean determines if this key can be used for decryption */
    private Boolean isDecrypt = null;

    /* Following boolean determines if this key can be used to generate a
    signature */
    private Boolean isSign = null;

    /* Following boolean determines if this key can be used to validate a
    signature */
    private Boolean isVerify = null;

    /* Following boolean determines if this key can be used to wrap other keys */
    private Boolean isWrap = null;

    /* Following boolean determines if this key can be used to unwrap other keys */
    private Boolean isUnwrap = null;

    /* Following boolean determines if this key can be extracted from the token */
    private Boolean isExtractable = null;

    /* Following boolean determines if this key will always be sensitive */
    private Boolean isAlwaysSensitive = null;

    /* Following boolean determines if this key can never be extracted
    from the token */
    private Boolean isNeverExtractable = null;

    /* Following determines the length of the key in bytes  */
    private int keySize = -1;

    /* Following is the actual key value. */
    private byte[] value = null;

    /* Following is for Debugging purpose */
    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.GeneralKey";

    /**
     * Constructs a new <code>GeneralKey</code> instance.
     */
    GeneralKey(Session session, PKCS11Object object, String algorithmName)
    				                   	throws InvalidKeyException
    {
        mechanismBuilder = MechanismBuilderImpl.createKeyMechanismBuilder
                                                    (algorithmName);

        mechanismBuilder.getKeyType();
        // The session argument is used only to reach its manager; the session field stays null
        // until setSession is called.
        sessionManager = session.getSessionManager();
        this.object = object;
    }

    /**
     * For GeneralKey objects, the session is initially null.  If any operation
     * is performed directly on the key, this method must be called to set
     * the session using the SessionManager.
     */
    void setSession(Session newSession) {
        session = newSession;
    }

    /**
     * Returns a copy of the key value, or <code>null</code> if the key is
     * sensitive or its value is not available.
     *
     * @return the key value, or <code>null</code>.
     */
    public byte[] getEncoded()
    {
        byte[] encodedKey = null;

        // getValue() fills the value field as a side effect. The clone keeps callers from altering
        // the cached bytes.
        if (getValue() != null) {
        	encodedKey = value.clone();
        }
        return encodedKey;
    }

    /**
     * Same as getKeySizeInBytes(), so -1 when the token cannot report a length.
     */
    public int getValueLen() {
    	return getKeySizeInBytes();
    }

    /**
     * Get the PKCS11Object of the key
     */
    public PKCS11Object getObject() {
        return object;
    }

    /**
     * Returns whether this key is a token object or not.
     */
    public Boolean getToken() {
        if(isToken == null) {
            if(object != null) {
              // Same lazy pattern as every attribute getter: query only while unknown and the
              // object still exists, and keep only non-null results.
              isToken = (Boolean)getAttrValue(object, PKCS11Object.TOKEN);
            }
        }

        return isToken;
    }

    /**
     * Destroys the key object on the token.
     */
    public void rm() {
    	// Destruction uses its own operation session, not the one attached with setSession.
    	Session tempSession = null;

        // Runs once, before destroyObject, whenever a session is attached, even if the destroy
        // then fails.
        if (session != null) {
        	session.removeObject();
        	session = null;
        }

        if (object != null) {
            try {
                tempSession = sessionManager.getOpSession();
		        tempSession.destroyObject(getObject());
		        // The object is cleared only after a successful destroy. On failure it keeps its
		        // value, so rm() can be called again.
		        object = null;
            } catch(Exception e) {
              // The finally block still runs after this return, so the borrowed session is
              // released on failure too.
              return;
            } finally {
        	    sessionManager.releaseSession(tempSession);
            }
        }
    }

    /**
     * Keys are not released on finalize.
     */
    protected void finalize() throws Throwable {
    }

    /**
     * Returns whether this key is a private key.
     */
    public Boolean getPrivate() {
        if(isPrivate == null) {
            if(object != null) {
              isPrivate = (Boolean)getAttrValue(object, PKCS11Object.PRIVATE);
            }
        }

        return isPrivate;
    }

    /**
     * Returns the Label for the key.
     */
    public String getLabel() {

        if(label == null) {
            if(object != null) {
              label = (String)getAttrValue(object, PKCS11Object.LABEL);
            }
        }

        return label;
    }

    public Boolean getModifiable() {

        if(isModifiable == null) {
            if(object != null) {
              isModifiable =(Boolean) getAttrValue(object, PKCS11Object.MODIFIABLE);
            }
        }

        return isModifiable;
    }

    public Integer getKeyType() {
        return mechanismBuilder.getKeyType();
    }

    public byte[] getID() {

        if(ID == null) {
            if(object != null) {
              ID = (byte[])getAttrValue(object, PKCS11Object.ID);
            }
        }

        // Arrays are mutable, so callers get a copy and the cached ID cannot change.
        if(ID != null) {
          return ID.clone();
        } else {
          return null;
        }
    }


    public Date getStartDate() {
        if(startDate == null) {
          if (object != null) {
            startDate = (Date)getAttrValue(object, PKCS11Object.START_DATE);
          }
        }

        if (startDate != null) {
           // Date is mutable; the clone keeps callers from changing the cached start date.
           return (Date) startDate.clone();
        } else {
          return null;
        }
    }

    public Date getEndDate() {
        if(endDate == null) {
          if (object != null) {
            endDate = (Date)getAttrValue(object, PKCS11Object.END_DATE);
          }
        }

        if (endDate != null) {
          return (Date) endDate.clone();
        } else {
          return null;
        }
    }

    public Boolean getDerive() {
        if(isDerive == null) {
            if(object != null) {
              isDerive = (Boolean)getAttrValue(object, PKCS11Object.DERIVE);
            }
        }

        return isDerive;
    }

    public Boolean getLocal() {
        if(isLocal == null) {
            if(object != null) {
              isLocal = (Boolean)getAttrValue(object, PKCS11Object.LOCAL);
            }
        }

        return isLocal;
    }

    public Boolean getSensitive() {
        if(isSensitive == null) {
            if(object != null) {
              isSensitive = (Boolean)getAttrValue(object, PKCS11Object.SENSITIVE);
            }
        }

        return isSensitive;
    }

    public Boolean getEncrypt() {
        if(isEncrypt == null) {
            if(object != null) {
              isEncrypt = (Boolean)getAttrValue(object, PKCS11Object.ENCRYPT);
            }
        }

        return isEncrypt;
    }

    public Boolean getDecrypt() {
        if(isDecrypt == null) {
            if(object != null) {
              isDecrypt = (Boolean)getAttrValue(object, PKCS11Object.DECRYPT);
            }
        }

        return isDecrypt;
    }

    public Boolean getSign() {
        if(isSign == null) {
            if(object != null) {
              isSign = (Boolean)getAttrValue(object, PKCS11Object.SIGN);
            }
        }

        return isSign;
    }

    public Boolean getVerify() {
        if(isVerify == null) {
            if(object != null) {
              isVerify = (Boolean)getAttrValue(object, PKCS11Object.VERIFY);
            }
        }

        return isVerify;

    }

    public Boolean getWrap() {
        if(isWrap == null) {
            if(object != null) {
              isWrap = (Boolean)getAttrValue(object, PKCS11Object.WRAP);
            }
        }

        return isWrap;
    }

    public Boolean getUnwrap() {
        if(isUnwrap == null) {
            if(object != null) {
              isUnwrap = (Boolean)getAttrValue(object, PKCS11Object.UNWRAP);
            }
        }

        return isUnwrap;
    }

    public Boolean getExtractable() {

        if(isExtractable == null) {
            if(object != null) {
              isExtractable = (Boolean)getAttrValue(object, PKCS11Object.EXTRACTABLE);
            }
        }

        return isExtractable;
    }

    public Boolean getAlwaysSensitive() {
        if(isAlwaysSensitive == null) {
            if(object != null) {
              isAlwaysSensitive = (Boolean)getAttrValue(object, PKCS11Object.ALWAYS_SENSITIVE);
            }
        }

        return isAlwaysSensitive;
    }

    public Boolean getNeverExtractable() {
        if(isNeverExtractable == null) {
            if(object != null) {
              isNeverExtractable = ((Boolean)getAttrValue(object, PKCS11Object.NEVER_EXTRACTABLE));
            }
        }

        return isNeverExtractable;
    }

    public byte[] getValue() {

        // The value is read only when CKA_SENSITIVE is known to be false. A sensitive key, or one
        // whose sensitivity cannot be read, yields null.
        if((getSensitive() != null) && (getSensitive() == false)) {
            if(value == null) {
                if(object != null) {
                  byte[] b = (byte[])getAttrValue(object, PKCS11Object.VALUE);
                  // Copies the token's array so the cache does not share storage with the session
                  // layer. A value the token does not give (a key that is not extractable) stays
                  // null.
                  if (b != null) {
                  value = new byte[b.length];
                  System.arraycopy(b, 0, value, 0, b.length);
                  }
                }
            }

            return value;
        } else {
            return null;
        }
    }

    /**
     * Gets the key size in the exact size semantics of the underlying PKCS11
     * module.
     *
     * @return the size (in bytes) if the key's length can be determined
     * by the underlying token, or -1 if it can not be determined
     */
    public int getKeySizeInBytes() {
        // -1 marks an unknown size. If the token returns no length, keySize stays -1 and is
        // queried again on the next call.
        if(keySize == -1) {
          if(object != null) {
            Integer size = ((Integer) getAttrValue(object, PKCS11Object.VALUE_LEN));

            if (size != null) {
              keySize = size.intValue();
            }
          }
        }
        return keySize;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Returns a string representation of this object contents.
     *
     * @return the contents of this object in a string.
     */
    public String toString() {
        // Each getter may query the token, so this can open and release many sessions. After a
        // getter returns non-null, the matching field is filled and is read directly.
        String toString = "IBMPKCS11Impl" + " General Key: ";

        toString += "\n Token: ";
        if(getToken() != null) {
            toString += isToken.booleanValue();
        }

        toString += "\n Private: ";
        if(getPrivate() != null) {
            toString += isPrivate.booleanValue();
        }

       toString += "\n Label: ";
        if(getLabel()!= null) {
            toString += label;
        }

        toString = toString + "\n Modifiable: ";
        if(getModifiable() != null) {
            toString += isModifiable.booleanValue();
        }

        toString += "\n KeyType: " + mechanismBuilder.getAlgorithm();

        toString += "\n ID: ";
        if(getID() != null) {
            try {
                // ISO-8859-1 maps each byte to one character, so any ID bytes decode. If the
                // charset is missing, the platform default is used.
                toString += new String(ID, "8859_1");
            } catch(UnsupportedEncodingException e) {
                toString += new String(ID);
            }
        }

        toString += "\n Start Date: ";
        if(getStartDate() != null) {
            toString += startDate.toString();
        }

        toString += "\n End Date: ";
        if(getEndDate() != null) {
            toString += endDate.toString();
        }

        toString += "\n Derive: ";
        if(getDerive() != null) {
            toString += isDerive.booleanValue();
        }

        toString += "\n Local: ";
        if(getLocal() != null) {
            toString += isLocal.booleanValue();
        }

        toString += "\n Sensitive: ";
        if(getSensitive() != null) {
            toString += isSensitive.booleanValue();
        }

        toString += "\n Encrypt: ";
        if(getEncrypt() != null) {
            toString += isEncrypt.booleanValue();
        }

        toString += "\n Decrypt: ";
        if(getDecrypt() != null) {
            toString += isDecrypt.booleanValue();
        }

        toString += "\n Sign: ";
        if(getSign() != null) {
            toString += isSign.booleanValue();
        }

        toString += "\n Verify: ";
        if(getVerify() != null) {
            toString += isVerify.booleanValue();
        }

        toString += "\n Wrap: ";
        if(getWrap() != null) {
            toString += isWrap.booleanValue();
        }

        toString += "\n Unwrap: ";
        if(getUnwrap() != null) {
            toString += isUnwrap.booleanValue();
        }

        toString += "\n Extractable: ";
        if(getExtractable() != null) {
            toString += isExtractable.booleanValue();
        }

        toString += "\n Always Sensitive: ";
        if(getAlwaysSensitive() != null) {
            toString += isAlwaysSensitive.booleanValue();
        }

        toString += "\n Never Extractable: ";
        if(getNeverExtractable() != null) {
            toString += isNeverExtractable.booleanValue();
        }

        toString += "\n Value: ";
        if(getValue() != null) {
          // An array's toString gives its type and identity hash, not the key bytes.
          toString += value.toString();
        } else if ( (getSensitive() != null) && (isSensitive == true) ) {
          toString += "(ATTRIBUTE_SENSITIVE)";
        }

        // The size line is left out entirely while the length is unknown.
        if (getKeySizeInBytes() != -1) {
          toString += "\n KeySize in bytes: " + getKeySizeInBytes();
        }
        return toString;
    }

    public String getFormat() {
        return "PKCS#11";
    }

    public String getAlgorithm() {
        return mechanismBuilder.getAlgorithm();
    }

    /**
     * Every attribute read borrows an operation session from the manager and hands it back after
     * the single query.
     */
    private Object getAttrValue( PKCS11Object object, int type)
    {
      Object value = null;
      Session tempSession = null;

      tempSession = sessionManager.getOpSession();
      try {
        value = tempSession.getAttrValue(object,type);
      } finally {
        sessionManager.releaseSession(tempSession);
      }
      return value;
    }

    public SessionManager getSessionManager() {
    	return sessionManager;
    }

}
