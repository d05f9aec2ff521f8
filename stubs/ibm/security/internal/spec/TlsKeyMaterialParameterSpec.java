/*
 * Stand-in for the outside class ibm.security.internal.spec.TlsKeyMaterialParameterSpec, which
 * can't be had: the master secret, protocol version, random values and key sizes (in bytes) from
 * which the TLS MAC keys, cipher keys and IVs are derived. The JDK's sun.security.internal.spec
 * class of the same name does the work; this one extends it, so an object of it can also go to the
 * JDK's own TLS key generators.
 */
package ibm.security.internal.spec;

import javax.crypto.SecretKey;

public class TlsKeyMaterialParameterSpec
        extends sun.security.internal.spec.TlsKeyMaterialParameterSpec {

    /**
     * expandedCipherKeyLength is non-zero only for export ciphers; the PRF hash arguments matter
     * only from TLS 1.2 on ("NONE", 0, 0 before).
     */
    public TlsKeyMaterialParameterSpec(SecretKey masterSecret, int majorVersion,
            int minorVersion, byte[] clientRandom, byte[] serverRandom, String cipherAlgorithm,
            int cipherKeyLength, int expandedCipherKeyLength, int ivLength, int macKeyLength,
            String prfHashAlg, int prfHashLength, int prfBlockSize) {
        super(masterSecret, majorVersion, minorVersion, clientRandom, serverRandom,
                cipherAlgorithm, cipherKeyLength, expandedCipherKeyLength, ivLength,
                macKeyLength, prfHashAlg, prfHashLength, prfBlockSize);
    }
}
