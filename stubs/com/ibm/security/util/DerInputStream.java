// Stands in for com.ibm.security.util.DerInputStream: reads DER values through
// sun.security.util.DerInputStream. Unlike the JDK class, getInteger() returns a BigInteger.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

public class DerInputStream {

    private final sun.security.util.DerInputStream in;

    public DerInputStream(byte[] data) throws IOException {
        in = new sun.security.util.DerInputStream(data);
    }

    public BigInteger getInteger() throws IOException {
        return in.getBigInteger();
    }

    /** The values of the next SEQUENCE. */
    public DerValue[] getSequence(int startLen) throws IOException {
        sun.security.util.DerValue[] values = in.getSequence(startLen);
        DerValue[] result = new DerValue[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = new DerValue(values[i]);
        }
        return result;
    }
}
