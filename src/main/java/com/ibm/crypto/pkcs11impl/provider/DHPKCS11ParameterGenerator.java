/*
 * Generates Diffie-Hellman domain parameters for a PKCS#11-backed provider and returns them as the
 * provider's DH AlgorithmParameters. An init call fixes the modulus size (512 to 1024 bits in
 * 64-bit steps) and optionally a private exponent size. engineGenerateParameters then looks that
 * size up in a class-wide cache preloaded for 512, 768 and 1024 bits. Only on a miss does it have
 * the token generate a prime and base through an object session, storing the result in the same
 * cache so every instance reuses it.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidParameterSpecException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.DHParameterSpec;

public final class DHPKCS11ParameterGenerator extends java.security.AlgorithmParameterGeneratorSpi
{
  /**
   * Keyed by Integer modulus size in bits and shared by all instances; the synchronized wrapper
   * guards concurrent get and put. A cached spec keeps the exponent size it was stored with, so a
   * later caller asking for another exponent size for that modulus still gets the stored one.
   */
  private static final Map dhCache = Collections.synchronizedMap( new HashMap() );
  static
  {
    // precomputed parameters for the common modulus sizes
    BigInteger prime = new BigInteger("fca682ce8e12caba26efccf7110e526db078b05edecbcd1eb4a208f3ae1617ae01f35b91a47e6df63413c5e12ed0899bcd132acd50d99151bdc43ee737592e17",16);
    BigInteger base = new BigInteger("678471b27a9cf44ee91a49c5147db1a9aaf244f05a434d6486931d2d14271b9e35030b71fd73da179069b32e2935630e1c2062354d0da20a6c416e50be794ca4",16);
    dhCache.put(new Integer(512),new DHParameterSpec(prime,base,384));

    prime = new BigInteger("e9e642599d355f37c97ffd3567120b8e25c9cd43e927b3a9670fbec5d890141922d2c3b3ad2480093799869d1e846aab49fab0ad26d2ce6a22219d470bce7d777d4a21fbe9c270b57f607002f3cef8393694cf45ee3688c11a8c56ab127a3daf",16);
    base = new BigInteger("30470ad5a005fb14ce2d9dcd87e38bc7d1b1c5facbaecbe95f190aa7a31d23c4dbbcbe06174544401a5b2c020965d8c2bd2171d3668445771f74ba084d2029d83c1c158547f3a9f1a2715be23d51ae4d3e5a1f6a7064f316933a346d3f529252",16);
    dhCache.put(new Integer(768),new DHParameterSpec(prime,base,512));

    prime = new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7",16);
    base = new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a",16);
    dhCache.put(new Integer(1024),new DHParameterSpec(prime,base,768));
  }
  /**
   * Defaults to 1024, which is preloaded in the cache, so generating without init never reaches
   * the token.
   */
  private int primeSize = 1024;
  /**
   * Zero means no exponent size was chosen; engineGenerateParameters replaces it with a default.
   */
  private int exponentSize = 0;
  /**
   * May stay null until engineGenerateParameters fills it in lazily.
   */
  private java.security.SecureRandom random = null;
  private Provider provider = null;

  public DHPKCS11ParameterGenerator(Provider provider)
  {
    this.provider = provider;
  }

  /**
   * Accepts exactly nine sizes: 512, 576, and so on in steps of 64 up to 1024.
   */
  protected void engineInit(int modulesize, java.security.SecureRandom random)
  {
    if ((modulesize < 512) || (modulesize > 1024) || ((modulesize % 64) != 0))
    	throw new java.security.InvalidParameterException("Keysize must be multiple of 64, and can only range from 512 to 1024 (inclusive)");
    primeSize = modulesize;
    // Reset so the default exponent size is worked out again for the new modulus size.
    exponentSize = 0;
    this.random = random;
  }

  /**
   * The random argument is not stored here, so whatever this.random held before is kept.
   */
  protected void engineInit(java.security.spec.AlgorithmParameterSpec spec, java.security.SecureRandom random) throws java.security.InvalidAlgorithmParameterException
  {
    if ( spec instanceof javax.crypto.spec.DHGenParameterSpec )
    {
      javax.crypto.spec.DHGenParameterSpec gen = (javax.crypto.spec.DHGenParameterSpec)spec;
      this.primeSize = gen.getPrimeSize();
      if ( this.primeSize < 512 || this.primeSize > 1024 || ((primeSize % 64)!=0))
          throw new java.security.InvalidAlgorithmParameterException("Modulus size must be multiple of 64, and can only range from 512 to 1024 (inclusive)");
      // Zero is accepted and means the default chosen in engineGenerateParameters, so only
      // negative sizes or sizes not below the modulus are rejected.
      this.exponentSize = gen.getExponentSize();
      if ( exponentSize < 0 )
        throw new java.security.InvalidAlgorithmParameterException("Exponent size must be greater than zero");
      else if ( exponentSize >= primeSize )
        throw new java.security.InvalidAlgorithmParameterException("Exponent size must be less than modulus size");
    }
    else
    {
      throw new java.security.InvalidAlgorithmParameterException("Inappropriate parameter type");
    }
  }

  protected java.security.AlgorithmParameters engineGenerateParameters()
  {
    AlgorithmParameters algParams = null;
    DHParameterSpec params = null;
    // The default is written into the field and kept for later calls until the next init. For
    // example, primeSize 896 gets 512, and 1024 gets 768.
    if ( this.exponentSize==0 ) this.exponentSize = ((primeSize>=1024)?768:512);
    // Prefers the provider's own SecureRandom algorithm and falls back to the platform default
    // when the provider does not offer it.
    if ( random==null )
    {
      try
      {
        random = java.security.SecureRandom.getInstance("IBMSecureRandom",provider);
      }
      catch ( NoSuchAlgorithmException ex )
      {
        random = new java.security.SecureRandom();
      }
    }
    try
    {
      // A hit for 512, 768 or 1024 skips the token entirely; other valid sizes such as 640 miss
      // the first time and go to the token.
      params = (DHParameterSpec)dhCache.get(new Integer(primeSize));
      if (params==null)
      {
        // no cached parameters for this size: let the token generate them
        SessionManager sessionMgr = null;
        Session session = null;
        PKCS11Object domainParams = null;
        // The cast requires the provider to be an IBMPKCS11Impl whenever the size is not cached;
        // any other provider throws ClassCastException here.
        sessionMgr = ((IBMPKCS11Impl)provider).getSessionManager();
        // The template asks for a domain-parameters object whose prime is primeSize bits long.
        int[] attrTypes = new int[2];
        Object[] attrValues = new Object[2];

        attrTypes[0] = PKCS11Object.CLASS;
        attrValues[0] = PKCS11Object.DOMAIN_PARAMETERS;

        attrTypes[1] = PKCS11Object.PRIME_BITS;
        attrValues[1] = new Integer(this.primeSize);

        try
        {
          session = sessionMgr.getObjSession();

          domainParams = session.generateKey( PKCS11Mechanism.DH_PKCS_PARAMETER_GEN, null, attrTypes, attrValues );
          // The session's addObject is called only when the generated object is not a token
          // object.
          if ( !session.getBoolAttributeValue( domainParams, PKCS11Object.TOKEN ) )
          {
            session.addObject();
          }

          BigInteger prime = session.getBigIntegerAttributeValue(domainParams, PKCS11Object.PRIME );
          BigInteger base = session.getBigIntegerAttributeValue(domainParams, PKCS11Object.BASE );

          params = new DHParameterSpec(prime,base,this.exponentSize);
          // Cached before the session is released, so the next call for this size takes the lookup
          // path above.
          dhCache.put(new Integer(primeSize),params);
        }
        finally
        {
          // Runs on success and on failure, so the session goes back to the manager even if
          // generation or attribute reads throw.
          sessionMgr.releaseSession( session );
        }
      }
      algParams = AlgorithmParameters.getInstance("DH",provider);
      algParams.init(params);
    }
    catch ( InvalidParameterSpecException ex )
    {
      // engineGenerateParameters cannot declare checked exceptions, so each failure is rethrown
      // unchecked with only its message kept.
      throw new RuntimeException(ex.getMessage());
    }
    catch ( NoSuchAlgorithmException ex )
    {
      throw new RuntimeException(ex.getMessage());
    }
    catch ( PKCS11Exception ex )
    {
      throw new RuntimeException(ex.getMessage());
    }
    return algParams;
  }
}
