/*
 * Represents a DSA public key backed by a PKCS#11 object, combining the X.509 encoding inherited
 * from X509Key with attributes cached from the token. One constructor wraps an existing object and
 * reads its attributes through the session. A second does the same and also takes p, q, g and y to
 * build the DER key bits. A third decodes an X.509 encoding, creates a new token object from the
 * parsed values and reads back its attributes. After construction the getters only return cached
 * fields. rm() destroys the object through an operation session, after decrementing the count on
 * the session given to setSession.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.security.pkcs9.UnstructuredName;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Attribute fields are filled once during construction and never refreshed from the token, so
 * later changes on the token are not reflected in the getters or in toString.
 */
public final class DSAPublicKey extends X509Key implements
        PKCS11DSAPublicKey, Serializable {

    /**
     * Handle of the token object; set by the constructors and cleared by rm() only after a
     * successful destroy.
     */
    private PKCS11Object object = null;

    /**
     * Set only through setSession; rm() uses it to decrement the session's object count and then
     * clears it, so that decrement happens at most once.
     */
    private Session session = null;

    private Config config = null;

    /**
     * Taken from the constructing session; rm() borrows an operation session from it to destroy
     * the object.
     */
    private SessionManager sessionManager;

    static final long serialVersionUID = 4996119436080850303L;

    private Boolean isToken = null;

    private Boolean isPrivate = null;

    private String label = null;

    private Boolean isModifiable = null;

    /**
     * Fixed to DSA; no constructor changes it.
     */
    private Integer keyType = PKCS11Object.DSA;

    private byte[] ID = null;

    private Date startDate = null;

    private Date endDate = null;

    private Boolean isDerive = null;

    private Boolean isLocal = null;

    private byte[] subject = null;

    private Boolean isEncrypt = null;

    private Boolean isVerify = null;

    private Boolean isVerifyRecover = null;

    private Boolean isWrap = null;

    /**
     * Domain parameters p, q, g and public value y follow; the getters return these references
     * directly.
     */
    private BigInteger prime = null;

    private BigInteger subprime = null;

    private BigInteger base = null;

    private BigInteger value = null;

    private static Debug debug;

    private static String className;

    /**
     * Wraps an existing token object. Label, ID and subject come from the arguments when given,
     * with the arrays copied, and otherwise from the object. Every other attribute is always read
     * from the object through the session. No key bits or parameters are set here.
     */
    DSAPublicKey(Session sess, PKCS11Object obj, byte[] id, byte[] subj,
            String lab, Boolean isTok) throws InvalidKeyException {
        sessionManager = sess.getSessionManager();
        object = obj;

        if (lab != null) {
            label = lab;
        } else {
            label = (String) getAttrValue(sess, object, PKCS11Object.LABEL);
        }

        if (id != null) {
            ID = new byte[id.length];
            System.arraycopy(id, 0, ID, 0, id.length);
        } else {
            ID = (byte[]) getAttrValue(sess, object, PKCS11Object.ID);
        }

        if (subj != null) {
            subject = new byte[subj.length];
            System.arraycopy(subj, 0, subject, 0, subj.length);
        } else {
            subject = (byte[]) getAttrValue(sess, object, PKCS11Object.SUBJECT);
        }

        isToken = (Boolean) getAttrValue(sess, object, PKCS11Object.TOKEN);
        isPrivate = (Boolean) getAttrValue(sess, object, PKCS11Object.PRIVATE);
        isModifiable = (Boolean) getAttrValue(sess, object, PKCS11Object.MODIFIABLE);
        startDate = (Date) getAttrValue(sess, object, PKCS11Object.START_DATE);
        endDate = (Date) getAttrValue(sess, object, PKCS11Object.END_DATE);
        isDerive = (Boolean) getAttrValue(sess, object, PKCS11Object.DERIVE);
        isLocal = (Boolean) getAttrValue(sess, object, PKCS11Object.LOCAL);
        isEncrypt = (Boolean) getAttrValue(sess, object, PKCS11Object.ENCRYPT);
        isVerifyRecover = (Boolean) getAttrValue(sess, object,
                PKCS11Object.VERIFY_RECOVER);
        isVerify = (Boolean) getAttrValue(sess, object, PKCS11Object.VERIFY);
        isWrap = (Boolean) getAttrValue(sess, object, PKCS11Object.WRAP);
    }
    

    /**
     * Records the session whose object count rm() will decrement; no constructor sets it.
     */
    void setSession(Session sess) {
        session = sess;
    }
    

    /**
     * Builds on the wrapping constructor, then copies p, q, g and y through a byte-array round
     * trip. The algorithm identifier is set only when all three domain parameters are given, and
     * key bits are encoded only when y is given.
     */
    public DSAPublicKey(Session sess, PKCS11Object obj, byte[] id, byte[] subj,
            String lab, Boolean isTok, BigInteger p, BigInteger sp,
            BigInteger g, BigInteger y) throws InvalidKeyException {
        this(sess, obj, id, subj, lab, isTok);
        if (p != null) {
            prime = new BigInteger(p.toByteArray());
        }

        if (sp != null) {
            subprime = new BigInteger(sp.toByteArray());
        }

        if (g != null) {
            base = new BigInteger(g.toByteArray());
        }

        if (y != null) {
            value = new BigInteger(y.toByteArray());
        }

        if (p != null && sp != null && g != null) {
            algid = new AlgIdDSA(p, sp, g);
        }

        if (value != null) {
            try {
                // Key bits are y as a DER INTEGER (tag 2): y = 5 gives 02 01 05, and y = 128 gives
                // 02 02 00 80 because toByteArray adds a sign byte. An IOException from building
                // the bits or from encode() becomes InvalidKeyException.
                key = new DerValue((byte) 2, value.toByteArray())
                        .toByteArray();
                encode();
            } catch (IOException e) {
                throw new InvalidKeyException("could not DER encode y: "
                        + e.getMessage());
            }
        }
    }


    /**
     * Imports an X.509-encoded key. It decodes the encoding, takes p, q and g from the algorithm
     * identifier and generates a random label. It then creates a new PKCS#11 object from these
     * values and reads back the attributes the token stored.
     */
    DSAPublicKey(byte[] encoded, Session sess, Config cfg)
            throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, className, "DSAPublicKey", encoded);
        }

        decode(encoded);

        try {
            // The identifier may carry the parameters directly as DSAParams, or only as
            // AlgorithmParameters that must be converted to a DSAParameterSpec. Missing parameters
            // or a failed conversion end in InvalidKeyException.
            if (algid instanceof DSAParams) {
                if (debug != null) {
                    debug.exit(16384L, className, "DSAPublicKey", algid);
                }

                DSAParams params = (DSAParams) algid;

                prime = params.getP();
                subprime = params.getQ();
                base = params.getG();
            } else {
                AlgorithmParameters algParams = algid.getAlgParameters();
                if (algParams == null) {
                    if (debug != null) {
                        debug.exit(16384L, className, "DSAPublicKey", null);
                    }

                    throw new InvalidKeyException(
                            "A key could not be create from encoding");
                }

                DSAParameterSpec params = algParams
                        .getParameterSpec(DSAParameterSpec.class);
                if (debug != null) {
                    debug.exit(16384L, className, "DSAPublicKey", params);
                }

                prime = params.getP();
                subprime = params.getQ();
                base = params.getG();
            }
        } catch (InvalidParameterSpecException ex) {
            if (debug != null) {
                debug.exception(16384L, className, "DSAPublicKey", ex);
                debug.exit(16384L, className, "DSAPublicKey", null);
            }

            throw new InvalidKeyException(ex.getMessage());
        }

        // cfg supplies the provider name suffix that selects the SecureRandom provider used for
        // the label.
        if (cfg != null) {
            label = genLabel(cfg.getProviderNameSuffix());
        } else {
            label = genLabel(null);
        }

        int[] attributeTypes = null;
        Object[] attributeValues = null;

        // With a config, seven fixed attributes fill slots 0 to 6 and the configured IMPORT
        // attributes for DSA public keys follow. The template without a config instead adds TOKEN
        // false and VERIFY true.
        if (cfg != null) {
            HashMap attrs = cfg.getAttributes("IMPORT",
                    PKCS11Object.PUBLIC_KEY, PKCS11Object.DSA);
            Set set = attrs.keySet();
            int attrNo = set.size();

            // Seven fixed slots plus one per configured attribute; with two configured attributes
            // both arrays have 9 entries.
            attributeTypes = new int[attrNo + 7];
            attributeValues = new Object[attrNo + 7];

            attributeTypes[0] = PKCS11Object.CLASS;
            attributeTypes[1] = PKCS11Object.KEY_TYPE;
            attributeTypes[2] = PKCS11Object.LABEL;
            attributeTypes[3] = PKCS11Object.PRIME;
            attributeTypes[4] = PKCS11Object.SUBPRIME;
            attributeTypes[5] = PKCS11Object.BASE;
            attributeTypes[6] = PKCS11Object.VALUE;

            attributeValues[0] = PKCS11Object.PUBLIC_KEY;
            attributeValues[1] = PKCS11Object.DSA;
            attributeValues[2] = label;
            attributeValues[3] = prime;
            attributeValues[4] = subprime;
            attributeValues[5] = base;
            attributeValues[6] = value.toByteArray();

            // itr starts at 1, so configured attributes land at indices 7, 8 and so on; with two
            // of them the last write is index 8, the final slot.
            int itr = 1;
            Iterator iter = set.iterator();

            while (iter.hasNext()) {
                Object obj = iter.next();

                attributeTypes[itr + 6] = ((Integer) obj).intValue();
                attributeValues[itr + 6] = attrs.get(obj);
                itr++;
            }
        } else {
            attributeTypes = new int[] { PKCS11Object.CLASS, PKCS11Object.KEY_TYPE,
                    PKCS11Object.LABEL, PKCS11Object.TOKEN, PKCS11Object.VERIFY,
                    PKCS11Object.PRIME, PKCS11Object.SUBPRIME, PKCS11Object.BASE,
                    PKCS11Object.VALUE };

            attributeValues = new Object[] { PKCS11Object.PUBLIC_KEY,
                    PKCS11Object.DSA, label, Boolean.FALSE,
                    Boolean.TRUE, prime, subprime, base, value.toByteArray() };
        }

        sessionManager = sess.getSessionManager();
        // The object must exist before ID, subject and the flags are read, since those come from
        // what the token stored.
        object = sess.createObject(attributeTypes, attributeValues);

        ID = (byte[]) getAttrValue(sess, object, PKCS11Object.ID);
        subject = (byte[]) getAttrValue(sess, object, PKCS11Object.SUBJECT);
        isToken = (Boolean) getAttrValue(sess, object, PKCS11Object.TOKEN);
        isPrivate = (Boolean) getAttrValue(sess, object, PKCS11Object.PRIVATE);
        isModifiable = (Boolean) getAttrValue(sess, object, PKCS11Object.MODIFIABLE);
        startDate = (Date) getAttrValue(sess, object, PKCS11Object.START_DATE);
        endDate = (Date) getAttrValue(sess, object, PKCS11Object.END_DATE);
        isDerive = (Boolean) getAttrValue(sess, object, PKCS11Object.DERIVE);
        isLocal = (Boolean) getAttrValue(sess, object, PKCS11Object.LOCAL);
        isEncrypt = (Boolean) getAttrValue(sess, object, PKCS11Object.ENCRYPT);
        isVerifyRecover = (Boolean) getAttrValue(sess, object,
                PKCS11Object.VERIFY_RECOVER);
        isVerify = (Boolean) getAttrValue(sess, object, PKCS11Object.VERIFY);
        isWrap = (Boolean) getAttrValue(sess, object, PKCS11Object.WRAP);

        // Only session objects are counted here. The matching decrement in rm() goes through the
        // session given to setSession, which this constructor does not set.
        Boolean tokenObj = sess.getBoolAttributeValue(object, PKCS11Object.TOKEN);

        // session objects are tracked by the session
        if (!tokenObj.booleanValue()) {
            sess.addObject();
        }

        if (debug != null) {
            debug.exit(16384L, className, "DSAPublicKey");
        }
    }


    /**
     * Reverses the encoding done in the full constructor: it reads one DER INTEGER from key into
     * value, so 02 01 05 yields y = 5. A malformed encoding becomes InvalidKeyException.
     */
    protected void parseKeyBits() throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, className, "parseKeyBits");
        }

        try {
            DerInputStream in = new DerInputStream(key);
            value = in.getInteger();
        } catch (IOException e) {
            if (debug != null) {
                debug.text(16384L, className, "parseKeyBits",
                        "Invalid key value");
            }

            throw new InvalidKeyException("Invalid key value\n"
                    + e.getMessage());
        }

        if (debug != null) {
            debug.exit(16384L, className, "parseKeyBits");
        }
    }


    public PKCS11Object getObject() {
        return object;
    }
    

    /**
     * Returns a fresh wrapper of the cached flag by unboxing isToken, so it throws
     * NullPointerException if the cached value is null.
     */
    public Boolean getToken() {
        return new Boolean(isToken.booleanValue());
    }
    

    public void rm() {

        Session sess = null;

        // The session's object count is decremented once, before the destroy is tried.
        if (session != null) {
            session.removeObject();
            session = null;
        }

        // The destroy uses an operation session borrowed from the session manager, which is
        // released in finally whether the destroy succeeded or failed. If getOpSession itself
        // throws, null is passed to releaseSession.
        if (object != null) {
            try {
                sess = sessionManager.getOpSession();
                sess.destroyObject(getObject());
                object = null;
            } catch (Exception ex) {
                // On failure object stays set, so rm() can be called again.
                return;
            } finally {
                sessionManager.releaseSession(sess);
            }
        }
    }
    

    /**
     * Does nothing, so collecting the key leaves the token object in place; in this class only
     * rm() destroys it.
     */
    protected void finalize() throws Throwable {
    }
    

    /**
     * Like the other Boolean getters, this requires the cached flag to be non-null.
     */
    public Boolean getPrivate() {
        return new Boolean(isPrivate.booleanValue());
    }
    

    public String getLabel() {
        return label;
    }
    

    public Boolean getModifiable() {
        return new Boolean(isModifiable.booleanValue());
    }
    

    public Integer getKeyType() {
        return keyType;
    }
    

    /**
     * Returns a copy so callers cannot change the cached ID; ID must be non-null.
     */
    public byte[] getID() {
        return ID.clone();
    }
    

    /**
     * Dates are mutable, so a clone is returned; an absent date yields null.
     */
    public Date getStartDate() {
        if (startDate != null) {
            return (Date) startDate.clone();
        }

        return null;
    }
    

    public Date getEndDate() {
        if (endDate != null) {
            return (Date) endDate.clone();
        }

        return null;
    }
    

    public Boolean getDerive() {
        return new Boolean(isDerive.booleanValue());
    }
    

    public Boolean getLocal() {
        return new Boolean(isLocal.booleanValue());
    }
    

    /**
     * Returns a copy of the subject bytes, as getID does for the ID.
     */
    public byte[] getSubject() {
        return subject.clone();
    }
    

    public Boolean getEncrypt() {
        return new Boolean(isEncrypt.booleanValue());
    }
    

    public Boolean getVerify() {
        return new Boolean(isVerify.booleanValue());
    }
    

    public Boolean getVerifyRecover() {
        return new Boolean(isVerifyRecover.booleanValue());
    }
    

    public Boolean getWrap() {
        return new Boolean(isWrap.booleanValue());
    }
    

    public BigInteger getPrime() {
        return prime;
    }
    

    public BigInteger getSubprime() {
        return subprime;
    }
    

    public BigInteger getBase() {
        return base;
    }
    

    public BigInteger getValue() {
        return value;
    }
    

    /**
     * Returns the same field as getValue, since y is the DSA public value.
     */
    public BigInteger getY() {
        return value;
    }
    

    /**
     * Resolves the parameters the same way as the decoding constructor. Every failure (no
     * identifier, no parameters, failed conversion) returns null instead of throwing.
     */
    public DSAParams getParams() {
        try {
            if (algid == null) {
                return null;
            } else if (algid instanceof DSAParams) {
                return (DSAParams) algid;
            } else {
                AlgorithmParameters algParams = algid.getAlgParameters();
                if (algParams == null) {
                    return null;
                } else {
                    return algParams
                            .getParameterSpec(DSAParameterSpec.class);
                }
            }
        } catch (InvalidParameterSpecException ex) {
            return null;
        }
    }
    

    public Session getSession() {
        return session;
    }
    

    /**
     * Each field is appended only when non-null, so an absent attribute shows its heading with
     * nothing after it.
     */
    public String toString() {
        String result = new String("IBMPKCS11Impl" + " DSA Public Key: ");

        result += "\n Token: ";

        if (isToken != null) {
            result += isToken.booleanValue();
        }

        result += "\n Private: ";

        if (isPrivate != null) {
            result += isPrivate.booleanValue();
        }

        result += "\n Label: ";

        if (label != null) {
            result += label;
        }

        result += "\n Modifiable: ";

        if (isModifiable != null) {
            result += isModifiable.booleanValue();
        }

        result += "\n KeyType: " + keyType.toString();
        result += "\n ID: ";

        if (ID != null) {
            try {
                // ID bytes are shown as ISO-8859-1 characters, one per byte, falling back to the
                // platform charset.
                result += new String(ID, "8859_1");
            } catch (UnsupportedEncodingException uee) {
                result += new String(ID);
            }
        }

        result += "\n Start Date: ";

        if (startDate != null) {
            result += startDate.toString();
        }

        result += "\n End Date: ";

        if (endDate != null) {
            result += endDate.toString();
        }

        result += "\n Derive: ";

        if (isDerive != null) {
            result += isDerive.booleanValue();
        }

        result += "\n Local: ";

        if (isLocal != null) {
            result += isLocal.booleanValue();
        }

        result += "\n Subject: ";

        if (subject != null) {
            byte[] ba = subject;

            // The subject is tried as an X.500 name, then as an unstructured name, and finally
            // shown as raw ISO-8859-1 text.
            try {
                X500Name name = new X500Name(ba);
                result += name.toString();
            } catch (IOException ex) {
                try {
                    UnstructuredName name = new UnstructuredName(ba);
                    result += name.toString();
                } catch (IOException ex2) {
                    try {
                        result += new String(ba, "8859_1");
                    } catch (UnsupportedEncodingException uee) {
                        result += new String(ba);
                    }
                }
            }
        }

        result += "\n Encrypt: ";

        if (isEncrypt != null) {
            result += isEncrypt.booleanValue();
        }

        result += "\n Verify: ";

        if (isVerify != null) {
            result += isVerify.booleanValue();
        }

        result += "\n VerifyRecover: ";

        if (isVerifyRecover != null) {
            result += isVerifyRecover.booleanValue();
        }

        result += "\n Wrap: ";

        if (isWrap != null) {
            result += isWrap.booleanValue();
        }

        result += "\n prime: ";

        if (prime != null) {
            result += prime.toString();
        }

        result += "\n subprime: ";

        if (subprime != null) {
            result += subprime.toString();
        }

        result += "\n base: ";

        if (base != null) {
            result += base.toString();
        }

        result += "\n value: ";

        if (value != null) {
            result += value.toString();
        }

        return result;
    }
    

    /**
     * Every attribute read in this class passes through here to the session.
     */
    private Object getAttrValue(Session sess, PKCS11Object obj, int attr) {
        return sess.getAttrValue(obj, attr);
    }


    public String getFormat() {
        return "PKCS#11";
    }
    

    public String getAlgorithm() {
        return "DSA";
    }

    // Builds a 33-byte label: "IBMPKCS11" followed by up to 24 random digits
    private String genLabel(String providerSuffix) {

        // b2 is zero-filled at creation, so any slot the digits do not reach stays zero.
        String prov;
        BigInteger num;
        byte[] bytes = null;
        byte[] b2 = new byte[33];

        bytes = new byte[24];

        if (providerSuffix == null) {
            prov = "IBMPKCS11Impl";
        } else {
            prov = "IBMPKCS11Impl" + providerSuffix;
        }

        try {
            // Tries the IBMSecureRandom algorithm from the provider named by the suffix; any
            // exception falls back to the default SecureRandom.
            SecureRandom rand = SecureRandom.getInstance("IBMSecureRandom",
                    prov);

            rand.nextBytes(bytes);
        } catch (Exception ex) {
            new SecureRandom().nextBytes(bytes);
        }

        // The 24 bytes are read as an unsigned number, whose decimal form has up to 58 digits.
        num = new BigInteger(1, bytes);

        try {
            bytes = num.toString().getBytes("8859_1");
        } catch (UnsupportedEncodingException uee) {
            throw new InternalError("Can not convert string");
        }

        int size = num.toString().length();

        // Only the first 24 digits are kept. A shorter number such as 12345 fills slots 9 to 13
        // and leaves slots 14 to 32 as zero bytes, which stay in the label as NUL characters.
        if (size > 24) {
            size = 24;
        }

        System.arraycopy(bytes, 0, b2, 9, size);
        b2[0] = 'I';
        b2[1] = 'B';
        b2[2] = 'M';
        b2[3] = 'P';
        b2[4] = 'K';
        b2[5] = 'C';
        b2[6] = 'S';
        b2[7] = '1';
        b2[8] = '1';

        String result = null;

        try {
            result = new String(b2, "8859_1");
        } catch (UnsupportedEncodingException ex) {
            result = new String(b2);
        }

        return result;
    }
    

    public SessionManager getSessionManager() {
        return sessionManager;
    }


    static {
        // debug may be null, which is why every trace call in this class is guarded by a null
        // check.
        debug = Debug.getInstance("pkcs11impl");
        className = "com.ibm.crypto.pkcs11impl.provider.DSAPublicKey";
    }
}
