package com.ibm.crypto.pkcs11impl.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Diffie-Hellman domain parameters (a DHParameterSpec: prime, base and private value length),
 * as DHPKCS11ParameterGenerator returns them. The PKCS#3 DER encoding and decoding are done by
 * the JDK's DH parameters of SunJCE; the parameters need no token.
 */
public final class DHPKCS11Parameters extends AlgorithmParametersSpi
{
  private final AlgorithmParameters params;

  public DHPKCS11Parameters()
  {
    try {
      params = AlgorithmParameters.getInstance("DH", "SunJCE");
    }
    catch (GeneralSecurityException e) {
      throw new ProviderException(e);
    }
  }

  protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException
  {
    params.init(spec);
  }

  protected void engineInit(byte[] encoded) throws IOException
  {
    params.init(encoded);
  }

  protected void engineInit(byte[] encoded, String format) throws IOException
  {
    params.init(encoded, format);
  }

  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> spec)
    throws InvalidParameterSpecException
  {
    return params.getParameterSpec(spec);
  }

  protected byte[] engineGetEncoded() throws IOException
  {
    return params.getEncoded();
  }

  protected byte[] engineGetEncoded(String format) throws IOException
  {
    return params.getEncoded(format);
  }

  protected String engineToString()
  {
    return params.toString();
  }
}
