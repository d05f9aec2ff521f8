/*
 * RSA encryption, decryption, wrapping and unwrapping run on a PKCS#11 token through a JCE
 * CipherSpi. engineInit checks that the key suits the mode and imports a key from another provider
 * through the provider's RSA key factory. It also records the modulus length in bytes and picks
 * the PKCS#11 mechanism from the padding setting. Update calls only append to a buffer.
 * engineDoFinal, engineWrap and engineUnwrap each borrow a session from the SessionManager,
 * re-initialise the PKCS11Cipher on it and return the session when done. The padding must
 * therefore be chosen before init.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * The RSA cipher on the token (also named RSAforSSL and RSA/SSL/PKCS1Padding):
 * PKCS#1 v1.5 padding (CKM_RSA_PKCS), the default, or NoPadding (raw RSA,
 * CKM_RSA_X_509). It encrypts and wraps with a public key and decrypts and
 * unwraps with a private key; a key of another provider is imported through
 * this provider's RSA key factory. RSA runs in one part, so the input is
 * collected until doFinal.
 */
public final class RSACipher extends CipherSpi
{
    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.RSACipher";

    private Provider provider;
    private SessionManager sessionManager;
    private Config config;
    /**
     * Read by engineInit to choose the mechanism and again by engineDoFinal for the input length
     * limit.
     */
    private boolean padding = true;

