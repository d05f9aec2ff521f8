package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The AES, DES, DESede, RC4 and Blowfish ciphers on the token. Mode and
 * padding choose the token mechanism of the cipher family: ECB, CBC, or CBC
 * with PKCS#5 padding (CBC_PAD); there is no ECB mechanism with padding. The
 * token operation starts at init and again, with the same key and IV, at the
 * first call after each doFinal. A session is held from the start of an
 * operation until its doFinal.
 */
public final class GeneralPKCS11Cipher extends CipherSpi
{
    /**
     * One row per cipher family: the ECB, CBC and CBC_PAD mechanisms (0 when
     * there is none) and the block size in bytes (0 for a stream cipher).
     */
    private static final int[][] FAMILIES = {
        {PKCS11Mechanism.RC4, 0, 0, 0},
        {PKCS11Mechanism.DES_ECB, PKCS11Mechanism.DES_CBC, PKCS11Mechanism.DES_CBC_PAD, 8},
        {PKCS11Mechanism.DES3_ECB, PKCS11Mechanism.DES3_CBC, PKCS11Mechanism.DES3_CBC_PAD, 8},
        {PKCS11Mechanism.AES_ECB, PKCS11Mechanism.AES_CBC, PKCS11Mechanism.AES_CBC_PAD, 16},
        {0, PKCS11Mechanism.BLOWFISH_CBC, 4244, 8}         // CKM_BLOWFISH_CBC_PAD
    };

    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher";

    private Provider provider;
    private SessionManager sessionManager;
    private Config config;
    private String algorithm;
    private int[] family;
    private boolean cbc;
    private boolean padding = false;

    private PKCS11Cipher cipher;
    private int opmode;
    private PKCS11SecretKey key;
    /* Token key made from a key of another provider; removed at the next init */
    private PKCS11SecretKey translatedKey;
    private byte[] iv;
    /* Session of the running token operation, null when none runs */
    private Session session;
    /* Bytes the token took in but has not yet given out */
    private int buffered;
    /* Part of a block held back here until the next call */
    private byte[] rest = new byte[0];

    /**
     * The mechanism is any one that Config registered for the algorithm; it
     * selects the cipher family. Without a mode the cipher runs in ECB, or in
     * CBC when the family has no ECB; without a padding it pads nothing.
     */
    public GeneralPKCS11Cipher(Provider provider, String algorithm, int mechanism) {
        this.provider = provider;
        this.sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
        this.config = ((IBMPKCS11Impl) provider).getConfig();
        this.algorithm = algorithm;
        for (int i = 0; i < FAMILIES.length; i++) {
            for (int j = 0; j < 3; j++) {
                if (FAMILIES[i][j] == mechanism) {
                    family = FAMILIES[i];
                }
            }
        }
        if (family == null) {
            throw new java.security.ProviderException("Unsupported cipher mechanism " + mechanism);
        }
        cbc = (family[0] == 0);
    }

