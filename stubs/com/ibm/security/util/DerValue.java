// Stands in for com.ibm.security.util.DerValue: one DER value, kept as a sun.security.util.DerValue.
// Unlike the JDK class, getInteger() returns the whole INTEGER as a BigInteger.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

public class DerValue {

    final sun.security.util.DerValue value;

    DerValue(sun.security.util.DerValue value) {
        this.value = value;
    }

    /** A value with the given tag and contents. */
    public DerValue(byte tag, byte[] contents) {
        this(new sun.security.util.DerValue(tag, contents));
    }

    public BigInteger getInteger() throws IOException {
        return value.getBigInteger();
    }

    public byte[] toByteArray() throws IOException {
        return value.toByteArray();
    }
}
