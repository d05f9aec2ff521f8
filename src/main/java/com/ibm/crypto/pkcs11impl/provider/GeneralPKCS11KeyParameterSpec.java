/*
 * Holds the settings for generating a secret key on a PKCS#11 token: key ID, label, token,
 * sensitive, encrypt, wrap and extractable flags, and key size in bytes. The key type comes from
 * the mechanism string. Each Boolean is stored as a fresh copy and returned as a fresh copy, and
 * null means the setting is left unset.
 */
package com.ibm.crypto.pkcs11impl.provider;

public class GeneralPKCS11KeyParameterSpec 
                  implements PKCS11SecretKeyParameterSpec {

   private String id = null;
   private String label = null;
   private Boolean isToken = null;
   private Boolean isSensitive = null;
   private Boolean encrypt = null;
   private Boolean wrapping = null;
   private Boolean extractable = null;
   private int keySizeInBytes;
   private KeyMechanismBuilder mechanismBuilder;

   public GeneralPKCS11KeyParameterSpec(String id, String label,
                                 Boolean isToken, Boolean isSensitive,
                                 Boolean encrypt, Boolean wrapping, 
                                 Boolean extractable, int keySizeInBytes,
                                 String             mechanism) {

       mechanismBuilder = MechanismBuilderImpl.createKeyMechanismBuilder(mechanism);
       this.id = id; 
       this.label = label;
       if (isToken != null) {
         this.isToken = new Boolean (isToken.booleanValue());
       }
       if (isSensitive != null) {
         this.isSensitive = new Boolean (isSensitive.booleanValue());
       }
       this.encrypt = encrypt;
       if (encrypt != null) {
          this.encrypt = new Boolean (encrypt.booleanValue());
       }
       this.wrapping = wrapping;
       if (wrapping != null) {
        this.wrapping = new Boolean (wrapping.booleanValue());
       }
       this.extractable = extractable;
       if (extractable != null) {
          this.extractable = new Boolean (extractable.booleanValue());
       }
       this.keySizeInBytes = keySizeInBytes;
   }

   /**
    * Short form: a session key that is not sensitive, may encrypt and wrap, and leaves extractable
    * unset.
    */
   public GeneralPKCS11KeyParameterSpec(String id, String label,             						 int keySizeInBytes,
                                 				String mechanism) {
       
       this(id, label, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, 
               Boolean.TRUE, null, keySizeInBytes, mechanism);
   }

   /**
    * The generator compares this key type with its own mechanism's type and refuses the spec if
    * they differ.
    */
   public Integer getKeyType() {
      return mechanismBuilder.getKeyType();
   }

   public String getKeyID() {
     return this.id;
   }

   public String getLabel() {
      return this.label;
   }

   public Boolean getToken() {
     if (isToken != null) {
       return new Boolean (isToken.booleanValue()); 
     } 
     else {
       return isToken;
     }
   }

   public Boolean getSensitive() {
    if (isSensitive != null) {
      return new Boolean (isSensitive.booleanValue()); 
    } 
    else {
      return isSensitive;
    }
   }

   public Boolean getEncrypt() {
        if (encrypt != null) {
          return new Boolean (encrypt.booleanValue()); 
        } 
        else {
          return encrypt;
        }
    }

   public Boolean getWrap() {
     if (wrapping != null) {
       return new Boolean (wrapping.booleanValue()); 
     } 
     else {
       return wrapping;
     }
   }

   public Boolean getExtractable () {
        if (extractable != null) {
          return new Boolean (extractable.booleanValue()); 
        } 
        else {
          return extractable;
        }
    }

    /**
     * Not checked here; the generator stores it as given and uses it as the key's VALUE_LEN.
     */
    public int getKeySizeInBytes() {
       return this.keySizeInBytes;
    }
}
