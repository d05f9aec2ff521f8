/*
 * Stand-in for the outside class ibm.security.internal.spec.TlsPrfParameterSpec, which can't be
 * had: the secret, label, seed and output length for the TLS pseudo-random function. The JDK's
 * sun.security.internal.spec class of the same name does the work; this one extends it, so an
 * object of it can also go to the JDK's own TLS key generators.
 */
package ibm.security.internal.spec;

import javax.crypto.SecretKey;

public class TlsPrfParameterSpec extends sun.security.internal.spec.TlsPrfParameterSpec {

    /**
     * secret may be null; the PRF hash arguments matter only from TLS 1.2 on ("NONE", 0, 0
     * before).
     */
    public TlsPrfParameterSpec(SecretKey secret, String label, byte[] seed, int outputLength,
            String prfHashAlg, int prfHashLength, int prfBlockSize) {
        super(secret, label, seed, outputLength, prfHashAlg, prfHashLength, prfBlockSize);
    }
}
