/*
 * Holds a cipher IV for the JCA AlgorithmParameters framework. It is set either from an
 * IvParameterSpec or from DER bytes, and read back as an IvParameterSpec or as DER bytes. The
 * format-taking methods accept only "ASN.1" or null and otherwise delegate to their format-less
 * versions.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HexFormat;

import javax.crypto.spec.IvParameterSpec;

import sun.security.util.DerValue;

/**
 * The initialization vector of the DES, DESede, AES and Blowfish ciphers,
 * encoded as a DER OCTET STRING.
 */
public final class GeneralPKCS11Parameters extends AlgorithmParametersSpi
{
    /**
     * Stays null until one of the engineInit methods runs.
     */
    private byte[] iv;

    public GeneralPKCS11Parameters() {
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException {
        if (!(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException("IvParameterSpec expected");
        }
        iv = ((IvParameterSpec) paramSpec).getIV();
    }

    protected void engineInit(byte[] params) throws IOException {
        // params must be a complete DER OCTET STRING, and its content bytes become the IV.
        iv = new DerValue(params).getOctetString();
    }

    /**
     * Only the DER encoding ("ASN.1", or a null format) is known.
     */
    protected void engineInit(byte[] params, String format) throws IOException {
        // The check is case-insensitive, so "asn.1" also passes.
        if ((format != null) && !format.equalsIgnoreCase("ASN.1")) {
            throw new IOException("Unsupported parameter format: " + format);
        }
        engineInit(params);
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
        throws InvalidParameterSpecException {
        // Also accepts supertypes, so asking for AlgorithmParameterSpec.class returns an
        // IvParameterSpec.
        if (!paramSpec.isAssignableFrom(IvParameterSpec.class)) {
            throw new InvalidParameterSpecException("IvParameterSpec expected");
        }
        return paramSpec.cast(new IvParameterSpec(iv));
    }

    protected byte[] engineGetEncoded() throws IOException {
        // A 16-byte AES IV encodes as tag 04, length 10 (hex), then the 16 bytes, for 18 bytes in
        // all.
        return new DerValue(DerValue.tag_OctetString, iv).toByteArray();
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        if ((format != null) && !format.equalsIgnoreCase("ASN.1")) {
            throw new IOException("Unsupported parameter format: " + format);
        }
        return engineGetEncoded();
    }

    protected String engineToString() {
        return "IV: " + HexFormat.of().formatHex(iv);
    }
}
