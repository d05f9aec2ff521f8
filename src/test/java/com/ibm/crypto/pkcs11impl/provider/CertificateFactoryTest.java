/*
 * Tests the provider's X.509 CertificateFactory against certificates and a CRL built in memory,
 * with keys from SunRsaSign rather than from the provider under test. The static fields make a
 * self-signed CA and an end-entity certificate it issues, once for the whole class. The helpers
 * wrap their DER as PEM, as PKCS#7 SignedData or as a concatenated stream. Each test feeds those
 * bytes to the factory from TestTokens.softhsmProvider and compares the result with the originals.
 * The expected messages in the last test are the factory's exact texts, so a change to any of them
 * must be made here too.
 */
package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.x509.*;

/**
 * CertificateFactory X.509 of the provider: certificates from DER, PEM, several in one stream and
 * PKCS#7, CRLs, CertPaths in PkiPath and PKCS7 encodings read and written back, and the factory's
 * messages on bad input. The certificates and CRLs are made here with the JDK's sun.security.x509.
 */
class CertificateFactoryTest {

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000 = 86400000); it is the validity of each
     * certificate and the CRL's next-update offset.
     */
    static final long DAY = 86400000L;

    /**
     * Static initializers run in text order, so both key pairs exist before CA and EE read them.
     */
    static final KeyPair CA_KEYS = rsaKeys(), EE_KEYS = rsaKeys();
    /**
     * CA has the same subject and issuer and is signed with its own key. EE names CA as issuer and
     * is signed with CA_KEYS, so the CRL signed with the same key covers it.
     */
    static final X509Certificate CA = certificate("CN=Test CA", CA_KEYS.getPublic(), "CN=Test CA", CA_KEYS.getPrivate(), true);
    static final X509Certificate EE = certificate("CN=Test EE", EE_KEYS.getPublic(), "CN=Test CA", CA_KEYS.getPrivate(), false);

    /**
     * Exceptions here are rethrown unchecked because the method runs inside static initializers.
     */
    static KeyPair rsaKeys() {
        try {
            return KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate signed with SHA256withRSA, valid for a day; a CA one has BasicConstraints. */
    static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer, boolean ca) {
        try {
            X509CertInfo info = new X509CertInfo();
            info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
            // 63 random bits give a non-negative serial below 2^63. CA and EE almost surely
            // differ, which readsCrls needs when it checks that CA is not revoked.
            info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(new BigInteger(63, new Random())));
            info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256withRSA")));
            info.set(X509CertInfo.SUBJECT, new X500Name(subject));
            info.set(X509CertInfo.ISSUER, new X500Name(issuer));
            info.set(X509CertInfo.KEY, new CertificateX509Key(key));
            // Validity starts at creation time, so a certificate made now is valid during the test
            // run.
            info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(), new Date(System.currentTimeMillis() + DAY)));
            if (ca) {
                CertificateExtensions ext = new CertificateExtensions();
                // The certificate is marked as a CA, and -1 sets no path length limit.
                ext.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(true, -1));
                info.set(X509CertInfo.EXTENSIONS, ext);
            }
            X509CertImpl cert = new X509CertImpl(info);
            // Signing fixes the encoding that equals() and getEncoded() later compare.
            cert.sign(signer, "SHA256withRSA");
            return cert;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static X509CRL crl() throws Exception {
        // The issuer name matches CA's subject, and the single entry revokes EE's serial as of
        // now.
        X509CRLImpl crl = new X509CRLImpl(new X500Name("CN=Test CA"), new Date(), new Date(System.currentTimeMillis() + DAY),
                new X509CRLEntry[] { new X509CRLEntryImpl(EE.getSerialNumber(), new Date()) });
        crl.sign(CA_KEYS.getPrivate(), "SHA256withRSA");
        return crl;
    }

    /** A PKCS#7 ContentInfo with a SignedData holding the certificates and CRLs and no signers. */
    static byte[] pkcs7(X509Certificate[] certs, X509CRL[] crls) throws Exception {
        DerOutputStream out = new DerOutputStream();
        // With no digest algorithms, no signer infos and a data content with no body, the
        // SignedData only carries certificates and CRLs. encodeSignedData writes the outer
        // ContentInfo as well, which readsCertificatesFromDerPemAndPkcs7 later strips off.
        new PKCS7(new AlgorithmId[0], new ContentInfo(ContentInfo.DATA_OID, null), certs, crls, new SignerInfo[0])
                .encodeSignedData(out);
        return out.toByteArray();
    }

    static String pem(String type, byte[] der) {
        // The MIME encoder breaks Base64 into CRLF-separated lines. The header and footer also end
        // in CRLF, so PEM blocks can be joined one after another as the tests do.
        return "-----BEGIN " + type + "-----\r\n" + Base64.getMimeEncoder().encodeToString(der) + "\r\n-----END " + type + "-----\r\n";
    }

    static ByteArrayInputStream in(byte[] b) {
        return new ByteArrayInputStream(b);
    }

    static byte[] concat(byte[] a, byte[] b) {
        // copyOf keeps a and zero-pads it to the combined length; the arraycopy then fills the
        // tail with b.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    final CertificateFactory cf;

    CertificateFactoryTest() throws Exception {
        // JUnit creates a fresh instance for each test method by default, so each test gets its
        // own factory.
        cf = CertificateFactory.getInstance("X.509", TestTokens.softhsmProvider());
    }

    @Test
    void readsCertificatesFromDerPemAndPkcs7() throws Exception {
        // X509Certificate equality compares encodings, so this checks a byte-exact round trip.
        assertEquals(EE, cf.generateCertificate(in(EE.getEncoded())));
        X509Certificate fromPem = (X509Certificate) cf.generateCertificate(in(pem("CERTIFICATE", EE.getEncoded()).getBytes()));
        assertEquals(EE, fromPem);
        // the keystore takes a certificate's key as the provider's own
        assertTrue(fromPem.getPublicKey() instanceof PKCS11PublicKey);

        List<X509Certificate> both = List.of(EE, CA);
        // Concatenated DER certificates must come back in stream order: EE first, then CA.
        assertEquals(both, new ArrayList<>(cf.generateCertificates(in(concat(EE.getEncoded(), CA.getEncoded())))));
        String pems = pem("CERTIFICATE", EE.getEncoded()) + pem("CERTIFICATE", CA.getEncoded());
        assertEquals(both, new ArrayList<>(cf.generateCertificates(in(pems.getBytes()))));

        byte[] p7 = pkcs7(new X509Certificate[] { EE, CA }, null);
        assertEquals(both, new ArrayList<>(cf.generateCertificates(in(p7))));
        // a bare SignedData, and PKCS#7 without certificates (an empty list, not an error)
        byte[] bare = new ContentInfo(new DerInputStream(p7)).getContent().toByteArray();
        // The factory must also accept a SignedData without its ContentInfo wrapper.
        assertEquals(both, new ArrayList<>(cf.generateCertificates(in(bare))));
        // This PKCS#7 holds only a CRL, so asking it for certificates gives an empty collection.
        assertTrue(cf.generateCertificates(in(pkcs7(null, new X509CRL[] { crl() }))).isEmpty());
    }

    @Test
    void readsCrls() throws Exception {
        X509CRL crl = crl();
        X509CRL read = (X509CRL) cf.generateCRL(in(crl.getEncoded()));
        assertEquals(crl, read);
        // Revocation is decided by serial number: EE's serial is the CRL's single entry and CA's
        // is not.
        assertTrue(read.isRevoked(EE) && !read.isRevoked(CA));
        assertEquals(crl, cf.generateCRL(in(pem("X509 CRL", crl.getEncoded()).getBytes())));

        // The same CRL twice in one stream gives two equal entries, not one.
        assertEquals(List.of(crl, crl), new ArrayList<>(cf.generateCRLs(in(concat(crl.getEncoded(), crl.getEncoded())))));
        // From a PKCS#7 holding both, generateCRLs returns only the CRL.
        assertEquals(List.of(crl), new ArrayList<>(cf.generateCRLs(in(pkcs7(new X509Certificate[] { EE }, new X509CRL[] { crl })))));
    }

    @Test
    void readsAndWritesCertPaths() throws Exception {
        // This reference path comes from the JDK's SUN provider, and its encodings are the
        // expected bytes.
        CertPath jdk = CertificateFactory.getInstance("X.509", "SUN").generateCertPath(List.of(EE, CA));

        // PkiPath lists the anchor's end first; the path still starts at the target
        CertPath pki = cf.generateCertPath(in(jdk.getEncoded("PkiPath")));
        assertEquals(List.of(EE, CA), pki.getCertificates());
        assertEquals("X.509", pki.getType());
        // getEncoded() with no argument uses the default encoding; matching the PkiPath bytes
        // shows that the default is PkiPath.
        assertArrayEquals(jdk.getEncoded("PkiPath"), pki.getEncoded());

        CertPath p7 = cf.generateCertPath(in(jdk.getEncoded("PKCS7")), "PKCS7");
        // CertPath equality compares type and certificate list, so paths read from different
        // encodings compare equal.
        assertEquals(pki, p7);
        assertArrayEquals(jdk.getEncoded("PKCS7"), p7.getEncoded("PKCS7"));
        assertEquals(pki, cf.generateCertPath(in(p7.getEncoded("PkiPath")), "PkiPath"));

        // { 0x30, 0 } is an empty DER SEQUENCE, which reads as a path with no certificates rather
        // than as an error.
        assertTrue(cf.generateCertPath(in(new byte[] { 0x30, 0 })).getCertificates().isEmpty());
    }

    @Test
    void badInputFailsWithTheFactoryMessage() throws Exception {
        byte[] junk = "no certificate here at all".getBytes();
        assertEquals("Fail to parse input stream",
                assertThrows(CertificateException.class, () -> cf.generateCertificates(in(junk))).getMessage());
        assertEquals("Fail to parse input stream",
                assertThrows(CRLException.class, () -> cf.generateCRLs(in(junk))).getMessage());
        // a PEM block without its END line
        byte[] cut = "-----BEGIN CERTIFICATE-----\nMIIB\n".getBytes();
        // A BEGIN line with no END line is reported as an unsupported encoding, not as a parse
        // failure.
        assertEquals("Unsupported encoding",
                assertThrows(CertificateException.class, () -> cf.generateCertificate(in(cut))).getMessage());
        assertTrue(assertThrows(CertificateException.class, () -> cf.generateCertPath(in(junk))).getMessage()
                .startsWith("IOException parsing PkiPath data"));
        // a later object of a stream that is no certificate
        assertThrows(CertificateException.class, () -> cf.generateCertificates(in(concat(EE.getEncoded(), junk))));
        // "PEM" is not an encoding generateCertPath accepts, so even empty input fails.
        assertThrows(CertificateException.class, () -> cf.generateCertPath(in(new byte[0]), "PEM"));
    }
}
