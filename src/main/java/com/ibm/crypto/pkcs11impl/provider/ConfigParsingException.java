package com.ibm.crypto.pkcs11impl.provider;

/**
 * Thrown while a config file is parsed; Config turns it into a RuntimeException with the same
 * message.
 */
class ConfigParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    ConfigParsingException(String msg) {
        super(msg);
    }
}