    /**
     * Stays null until the first engineInit; doFinal, wrap and unwrap use this to reject an
     * uninitialised cipher.
     */
    private PKCS11Cipher cipher;
    private int opmode;
    private PKCS11Key key;
    /* Token key made from a key of another provider; removed at the next init */
    private PKCS11Key translatedKey;
    /* modulus length in bytes */
    private int keySize;
    /**
     * Holds all input passed since init or the last doFinal, because the token gets the data in
     * one part.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public RSACipher(Provider provider) {
        this.provider = provider;
        // The provider must be an IBMPKCS11Impl, or the cast throws ClassCastException.
        this.sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
        this.config = ((IBMPKCS11Impl) provider).getConfig();
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // RSA has no chaining, so only ECB and NONE (in any case) are accepted and neither changes
        // anything.
        if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE")) {
            throw new NoSuchAlgorithmException("Unsupported mode " + mode);
        }
    }

    protected void engineSetPadding(String pad) throws NoSuchPaddingException {
        if (pad.equalsIgnoreCase("PKCS1Padding")) {
            padding = true;
        } else if (pad.equalsIgnoreCase("NoPadding")) {
            padding = false;
        } else {
            throw new NoSuchPaddingException("Unsupported padding " + pad);
        }
    }

    protected int engineGetBlockSize() {
        // Zero means no block structure, since the input is collected whole.
        return 0;
    }

    protected int engineGetOutputSize(int inputLen) {
        // Always the modulus length in bytes, whatever inputLen is, e.g. 256 for a 2048-bit key;
        // it is 0 before init.
        return keySize;
    }

    protected byte[] engineGetIV() {
        return null;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        if (!(key instanceof RSAKey)) {
            throw new InvalidKeyException("RSA key expected");
        }
        return ((RSAKey) key).getModulus().bitLength();
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {
        if (debug != null) {
            debug.text(16384L, className, "engineInit", "mode=" + opmode + ", padding=" + padding);
        }
        // Wrap counts as encrypting and unwrap as decrypting, so ENCRYPT and WRAP need a public
        // key and every other mode needs a private key.
        boolean encrypting = (opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.WRAP_MODE);
        if (encrypting ? !(key instanceof java.security.interfaces.RSAPublicKey)
                       : !(key instanceof java.security.interfaces.RSAPrivateKey)) {
            throw new InvalidKeyException((encrypting ? "RSA public" : "RSA private")
                                          + " key expected for this mode");
        }
        // The copy from the previous init is destroyed even when the new key is already a token
        // key.
        if (translatedKey != null) {
            translatedKey.rm();
            translatedKey = null;
        }
        if (key instanceof PKCS11Key) {
            this.key = (PKCS11Key) key;
        } else {
            try {
                // The provider's RSA key factory imports the key into the token;
                // NoSuchAlgorithmException from the lookup becomes InvalidKeyException.
                translatedKey = (PKCS11Key) KeyFactory.getInstance("RSA", provider).translateKey(key);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }
            this.key = translatedKey;
        }
        // Rounds the bit length up to whole bytes: 2048 bits gives (2048+7)/8 = 256, and 1023 bits
        // gives 128.
        this.keySize = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        this.opmode = opmode;
        this.cipher = new PKCS11Cipher(padding ? PKCS11Mechanism.RSA_PKCS : PKCS11Mechanism.RSA_X_509);
        // Drops input left over from an earlier operation.
        buffer.reset();
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // RSA takes no parameters; a null spec simply delegates to the plain init.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("RSA takes no parameters");
        }
        engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("RSA takes no parameters");
        }
        engineInit(opmode, key, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        buffer.write(input, inputOffset, inputLen);
        // No output can be produced before doFinal, so the result is empty.
        return new byte[0];
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset) {
        buffer.write(input, inputOffset, inputLen);
        return 0;
    }

    /**
     * Runs the whole input collected since init or the last doFinal through
     * the token in one part.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        // Wrap and unwrap modes have their own entry points, so doFinal refuses them.
        if ((cipher == null) || (opmode == Cipher.WRAP_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            throw new IllegalStateException("Cipher not initialized for encryption or decryption");
        }
        if (input != null) {
            buffer.write(input, inputOffset, inputLen);
        }
        byte[] data = buffer.toByteArray();
        // The buffer is emptied before the checks, so a failed call leaves no stale input for the
        // next operation.
        buffer.reset();
        // PKCS#1 v1.5 encryption needs 11 bytes of padding: a 256-byte modulus allows 245 bytes of
        // plaintext. Decryption and NoPadding allow the full 256.
        int max = (padding && (opmode == Cipher.ENCRYPT_MODE)) ? keySize - 11 : keySize;
        if (data.length > max) {
            throw new IllegalBlockSizeException("Data must not be longer than " + max + " bytes");
        }
        Session s = sessionManager.getOpSession();
        try {
            // The PKCS11Cipher is initialised on each call because each call may borrow a
            // different session.
            cipher.engineInit(s, opmode, key.getObject(), null, keySize);
            return cipher.engineDoFinal(s, data, 0, data.length);
        } catch (InvalidKeyException e) {
            throw new java.security.ProviderException(e);
        } catch (PKCS11Exception e) {
            switch (e.getCode()) {
            case 0x05: // CKR_GENERAL_ERROR, SoftHSM2's answer to a bad padding
                // Code 0x05 falls through to BadPaddingException only when decrypting; in other
                // modes it is rethrown unchanged.
                if (opmode != Cipher.DECRYPT_MODE) {
                    throw e;
                }
            case 0x20: // CKR_DATA_INVALID
            case 0x40: // CKR_ENCRYPTED_DATA_INVALID
            case 0x41: // CKR_ENCRYPTED_DATA_LEN_RANGE
                throw new BadPaddingException("Decryption error (PKCS#11 error " + e.getCode() + ")");
            default:
                throw e;
            }
        } finally {
            // The borrowed session goes back to the manager on success and on every exception.
            sessionManager.releaseSession(s);
        }
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // Demands keySize bytes of room even when a decryption result will be shorter.
        if (output.length - outputOffset < keySize) {
            throw new ShortBufferException("Need " + keySize + " bytes for output");
        }
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        // Copies the real result length, which for decryption can be less than keySize.
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    /**
     * Wraps a key on the token. A key that is not on the token is copied there
     * first, through this provider's factory for its algorithm, and removed
     * afterwards.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        // Only WRAP_MODE is accepted here.
        if ((cipher == null) || (opmode != Cipher.WRAP_MODE)) {
            throw new IllegalStateException("Cipher not initialized for wrapping");
        }
        PKCS11Key toWrap = null;
        Session s = null;
        // A ClassCastException from the key conversion is reported as InvalidKeyException like the
        // other failures.
        try {
            toWrap = GeneralPKCS11Cipher.tokenKey(key, provider);
            s = sessionManager.getOpSession();
            cipher.engineInit(s, opmode, this.key.getObject(), null, keySize);
            return cipher.engineWrap(s, toWrap.getObject(), keySize);
        } catch (NoSuchAlgorithmException | ClassCastException | PKCS11Exception e) {
            throw new InvalidKeyException(e);
        } finally {
            // s is still null when the key conversion failed before a session was borrowed.
            if (s != null) {
                sessionManager.releaseSession(s);
            }
            // The identity check removes only a token copy made here; a key that was already on
            // the token is left in place.
            if ((toWrap != null) && (toWrap != key)) {
                toWrap.rm();
            }
        }
    }

    /**
     * Unwraps a key into a new token object with the attributes that
     * ConstructKeys takes from the config.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        if ((cipher == null) || (opmode != Cipher.UNWRAP_MODE)) {
            throw new IllegalStateException("Cipher not initialized for unwrapping");
        }
        // template[0] holds the attribute types and template[1] their values for the new object.
        Object[] template = GeneralPKCS11Cipher.unwrapTemplate(wrappedKeyAlgorithm, wrappedKeyType, config);
        // Unwrapping creates an object, so an object session is borrowed, as the key factory does
        // when it creates objects.
        Session s = sessionManager.getObjSession();
        try {
            cipher.engineInit(s, opmode, this.key.getObject(), null, keySize);
            PKCS11Object obj = cipher.engineUnwrap(s, wrappedKey, (int[]) template[0],
                                                   (Object[]) template[1]);
            // Builds the Java key over the newly created token object.
            return GeneralPKCS11Cipher.unwrappedKey(s, obj, wrappedKeyAlgorithm, wrappedKeyType, provider);
        } catch (PKCS11Exception e) {
            throw new InvalidKeyException(e);
        } finally {
            sessionManager.releaseSession(s);
        }
    }
}
