// Stands in for com.ibm.security.util.DerOutputStream: sun.security.util.DerOutputStream, which
// also takes this package's DerValue in putSequence.
package com.ibm.security.util;

import java.io.IOException;

public class DerOutputStream extends sun.security.util.DerOutputStream {

    public void putSequence(DerValue[] seq) throws IOException {
        sun.security.util.DerValue[] values = new sun.security.util.DerValue[seq.length];
        for (int i = 0; i < seq.length; i++) {
            values[i] = seq[i].value;
        }
        putSequence(values);
    }
}
