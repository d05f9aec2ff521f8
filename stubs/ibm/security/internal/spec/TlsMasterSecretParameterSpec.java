/*
 * Stand-in for the outside class ibm.security.internal.spec.TlsMasterSecretParameterSpec, which
 * can't be had: the pre-master secret, protocol version and the two random values from which a TLS
 * master secret is derived. The JDK's sun.security.internal.spec class of the same name does the
 * work; this one extends it, so an object of it can also go to the JDK's own TLS key generators.
 */
package ibm.security.internal.spec;

import javax.crypto.SecretKey;

public class TlsMasterSecretParameterSpec
        extends sun.security.internal.spec.TlsMasterSecretParameterSpec {

    /**
     * The PRF hash arguments matter only from TLS 1.2 on ("NONE", 0, 0 before).
     */
    public TlsMasterSecretParameterSpec(SecretKey premasterSecret, int majorVersion,
            int minorVersion, byte[] clientRandom, byte[] serverRandom,
            String prfHashAlg, int prfHashLength, int prfBlockSize) {
        super(premasterSecret, majorVersion, minorVersion, clientRandom, serverRandom,
                prfHashAlg, prfHashLength, prfBlockSize);
    }
}