    /**
     * Returns the token mechanism for the mode and padding, 0 if there is none.
     */
    int getMechanism() {
        return cbc ? family[padding ? 2 : 1] : (padding ? 0 : family[0]);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode.equalsIgnoreCase("ECB") && (family[0] != 0)) {
            cbc = false;
        } else if (mode.equalsIgnoreCase("CBC") && (family[1] != 0)) {
            cbc = true;
        } else {
            throw new NoSuchAlgorithmException("Unsupported mode " + mode + " for " + algorithm);
        }
    }

    protected void engineSetPadding(String pad) throws NoSuchPaddingException {
        if (pad.equalsIgnoreCase("NoPadding")) {
            padding = false;
        } else if (pad.equalsIgnoreCase("PKCS5Padding")) {
            padding = true;
        } else {
            throw new NoSuchPaddingException("Unsupported padding " + pad);
        }
        if (getMechanism() == 0) {
            throw new NoSuchPaddingException(pad + " is not supported for " + algorithm
                                             + (cbc ? " in CBC mode" : " in ECB mode"));
        }
    }

    protected int engineGetBlockSize() {
        return family[3];
    }

    /**
     * Exact for encryption; for decryption an upper bound, as the token may
     * hold back the padded last block.
     */
    protected int engineGetOutputSize(int inputLen) {
        int total = buffered + rest.length + inputLen;
        if (padding && ((opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.WRAP_MODE))) {
            return (total / family[3] + 1) * family[3];
        }
        return total;
    }

    protected byte[] engineGetIV() {
        return (iv == null) ? null : iv.clone();
    }

    protected AlgorithmParameters engineGetParameters() {
        if (iv == null) {
            return null;
        }
        try {
            AlgorithmParameters params;
            try {
                params = AlgorithmParameters.getInstance(algorithm, provider);
            } catch (NoSuchAlgorithmException e) {
                params = AlgorithmParameters.getInstance(algorithm);
            }
            params.init(new IvParameterSpec(iv));
            return params;
        } catch (Exception e) {
            throw new java.security.ProviderException(e);
        }
    }

    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
        throws InvalidKeyException {
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                              java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec spec = null;
        if (params != null) {
            try {
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("IV parameters expected");
            }
        }
        engineInit(opmode, key, spec, random);
    }

    /**
     * CBC takes an IV of one block. Encrypting or wrapping without one makes a
     * random IV; decrypting or unwrapping needs one. A key that is not a token
     * key is copied to the token through this provider's SecretKeyFactory.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.text(16384L, className, "engineInit", "mode=" + opmode + ", mechanism=" + getMechanism());
        }
        boolean encrypting = (opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.WRAP_MODE);
        byte[] newIV = null;
        if (params != null) {
            if (!(params instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException("IvParameterSpec expected");
            }
            if (!cbc) {
                throw new InvalidAlgorithmParameterException(algorithm + " takes no IV in this mode");
            }
            newIV = ((IvParameterSpec) params).getIV();
            if (newIV.length != family[3]) {
                throw new InvalidAlgorithmParameterException("IV must be " + family[3] + " bytes long");
            }
        } else if (cbc) {
            if (!encrypting) {
                throw new InvalidKeyException("Parameters missing: CBC mode needs an IV");
            }
            newIV = new byte[family[3]];
            (random != null ? random : new java.security.SecureRandom()).nextBytes(newIV);
        }

        cancel();
        removeTranslatedKey();
        this.key = tokenKey(key);
        this.opmode = opmode;
        this.iv = newIV;
        cipher = new PKCS11Cipher(getMechanism());
        if ((opmode == Cipher.WRAP_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            cipher.engineInit(null, opmode, this.key.getObject(), iv, family[3]);
        } else {
            begin();
        }
    }

    /**
     * Returns the token key for a key; keys of other providers are imported.
     */
    private PKCS11SecretKey tokenKey(Key key) throws InvalidKeyException {
        if (key instanceof PKCS11SecretKey) {
            return (PKCS11SecretKey) key;
        }
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException("Secret key expected");
        }
        try {
            translatedKey = (PKCS11SecretKey) SecretKeyFactory.getInstance(algorithm, provider)
                .translateKey((SecretKey) key);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e);
        }
        return translatedKey;
    }

    private void removeTranslatedKey() {
        if (translatedKey != null) {
            translatedKey.rm();
            translatedKey = null;
        }
    }

    /**
     * Starts the token operation if none runs.
     */
    private void begin() throws InvalidKeyException {
        if (session != null) {
            return;
        }
        if (cipher == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        session = sessionManager.getOpSession();
        try {
            cipher.engineInit(session, opmode, key.getObject(), iv, family[3]);
        } catch (PKCS11Exception e) {
            end();
            throw new InvalidKeyException(e);
        }
    }

    private void beginAgain() {
        try {
            begin();
        } catch (InvalidKeyException e) {
            throw new java.security.ProviderException(e);
        }
    }

    /**
     * Gives the session of the finished operation back.
     */
    private void end() {
        buffered = 0;
        rest = new byte[0];
        if (session != null) {
            sessionManager.releaseSession(session);
            session = null;
        }
    }

    /**
     * Ends a running operation. A session without objects is closed, which
     * ends it; otherwise the operation is finished and its output dropped.
     */
    private void cancel() {
        if ((session != null) && !session.hasObjects()) {
            sessionManager.closeSession(session);
            session = null;
        } else if (session != null) {
            try {
                cipher.engineDoFinal(session, new byte[0], 0, 0);
            } catch (Exception e) {
                // Ignore; the operation ends either way.
            }
        }
        end();
    }

    /**
     * Returns the bytes held back here followed by the input.
     */
    private byte[] withRest(byte[] input, int inputOffset, int inputLen) {
        byte[] all = new byte[rest.length + inputLen];
        System.arraycopy(rest, 0, all, 0, rest.length);
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, all, rest.length, inputLen);
        }
        return all;
    }

    /**
     * A block cipher hands the token whole blocks only, padding or not (some
     * tokens refuse parts of a block; CBC_PAD keeps its last block back
     * itself); the rest waits for the next call.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        beginAgain();
        byte[] all = withRest(input, inputOffset, inputLen);
        int len = all.length;
        if (family[3] > 0) {
            len -= len % family[3];
        }
        rest = Arrays.copyOfRange(all, len, all.length);
        try {
            byte[] out = (len == 0) ? new byte[0] : cipher.engineUpdate(session, all, 0, len);
            buffered += len - out.length;
            return out;
        } catch (PKCS11Exception e) {
            cancel();
            throw e;
        }
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
        throws ShortBufferException {
        int max = buffered + rest.length + inputLen;
        max -= (family[3] > 0) ? max % family[3] : 0;
        if ((output == null) || (output.length - outputOffset < max)) {
            throw new ShortBufferException("Output buffer must be (at least) " + max + " bytes long");
        }
        byte[] out = engineUpdate(input, inputOffset, inputLen);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        beginAgain();
        byte[] all = withRest(input, inputOffset, inputLen);
        rest = new byte[0];
        byte[] out;
        try {
            if (!padding && (family[3] > 0) && (all.length % family[3] != 0)) {
                throw new IllegalBlockSizeException("Input length not a multiple of " + family[3] + " bytes");
            }
            out = cipher.engineDoFinal(session, all, 0, all.length);
        } catch (IllegalBlockSizeException e) {
            cancel();
            throw e;
        } catch (PKCS11Exception e) {
            cancel();
            throw failure(e);
        }
        end();
        return out;
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        int max = engineGetOutputSize(inputLen);
        if ((output == null) || (output.length - outputOffset < max)) {
            throw new ShortBufferException("Output buffer must be (at least) " + max + " bytes long");
        }
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    /**
     * Turns the token's data length and padding errors into the JCE
     * exceptions; other errors stay as they are. SoftHSM2 reports a bad
     * padding as CKR_GENERAL_ERROR.
     */
    private RuntimeException failure(PKCS11Exception e)
        throws IllegalBlockSizeException, BadPaddingException {
        switch (e.getCode()) {
        case 0x21: // CKR_DATA_LEN_RANGE
        case 0x41: // CKR_ENCRYPTED_DATA_LEN_RANGE
            throw new IllegalBlockSizeException("Input length not a multiple of the block size");
        case 0x05: // CKR_GENERAL_ERROR
            if (!padding || (opmode != Cipher.DECRYPT_MODE)) {
                return e;
            }
        case 0x40: // CKR_ENCRYPTED_DATA_INVALID
            throw new BadPaddingException("Invalid padding");
        default:
            return e;
        }
    }

    /**
     * Wraps a key on the token. A key that is not on the token is copied there
     * first, through this provider's factory for its algorithm, and removed
     * afterwards.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        if ((cipher == null) || (opmode != Cipher.WRAP_MODE)) {
            throw new IllegalStateException("Cipher not initialized for wrapping");
        }
        PKCS11Key toWrap = null;
        Session s = null;
        try {
            toWrap = tokenKey(key, provider);
            s = sessionManager.getOpSession();
            return cipher.engineWrap(s, toWrap.getObject(), 8192);
        } catch (NoSuchAlgorithmException | ClassCastException | PKCS11Exception e) {
            throw new InvalidKeyException(e);
        } finally {
            if (s != null) {
                sessionManager.releaseSession(s);
            }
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
        Object[] template = unwrapTemplate(wrappedKeyAlgorithm, wrappedKeyType, config);
        Session s = sessionManager.getObjSession();
        try {
            PKCS11Object obj = cipher.engineUnwrap(s, wrappedKey, (int[]) template[0],
                                                   (Object[]) template[1]);
            return unwrappedKey(s, obj, wrappedKeyAlgorithm, wrappedKeyType, provider);
        } catch (PKCS11Exception e) {
            throw new InvalidKeyException(e);
        } finally {
            sessionManager.releaseSession(s);
        }
    }

    /**
     * The token key to wrap: a key that is not on the token is copied there through the
     * provider's factory for its algorithm (the caller removes the copy).
     */
    static PKCS11Key tokenKey(Key key, Provider provider) throws InvalidKeyException, NoSuchAlgorithmException {
        if (key instanceof PKCS11Key) {
            return (PKCS11Key) key;
        } else if (key instanceof SecretKey) {
            return (PKCS11Key) SecretKeyFactory.getInstance(key.getAlgorithm(), provider)
                .translateKey((SecretKey) key);
        } else if (key instanceof PrivateKey) {
            return (PKCS11Key) KeyFactory.getInstance(key.getAlgorithm(), provider).translateKey(key);
        }
        throw new InvalidKeyException("Cannot wrap " + key);
    }

    /**
     * The template for a key of the given type unwrapped on the token, from the config.
     */
    static Object[] unwrapTemplate(String algorithm, int keyType, Config config) throws NoSuchAlgorithmException {
        if (keyType == Cipher.SECRET_KEY) {
            return ConstructKeys.constructSecretKeyAttrs(algorithm, config);
        } else if (keyType == Cipher.PRIVATE_KEY) {
            return ConstructKeys.constructPrivateKeyAttrs(algorithm, config);
        }
        return ConstructKeys.constructPublicKeyAttrs(algorithm, config);
    }

    /**
     * The key over an unwrapped token object; a session object (CKA_TOKEN false) keeps its session.
     */
    static Key unwrappedKey(Session s, PKCS11Object obj, String algorithm, int keyType, Provider provider)
        throws InvalidKeyException, NoSuchAlgorithmException {
        Key k;
        if (keyType == Cipher.SECRET_KEY) {
            k = ConstructKeys.constructSecretKey(obj, algorithm, provider);
        } else if (keyType == Cipher.PRIVATE_KEY) {
            k = ConstructKeys.constructPrivateKey(obj, algorithm, provider);
        } else {
            k = ConstructKeys.constructPublicKey(obj, algorithm, provider);
        }
        if (!s.getBoolAttributeValue(obj, PKCS11Object.TOKEN)) {
            s.addObject();
            if (k instanceof GeneralKey) {
                ((GeneralKey) k).setSession(s);
            }
        }
        return k;
    }
}
