/*
 * Computes HMACs on a PKCS#11 token as a JCE MacSpi, through operation sessions borrowed from the
 * provider's SessionManager. engineInit accepts a PKCS11SecretKey as is, or turns any other key
 * into a GeneralKey with the provider's SecretKeyFactory, then takes a session and starts a sign
 * operation on it. The engineUpdate calls feed bytes to that session, and engineDoFinal collects
 * the MAC, hands the session back and removes any translated key from the token. The fields
 * session, initialized and key_to_be_deleted carry this state between calls, and cancelOperation
 * ends a pending operation on failure or on a new init. An update or final call made while not
 * initialized first runs engineInit again with the key last given.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

public final class GeneralPKCS11Hmac extends MacSpi implements Cloneable {

  private SessionManager sessionManager = null;
  private MechanismBuilder mechanismBuilder = null;
  private Key pkcs11Key = null;
  private Key key = null;

  private static Debug debug = Debug.getInstance("pkcs11impl");

  /**
   * MAC sizes in bytes, keyed by algorithm name. A name not listed here makes engineGetMacLength
   * return 0.
   */
  private static HashMap<String, Integer> MacOutputSizes = new HashMap<String, Integer>();

  /**
   * Becomes true only after signInit succeeds, and is cleared by engineDoFinal. While it is false,
   * the update and final methods re-run engineInit with pkcs11Key.
   */
  private boolean initialized;
  /**
   * The operation session of the pending sign operation, or null when there is none.
   */
  private Session session;
  private Provider provider;
  /**
   * The GeneralKey created by translating a caller's key. It is removed from the token by
   * engineDoFinal or cancelOperation, whichever runs first.
   */
  private GeneralKey key_to_be_deleted;

  static {
    MacOutputSizes.put("HmacMD5", new Integer(16));
    MacOutputSizes.put("HmacSHA1", new Integer(20));
    MacOutputSizes.put("HmacSHA256", new Integer(32));
    MacOutputSizes.put("HmacSHA384", new Integer(48));
    MacOutputSizes.put("HmacSHA512", new Integer(64));
  }

  /**
   * Constructs a new <code>GeneralPKCS11Hmac</code> instance using the
   * session manager of the given provider and a mechanism builder for
   * the given algorithm.
   */
  public GeneralPKCS11Hmac(Provider provider, String algorithm) {
    IBMPKCS11Impl.verifyJceJar();

    sessionManager = ((IBMPKCS11Impl)provider).getSessionManager();
    this.provider = provider;
    mechanismBuilder = MechanismBuilderImpl.createMechanismBuilder(algorithm,
                                                        "Mac");
  }

  protected int engineGetMacLength() {
    // return the output size of the hash computation
    // which is the size of the resulting MAC
    Integer sz = MacOutputSizes.get(mechanismBuilder.getAlgorithm());

    // A 0 here gives engineDoFinal an empty output buffer.
    return (sz != null ? sz.intValue() : 0);
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

    if (debug != null) {
        debug.entry(16384L, "GeneralPKCs11Hmac", "engineInit-2");
        debug.text(16384L, "GeneralPKCs11Hmac", "engineInit-2",
                   "init-2 for " + this);
    }

    PKCS11SecretKey newKey = null;

    if (key == null) {
      throw new InvalidKeyException("Key can not be null");
    }

    if (!(key instanceof PKCS11SecretKey)) {
      try {
        if (debug != null) {
            debug.text(16384L, "GeneralPKCS11Hmac", "engineInit",
                   "translate the key" + key + ", key format=" + key.getFormat() +
                   ", key algo=" + key.getAlgorithm());
        }
        if (key.getAlgorithm().equalsIgnoreCase("Mac"))
          SecretKeyFactory.getInstance("Generic", provider);

        // This key should NOT be deleted until after it is used.
        newKey = (GeneralKey)SecretKeyFactory.getInstance(key.getAlgorithm(),
                                         provider).translateKey((SecretKey)key);
      } catch (Exception e) {
        if (debug != null) {
          debug.exception(16384L, "GeneralPKCS11Hmac",
                                              "engineInit", e);
        }

        // Any failure during translation, including an unknown algorithm or a translated key that
        // is not a GeneralKey, ends up as this one exception type.
        throw new InvalidKeyException("PKCS11 Secret key expected");
      }
    } else {
      newKey = (PKCS11SecretKey)key;
    }

    // The caller's key is kept, not the translated one, so each later re-init translates it again
    // and creates a new GeneralKey on the token.
    pkcs11Key = key;

    // On a re-init while an operation is pending, cancelOperation removes the earlier translated
    // key and ends the old session before a new one is taken.
    if (session != null) {
      // begin a new session. First cancel the current session.
      cancelOperation();
    }
    // The translated key is kept only now, so the cancel above deletes the old one, not this one.
    if (newKey != key) key_to_be_deleted = (GeneralKey)newKey;

    session = sessionManager.getOpSession();

    try {
      // The key goes to the token as its PKCS11Object, so a translated key must already exist on
      // the token at this point.
      session.signInit(mechanismBuilder.getMechanism(), null,
			   newKey.getObject());
    } catch (PKCS11Exception pe) {
      // This also removes the translated key that was just stored, so a failed init leaves no
      // extra object on the token.
      cancelOperation(); // Need to cancel to close the session
      throw new InvalidKeyException(pe);
    }

    initialized = true;

    if (debug != null) {
        debug.exit(16384L, "GeneralPKCs11Hmac", "engineInit-2");
    }
  }

  protected void engineInit(Key key)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

      if (debug != null) {
          debug.entry(16384L, "GeneralPKCs11Hmac", "engineInit-1");
          debug.text(16384L, "GeneralPKCs11Hmac", "engineInit-1",
                     "init-1 with " + this);
      }

      engineInit(key, null);

      if (debug != null) {
          debug.exit(16384L, "GeneralPKCs11Hmac", "engineInit-1");
      }
  }

  protected void engineUpdate(byte input) {
    if (debug != null) {
        debug.entry(16384L, "GeneralPKCs11Hmac", "engineUpdate-1");
        debug.text(16384L, "GeneralPKCs11Hmac", "engineUpdate-1",
                   "update-1 for " + this);
    }

    byte[] value = new byte[1];
    value[0] = input;

    // An update after engineDoFinal comes here and starts a new operation with the same key, so
    // the caller need not call init again.
    if (!initialized) {
    	if (pkcs11Key == null) {
    		throw new RuntimeException("Mac is not initialized");
    	}
    	try {
    		engineInit(pkcs11Key, null);
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}
    }

    try {
      // The single byte is passed as a 1-byte array, offset 0 and length 1.
      session.signUpdate(value, 0, 1);
    } catch (PKCS11Exception pe) {
      cancelOperation(); // Need to cancel to close the session
      throw pe;
    }

    if (debug != null) {
        debug.exit(16384L, "GeneralPKCs11Hmac", "engineUpdate-1");
    }
  }

  protected void engineUpdate(byte[] input, int offset, int length) {
    if (debug != null) {
        debug.entry(16384L, "GeneralPKCs11Hmac", "engineUpdate-2");
        debug.text(16384L, "GeneralPKCs11Hmac", "engineUpdate-2",
                   "update-2 for " + this);
    }

    if (!initialized) {
  	if (pkcs11Key == null) {
  	    throw new RuntimeException("Mac is not initialized");
  	}
   	try {
  	    engineInit(pkcs11Key, null);
  	} catch (Exception e) {
  	    throw new RuntimeException(e);
  	}
    }

    try {
     session.signUpdate(input, offset, length);
    } catch (PKCS11Exception pe) {
      cancelOperation(); // Need to cancel to close the session
      throw pe;
    }


    if (debug != null) {
        debug.exit(16384L, "GeneralPKCs11Hmac", "engineUpdate-2");
    }
  }

  protected byte[] engineDoFinal() {

    if (debug != null) {
        debug.entry(16384L, "GeneralPKCS11Hmac", "engineDoFinal");
        debug.text(16384L, "GeneralPKCS11Hmac", "engineDoFinal",
	   "do final for " + this);
    }

    // The size comes from the algorithm name, for example 32 bytes for HmacSHA256.
    byte digest[] = new byte[engineGetMacLength()];

    if (debug != null) {
	debug.text(16384L, "GeneralPKCS11Hmac", "engineDoFinal",
		   "buffer size=" + digest.length +
		   ", algorithm=" + mechanismBuilder.getAlgorithm() +
		   ", mechanism=" + mechanismBuilder.getMechanism());
    }

    int len = 0;

    if (!initialized) {
    	if (pkcs11Key == null) {
    		throw new RuntimeException("Mac is not initialized");
    	}
    	try {
    		engineInit(pkcs11Key, null);
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}
    }

      try {
       len = session.signFinal(digest, 0);
      } catch (PKCS11Exception pe) {
        cancelOperation(); // Need to cancel to close the session
        throw pe;
      }

      // The session is handed back only after signFinal succeeds. Clearing initialized makes the
      // next update start a fresh operation.
      sessionManager.releaseSession(session);
      session = null;
      initialized = false;

      if (key_to_be_deleted != null) {
      	if (debug != null) {
              debug.text(16384L, "GeneralPKCS11Hmac", "engineInit",
                         "delete generated general key");
          }
      	// The translated key is removed only now, after signFinal no longer needs its object.
      	key_to_be_deleted.rm();
      	key_to_be_deleted = null;
      }
      // Only the len bytes the token wrote are returned. For example, HmacSHA1 gets a 20-byte
      // buffer and a 20-byte result when len is 20.
      byte[] temp = new byte[len];
      System.arraycopy(digest, 0, temp, 0, len);

      if (debug != null) {
          debug.exit(16384L, "GeneralPKCS11Hmac", "engineDoFinal");
      }

      return temp;
  }

  protected void engineReset() {
    if (debug != null) {
    	debug.entry(16384L, "GeneralPKCS11Hmac", "engineReset");
    }

    try {
      // Re-initializing ends any pending operation through cancelOperation. With no earlier key,
      // engineInit throws InvalidKeyException, which is wrapped below in a RuntimeException.
      engineInit(pkcs11Key, null);
    } catch (PKCS11Exception pe) {
      cancelOperation(); // Need to cancel to close the session
      throw pe;
    } catch (Exception e) {
	throw new RuntimeException(e);
    }

    if (debug != null) {
        debug.exit(16384L, "GeneralPKCS11Hmac", "engineReset");
    }
  }

  private void cancelOperation() {
  	// The translated key is removed first, so this happens even when no session is held.
  	if (key_to_be_deleted != null) {
      	if (debug != null) {
              debug.text(16384L, "GeneralPKCS11Hmac", "engineInit",
                         "delete generated general key");
          }
      	key_to_be_deleted.rm();
      	key_to_be_deleted = null;
      }

    if (session == null) {
      return;
    }

    // When hasObjects reports false, the session is closed instead of being finished and handed
    // back.
    if (session.hasObjects() == false) {
      // no objects. Directly close the session.
      sessionManager.closeSession(session);
      session = null;
      return;
    }

    // This ends the pending sign operation into a scratch buffer so that the session can be
    // released. Any error is ignored so that the release below still runs.
    try {
      // signFinal on the session itself: engineDoFinal would init again or cancel again on failure.
      session.signFinal(new byte[engineGetMacLength()], 0);
    } catch (Exception e) {
      // Ignore exceptions.
    }

    sessionManager.releaseSession(session);
    session = null;
  }
}
