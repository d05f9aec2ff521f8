/*
 * Stands in for com.ibm.security.pkcs7.ContentInfo: a PKCS#7 ContentInfo parsed by the JDK's
 * sun.security.pkcs.ContentInfo. signedData content comes back as a SignedData; other content
 * types have no model here and give null.
 */
package com.ibm.security.pkcs7;

import java.io.IOException;

import sun.security.util.DerInputStream;

public class ContentInfo {

    private final Content content;

    public ContentInfo(byte[] der, String providerName) throws IOException {
        sun.security.pkcs.ContentInfo info = new sun.security.pkcs.ContentInfo(new DerInputStream(der));
        content = info.getContentType().equals(sun.security.pkcs.ContentInfo.SIGNED_DATA_OID)
                ? new SignedData(info.getContent().toByteArray(), providerName) : null;
    }

    public Content getContent() {
        return content;
    }
}
