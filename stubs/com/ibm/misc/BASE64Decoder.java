/*
 * Stands in for com.ibm.misc.BASE64Decoder, the decoder of PEM bodies that X509Factory uses. It
 * hands on to java.util.Base64's MIME decoder, which skips the line breaks of a PEM body.
 */
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    /** Decodes base64 text, line breaks included; bad text gives an IOException. */
    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
