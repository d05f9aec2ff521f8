/*
 * Holds DSA domain parameters as a DSAParameterSpec and converts them to and from the DER SEQUENCE
 * of three INTEGERs p, q and g. One of the engineInit methods must run first; until then params is
 * null and the getters and engineToString fail.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The DSA domain parameters p, q and g, encoded as the ASN.1
 * SEQUENCE { p INTEGER, q INTEGER, g INTEGER } (Dss-Parms).
 */
public final class DSAParameters extends AlgorithmParametersSpi
{
    private DSAParameterSpec params = null;

    public DSAParameters()
    {
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec)
	throws InvalidParameterSpecException
    {
	if (!(paramSpec instanceof DSAParameterSpec))
	    throw new InvalidParameterSpecException("Inappropriate parameter specification");
	params = (DSAParameterSpec)paramSpec;
    }

    protected void engineInit(byte[] encoded) throws IOException
    {
	// The count given to getSequence is only a size hint, so the length check below rejects, for
	// example, a sequence holding two integers.
	DerValue[] v = new DerInputStream(encoded).getSequence(3);
	if (v.length != 3)
	    throw new IOException("Invalid DSA parameter encoding");
	params = new DSAParameterSpec(v[0].getInteger(), v[1].getInteger(), v[2].getInteger());
    }

    /**
     * The only format is the ASN.1 encoding, whatever the name given.
     */
    protected void engineInit(byte[] encoded, String format) throws IOException
    {
	engineInit(encoded);
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
	throws InvalidParameterSpecException
    {
	// Any class DSAParameterSpec can be assigned to is accepted, for example
	// AlgorithmParameterSpec.class.
	if (!paramSpec.isAssignableFrom(DSAParameterSpec.class))
	    throw new InvalidParameterSpecException("Inappropriate parameter specification");
	return paramSpec.cast(params);
    }

    protected byte[] engineGetEncoded() throws IOException
    {
	DerOutputStream out = new DerOutputStream();
	// Tag 2 is the ASN.1 INTEGER tag; toByteArray gives the minimal two's-complement bytes that
	// DER requires for an INTEGER's content.
	out.putSequence(new DerValue[] {
	    new DerValue((byte)2, params.getP().toByteArray()),
	    new DerValue((byte)2, params.getQ().toByteArray()),
	    new DerValue((byte)2, params.getG().toByteArray()) });
	return out.toByteArray();
    }

    protected byte[] engineGetEncoded(String format) throws IOException
    {
	return engineGetEncoded();
    }

    protected String engineToString()
    {
	// The three values are shown in hexadecimal.
	return "DSA parameters:\n p: " + params.getP().toString(16) + "\n q: "
	    + params.getQ().toString(16) + "\n g: " + params.getG().toString(16) + "\n";
    }
}
