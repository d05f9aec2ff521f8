/*
 * Stand-in for the outside class ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec,
 * which can't be had: the client and server protocol versions for an RSA pre-master secret. The
 * JDK's sun.security.internal.spec class of the same name does the work; this one extends it, so an
 * object of it can also go to the JDK's own TLS key generators.
 */
package ibm.security.internal.spec;

public class TlsRsaPremasterSecretParameterSpec
        extends sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec {

    /**
     * Versions as major in the high byte and minor in the low byte, e.g. 0x0301 for TLS 1.0.
     */
    public TlsRsaPremasterSecretParameterSpec(int clientVersion, int serverVersion) {
        super(clientVersion, serverVersion);
    }
}
