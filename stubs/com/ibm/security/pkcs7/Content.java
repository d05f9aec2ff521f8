/*
 * Stands in for com.ibm.security.pkcs7.Content, the content of a PKCS#7 ContentInfo. Only its
 * SignedData form is modelled (see SignedData).
 */
package com.ibm.security.pkcs7;

public interface Content {
}
