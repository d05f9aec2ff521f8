// Stands in for com.ibm.security.x509.X509Key: the base of public keys kept as an X.509
// SubjectPublicKeyInfo (algid and the subjectPublicKey bits in key), encoded and parsed with the
// JDK's sun.security.util DER classes. Subclasses turn key into their values in parseKeyBits().
package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

public abstract class X509Key implements PublicKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;

    protected byte[] key;

    private byte[] encodedKey;

    /** Reads the values of the key out of key, once decode has set algid and key. */
    protected abstract void parseKeyBits() throws InvalidKeyException;

    /** Builds (and keeps) the SubjectPublicKeyInfo from algid and key. */
    public byte[] encode() throws InvalidKeyException {
        if (encodedKey == null) {
            try {
                DerOutputStream tmp = new DerOutputStream();
                algid.encode(tmp);
                tmp.putBitString(key);
                DerOutputStream out = new DerOutputStream();
                out.write(DerValue.tag_Sequence, tmp);
                encodedKey = out.toByteArray();
            } catch (IOException | RuntimeException e) {
                throw new InvalidKeyException("IOException : " + e.getMessage());
            }
        }
        return encodedKey.clone();
    }

    /** Sets algid and key from a SubjectPublicKeyInfo, then calls parseKeyBits(). */
    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue val = new DerValue(encoded);
            if (val.tag != DerValue.tag_Sequence) {
                throw new InvalidKeyException("invalid key format");
            }
            algid = AlgorithmId.parse(val.data.getDerValue());
            key = val.data.getUnalignedBitString().toByteArray();
            if (val.data.available() != 0) {
                throw new InvalidKeyException("excess key data");
            }
        } catch (IOException e) {
            throw new InvalidKeyException("IOException: " + e.getMessage());
        }
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    /** The X.509 SubjectPublicKeyInfo, or null if it can't be built. */
    public byte[] getEncoded() {
        try {
            return encode();
        } catch (InvalidKeyException e) {
            return null;
        }
    }

    public boolean equals(Object obj) {
        return obj instanceof PublicKey
                && Arrays.equals(getEncoded(), ((PublicKey) obj).getEncoded());
    }

    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
