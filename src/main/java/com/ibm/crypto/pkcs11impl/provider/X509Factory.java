package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.Content;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class X509Factory extends CertificateFactorySpi
{
   public static final String BEGIN_CERT  = "-----BEGIN CERTIFICATE-----";
   public static final String END_CERT    = "-----END CERTIFICATE-----";
   private static int defaultExpectedLineLength = 80;
   private static char[] endBoundary = { '-', '-', '-', '-', '-', 'E', 'N', 'D' };

   private Iterator supported_encodings;

   protected static final String pkcs7String = "PKCS7";
   protected static final String pkipString = "PkiPath";
   protected static final String x509String = "X.509";

   private ArrayList supported_encodings_vector = new ArrayList(2);
   private Provider provider = null;

   /**
    * The provider is looked up by name, and its getName() is used for every certificate parse, so
    * it must be registered under this name.
    */
   public X509Factory()
   {
      supported_encodings_vector.add(pkipString);
      supported_encodings_vector.add(pkcs7String);

      supported_encodings = Collections.unmodifiableList(supported_encodings_vector).iterator();
      provider = Security.getProvider("IBMPKCS11Impl");
   }

   /**
    * Uses the given provider's name when parsing certificates and PKCS#7 data.
    */
   public X509Factory(Provider prov)
   {
      supported_encodings_vector.add(pkipString);
      supported_encodings_vector.add(pkcs7String);

      supported_encodings = Collections.unmodifiableList(supported_encodings_vector).iterator();
      provider = prov;
   }

   /** Generates an X.509 certificate object and initializes it with
    * the data read from the input stream <code>inStream</code>.
    *
    * @param inStream an input stream with the certificate data.
    *
    * @return an X.509 certificate object initialized with the data
    * from the input stream.
    *
    * @exception CertificateException on parsing errors.
    */
   public Certificate engineGenerateCertificate(InputStream inStream)
   throws CertificateException
   {
      if(inStream == null)
         throw new CertificateException("Missing input stream");

      try
      {
         if(!inStream.markSupported())
         {
            inStream = new BufferedInputStream(inStream);

            // Mark/reset is needed later, so a stream without it is read fully into memory first;
            // the parsers then work on a ByteArrayInputStream, where available() is exactly the
            // number of unread bytes.
            byte[] data = getTotalBytes(inStream);

            inStream = new ByteArrayInputStream(data);
         }

         // isBase64 reads ahead and resets, so the parser below still starts at the first byte.
         if(isBase64(inStream))
         {
            byte[] data = base64_to_binary(inStream);

            return new X509CertImpl(data, provider.getName());
         }
         else
            return new X509CertImpl(inStream, provider.getName());
      }
      catch(IOException e)
      {
         // Only the message is kept when wrapping; the original exception is not attached.
         throw new CertificateException(e.getMessage());
      }
   }

   /** Returns a (possibly empty) collection view of X.509 certificate objects
    * read from the given input stream <code>inStream</code>.
    *
    * @param inStream an input stream with the encoding format defined
    *  by the certificate factory.
    *
    * @return a (possibly empty) collection view of X.509 certificate objects
    * initialized with the data from the input stream.
    *
    * @exception CertificateException on parsing errors.
    */
   public Collection engineGenerateCertificates(InputStream inStream)
   throws CertificateException
   {
      if(inStream == null)
         throw new CertificateException("Missing input stream");

      try
      {
         if(!inStream.markSupported())
         {
            inStream = new BufferedInputStream(inStream);

            byte[] data = getTotalBytes(inStream);

            inStream = new ByteArrayInputStream(data);
         }

         return parseX509orPKCS7Cert(inStream);
      }
      catch(IOException e)
      {
         throw new CertificateException(e.getMessage());
      }
   }

   /**
    * Generates an X.509 CRL (certificate-revocation-list) object and
    * initializes it with the data read from the input stream
    * <code>inStream</code>.
    *
    * @param inStream an input stream with the CRL data.
    *
    * @return an X.509 CRL object initialized with the data
    * from the input stream.
    *
    * @exception CRLException on parsing errors.
    */
   public CRL engineGenerateCRL(InputStream inStream)
   throws CRLException
   {
      if(inStream == null)
         throw new CRLException("Missing input stream");

      try
      {
         if(!inStream.markSupported())
         {
            inStream = new BufferedInputStream(inStream);

            byte[] data = getTotalBytes(inStream);

            inStream = new ByteArrayInputStream(data);
         }

         if(isBase64(inStream))
         {
            byte[] crlBytes = base64_to_binary(inStream);

            // CRLs are built without a provider name, unlike certificates.
            return new X509CRLImpl(crlBytes);
         }
         else
            return new X509CRLImpl(inStream);
      }
      catch(IOException e)
      {
         throw new CRLException(e.getMessage());
      }
   }

   /** Returns a (possibly empty) collection view of X.509 CRL objects
    * read from the given input stream <code>inStream</code>.
    *
    * @param inStream an input stream with the encoding format defined
    *  by the certificate factory.
    *
    * @return a (possibly empty) collection view of X.509 CRL objects
    * initialized with the data from the input stream.
    *
    * @exception CRLException on parsing errors.
    */
   public Collection engineGenerateCRLs(InputStream inStream)
   throws CRLException
   {
      if(inStream == null)
         throw new CRLException("Missing input stream");

      try
      {
         if(!inStream.markSupported())
         {
            inStream = new BufferedInputStream(inStream);

            byte[] data = getTotalBytes(inStream);

            inStream = new ByteArrayInputStream(data);
         }

         return parseX509orPKCS7CRL(inStream);
      }
      catch(IOException e)
      {
         throw new CRLException(e.getMessage());
      }
   }

   /**
    ** Return an X.509 certificate or cert chain from an ASN-1 DER encoding.
    **/
   private Collection parseX509orPKCS7Cert(InputStream is)
   throws CertificateException, IOException
   {
      ArrayList coll = new ArrayList();
      boolean isFirst = true;  //shows the first cert

      // The loop ends when available() reports zero. For the in-memory stream this is exactly end
      // of data, so concatenated DER or PEM objects are each parsed.
      while(is.available() != 0)
      {
         X509Certificate cert;
         InputStream tempis = is;

         // Each PEM block is decoded into its own stream. base64_to_binary also moves is past that
         // block, so the next pass sees the following object.
         if(isBase64(tempis))
            tempis = new ByteArrayInputStream(base64_to_binary(tempis));

         // Only the first object is marked. The read limit covers all remaining bytes, so a failed
         // X.509 parse can still reset to the start and retry the same bytes as PKCS#7.
         if(isFirst)
            tempis.mark(tempis.available());  //will allow to reset

         // Try X.509 first,
         try
         {
            cert = new X509CertImpl(tempis, provider.getName());
            coll.add(cert);
         }
         // then try PKCS#7.
         catch(CertificateException e)
         {
            // only the first object may be a PKCS#7 structure
            if(isFirst)
            {
               tempis.reset();

               byte[] buff = new byte[tempis.available()];

               tempis.read(buff);

               Certificate[] certArray = null;

               try
               {
                  // A bare SignedData is tried first, then a ContentInfo wrapper. A wrapper that
                  // holds other content, or SignedData with no certificates, gives an empty list
                  // rather than an error.
                  SignedData sd = new SignedData(buff, provider.getName());
                  certArray = sd.getCertificates();
               }
               catch(IOException e2)
               {
                  try
                  {
                     ContentInfo ci = new ContentInfo(buff, provider.getName());
                     Content c = ci.getContent();

                     if(c instanceof SignedData)
                        certArray = ((SignedData) c).getCertificates();
                  }
                  catch(IOException e3)
                  {
                     throw new CertificateException("Fail to parse input stream");
                  }
               }

               // A PKCS#7 result is always returned alone; no X.509 objects have been collected
               // yet because this branch runs only for the first object.
               if(certArray != null)
                  return Arrays.asList(certArray);
               else
               {
                  return new ArrayList(0);
               }
            }
            else
               throw e;
         }
         isFirst = false;
      }
      return coll;
   }

   /**
    ** Return an X.509 CRL or CRL chain from an ASN-1 DER encoding.
    **/
   private Collection parseX509orPKCS7CRL(InputStream is)
   throws CRLException, IOException
   {
      boolean isFirst = true;
      ArrayList coll = new ArrayList();

      while(is.available() != 0)
      {
         InputStream tempis = is;

         if(isBase64(tempis))
            tempis = new ByteArrayInputStream(base64_to_binary(tempis));

         if(isFirst)
            tempis.mark(tempis.available());  //will allow to reset

         // Try X.509 first,
         try
         {
            X509CRL crl = new X509CRLImpl(tempis);
            coll.add(crl);
         }
         // then try PKCS#7.
         catch(CRLException e)
         {
            // only the first object may be a PKCS#7 structure
            if(isFirst)
            {
               tempis.reset();

               byte[] buff = new byte[tempis.available()];

               tempis.read(buff);

               X509CRL[] crlArray = null;

               try
               {
                  // Same order as for certificates: bare SignedData first, then ContentInfo.
                  SignedData sd = new SignedData(buff, provider.getName());
                  crlArray = sd.getCRLs();
               }
               catch(IOException e2)
               {
                  try
                  {
                     ContentInfo ci = new ContentInfo(buff, provider.getName());
                     Content c = ci.getContent();

                     if(c instanceof SignedData)
                        crlArray = ((SignedData) c).getCRLs();
                  }
                  catch(IOException e3)
                  {
                     throw new CRLException("Fail to parse input stream");
                  }
               }
               if(crlArray != null)
                  return Arrays.asList(crlArray);
               else
                  return new ArrayList(0);
            }
            else
               throw e;
         }
         isFirst = false;
      }
      return coll;
   }

   private byte[] base64_to_binary(InputStream input)
   throws IOException
   {
      boolean ok = false;
      long pemLength = 0;  // number of chars consumed by the PEM block, used to reposition the stream afterwards
      // BufferedInputStream and BufferedReader read ahead an unknown amount from input, so its
      // position after parsing is meaningless. Resetting to this mark and skipping the counted
      // characters puts input just past the PEM block.
      input.mark(input.available());
      BufferedInputStream bufInStream = new BufferedInputStream(input);

      BufferedReader br = null;
      try
      {
         // ISO-8859-1 maps each byte to exactly one char, so the character counts kept below equal
         // byte counts for skip().
         br = new BufferedReader(new InputStreamReader(bufInStream, "8859_1"));
      }
      catch(UnsupportedEncodingException e)
      {
         // This should never happen because 8859_1 is a standard Java
         // character encoding.
         br = new BufferedReader(new InputStreamReader(bufInStream));
      }
      String inLine;

      // The first line must start with "-----BEGIN"; anything else, including empty input, is
      // rejected.
      if((inLine = readLine(br)) != null)
      {
         if(inLine.startsWith("-----BEGIN"))
         {
            pemLength += inLine.length();      // count the chars of the header line
         }
         else
            throw new IOException("Unsupported encoding");
      }
      else
         throw new IOException("Unsupported encoding");

      StringBuffer data = new StringBuffer();

      // readLine keeps each line's terminator, so data.length() includes the line breaks of the
      // body lines. Example: a 28-char header with LF, two 65-char body lines and a 26-char footer
      // give a skip of 28 + 130 + 26 = 184.
      while((inLine = readLine(br)) != null)
      {
         if(inLine.startsWith("-----END"))
         {
            pemLength += (inLine.length() + data.length());
            // skipping this many chars after reset moves the stream past the whole PEM block
            ok = true;
            break;
         }
         data.append(inLine);
      }

      // Reaching end of input without an "-----END" line is an error, and input is left
      // unrepositioned.
      if(!ok)
      {
         throw new IOException("Unsupported encoding");
      }

      input.reset();
      input.skip(pemLength);

      BASE64Decoder decoder = new BASE64Decoder();

      return decoder.decodeBuffer(data.toString());
   }

   private byte[] getTotalBytes(InputStream is)
   throws IOException
   {
      int nIn;
      // Reads in 8 KB chunks until -1 with no size limit; an empty stream yields an empty array.
      byte[] buf = new byte[8192];
      ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);
      bout.reset();
      while(true)
      {
         nIn = is.read(buf, 0, buf.length);
         if(nIn == -1)
         {
            return bout.toByteArray();
         }
         bout.write(buf, 0, nIn);
      }
   }

   /*
    * Checks for '-----BEGIN' at the start of the stream, which indicates
    * PEM (Base64) encoded data.
    */

   private boolean isBase64(InputStream is)
   throws IOException
   {
      // Fewer than 10 available bytes means the data is treated as binary DER.
      if(is.available() >= 10)
      {
         // A read limit of 10 covers exactly the ten bytes read before the reset.
         is.mark(10);

         int one = is.read();
         int two = is.read();
         int three = is.read();
         int four = is.read();
         int five = is.read();
         int B = is.read();
         int E = is.read();
         int G = is.read();
         int I = is.read();
         int N = is.read();

         is.reset();

         if((one == '-') && (two == '-') && (three == '-') &&
            (four == '-') && (five == '-') &&
            (B == 'B') && (E == 'E') && (G == 'G') &&
            (I == 'I') && (N == 'N'))
            return true;
         else
            return false;
      }

      return false;
   }

   /** Read the next line of text from the given reader.  Lines are delimited
   *  by a CR, LF, or CR/LF pair, or by EOF.  If EOF is reached, null is
   *  returned unless the line started with the end boundary "-----END".
   */
   private String readLine(BufferedReader br)
   throws IOException
   {
      int ich;

      // Tracks whether the line so far matches "-----END". A footer that ends at EOF without a
      // line break is still returned, so the PEM block can close.
      boolean matchingEndBoundary = true;
      int endBoundaryOffset = 0;
      boolean sawEndBoundary = false;
      StringBuffer buffer = new StringBuffer(defaultExpectedLineLength);
      do
      {
         ich = br.read();
         // Once a mismatch is found or all eight boundary chars are matched, comparison stops.
         if((matchingEndBoundary) && (endBoundaryOffset < endBoundary.length))
            matchingEndBoundary = ((char) ich == endBoundary[endBoundaryOffset++]);
         if(!sawEndBoundary)
            sawEndBoundary = matchingEndBoundary && (endBoundaryOffset == endBoundary.length);
         buffer.append((char) ich);
      }
      while((ich != -1) && (ich != '\n') && (ich != '\r'));
      // Any other line cut off by EOF is dropped and null signals end of input.
      if(!sawEndBoundary && (ich == -1))
         return null;
      // consume the LF of a CR/LF pair
      if(ich == '\r')
      {
         // Peek one char so a CR/LF pair is consumed as one line end; a lone CR is left for the
         // next read.
         br.mark(1);
         if(br.read() == '\n')
            buffer.append((char) ich);
         else
            br.reset();
      }
      return buffer.toString();
   }

   public CertPath engineGenerateCertPath(InputStream inStream)
   throws CertificateException
   {
      if(inStream == null)
         throw new CertificateException("input stream is null");

      byte[] data = null;
      DerValue[] certSeq =  null;

      try
      {
         if(!inStream.markSupported())
         {
            inStream = new BufferedInputStream(inStream);
         }

         // Unlike the other methods, the whole stream is always read into memory here.
         data = getTotalBytes(inStream);
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         if(isBase64(bais))
         {
            data = base64_to_binary(bais);
         }
         DerInputStream dis = new DerInputStream(data);
         // PkiPath data is a DER SEQUENCE of certificates.
         certSeq = dis.getSequence(3);
      }
      catch(IOException ioe)
      {
         throw new CertificateException("IOException parsing PkiPath data: " + ioe);
      }

      CertPath cp = null;
      try
      {
         final Constructor cs;

         // Reflection is used to reach the non-public CertPathImpl constructor.

         final Class certPathImplClass =
            Class.forName("com.ibm.security.cert.CertPathImpl");

         if(certPathImplClass == null)
         {
            return null;
         }
         // Constructor has signature: CertPathImpl(String type, List X509 Certs)
         final Class[] ctrParams = { String.class, List.class };

         // doPrivileged lets setAccessible run with this class's own permissions when a security
         // manager is active.
         cs = (Constructor) AccessController.doPrivileged(new PrivilegedAction()
                  {
                     public Object run()
                     {
                        Constructor localConstructor = null;

                        try
                        {
                           localConstructor =
                              certPathImplClass.getDeclaredConstructor(ctrParams);
                           localConstructor.setAccessible(true);
                        }
                        catch(Exception e)
                        {
                           // Any reflection failure yields null, which makes the method return
                           // null below.
                           return null;
                        }

                        return localConstructor;
                     }
                  });

         if(cs == null)
         {
            return null;
         }

         // Now create the CertPath

         if(certSeq.length == 0)
         {
            final Object initArgs[] = { x509String, Collections.EMPTY_LIST };

            cp = (CertPath) AccessController.doPrivileged(
                    new PrivilegedAction()
                    {
                       public Object run()
                       {
                          try
                          {
                             return (CertPath) cs.newInstance(initArgs);
                          }
                          catch(Exception e)
                          {
                          }

                          return null;
                       }
                    });

            return cp;
         }
      }
      catch(Exception e)
      {
         // Any exception during CertPath construction returns null instead of throwing.
         return null;
      }

      final Constructor cs = constructorFor();
      if(cs == null)
         return null;

      // PkiPath lists the certificates from the trust anchor down; a CertPath starts at the target.
      List certs = new ArrayList(certSeq.length);
      try
      {
         for(int i = certSeq.length - 1; i >= 0; i--)
            certs.add(new X509CertImpl(certSeq[i].toByteArray(), provider.getName()));

         return (CertPath) cs.newInstance(new Object[] { x509String, certs });
      }
      catch(CertificateException e)
      {
         throw e;
      }
      catch(Exception e)
      {
         throw new CertificateException("IOException parsing PkiPath data: " + e);
      }
   }

   /**
    * Reads a CertPath in the PkiPath or PKCS7 encoding. A PKCS#7 SignedData lists the path's
    * certificates in order, starting at the target.
    */
   public CertPath engineGenerateCertPath(InputStream inStream, String encoding)
   throws CertificateException
   {
      if(pkipString.equals(encoding))
         return engineGenerateCertPath(inStream);
      if(!pkcs7String.equals(encoding))
         throw new CertificateException("unsupported encoding: " + encoding);
      try
      {
         return (CertPath) constructorFor().newInstance(new Object[] { x509String, new ArrayList(engineGenerateCertificates(inStream)) });
      }
      catch(CertificateException e)
      {
         throw e;
      }
      catch(Exception e)
      {
         throw new CertificateException(e.toString());
      }
   }

   /**
    * Looks up the non-public CertPathImpl(String type, List certificates) constructor and makes it
    * accessible; null when it cannot be had.
    */
   private Constructor constructorFor()
   {
      try
      {
         Constructor c = Class.forName("com.ibm.security.cert.CertPathImpl")
            .getDeclaredConstructor(new Class[] { String.class, List.class });
         c.setAccessible(true);
         return c;
      }
      catch(Exception e)
      {
         return null;
      }
   }
}
