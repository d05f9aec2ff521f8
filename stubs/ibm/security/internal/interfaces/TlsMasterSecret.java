/*
 * Stand-in for the outside interface ibm.security.internal.interfaces.TlsMasterSecret, which can't
 * be had: a TLS master secret key that carries its protocol version. It extends the JDK's own
 * sun.security.internal.interfaces.TlsMasterSecret, so such keys are also the JDK's.
 */
package ibm.security.internal.interfaces;

public interface TlsMasterSecret extends sun.security.internal.interfaces.TlsMasterSecret {
}
