package com.ibm.crypto.pkcs11impl.provider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One service that the provider registers for a token mechanism: JCA type, algorithm, SPI class,
 * aliases and the mechanism number (-1 when no mechanism is needed).
 *
 * Two entries are equal when type and algorithm are (the algorithm ignoring case, as the JCA
 * looks it up). Config collects them in a HashSet, so when several mechanisms register the same
 * service the first one in the mechanism list is kept: the token's order, or the order of an
 * enabledMechanisms list.
 */
final class SupportedServices {

    private String type;
    private String algorithm;
    private String className;
    private List<String> aliases;
    private int mechanism;

    SupportedServices(String type, String algorithm, String className, String[] aliases, int mechanism) {
        this.type = type;
        this.algorithm = algorithm;
        this.className = className;
        this.aliases = (aliases == null) ? Collections.<String>emptyList() : Arrays.asList(aliases);
        this.mechanism = mechanism;
    }

    String getType() {
        return type;
    }

    String getAlgorithm() {
        return algorithm;
    }

    String getClassName() {
        return className;
    }

    List<String> getAlaises() {
        return aliases;
    }

    int getMechanism() {
        return mechanism;
    }

    public boolean equals(Object o) {
        if (!(o instanceof SupportedServices))
            return false;
        SupportedServices s = (SupportedServices) o;
        return type.equals(s.type) && algorithm.equalsIgnoreCase(s.algorithm);
    }

    public int hashCode() {
        return type.hashCode() ^ algorithm.toUpperCase(Locale.ENGLISH).hashCode();
    }
}
