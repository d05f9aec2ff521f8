/*
 * Stand-in for the outside class ibm.security.internal.spec.TlsKeyMaterialSpec, which can't be
 * had: the derived TLS key material (client and server MAC keys, cipher keys and IVs), returned as
 * a SecretKey by the key material generator. The JDK's sun.security.internal.spec class of the same
 * name does the work; this one extends it, so the result is also the JDK's.
 */
package ibm.security.internal.spec;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class TlsKeyMaterialSpec extends sun.security.internal.spec.TlsKeyMaterialSpec {

    private static final long serialVersionUID = 1L;

    /**
     * Any argument may be null.
     */
    public TlsKeyMaterialSpec(SecretKey clientMacKey, SecretKey serverMacKey,
            SecretKey clientCipherKey, IvParameterSpec clientIv,
            SecretKey serverCipherKey, IvParameterSpec serverIv) {
        super(clientMacKey, serverMacKey, clientCipherKey, clientIv, serverCipherKey, serverIv);
    }
}
