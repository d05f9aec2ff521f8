package com.ibm.crypto.pkcs11impl.provider;

/**
 * Names the PKCS#11 mechanism that carries out a JCA algorithm.
 */
interface MechanismBuilder
{
    /**
     * Returns the standard name of the algorithm.
     */
    String getAlgorithm();

    /**
     * Returns the PKCS#11 mechanism (a CKM_ value) for the algorithm.
     */
    int getMechanism();
}
